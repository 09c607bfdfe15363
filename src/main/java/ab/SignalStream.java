/*
 * Base receiver thread tied to a badge and its Q: subclasses read signals on this thread, and
 * postSignal hands each to the Q wrapped in a Signal.Event.
 */
package ab;

import java.io.IOException;

/**
 * Facility for sending/receiving Signals in various ways.
 */
public abstract class SignalStream extends Thread
{
    protected Badge b;
    protected Q q;

    public SignalStream(String sThread, Badge b)
    {
        super(sThread);
        this.b = b;
        this.q = b.getQ();
    }

    protected void postSignal(Signal si)
    {
        ShutdownManager.assertx(si != null);
        q.post(new Signal.Event(si, this));
    }

    protected void postFailed(IOException e)
    {
        Q.Event evFail = getFailEvent(e);
        if (evFail != null)
        {
            q.post(evFail);
        }
    }

    protected Q.Event getFailEvent(IOException e)
    {
    	// Gives no event by default, so send failures are dropped unless a subclass overrides
    	// this.
    	return null;
    }
    
    /**
     * Override to dispatch Signals to the appropriate target.
     */
    public abstract void receiveSignal(Signal s);

}
