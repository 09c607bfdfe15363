package syvario.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that maintains a Queue of Q.Event objects for asynchronous dispatch
 * to the dispatch method of their concrete derived class.
 */
public class Q extends Thread
{
	
	private static final Logger log = LoggerFactory.getLogger(Q.class);
	
	/**
	 * Base class for concrete events derived from this one and implementing the abstract dispatch() method.
	 *
	 */
	public static abstract class Event
	{
		
		private Event evNext;
		
		/** Method to be invoked when this Event reaches the head of the Q's Queue */
		public abstract void dispatch();

		public long getTimeoutMillis()
		{
			return cTimeoutMillis;
		}

		public boolean isLogLongDispatchTime()
		{
			return true;
		}
	    
	        /** Hook for logging this event; does nothing by default. */
	        public void log()
	        {
	        	
	        }
	}  
		
    public Q (String sName)
    {
    	
    	this(sName, cInitCapacity);
    }
    
    public Q (String sName, int cInitCapacity)
    {
     	
    	super(sName);
    	
    	q = new Queue(cInitCapacity);
    }
    
    /**
     * notify is called only when the queue goes from empty to one entry. That is enough for the
     * single consumer, because it waits only when the queue is empty.
     */
    public synchronized void post(Event evPost)
    {
    	
    	q.enqueueObject(evPost);
    	if (q.size() == 1)    // queue was empty: the dispatcher thread may be waiting
    	{
    		
    		notify();
    	}
    }

    /** Dispatches queued events until the thread is interrupted. */
    public void run()
    {
      	for (;;)
    	{
      		try
      		{
	    		// ev is kept in a field so getCurrentEvent and the error log can see the event
	    		// being dispatched.
	    		ev = dequeue();
				ev.dispatch();
      		}
      		catch (InterruptedException ie)
      		{

      			// The only exit: an interrupt while waiting ends the thread. Events still queued
      			// are not dispatched.
      			break;
      		}
      		catch (Exception e)
      		{
				// One failing event is logged and does not stop the dispatch of later events.
				log.error("Exception during Q dispatch of event: {}", ev, e);
      		}
    	}
    }
    
    protected synchronized Event dequeue() throws InterruptedException
    {
    	// A loop, so an early wakeup waits again instead of dequeuing from an empty queue.
    	while (q.size() == 0)
    	{
    		wait();
    	}
    		
    	return (Event) q.dequeueObject();
    }
	
    protected static final int cInitCapacity = 200;
    protected static final long cTimeoutMillis = 60*1000;
    protected Queue q;

    public Event getCurrentEvent()
    {
    	return ev;
    }
    protected Event ev;
    /**
     * Returns the size of the queue.
     */
    public synchronized int size()
    {
        return q.size();
    }

}
