import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sine, arc tangent and square root tables as read from newsin.dat, newtan.dat and newsqrt.dat. */
public class TablesTest {

    @BeforeClass
    public static void load() throws Exception {
        // The loaders open their resources through Startup.midlet; building a MIDlet needs no
        // running emulator.
        Startup.midlet = new Startup();
        SinTable.load();
        TrigTable.load();
        MathUtil.load();
    }

    @Test
    public void sineAndCosine() {
        // Angles are degrees times 1024 and results are scaled by 1024: sin 30 = 512 / 1024 = 0.5.
        assertEquals(512, SinTable.lookup(30 << 10));
        assertEquals(-1024, SinTable.lookup(270 << 10));
        // lookupOffset gives the cosine: cos 60 = 0.5 and cos 180 = -1.
        assertEquals(512, SinTable.lookupOffset(60 << 10));
        assertEquals(-1024, SinTable.lookupOffset(180 << 10));
    }

    @Test
    public void angles() {
        assertEquals(45 << 10, MathUtil.angleOf(1, 1));
        // atan(4/3) = 53.1 degrees, read through the reciprocal of the tangent
        assertEquals(53 << 10, MathUtil.angleOf(3, 4));
        // 180 - 36.87 = 143.13 degrees; the fraction is dropped.
        assertEquals(143 << 10, MathUtil.angleOf(-4, 3));
    }

    @Test
    public void lengths() {
        assertEquals(5, MathUtil.length(3, 4));
        assertEquals(500, MathUtil.length(300, 400));
        assertEquals(5000, MathUtil.length(3000, 4000));
    }
}
