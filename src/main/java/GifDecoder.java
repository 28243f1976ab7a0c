/*
 * Reads a whole GIF in one pass and turns each image block into a complete frame the size of the
 * logical screen. A graphic control extension sets the delay, disposal mode and transparent index
 * for the next image only. Each image's LZW data is unpacked into colour indices and drawn onto a
 * shared screen array, after the previous image's disposal has been applied to it. A snapshot of
 * that array is stored with its delay. Frames accumulate in order, so read must run before
 * getFrame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes GIF87a/GIF89a images, still or animated, into frames that are
 * composed onto the logical screen.
 */
public final class GifDecoder {
    
    // Number of frames read
    public int frameCount;
    
    // Delay of the frame being shown, in milliseconds (set by the player)
    public int currentDelay;
    
    // Frames read (GifFrame)
    public Vector frames = new Vector();
    
    private InputStream in;
    
    /**
     * Reads a whole GIF from the stream; throws on malformed or truncated data.
     */
    public void read(InputStream inputStream) throws IOException {
        in = inputStream;
        
        // Only the three signature bytes are checked; the three version bytes after them are
        // skipped unread, so 87a and 89a pass alike.
        if (readByte() != 'G' || readByte() != 'I' || readByte() != 'F') {
            throw new IOException("not a GIF");
        }
        for (int i = 0; i < 3; i++) {
            readByte(); // version
        }
        int width = readShort();
        int height = readShort();
        // In this packed byte, bit 0x80 says a global colour table follows, and the low three bits
        // give its size for readColorTable.
        int packed = readByte();
        readByte(); // background colour index
        readByte(); // pixel aspect ratio
        int[] globalTable = null;
        if ((packed & 0x80) != 0) {
            globalTable = readColorTable(packed);
        }
        
        // The composed canvas shared by all frames, starting all zero, which is transparent
        // because alpha is 0; each image is painted over what earlier frames left.
        int[] screen = new int[width * height];
        int[] saved = null;
        // These come from the latest graphic control extension and apply only to the next image
        // block, which resets them afterwards.
        int delay = 0;
        int disposal = 0;
        int transparent = -1;
        // These describe the previous image so that its disposal can run just before the next
        // image is drawn.
        int lastDisposal = 0;
        int lastX = 0, lastY = 0, lastW = 0, lastH = 0;
        
        while (true) {
            int code = readByte();
            if (code == 0x3b) {
                break; // trailer
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xf9) {
                    readByte(); // block size
                    int flags = readByte();
                    // The delay is stored in hundredths of a second, so a stored 5 becomes 50 ms.
                    delay = readShort() * 10;
                    int index = readByte();
                    // Bits 2 to 4 hold the disposal mode; bit 0 says whether the index byte read
                    // above is transparent.
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0 ? index : -1;
                }
                // For a control extension this consumes only its terminator; any other extension
                // is skipped whole.
                readBlocks(); // rest of the extension
            } else if (code == 0x2c) {
                int ix = readShort();
                int iy = readShort();
                int iw = readShort();
                int ih = readShort();
                int flags = readByte();
                int[] table = globalTable;
                if ((flags & 0x80) != 0) {
                    table = readColorTable(flags);
                }
                if (table == null) {
                    throw new IOException("GIF without colour table");
                }
                // The byte before the data sub-blocks is the LZW minimum code size.
                byte[] indices = decodeLzw(readByte(), readBlocks(), iw * ih);
                
                // dispose of the previous frame
                if (lastDisposal == 2) {
                    // Disposal 2 clears the previous image's rectangle, clipped to the screen,
                    // back to transparent zero.
                    for (int y = lastY; y < lastY + lastH && y < height; y++) {
                        for (int x = lastX; x < lastX + lastW && x < width; x++) {
                            screen[y * width + x] = 0;
                        }
                    }
                } else if (lastDisposal == 3 && saved != null) {
                    // Disposal 3 restores the snapshot taken before the previous image was drawn.
                    System.arraycopy(saved, 0, screen, 0, screen.length);
                }
                // The snapshot is taken after the earlier disposal and before this image is drawn,
                // so the next image can undo exactly this one.
                if (disposal == 3) {
                    if (saved == null) {
                        saved = new int[screen.length];
                    }
                    System.arraycopy(screen, 0, saved, 0, screen.length);
                }
                
                // draw this frame, de-interlacing rows if needed
                int pass = 0, step = 8, row = 0;
                for (int i = 0; i < ih; i++) {
                    int line = i;
                    // Interlaced rows arrive in four passes, so each row index i is remapped; for
                    // ih = 10 the lines come out as 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                    if ((flags & 0x40) != 0) {
                        while (row >= ih) {
                            pass++;
                            step = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
                            row = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
                        }
                        line = row;
                        row += step;
                    }
                    int y = iy + line;
                    if (y >= height) {
                        continue;
                    }
                    for (int x = 0; x < iw && ix + x < width; x++) {
                        int index = indices[i * iw + x] & 0xff;
                        // Transparent pixels and indices past the table's end leave the screen
                        // pixel as it was.
                        if (index != transparent && index < table.length) {
                            screen[y * width + ix + x] = table[index];
                        }
                    }
                }
                
                // Each frame stores the whole logical screen, not just the image rectangle, with
                // alpha honoured.
                frames.addElement(new GifFrame(Image.createRGBImage(screen, width, height, true), delay));
                frameCount++;
                
                lastDisposal = disposal;
                lastX = ix;
                lastY = iy;
                lastW = iw;
                lastH = ih;
                // These are reset so that an image without its own control extension gets no
                // delay, no disposal and no transparency.
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                throw new IOException("bad GIF block");
            }
        }
        if (frameCount == 0) {
            throw new IOException("GIF without frames");
        }
    }
    
    /**
     * Returns the composed image of a frame
     */
    public Image getFrame(int index) {
        return ((GifFrame) frames.elementAt(index)).image;
    }
    
    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of GIF data");
        }
        return b;
    }
    
    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }
    
    private int[] readColorTable(int flags) throws IOException {
        // A size field n gives 2^(n+1) entries; for example 2 gives 8. Each entry is made fully
        // opaque.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }
    
    /**
     * Reads data sub-blocks up to the block terminator
     */
    private byte[] readBlocks() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size;
        // Each sub-block starts with its length byte, and a zero length ends the chain.
        while ((size = readByte()) != 0) {
            for (int i = 0; i < size; i++) {
                data.write(readByte());
            }
        }
        return data.toByteArray();
    }
    
    /**
     * Decompresses LZW image data into colour indices
     */
    private static byte[] decodeLzw(int minSize, byte[] data, int count) {
        byte[] pixels = new byte[count];
        // Dictionary strings are chains of prefix code plus last byte, up to 4096 codes of at most
        // 12 bits. The stack holds one string in reverse plus one extra byte.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        
        // For minSize 8 the clear code is 256, end is 257, the first free code is 258 and codes
        // start 9 bits wide.
        int clear = 1 << minSize;
        int end = clear + 1;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int available = clear + 2;
        int codeSize = minSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int old = -1;
        int first = 0;
        int bits = 0, bitCount = 0, pos = 0, pi = 0;
        
        while (pi < count) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // still waiting.
            while (bitCount < codeSize) {
                if (pos == data.length) {
                    return pixels; // data ended early: rest stays index 0
                }
                bits |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            int code = bits & codeMask;
            bits >>= codeSize;
            bitCount -= codeSize;
            
            if (code == clear) {
                codeSize = minSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // A code past the next free one cannot be decoded, so decoding stops and the remaining
            // pixels stay 0.
            if (code == end || code > available) {
                break;
            }
            // The first code after a clear is a single root value, emitted with no new dictionary
            // entry.
            if (old == -1) {
                pixels[pi++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // A code equal to the next free one is not defined yet: it means the previous string
            // followed by that string's own first byte.
            if (code == available) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code > end) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus this string's first byte. Code width grows
            // when the count reaches the mask boundary: at width 9 the mask is 511, and available
            // reaching 512 makes the width 10 and the mask 1023.
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < 4096) {
                    codeSize++;
                    codeMask += available;
                }
            }
            old = in;
            // Popping reverses the chain into output order, stopping at count so extra data cannot
            // overrun pixels.
            while (top > 0 && pi < count) {
                pixels[pi++] = stack[--top];
            }
        }
        return pixels;
    }
    
}
