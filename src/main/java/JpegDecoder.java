/*
 * Decodes a baseline JPEG stream into ARGB pixels that it stores in the loader's fields. decode
 * walks the marker segments. Quantisation and Huffman tables are kept by id, and the frame header
 * sizes one sample plane per component, rounded up to whole MCUs. Each scan then Huffman-decodes,
 * dequantises and inverse-transforms 8x8 blocks into those planes. At the end-of-image marker the
 * planes are upsampled to full size and converted from YCbCr. Every error goes through
 * reportError, whose unchecked exception ends decoding at once.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Baseline sequential JPEG decoder (Huffman coded, 8 bit samples, one or three
 * components) using integer arithmetic only.
 */
public final class JpegDecoder {

	// zigzag position -> natural (row-major) position in an 8x8 block
	private static final int[] ZIGZAG = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
	};

	// IDCT basis: COS[x * 8 + u] = C(u) * cos((2x + 1) * u * pi / 16) * 4096
	private static final int[] COS = new int[64];

	static {
		// cos(k * pi / 16) * 4096 for k = 0..8
		int[] c = { 4096, 4017, 3784, 3406, 2896, 2276, 1567, 799, 0 };
		// Each table angle is m sixteenths of pi, taken mod 32 and mapped into c by quadrant; for
		// example x = 1 and u = 3 give m = 9, which is -c[7] = -799.
		for (int x = 0; x < 8; x++) {
			COS[x * 8] = 2896; // C(0) = 1 / sqrt(2)
			for (int u = 1; u < 8; u++) {
				int m = ((2 * x + 1) * u) & 31;
				int v;
				if (m <= 8) {
					v = c[m];
				} else if (m <= 16) {
					v = -c[16 - m];
				} else if (m <= 24) {
					v = -c[m - 16];
				} else {
					v = c[32 - m];
				}
				COS[x * 8 + u] = v;
			}
		}
	}

	// input buffer
	private final byte[] buffer = new byte[1024];
	/**
	 * When bufferPos equals bufferLen the buffer is empty, and the next readByte refills it.
	 */
	private int bufferPos;
	private int bufferLen;

	// quantisation tables in zigzag order
	private final int[][] quantTables = new int[4][];

	// Huffman tables, index = class * 4 + id (class 0 = DC, 1 = AC)
	private final int[][] maxCodes = new int[8][];
	private final int[][] valPtrs = new int[8][];
	private final int[][] minCodes = new int[8][];
	private final int[][] huffValues = new int[8][];

	// frame
	private int width;
	private int height;
	private int componentCount;
	private int[] componentIds;
	private int[] hSamp;
	private int[] vSamp;
	private int[] quantIndex;
	/**
	 * hMax and vMax are the largest sampling factors; one MCU covers 8*hMax by 8*vMax pixels.
	 */
	private int hMax;
	private int vMax;
	private int mcusX;
	private int mcusY;
	/**
	 * Each plane holds one component at its own resolution, padded to whole MCUs, with its row
	 * stride in planeWidths.
	 */
	private int[][] planes;
	private int[] planeWidths;

	private int restartInterval;

	// entropy decoder state
	private int bitBuffer;
	private int bitCount;
	/**
	 * A marker found inside entropy-coded data or after a restart is held here, so nextMarker
	 * hands it out first; -1 means none.
	 */
	private int marker = -1;
	private int[] predictions;
	private final int[] block = new int[64];
	private final int[] temp = new int[64];

	public static int readByte(JpegDecoder decoder, InputStream inputStream) {
		if (decoder.bufferPos == decoder.bufferLen) {
			try {
				// The whole buffer is refilled at once; a read failure or end of stream aborts
				// through reportError.
				decoder.bufferLen = inputStream.read(decoder.buffer, 0, decoder.buffer.length);
			} catch (IOException e) {
				reportError("ERROR: read failed");
			}
			decoder.bufferPos = 0;
			if (decoder.bufferLen <= 0) {
				decoder.bufferLen = 0;
				reportError("ERROR: unexpected end of JPEG data");
			}
		}
		return decoder.buffer[decoder.bufferPos++] & 0xff;
	}

	public static int readUnsignedShort(JpegDecoder decoder, InputStream inputStream) {
		return (readByte(decoder, inputStream) << 8) | readByte(decoder, inputStream);
	}

	/**
	 * Aborts decoding: the exception ends the loader's run in its error path.
	 */
	public static void reportError(String message) {
		throw new RuntimeException(message);
	}

	public final void decode(InputStream in, ImageLoader loader) {

		if (readByte(this, in) != 0xff || readByte(this, in) != 0xd8) {
			reportError("ERROR: not a JPEG file");
		}

		while (true) {
			int m = nextMarker(in);
			if (m == 0xd9) {
				break;
			}
			// TEM and RST0 to RST7 carry no length field, so nothing is skipped for them.
			if (m == 0x01 || (m >= 0xd0 && m <= 0xd7)) {
				continue; // markers without a segment
			}
			if (m == 0xda) {
				if (planes == null) {
					reportError("ERROR: scan before frame header");
				}
				// Entropy-coded data runs until the next marker, which readBit leaves in marker
				// for this loop's next nextMarker call.
				ScanHeader scan = new ScanHeader(this);
				scan.readScanHeader(in);
				decodeScan(in, scan);
				continue;
			}
			// The length includes its own two bytes, hence length - 2 for the tables and skipping
			// from i = 2.
			int length = readUnsignedShort(this, in);
			if (m == 0xdb) {
				readQuantTables(in, length - 2);
			} else if (m == 0xc4) {
				readHuffmanTables(in, length - 2);
			} else if (m == 0xc0) {
				readFrame(in);
			} else if (m == 0xdd) {
				restartInterval = readUnsignedShort(this, in);
			} else if ((m >= 0xc1 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) || m == 0xde) {
				reportError("ERROR: unsupported JPEG type (only baseline is supported)");
			} else {
				for (int i = 2; i < length; i++) {
					readByte(this, in);
				}
			}
		}

		if (planes == null) {
			reportError("ERROR: no image in JPEG data");
		}
		loader.pixels = toRGB();
		loader.width = width;
		loader.height = height;
	}

	private int nextMarker(InputStream in) {
		int m = marker;
		if (m != -1) {
			marker = -1;
			return m;
		}
		// Any bytes up to 0xff are skipped, then repeated 0xff fill bytes, so m is the marker code
		// itself.
		while (readByte(this, in) != 0xff) {
			// skip garbage between segments
		}
		do {
			m = readByte(this, in);
		} while (m == 0xff);
		return m;
	}

	private void readQuantTables(InputStream in, int length) {
		while (length > 0) {
			int pq = readByte(this, in);
			int[] table = new int[64];
			for (int i = 0; i < 64; i++) {
				// A high precision nibble of 0 means 8 bit entries, 65 bytes with pq; otherwise 16
				// bit, 129 bytes.
				table[i] = (pq >> 4) == 0 ? readByte(this, in) : readUnsignedShort(this, in);
			}
			quantTables[pq & 3] = table;
			length -= (pq >> 4) == 0 ? 65 : 129;
		}
	}

	private void readHuffmanTables(InputStream in, int length) {
		while (length > 0) {
			int tc = readByte(this, in);
			// The class from the high nibble selects DC (0 to 3) or AC (4 to 7), and the low bits
			// give the table id.
			int index = ((tc >> 4) & 1) * 4 + (tc & 3);
			int[] counts = new int[17];
			int total = 0;
			for (int i = 1; i <= 16; i++) {
				counts[i] = readByte(this, in);
				total += counts[i];
			}
			int[] values = new int[total];
			for (int i = 0; i < total; i++) {
				values[i] = readByte(this, in);
			}
			int[] maxCode = new int[18];
			int[] valPtr = new int[17];
			int[] minCode = new int[17];
			int code = 0;
			int k = 0;
			// Canonical codes of one length are consecutive and the next length starts at double
			// the running code. With counts[1] = 0 and counts[2] = 2, length 1 has maxCode -1, and
			// codes 00 and 01 map to values 0 and 1.
			for (int l = 1; l <= 16; l++) {
				valPtr[l] = k;
				minCode[l] = code;
				code += counts[l];
				k += counts[l];
				maxCode[l] = counts[l] == 0 ? -1 : code - 1;
				code <<= 1;
			}
			maxCode[17] = Integer.MAX_VALUE;
			maxCodes[index] = maxCode;
			valPtrs[index] = valPtr;
			minCodes[index] = minCode;
			huffValues[index] = values;
			length -= 17 + total;
		}
	}

	private void readFrame(InputStream in) {
		if (readByte(this, in) != 8) {
			reportError("ERROR: only 8 bit JPEG samples are supported");
		}
		height = readUnsignedShort(this, in);
		width = readUnsignedShort(this, in);
		componentCount = readByte(this, in);
		if (width == 0 || height == 0 || (componentCount != 1 && componentCount != 3)) {
			reportError("ERROR: unsupported JPEG frame");
		}
		componentIds = new int[componentCount];
		hSamp = new int[componentCount];
		vSamp = new int[componentCount];
		quantIndex = new int[componentCount];
		hMax = 1;
		vMax = 1;
		for (int i = 0; i < componentCount; i++) {
			componentIds[i] = readByte(this, in);
			int hv = readByte(this, in);
			hSamp[i] = hv >> 4;
			vSamp[i] = hv & 15;
			if (hSamp[i] < 1 || hSamp[i] > 4 || vSamp[i] < 1 || vSamp[i] > 4) {
				reportError("ERROR: bad sampling factors");
			}
			quantIndex[i] = readByte(this, in) & 3;
			hMax = Math.max(hMax, hSamp[i]);
			vMax = Math.max(vMax, vSamp[i]);
		}
		// Rounded up: a width of 100 with hMax 2 gives 16-pixel MCUs, so 7 across.
		mcusX = (width + 8 * hMax - 1) / (8 * hMax);
		mcusY = (height + 8 * vMax - 1) / (8 * vMax);
		planes = new int[componentCount][];
		planeWidths = new int[componentCount];
		for (int i = 0; i < componentCount; i++) {
			planeWidths[i] = mcusX * hSamp[i] * 8;
			planes[i] = new int[planeWidths[i] * mcusY * vSamp[i] * 8];
		}
	}

	private void decodeScan(InputStream in, ScanHeader scan) {
		int n = scan.componentCount;
		int[] comps = new int[n];
		// Scan components are matched to frame components by id, not by position.
		for (int j = 0; j < n; j++) {
			comps[j] = -1;
			for (int i = 0; i < componentCount; i++) {
				if (componentIds[i] == scan.components[j].componentId) {
					comps[j] = i;
				}
			}
			if (comps[j] < 0) {
				reportError("ERROR: scan component not in frame");
			}
		}
		// DC predictions and the bit reader start fresh for every scan.
		predictions = new int[componentCount];
		bitCount = 0;

		int unitsX;
		int unitsY;
		if (n == 1) {
			// non-interleaved: one block per MCU, covering only the component's own size
			int c = comps[0];
			// A non-interleaved scan covers only the component's own extent, rounded up twice:
			// width 100 at h 1 of hMax 2 gives 50 samples, so 7 blocks.
			unitsX = ((width * hSamp[c] + hMax - 1) / hMax + 7) / 8;
			unitsY = ((height * vSamp[c] + vMax - 1) / vMax + 7) / 8;
		} else {
			unitsX = mcusX;
			unitsY = mcusY;
		}

		int total = unitsX * unitsY;
		for (int unit = 0; unit < total; unit++) {
			// Units are MCUs when interleaved and single blocks otherwise; a restart falls before
			// every restartInterval-th unit.
			if (restartInterval > 0 && unit > 0 && unit % restartInterval == 0) {
				restart(in);
			}
			int ux = unit % unitsX;
			int uy = unit / unitsX;
			for (int j = 0; j < n; j++) {
				int c = comps[j];
				ScanComponent sc = scan.components[j];
				if (n == 1) {
					decodeBlock(in, c, sc, ux * 8, uy * 8);
				} else {
					// Within an MCU a component contributes hSamp by vSamp blocks, in row order.
					for (int v = 0; v < vSamp[c]; v++) {
						for (int h = 0; h < hSamp[c]; h++) {
							decodeBlock(in, c, sc, (ux * hSamp[c] + h) * 8, (uy * vSamp[c] + v) * 8);
						}
					}
				}
			}
		}
		// Leftover bits of the scan's last byte are dropped.
		bitCount = 0;
	}

	private void restart(InputStream in) {
		bitCount = 0;
		int m = nextMarker(in);
		if (m < 0xd0 || m > 0xd7) {
			marker = m; // not a restart marker: leave it for the segment loop
		}
		for (int i = 0; i < componentCount; i++) {
			predictions[i] = 0;
		}
	}

	private int readBit(InputStream in) {
		if (bitCount == 0) {
			int b = 0;
			if (marker == -1) {
				b = readByte(this, in);
				// 0xff followed by 0 is a stuffed byte and stands for a data byte 0xff, which b
				// keeps.
				if (b == 0xff) {
					int b2 = readByte(this, in);
					while (b2 == 0xff) {
						b2 = readByte(this, in);
					}
					// Once marker is set, every later byte is read as zero bits without consuming
					// input, until nextMarker takes the marker.
					if (b2 != 0) {
						// a marker ends the entropy coded data: feed zero bits from here
						marker = b2;
						b = 0;
					}
				}
			}
			bitBuffer = b;
			bitCount = 8;
		}
		bitCount--;
		return (bitBuffer >> bitCount) & 1;
	}

	private int receive(InputStream in, int s) {
		int v = 0;
		for (int i = 0; i < s; i++) {
			v = (v << 1) | readBit(in);
		}
		return v;
	}

	private static int extend(int v, int s) {
		// Values whose top bit is clear are negative: for s = 3, v = 2 gives 2 - 8 + 1 = -5, while
		// v = 5 stays 5.
		return v < (1 << (s - 1)) ? v - (1 << s) + 1 : v;
	}

	private int decodeHuffman(InputStream in, int index) {
		int[] maxCode = maxCodes[index];
		if (maxCode == null) {
			reportError("ERROR: missing Huffman table");
		}
		int code = readBit(in);
		int length = 1;
		// The code grows one bit at a time until it fits its length's maxCode; its value index is
		// then valPtr + code - minCode.
		while (code > maxCode[length]) {
			code = (code << 1) | readBit(in);
			length++;
			if (length > 16) {
				reportError("ERROR: bad Huffman code");
			}
		}
		return huffValues[index][valPtrs[index][length] + code - minCodes[index][length]];
	}

	private void decodeBlock(InputStream in, int c, ScanComponent sc, int x0, int y0) {
		int[] q = quantTables[quantIndex[c]];
		if (q == null) {
			reportError("ERROR: missing quantisation table");
		}
		int[] blk = block;
		for (int i = 0; i < 64; i++) {
			blk[i] = 0;
		}
		// t is the size in bits of the DC difference added to this component's running prediction.
		int t = decodeHuffman(in, sc.dcTable & 3);
		if (t != 0) {
			predictions[c] += extend(receive(in, t), t);
		}
		// The quantisation tables are kept in zigzag order, so q[k] pairs with coefficient k
		// before ZIGZAG places it.
		blk[0] = predictions[c] * q[0];
		int acIndex = 4 + (sc.acTable & 3);
		for (int k = 1; k < 64; k++) {
			int rs = decodeHuffman(in, acIndex);
			int s = rs & 15;
			// The high nibble is a run of zeros, the low one a size; 0x00 ends the block and 0xf0
			// skips 16 zeros (15 here plus the loop's step).
			if (s == 0) {
				if (rs != 0xf0) {
					break; // end of block
				}
				k += 15;
			} else {
				k += rs >> 4;
				if (k > 63) {
					reportError("ERROR: bad AC coefficient index");
				}
				blk[ZIGZAG[k]] = extend(receive(in, s), s) * q[k];
			}
		}
		idct(blk, planes[c], y0 * planeWidths[c] + x0, planeWidths[c]);
	}

	/**
	 * Separable 8x8 inverse DCT with 12 bit fixed point basis, level shift and clamping.
	 */
	private void idct(int[] in, int[] out, int offset, int stride) {
		int[] tmp = temp;
		// rows: tmp = 4 * 1D IDCT of each row
		for (int y = 0; y < 8; y++) {
			int r = y * 8;
			for (int x = 0; x < 8; x++) {
				int sum = 0;
				int b = x * 8;
				for (int u = 0; u < 8; u++) {
					sum += COS[b + u] * in[r + u];
				}
				// The +512 and +32768 below round. For a block holding only DC 80: 2896 * 80 gives
				// 226 after the row pass, and 2896 * 226 gives 10 after the column pass. That is
				// 80 / 8, and the +128 shift makes it 138.
				tmp[r + x] = (sum + 512) >> 10;
			}
		}
		// columns: value = sum / (4096 * 16)
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				int sum = 0;
				int b = y * 8;
				for (int v = 0; v < 8; v++) {
					sum += COS[b + v] * tmp[v * 8 + x];
				}
				int value = ((sum + 32768) >> 16) + 128;
				out[offset + y * stride + x] = value < 0 ? 0 : (value > 255 ? 255 : value);
			}
		}
	}

	/**
	 * Scales a component plane up to the image size; 4:2:2 and 4:2:0 chroma is
	 * interpolated with weights 3/4 and 1/4 (libjpeg's "fancy" upsampling), any
	 * other subsampling is replicated.
	 */
	private int[] upsample(int c) {
		int[] in = planes[c];
		int stride = planeWidths[c];
		int h = hSamp[c];
		int v = vSamp[c];
		// The last sample column and row inside the image at this component's resolution, used to
		// clamp neighbours.
		int lastX = (width * h + hMax - 1) / hMax - 1;
		int lastY = (height * v + vMax - 1) / vMax - 1;
		// like libjpeg: interpolate 2:1 in a direction, not 2:1 rows of two columns or less
		boolean h2 = h * 2 == hMax && (v == vMax || v * 2 == vMax) && lastX > 1;
		boolean v2 = v * 2 == vMax && (h2 || h == hMax);
		int[] out = new int[width * height];
		int i = 0;
		for (int y = 0; y < height; y++) {
			int near = (y * v / vMax) * stride;
			int far = near;
			if (v2) {
				// Even output rows blend with the plane row above, odd ones with the row below,
				// clamped at the edges.
				far = ((y & 1) == 0 ? Math.max(y / 2 - 1, 0) : Math.min(y / 2 + 1, lastY)) * stride;
			}
			for (int x = 0; x < width; x++) {
				int sx = x * h / hMax;
				// column value times 4
				int s = v2 ? 3 * in[near + sx] + in[far + sx] : 4 * in[near + sx];
				if (h2) {
					int n = (x & 1) == 0 ? Math.max(sx - 1, 0) : Math.min(sx + 1, lastX);
					int t = v2 ? 3 * in[near + n] + in[far + n] : 4 * in[near + n];
					// s and t are four times a sample, so 3s + t is 16 times the blend. The biases
					// alternate rounding by parity; with near samples 100 and 104 at an even x:
					// (1200 + 416 + 4) >> 4 = 101.
					out[i++] = (3 * s + t + ((x & 1) == 0 ? (v2 ? 8 : 4) : (v2 ? 7 : 8))) >> 4;
				} else {
					// Without horizontal interpolation, the value is the scaled column sample
					// divided by four with rounding.
					out[i++] = (s + 2) >> 2;
				}
			}
		}
		return out;
	}

	private int[] toRGB() {
		int[] rgb = new int[width * height];
		int[] lum = upsample(0);
		// A single component is grey, copied into all three channels.
		if (componentCount == 1) {
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = 0xff000000 | (lum[i] << 16) | (lum[i] << 8) | lum[i];
			}
			return rgb;
		}
		int[] cbs = upsample(1);
		int[] crs = upsample(2);
		for (int i = 0; i < rgb.length; i++) {
			int cb = cbs[i] - 128;
			int cr = crs[i] - 128;
			// The JFIF YCbCr to RGB factors in 16.16 fixed point, for example 91881 / 65536 is
			// about 1.402; the results are clamped to 0 to 255 below.
			int r = lum[i] + ((91881 * cr + 32768) >> 16);
			int g = lum[i] + ((-22554 * cb - 46802 * cr + 32768) >> 16);
			int b = lum[i] + ((116130 * cb + 32768) >> 16);
			r = r < 0 ? 0 : (r > 255 ? 255 : r);
			g = g < 0 ? 0 : (g > 255 ? 255 : g);
			b = b < 0 ? 0 : (b > 255 ? 255 : b);
			rgb[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return rgb;
	}

}
