import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

/** The sponsor ads as the game's sponsor screen calls them, inside MicroEmulator, against the ad server stand-in. */
public class AdTest {

    static AdServer server;
    static MIDlet midlet;
    static Canvas canvas;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Port 0 lets the server take a free port; the ads come from the file.
        server = new AdServer(0, "stubs/adserver/ads.txt");
        // The emulator's HTTP connections go through the local server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Record stores live in memory for the JVM, so a second AdListener finds what the first
        // one saved.
        Phone.emulator(new NoUiDisplayComponent(), new ArrayList<>(Arrays.asList("--rms", "memory")));
        midlet = new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
        canvas = new Canvas() {
            protected void paint(Graphics g) {}
        };
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Polls every 100 ms, up to 100 times (about ten seconds), until c returns non-null.
     */
    static <T> T waitFor(Callable<T> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = c.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The first ad the server sent, once it has arrived (the loading ad has id 0). */
    static Ad firstAd(AdListener ads) throws Exception {
        return waitFor(() -> {
            Ad ad = ads.getCurrentAd();
            return ad.adId > 0 ? ad : null;
        });
    }

    @Test
    public void fetchesAndShowsAds() throws Exception {
        AdListener ads = new AdListener(midlet, 11989, 7314, 6);
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        // The loading ad, painted frame after frame, and the image ads below keep to one timer thread.
        long timers = timers();
        Ad loading = ads.getCurrentAd();
        assertEquals(0, loading.adId);
        // Repeated paints of the loading ad must not start a timer each.
        for (int i = 0; i < 20; i++) {
            loading.paint(canvas, g, 8, 8);
        }
        Ad ad = firstAd(ads);
        assertEquals(101, ad.adId);

        // The text ad wraps to the width the game sets, in black on blue.
        ad.setFixedWidth(160);
        ad.setTextColor(0);
        ad.setBackgroundColor(255);
        ad.paint(canvas, g, 8, 8);
        // 160 fixed width plus 6 for the frame.
        assertEquals(166, ad.getTotalWidth());
        int h = ad.getTotalHeight() - 6;
        // The text must wrap to at least two lines at this width.
        assertTrue(h >= 2 * g.getFont().getHeight());
        int[] rgb = new int[160 * h];
        screen.getRGB(rgb, 0, 160, 8, 8, 160, h);
        int blue = 0, black = 0;
        for (int p : rgb) {
            blue += (p & 0xFFFFFF) == 0x0000FF ? 1 : 0;
            black += (p & 0xFFFFFF) == 0 ? 1 : 0;
        }
        // Mostly blue background, with some black text pixels.
        assertTrue(blue > rgb.length / 2 && black > 0);

        // Each image ad (PNG, JPEG, still GIF, animated GIF) loads through ImageLoader and is drawn at its size.
        int[] colours = {0x3060C0, 0xC03030, 0x30A030, 0xE0A000};
        for (int i = 0; i < colours.length; i++) {
            ads.rotateAd();
            Ad image = ads.getCurrentAd();
            assertEquals(102 + i, image.adId);
            // The first paint starts loading; the paint after loaded draws the image.
            image.paint(canvas, g, 8, 8);
            waitFor(() -> image.loaded ? image : null);
            image.paint(canvas, g, 8, 8);
            assertEquals(48 + 6, image.getTotalWidth());
            assertEquals(24 + 6, image.getTotalHeight());
            // One pixel inside the image's top-left corner.
            screen.getRGB(rgb, 0, 1, 9, 9, 1, 1);
            for (int shift = 0; shift < 24; shift += 8) {
                // A tolerance of 8 per channel allows for lossy JPEG colours.
                assertEquals(colours[i] >> shift & 0xFF, rgb[0] >> shift & 0xFF, 8);
            }
        }
        // All image ads together may add at most one timer thread.
        assertTrue(timers() <= timers + 1);
    }

    /** The live threads of java.util.Timer. */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void clickSendsImpressionsThatSurviveARestart() throws Exception {
        AdListener before = new AdListener(midlet, 11989, 7314, 6);
        firstAd(before);
        // Rotating after the first ad leaves 101 and 102 each shown once.
        before.rotateAd();

        // After a restart the impressions come back from the record store and go with the next export request.
        AdListener after = new AdListener(midlet, 11989, 7314, 6);
        Ad ad = firstAd(after);
        List<String> log = server.log();
        String export = null;
        for (String line : log) {
            // Keeps the last export line.
            export = line.startsWith("export ") ? line : export;
        }
        assertTrue(export, export.endsWith(" impressions=101-1,102-1"));

        // A click opens the stand-in's link with the ad id and the impressions since, and clears them.
        after.openAd(ad);
        // Takes the userID value from the export line.
        String userId = export.replaceAll(".* userID=(\\S*) .*", "$1");
        // imps counts only the shows since the export, so 101 once.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/click?userID=" + userId + "&version=1.1&clickID=101&imps=101-1",
                Phone.requests.get(Phone.requests.size() - 1));
        assertEquals("", after.serializeImpressions());
    }
}
