/**
 * Implemented by things that can send SMS
 */

public interface SMSSender {

	/**
	 * @return true if message was sent successfully, false otherwise
	 */
	boolean sendMessage(String recipient, String text);
}
