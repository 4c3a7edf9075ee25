package app.reader;

/**
 * Session state of a card reader: the device and state it was built with, and its mode byte.
 */
public class DeviceDescriptorChecker {
	private Object device;
	private Object state;
	/**
	 * Final: reset clears device and state but keeps the mode.
	 */
	private final byte mode;

	public DeviceDescriptorChecker(Object device, Object state, byte mode) {
		this.device = device;
		this.state = state;
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}

	/**
	 * The device and the state held, in that order; both null after reset.
	 */
	public Object[] getState() {
		// A new array each call, so writing into it leaves the held values as they were.
		return new Object[] { device, state };
	}

	public void reset() {
		device = null;
		state = null;
	}
}
