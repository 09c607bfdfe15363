/*
 * Checked exception with an optional message; inside syvario.zip this name shadows
 * java.lang.InternalError.
 */
package syvario.zip;

public class InternalError extends Exception {
    
    public InternalError(){}

    public InternalError(String string) {
        super(string);
    }
}
