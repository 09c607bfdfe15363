/*
 * A thread that runs posted events one at a time, in posting order. post adds to the Queue and
 * wakes the thread. run takes each event through dequeue, which waits while the queue is empty,
 * and calls its dispatch. An interrupt ends the thread and any other exception shuts the process
 * down. The base Event.dispatch shuts down, so each event type overrides it.
 */
package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Q extends Thread
{
	private final static Logger log = LoggerFactory.getLogger(Q.class);

    public static abstract class Event
    {
        public void dispatch() { ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR); }
    }

    protected static final int cInitCapacity = 20;
    protected Queue q;
    /**
     * The event being dispatched, kept for getCurrentEvent and for the error log; it is read
     * without the lock.
     */
    protected Event ev;
    
    public Q( String sName )
    {
        super( sName );
        q = new Queue( cInitCapacity );
    }

    public synchronized void post ( Event evPost )
    {
        q.enqueueObject( evPost );
        // The thread only waits on an empty queue, so a notify is needed only when the size
        // becomes 1; post and dequeue share the lock on this object.
        if ( q.size() == 1 )
        {
            notify();
        }
    }

    @Override
    public void run()
    {
        while ( true )
        {
            try
            {
                while ( true )
                {
                    ev = dequeue();

                    ev.dispatch();
                }
            }
            catch ( InterruptedException e )
            {
                // Stop the Event Queue
                return;
            }
            catch ( Exception e )
            {
            	log.error("Exception " + e + " during Q dispatch of event: " + ev);
            	ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
            }
        }
    }

    protected synchronized Event dequeue() throws InterruptedException
    {
        // A loop, so a spurious wakeup waits again instead of dequeuing from an empty queue.
        while ( q.size() == 0 )
        {
            wait();
        }
        
    	return (Event)q.dequeueObject();
    }
    
    public Event getCurrentEvent()
    {
    	return ev;
    }
}
