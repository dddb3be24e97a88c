package ex.platform;

public class PlatformCore {
	/**
	 * Returns the message of the innermost cause, so a failure wrapped by a worker or a rethrow
	 * reads as the device or check that raised it.
	 */
	public static String getMessage(Throwable t) {
		while (null != t.getCause()) {
			t = t.getCause();
		}
		return t.getMessage();
	}
}
