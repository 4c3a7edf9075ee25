package app.reader;

/**
 * Thrown when a card reader is built on a hardware interface that has no device.
 */
public class CardException extends Exception {

	/**
	 * Only a message is carried, with no cause.
	 */
	public CardException(String message) {
		super(message);
	}
}
