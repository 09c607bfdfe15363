/*
 * A first-in first-out queue on a circular array that doubles when full, with no locking of its
 * own. iOldest is the next slot to dequeue, iNewest the last slot written and cQ the count.
 */
package ab;

public class Queue
{
    private Object []q;
    private int cCapacity;
    private int cQ;
    private int iOldest;
    private int iNewest;

    public Queue(int cInitCapacity)
    {
        init( cInitCapacity );
    }

    private void init(int cInitCapacity)
    {
        cCapacity = cInitCapacity;
        q = new Object[cCapacity];
        iOldest = 0;
        // Starting one slot before 0 makes the first enqueue write to index 0.
        iNewest = cCapacity - 1;
        cQ = 0;
    }

    public void enqueueObject(Object o)
    {
        if ( cQ == cCapacity )
        {
            enlarge();
        }

        iNewest = ( iNewest + 1 ) % cCapacity;
        q[iNewest] = o;
        cQ++;
    }

    public Object dequeueObject()
    {
        if ( cQ == 0 )
        {
            return null;
        }
        Object o = q[iOldest];
        iOldest = ( iOldest + 1 ) % cCapacity;
        cQ--;
        return o;
    }

    public void removeObject(Object o)
    {
        // Rotates through the queue once, putting back every element that is not the same object
        // as o, so the others keep their order.
        int c = cQ;
        while ( c-- > 0 )
        {
            Object oNext = dequeueObject();
            if ( oNext != o )
            {
                enqueueObject( oNext );
            }
        }
    }

    public Object getOldestObject()
    {
        return ( cQ > 0 ) ? q[iOldest] : null;
    }

    public int size()
    {
        return cQ;
    }

    public void empty()
    {
        init( cCapacity );
    }

    private void enlarge()
    {
        int cNewCapacity = cCapacity * 2;
        Object []qNew = new Object[cNewCapacity];

        // Moves the part from iOldest to the end up to the top of the new array. With capacity 4
        // and a full queue where iOldest is 0 and iNewest is 3, slots 0..3 move to 4..7, iNewest
        // becomes 7 and iOldest becomes 4, so the next enqueue wraps to 0.
        int cDelta = cNewCapacity - cCapacity;
        System.arraycopy( q, 0, qNew, 0, iOldest );
        System.arraycopy( q, iOldest, qNew, iOldest + cDelta, cCapacity - iOldest );
        if ( iOldest == 0 )
        {
            iNewest += cDelta;
        }
        iOldest += cDelta;
        q = qNew;
        cCapacity = cNewCapacity;
    }
}
