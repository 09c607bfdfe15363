/*
 * Subclass of PendingBuffer whose only change is passing 65536 to the parent constructor.
 */
package syvario.zip;

class DeflaterPending extends PendingBuffer {

    public DeflaterPending() {
        super(65536);
    }
}
