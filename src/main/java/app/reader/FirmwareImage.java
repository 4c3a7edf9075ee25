package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reader firmware image for a card mode and reader version, loaded from the classpath
 * resource firmware/&lt;type&gt;-&lt;version as 4 hex digits&gt;.bin, for example
 * firmware/4-0102.bin. No image ships with the library.
 */
public class FirmwareImage {
	private static final int MAX_LENGTH = 2048;

	public byte[] data = new byte[0];
	public int length;

	public FirmwareImage(byte[] version, byte type) throws IOException {
		// Example: version {1, 2} and type 4 give firmware/4-0102.bin. version needs at least two
		// bytes.
		String name = String.format("firmware/%d-%02X%02X.bin", type & 0xFF, version[0] & 0xFF,
				version[1] & 0xFF);
		try (InputStream in = FirmwareImage.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				// No such resource: data stays empty and length 0, so isValid is false.
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[512];
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			data = out.toByteArray();
			length = data.length;
		}
	}

	/** True when an image of 1 to 2048 bytes was found. */
	public boolean isValid() {
		// An image over 2048 bytes is loaded whole but reported invalid.
		return length > 0 && length <= MAX_LENGTH;
	}
}
