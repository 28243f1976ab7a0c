/*
 * Builds a 361-entry sine-shaped table from a resource that holds only the first quadrant, plus a
 * 1025-entry inverse table that maps values to fixed-point angles. Lookups turn a fixed-point
 * angle into whole degrees, wrap it into 0..359 and index the table; lookupOffset reads 90 degrees
 * ahead. load() must succeed before any lookup, and loaded makes repeat calls do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SinTable {
   private static String resourcePath = "/newsin.dat";
   private static boolean loaded = false;
   private static int[] angleTable;
   private static int[] inverseTable;
   private static int offset;

   public static int lookup(int i) {
      return angleTable[normalizeIndex(GameCanvas2.fromFixedRounded(i))];
   }

   public static boolean isLoaded() {
      return loaded;
   }

   public static void load() throws IOException {
      if(!loaded) {
         InputStream resource = Startup.midlet.getClass().getResourceAsStream(resourcePath);
         DataInputStream stream = new DataInputStream(resource);
         // count must be at most 91 to fit in quarter.
         int count = stream.readInt();
         angleTable = new int[361];
         int[] quarter = new int[91];

         int i;
         for(i = 0; i < count; ++i) {
            quarter[i] = stream.readInt();
         }

         // mirror the stored first quadrant over the whole circle
         for(i = 0; i <= 90; ++i) {
            angleTable[i] = quarter[i];
         }

         for(i = 91; i <= 180; ++i) {
            angleTable[i] = quarter[180 - i];
         }

         for(i = 181; i <= 360; ++i) {
            // Example: entry 270 equals -entry 90.
            angleTable[i] = -1 * angleTable[i - 180];
         }

         inverseTable = new int[1025];
         inverseTable[0] = 0;
         int angle = 0;

         // for each value, advance to the angle whose table entry is closest
         for(i = 1; i < 1025; ++i) {
            // Per value, the angle stays or moves forward by 1 or 2, whichever entry is closest,
            // and never goes back. The 99999 sentinels stop it from passing 360.
            int current = angleTable[angle];
            int next;
            int afterNext;
            if(angle < 360) {
               next = angleTable[angle + 1];
               if(angle < 359) {
                  afterNext = angleTable[angle + 2];
               } else {
                  afterNext = 99999;
               }
            } else {
               next = 99999;
               afterNext = 99999;
            }

            int currentDiff = Math.abs(current - i);
            int nextDiff = Math.abs(next - i);
            int afterNextDiff = Math.abs(afterNext - i);
            if(currentDiff < nextDiff) {
               if(currentDiff >= afterNextDiff) {
                  angle += 2;
               }
            } else if(nextDiff < afterNextDiff) {
               ++angle;
            } else {
               angle += 2;
            }

            inverseTable[i] = GameCanvas2.toFixed(angle);
         }

         stream.close();
         loaded = true;
      }
   }

   private static int normalizeIndex(int i) {
      // Example: -30 % 360 is -30, which becomes 330.
      if((i %= 360) < 0) {
         i += 360;
      }

      return i;
   }

   public static int lookupOffset(int i) {
      return angleTable[normalizeIndex(GameCanvas2.fromFixedRounded(i + offset))];
   }

   static {
      // 90 degrees in fixed point, added by lookupOffset before rounding.
      offset = GameCanvas2.toFixed(90);
   }
}
