package syvario.zip;

/**
 * Buffer that holds output waiting to be written.
 */
class PendingBuffer {

    protected final byte[] byBuffer;

    public PendingBuffer(int iBufferSize) {
        // The size is fixed when the buffer is built; it never grows.
        byBuffer = new byte[iBufferSize];
    }
}
