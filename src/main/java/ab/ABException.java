/*
 * Unchecked exception carrying a message, thrown directly or through raise.
 */
package ab;

@SuppressWarnings("serial")
public class ABException extends RuntimeException {
	static void raise(String s) {
		throw new ABException(s);
	}

	ABException(String s) {
		super(s);
	}
}
