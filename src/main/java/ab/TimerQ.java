package ab;

import java.util.HashMap;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer management for timed Events, backed by a Fibonacci heap.
 */
public class TimerQ extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(TimerQ.class);
    private Q q;
    private HashMap<Q.Event, Timer> hmTimers;
    private FibonacciHeap fhTimers;

    // Cache the list, for memory reasons.
    private LinkedList<Timer> llExpiredTimers;


    /**
     * Heap node keyed by absolute expiry time in milliseconds.
     */
    private static class Timer extends FibonacciHeap.Node
    {
        Q.Event ev;

        /**
         * Constructor.
         * 
         * @param ev       The Event to post on expiry.
         * @param iExpire  The time, in millisecs, to expire this timer.
         */
        Timer(Q.Event ev, long iExpire)
        {
            super(iExpire);
            this.ev = ev;
        }
    }


    /**
     *
     * @param q The Q for which we manage Events.
     */
    public TimerQ(Q q)
    {
        super("TimerQ");
        this.q = q;
        fhTimers = new FibonacciHeap();
        hmTimers = new HashMap<Q.Event, Timer>();
        llExpiredTimers = new LinkedList<Timer>();
    }



    /**
     * Add a timer for the given event.
     *
     * @param cMillis The number of milliseconds before the event expires.
     * @param ev      The Event to post when the timer expires.
     */
    public void addTimer(long cMillis, Q.Event ev)
    {
        synchronized (fhTimers)
        {
            long iExpire = System.currentTimeMillis() + cMillis;
            Timer t = new Timer(ev, iExpire);
            // A timer already pending for the event is replaced, so the event is posted once.
            removeTimer(ev);
            hmTimers.put(ev, t);
            fhTimers.insert(t, iExpire);

            // notify() while holding the lock, to wake the worker thread.
            fhTimers.notify();
        }
    }


    /**
     * Cancel the timer for the given event.
     *
     * @param ev The timer to remove.
     * @return true if the event was found, and thus canceled; false otherwise.
     */
    public boolean removeTimer(Q.Event ev)
    {
        if (ev == null)
        {
            return false;
        }
        synchronized (fhTimers)
        {
            Timer t = hmTimers.remove(ev);
            if (t != null)
            {
                fhTimers.delete(t);
                // Wakes the worker so it does not sleep on behalf of a timer that no longer
                // exists.
                fhTimers.notify();
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * Post all expired Event's to our managed Q.
     * Do this in a synchronized block, then outside, to avoid problems of
     * synchronizing 2 locks simultaneously.
     *
     * @param lCurrentTime The current time, in millisecs.
     */
    private void postAnyExpiredTimers(long lCurrentTime)
    {
        Timer t;

        // queue up all the expired timers separately
        synchronized (fhTimers)
        {
            t = (Timer)fhTimers.min();
            // Timers due at or before lCurrentTime fire; ties on the key are all collected in one
            // pass.
            while (t != null && (long)t.getKey() <= lCurrentTime)
            {
                t = (Timer)fhTimers.deleteMin();
                hmTimers.remove(t.ev);
                llExpiredTimers.add(t);

                t = (Timer)fhTimers.min();
            }
        }

        // now do the actual posts
        while (!llExpiredTimers.isEmpty())
        {
            t = llExpiredTimers.remove();
            q.post(t.ev);
        }
    }


    /**
     * Wait until the earliest timer expires, or until notified of a change.
     */
    private void waitForExpiredTimers(long lCurrentTime) throws InterruptedException
    {
        // Uses the time sampled after posting, so the time spent posting does not delay the next
        // timer; one added meanwhile that is already due gives a wait of zero or less and the
        // loop rechecks at once.
        synchronized (fhTimers)
        {
            Timer t = (Timer)fhTimers.min();
            if (t != null)
            {
                long lWaitTime = ((long)t.getKey()) - lCurrentTime;
                if (lWaitTime > 0)
                {
                    fhTimers.wait(lWaitTime);
                }
            }
            else
            {
                // With no timers, sleeps until addTimer or removeTimer calls notify.
                fhTimers.wait();
            }
        }
    }


    /**
     * Worker thread.
     */
    public void run()
    {
        // Only interruption ends the loop, and it is treated as fatal.
        try
        {
            while (true)
            {
                long lCurrentTime = System.currentTimeMillis();
                postAnyExpiredTimers(lCurrentTime);
                waitForExpiredTimers(System.currentTimeMillis());
            }
        }
        catch (InterruptedException e)
        {
            log.error("Exception thrown: ", e);
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }
}
