/*
 * Checks the JPEG and GIF decoders against ImageIO. Each test encodes a small synthetic image with
 * ImageIO's writers, decodes the same bytes with both ImageIO and the decoder under test, and
 * compares the pixels. JPEG channels may differ by a small tolerance, while GIF frames, composed
 * over one another, must match exactly. Cut-off files must end in an exception.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.*;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

public class DecoderTest {

    @BeforeClass
    public static void device() throws Exception {
        // MicroEmulator's lcdui Image needs a device, set up as Headless does it
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                DecoderTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Writes with ImageIO; JPEG with restart interval 1, GIF frames with delay 250 ms, transparent index 0. */
    private static byte[] write(String format, boolean interlace, BufferedImage... images) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (BufferedImage image : images) {
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            String name = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(name);
            // delayTime counts hundredths of a second, so 25 gives the 250 ms the GIF test checks.
            // Palette index 0 becomes transparent, and disposal none leaves each frame under the
            // next.
            if (format.equals("gif")) {
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                for (String[] a : new String[][] { { "disposalMethod", "none" }, { "userInputFlag", "FALSE" },
                        { "transparentColorFlag", "TRUE" }, { "delayTime", "25" }, { "transparentColorIndex", "0" } }) {
                    gce.setAttribute(a[0], a[1]);
                }
                root.appendChild(gce);
                ((IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0))
                        .setAttribute("interlaceFlag", interlace ? "TRUE" : "FALSE");
            } else {
                // Restart interval 1 puts a restart marker after every MCU, so the decoder must
                // cross one between each pair.
                IIOMetadataNode dri = new IIOMetadataNode("dri");
                dri.setAttribute("interval", "1");
                root.getElementsByTagName("markerSequence").item(0).appendChild(dri);
            }
            meta.setFromTree(name, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        // Closing flushes the ImageOutputStream's cache into bytes; without it the array could
        // miss the end of the file.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Red is 8x, green 12y and blue 200 - 3x - 5y. In the 21 by 13 image red peaks at 160, green
     * at 144, and blue falls to 200 - 60 - 60 = 80, so no channel leaves 0 to 255 and spills into
     * its neighbour.
     */
    private static BufferedImage gradient(int w, int h, int type) {
        BufferedImage image = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, x * 8 << 16 | y * 12 << 8 | 200 - x * 3 - y * 5);
            }
        }
        return image;
    }

    /**
     * The reference is ImageIO's decode of the same bytes, not the source, so JPEG loss cancels
     * out. Each pixel must be opaque, and each of its channels within tolerance of the reference.
     */
    private static void checkJpeg(BufferedImage source, int tolerance) throws Exception {
        byte[] data = write("jpeg", false, source);
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
        ImageLoader loader = new ImageLoader(null, null, null, null);
        new JpegDecoder().decode(new ByteArrayInputStream(data), loader);
        assertEquals(source.getWidth(), loader.width);
        assertEquals(source.getHeight(), loader.height);
        // A one-band reference is read as its raw sample times 0x010101, which copies the byte
        // into all three channels (0x80 becomes 0x808080) instead of going through getRGB's colour
        // conversion.
        int gray = expected.getRaster().getNumBands() == 1 ? 0x010101 : 0;
        for (int i = 0; i < loader.pixels.length; i++) {
            int x = i % loader.width, y = i / loader.width;
            int e = gray != 0 ? gray * expected.getRaster().getSample(x, y, 0) : expected.getRGB(x, y);
            int a = loader.pixels[i];
            assertEquals(0xff, a >>> 24);
            for (int shift = 0; shift < 24; shift += 8) {
                int d = Math.abs((a >> shift & 0xff) - (e >> shift & 0xff));
                assertTrue("pixel " + x + "," + y + " off by " + d, d <= tolerance);
            }
        }
    }

    @Test
    public void decodesColourJpeg420WithRestarts() throws Exception {
        // Neither 21 nor 13 is a multiple of 8, so the right and bottom blocks are partial.
        checkJpeg(gradient(21, 13, BufferedImage.TYPE_INT_RGB), 3);
    }

    @Test
    public void decodesGrayscaleJpeg() throws Exception {
        checkJpeg(gradient(19, 10, BufferedImage.TYPE_BYTE_GRAY), 2);
    }

    /**
     * About 40 in 256 pixels get a random index, and the rest the bands (x / 3 + y / 2) % 48, for
     * example 2 at x = 5, y = 3. Wherever the bands give 0, as at the top left, the pixel is
     * transparent.
     */
    private static BufferedImage noise(int w, int h, IndexColorModel palette, long seed) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, palette);
        Random random = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.getRaster().setSample(x, y, 0, random.nextInt(256) < 40 ? random.nextInt(256) : (x / 3 + y / 2) % 48);
            }
        }
        return image;
    }

    private static int[] argb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return clearTransparent(rgb);
    }

    /**
     * Zeroes every pixel with alpha 0, so transparent pixels compare equal whatever their colour
     * bits, and 0 marks see-through when frames are composed.
     */
    private static int[] clearTransparent(int[] rgb) {
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] >>> 24 == 0 ? 0 : rgb[i];
        }
        return rgb;
    }

    @Test
    public void decodesGifsAndComposesFrames() throws Exception {
        byte[] colours = new byte[768];
        new Random(1).nextBytes(colours);
        IndexColorModel palette = new IndexColorModel(8, 256, colours, 0, false);
        BufferedImage first = noise(97, 61, palette, 2), second = noise(97, 61, palette, 3);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        for (boolean animated : new boolean[] { false, true }) {
            // The still image is written interlaced and the two-frame animation is not, so the two
            // passes cover interlaced row order and frame composition in turn.
            byte[] data = animated ? write("gif", false, first, second) : write("gif", true, first);
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
            GifDecoder decoder = new GifDecoder();
            decoder.read(new ByteArrayInputStream(data));
            assertEquals(animated ? 2 : 1, decoder.frameCount);
            // Expected display: each frame ImageIO reads is laid over it, with transparent pixels
            // (0) keeping the frame below, and the decoder's frame f must equal the result.
            int[] screen = new int[97 * 61];
            for (int f = 0; f < decoder.frameCount; f++) {
                int[] frame = clearTransparent(reader.read(f).getRGB(0, 0, 97, 61, null, 0, 97));
                for (int i = 0; i < screen.length; i++) {
                    screen[i] = frame[i] != 0 ? frame[i] : screen[i];
                }
                assertTrue("frame " + f, Arrays.equals(screen, argb(decoder.getFrame(f))));
                assertEquals(250, ((GifFrame) decoder.frames.elementAt(f)).delayMs);
            }
        }
    }

    /**
     * The timeout fails a decoder that keeps waiting on the cut stream instead of letting it hang.
     * Half a JPEG must throw a RuntimeException, and a GIF short of its last four bytes an
     * IOException.
     */
    @Test(timeout = 5000)
    public void truncatedFilesThrowForTheLoadersErrorPath() throws Exception {
        byte[] jpeg = write("jpeg", false, gradient(21, 13, BufferedImage.TYPE_INT_RGB));
        byte[] gif = write("gif", false, new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_INDEXED));
        try {
            new JpegDecoder().decode(new ByteArrayInputStream(jpeg, 0, jpeg.length / 2), new ImageLoader(null, null, null, null));
            fail("truncated JPEG decoded");
        } catch (RuntimeException expected) {
        }
        try {
            new GifDecoder().read(new ByteArrayInputStream(gif, 0, gif.length - 4));
            fail("truncated GIF read");
        } catch (IOException expected) {
        }
    }
}
