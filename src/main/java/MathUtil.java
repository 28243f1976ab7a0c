/*
 * Fixed-point vector helpers: angleOf turns a vector into an angle in [0, rot360) through
 * TrigTable.atan, and length takes a square root from a table that load reads once through
 * Startup.midlet. So load, and TrigTable.load, must run before length or angleOf.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MathUtil {

	private static int rot90 = GameCanvas2.toFixed(90);
	private static int rot180 = GameCanvas2.toFixed(180);
	private static int rot270 = GameCanvas2.toFixed(270);
	private static int rot360 = GameCanvas2.toFixed(360);
	private static long[] sqrtTab;
	private static boolean isTabInit = false;

	public static void load() throws IOException {
		if (isTabInit) {
			return;
		}
		// The resource is an int count followed by that many longs; sqrtLookup indexes up to 1000,
		// so it needs at least 1001 entries.
		InputStream in = Startup.midlet.getClass().getResourceAsStream("/newsqrt.dat");		
		DataInputStream dataInputStream = new DataInputStream(in);
		int size = dataInputStream.readInt();
		sqrtTab = new long[size];
		for (int i = 0; i < size; i++) {
			sqrtTab[i] = dataInputStream.readLong();
		}
		dataInputStream.close();
		isTabInit = true;
	}

	// get angle corresponding to vector (x,y)
	public static int angleOf(int x, int y) {
		if (x == 0) {
			if (y == 0) {
				return 0;
			} else {
				if (y > 0) {
					return rot90;
				} else {
					return rot270;
				}
			}
		}
		if (y == 0) {
			if (x > 0) {
				return 0;
			} else {
				return rot180;
			}
		}
		int baseAngle = 0;
		int sign = 1;
		// tangent |y/x| with 10 fractional bits
		int tangent = (Math.abs(y) << 10) / Math.abs(x);
		int res;
		// With a = atan(|y/x|): x<0, y<0 gives 180+a; x<0, y>0 gives -(-180+a) = 180-a; x>0, y<0
		// gives -a, lifted to 360-a below. For example, x=-1, y=1 yields rot180 minus the angle
		// for tangent 1024.
		if (x < 0) {
			if (y < 0) {
				baseAngle = rot180;
				sign = 1;
			} else {
				baseAngle = -rot180;
				sign = -1;
			}
		} else {
			if (y < 0) {
				baseAngle = 0;
				sign = -1;
			} else {
				baseAngle = 0;
				sign = 1;
			}
		}
		res = (baseAngle + TrigTable.atan(tangent))
				* sign;
		res %= rot360;
		if (res < 0) {
			res += rot360;
		}
		if (res == rot360) {
			res = 0;
		}
		return res;
	}

	// get squared length of vector (x,y)
	public static int squaredLength(int x, int y) {
		return x * x + y * y;
	}

	// get length of vector (x,y)
	public static int length(int x, int y) {
		long res = sqrtLookup(x * x + y * y );
		return (int)GameCanvas2.fromFixedWide(res);
	}

	private static long sqrtLookup(long l){
		// Uses sqrt(l) = sqrt(l/2^20)*2^10, and the bands below scale the same way: i=50000 reads
		// 10*sqrtTab[500].
		if (l > 1000000000){
			return sqrtLookup(l / 1048576) << 10;
		}
		int i = (int)l;
		if (i <= 1000){
			return sqrtTab[i];
		}
		if (i <= 100000){
			return 10 * sqrtTab[i / 100];
		}
		if (i <= 10000000){
			return 100 * sqrtTab[i / 10000];
		}
		if (i <= 1000000000){
			return 1000 * sqrtTab[i / 1000000];
		}
		return 33000;
	}

}
