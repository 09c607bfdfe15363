package syvario.common;

/**
 * A Queue of homogeneous Object's.
 * 
 */
public class Queue
{
	private Object[] q;
	private int cCapacity;
	private int cQ;
	private int iOldest;
	private int iNewest;
		
	public Queue(int cInitCapacity)
	{	
		
		init(cInitCapacity);
	}
	
	private void init(int cInitCapacity)
	{
		
		cCapacity = cInitCapacity;
		q = new Object[cCapacity];
		
		iOldest = 0;
		// Newest starts one slot before oldest, so the first enqueue lands in slot 0.
		iNewest = cCapacity - 1;
		cQ = 0;
	}
	
	public void enqueueObject(Object o)
	{
		if (cQ == cCapacity)
		{
			
			enlarge();
		}
		
		// Circular buffer: with a capacity of 4 and the newest entry at 3, the next entry goes to
		// 0.
		iNewest = (iNewest + 1) % cCapacity;
		q[iNewest] = o;
		++cQ;
	}
	
	public Object dequeueObject()
	{
		Object o;
		
		if (cQ == 0)
		{
			
			return null;
		}
		
		else
		{
			
			o = q[iOldest];
			q[iOldest] = null;	// hint to garbage collector
			
			iOldest = (iOldest + 1) % cCapacity;
			--cQ;
		}
		
		return o;
	}
	
    /** 
     * Removes every occurrence of the given object, compared by reference.
     */
	public void removeObject(Object o)
	{
		Object oNext;
		// Rotates through every entry exactly once, so the remaining entries keep their order.
		int c = cQ;
		
		while (c-- > 0)
		{
			
			oNext = dequeueObject();
			if (oNext != o)	// compare references
			{
				
				enqueueObject(oNext);
			}
		}
	}
	
	public Object getOldestObject()
	{
		return cQ > 0 ? q[iOldest] : null;
	}

	/** Returns the object n places before the newest one, or null if there are too few. */
	public Object getNewestObject(int n)
	{
		if (cQ <= n)	{return null;}
		return iNewest >= n ? q[(iNewest - n) % cCapacity] : q[(cCapacity + iNewest - n) % cCapacity];
	}
	
	public int size()
	{
		return cQ;
	}

	public void empty()
	{
		// Keeps the current, possibly enlarged, capacity and discards all references.
		init(cCapacity);
	}
	
	/**
	 * Called only when the buffer is full. Example: capacity 4, oldest 2: slots 0-1 stay in place,
	 * slots 2-3 move to 6-7, and oldest becomes 6.
	 */
	private void enlarge()
	{
		int cNewCapacity = cCapacity * 2;
		Object[] qNew = new Object[cNewCapacity];
		int cDelta = cNewCapacity - cCapacity;
		
		// Keep the wrapped part at the start and move the oldest part to the end of the new array
		System.arraycopy(q, 0, qNew, 0, iOldest);
		System.arraycopy(q, iOldest, qNew, iOldest + cDelta, cCapacity - iOldest);
		
		if (iOldest == 0)	// the whole contents moved, so the newest index shifts too
		{
			iNewest += cDelta;
		}
		iOldest += cDelta;
		q = qNew;
		cCapacity = cNewCapacity;
	}
}
