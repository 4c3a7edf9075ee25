package app.reader;

/**
 * Reads result codes packed by TraceLog.encodeCode.
 */
public final class ResultCodes {

	private ResultCodes() {
	}

	/**
	 * The plain result code, without the module and line that encodeCode packed with it.
	 */
	public static int toUnsigned(int code) {
		// Example: 0x03007805 gives 5; a plain code of 0 to 255 comes back unchanged.
		return code & 0xFF;
	}
}
