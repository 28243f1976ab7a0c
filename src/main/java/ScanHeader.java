/*
 * Parses a JPEG start-of-scan header for JpegDecoder. It reads a two-byte length, a component
 * count, then for each component an id and a byte whose high nibble picks the DC table and low
 * nibble the AC table. Three further bytes are then read and dropped. len tallies the bytes
 * consumed, including the length field, and must end equal to it; for three components that is 2 +
 * 1 + 6 + 3 = 12.
 */
import java.io.InputStream;

public final class ScanHeader {
	
	private final JpegDecoder decoder;
	
	private int headerLength;
	public int componentCount;
	public ScanComponent[] components; 

	public ScanHeader(JpegDecoder decoder) {
		this.decoder = decoder;
	}
	
	public final int readScanHeader(InputStream inputStream) {

		int len = 0;

		headerLength = JpegDecoder.readUnsignedShort(decoder, inputStream); len += 2;
		componentCount = JpegDecoder.readByte(decoder, inputStream); len++;
		components = new ScanComponent[componentCount];
		
		int buff;
		for (int i = 0; i < componentCount; i++) {
			components[i] = new ScanComponent();
			// Checked before each component's two bytes, so a length too short for the count is
			// reported early.
			if (len > headerLength) {
				JpegDecoder.reportError("ERROR: scan header format error");
			}
			components[i].componentId = JpegDecoder.readByte(decoder, inputStream); len++;
			buff = JpegDecoder.readByte(decoder, inputStream); len++;
			components[i].dcTable = (buff >> 4);
			components[i].acTable = (buff & 0xf);
		}
		
		JpegDecoder.readByte(decoder, inputStream); len++;
		JpegDecoder.readByte(decoder, inputStream); len++;
		JpegDecoder.readByte(decoder, inputStream); len++;
		
		if (len != headerLength) {
			JpegDecoder.reportError("ERROR: scan header format error [count!=Ns]");
		}
		
		// Returns 1 on every path, even after a reported error.
		return 1;
		
	}

}
