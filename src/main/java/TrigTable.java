import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrigTable {
	private static boolean isLoaded = false;
	private static String tableName = "/newtan.dat";
	private static int[] table;
	private static int[] tanTable;
	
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
		table = new int[361];		
		int[] tabIc = new int[46];
		for (int i = 0; i < tabSize; i++) {
			tabIc[i] = dataInputStream.readInt();
		}
		dataInputStream.close();	
		// Copy the table for the angles 0-45
		for (int i = 0; i <= 45; i++) {
			table[i] = tabIc[i];
		}
	
		// Create the table for the angles 46-89
		for (int i = 46; i <= 89; i++) {
			// Values carry 10 fractional bits, so 1048576/t is the reciprocal, using tan(90-a) =
			// 1/tan(a).
			table[i] = 1048576 / table[90 - i];
		}

		// Create the table for the angles 90-180
		for (int i = 90; i <= 180; i++) {
			table[i] = -1 * table[180 - i];
		}

		// Create the table for the angles 181-360
		for (int i = 181; i <= 360; i++) {
			table[i] = table[i - 180];
		}
		
		tanTable = new int[1025];
		int refAngle = 0;
		tanTable[0] = 0;
		// Walks refAngle forward to the table entry closest to each tan. The 99999 sentinel keeps
		// it from passing 45.
		for (int tan = 1; tan < 1025; tan++) {
			int dev1 = Math.abs(99999 - tan);
			int dev2 = Math.abs(99999 - tan);
			int dev0 = Math.abs(table[refAngle] - tan);
			if (refAngle < 45) {
				dev1 = Math.abs(table[refAngle + 1] - tan);
				if (refAngle < 44) {
					dev2 = Math.abs(table[refAngle + 2] - tan);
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
			tanTable[tan] = GameCanvas2.toFixed(refAngle);
		}	
		isLoaded = true;
	}

	public static int tan(int val) {
		if (val < 0) {
			if (Math.abs(val) > 1024) {
				return -1 * (92160 - tanTable[1048576 / Math.abs(val)]);
			} else {
				return -1 * tanTable[Math.abs(val)];
			}
		}

		// Above 1024, the reciprocal 1048576/val indexes the table instead, and the angle is
		// subtracted from a constant.
		if (val > 1024) {
			return 92160 - tanTable[1048576 / val];
		} else {
			return tanTable[val];
		}
	}

}
