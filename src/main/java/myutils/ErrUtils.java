package myutils;

public class ErrUtils {

	/**
	 * The message of every failed assert.
	 */
	public static String assertionFailed() {
		return "Assertion failed.";
	}

	/**
	 * Keeps ex as the cause; the message is prefix followed by the cause's message.
	 */
	public static RuntimeException asRuntimeException(Throwable ex, String prefix) {
		return new RuntimeException(prefix + ex.getMessage(), ex);
	}
}
