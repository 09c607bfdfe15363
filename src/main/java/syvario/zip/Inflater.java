package syvario.zip;

/**
 * Inflates deflate (zlib) data; the work is handed on to java.util.zip.Inflater.
 */
public class Inflater {

    private final java.util.zip.Inflater inflater = new java.util.zip.Inflater();

    public void setInput(byte[] byInput) {
        inflater.setInput(byInput);
    }

    public boolean finished() {
        return inflater.finished();
    }

    /**
     * Input that ends before the end of the compressed data can never finish, so it fails here
     * instead of leaving the caller's loop to spin.
     */
    public int inflate(byte[] byBuffer) throws DataFormatException {
        try {
            int iCount = inflater.inflate(byBuffer);
            // No output, not finished, and waiting for input or a dictionary means this input can
            // give no more. It throws instead of returning 0 forever.
            if (iCount == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("incomplete compressed data");
            }
            return iCount;
        } catch (java.util.zip.DataFormatException e) {
            // The library's exception is rethrown as this package's type, keeping the message.
            throw new DataFormatException(e.getMessage());
        }
    }
}
