import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrigTable {
	private static boolean isLoaded = false;
	private static String tableName = "/newtan.dat";
	private static int[] tanTable;
	private static int[] atanTable;
	
	public static boolean isLoaded(){
		return isLoaded;
	}
	
	public static void load() throws IOException {
		if (isLoaded) {
			return;
		}
		
		InputStream in = Startup.midlet.getClass().getResourceAsStream(tableName);		
		DataInputStream dataInputStream = new DataInputStream(in);
		// Expects at most 46 values, for 0..45 degrees. Fewer leave zeros that the reciprocal loop
		// below divides by.
		int tabSize = dataInputStream.readInt();		
		tanTable = new int[361];		
		int[] firstOctant = new int[46];
		for (int i = 0; i < tabSize; i++) {
			firstOctant[i] = dataInputStream.readInt();
		}
		dataInputStream.close();	
		// Copy the tanTable for the angles 0-45
		for (int i = 0; i <= 45; i++) {
			tanTable[i] = firstOctant[i];
		}
	
		// Create the tanTable for the angles 46-89
		for (int i = 46; i <= 89; i++) {
			// Values carry 10 fractional bits, so 1048576/t is the reciprocal, using tan(90-a) =
			// 1/tan(a).
			tanTable[i] = 1048576 / tanTable[90 - i];
		}

		// Create the tanTable for the angles 90-180
		for (int i = 90; i <= 180; i++) {
			tanTable[i] = -1 * tanTable[180 - i];
		}

		// Create the tanTable for the angles 181-360
		for (int i = 181; i <= 360; i++) {
			tanTable[i] = tanTable[i - 180];
		}
		
		atanTable = new int[1025];
		int refAngle = 0;
		atanTable[0] = 0;
		// Walks refAngle forward to the tanTable entry closest to each tan. The 99999 sentinel keeps
		// it from passing 45.
		for (int tan = 1; tan < 1025; tan++) {
			int dev1 = Math.abs(99999 - tan);
			int dev2 = Math.abs(99999 - tan);
			int dev0 = Math.abs(tanTable[refAngle] - tan);
			if (refAngle < 45) {
				dev1 = Math.abs(tanTable[refAngle + 1] - tan);
				if (refAngle < 44) {
					dev2 = Math.abs(tanTable[refAngle + 2] - tan);
				}
			}
			if (dev0 < dev1) {
				if (dev0 < dev2) {
					refAngle += 0;
				} else {
					refAngle += 2;
				}
			} else if (dev1 < dev2) {
				refAngle += 1;
			} else {
				refAngle += 2;
			}
			atanTable[tan] = GameCanvas2.toFixed(refAngle);
		}	
		isLoaded = true;
	}

	public static int atan(int val) {
		if (val < 0) {
			if (Math.abs(val) > 1024) {
				return -1 * (92160 - atanTable[1048576 / Math.abs(val)]);
			} else {
				return -1 * atanTable[Math.abs(val)];
			}
		}

		// Above 1024, the reciprocal 1048576/val indexes the tanTable instead, and the angle is
		// subtracted from a constant.
		if (val > 1024) {
			return 92160 - atanTable[1048576 / val];
		} else {
			return atanTable[val];
		}
	}

}
