/*
 * Checked exception for the zip package, created with or without a detail message.
 */
package syvario.zip;

public class DataFormatException extends Exception {

    private static final long serialVersionUID = 2219632870893641452L;

    public DataFormatException() {
    }

    public DataFormatException(String string) {
        super(string);
    }

}
