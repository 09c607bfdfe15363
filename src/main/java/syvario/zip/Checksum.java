package syvario.zip;

/**
 * Running checksum over bytes; the value builds up across update calls until reset.
 */
public interface Checksum {

    /**
     * Return element's current value.
     * 
     * @return the current value
     */
    long getValue();

    /**
     * Reset the element's value
     */
    void reset();

    /**
     * Update element from a single byte input arguments.
     * 
     * @param b
     *            the byte value.
     */
    void update(int b);

    /**
     * Update the element's data from a buffer.
     * 
     * @param b
     *            A byte[] data buffer
     * @param off
     *            The index where to start in the buffer.
     * @param len
     *            The amount of data to use from the buffer.
     */
    void update(byte[] b, int off, int len);

}
