package syvario.beans;

//////////////////////////////////////////////////////////////////////
/**
 * Interface to provide a consistant comparsion methods
 */
///////////////////////////////////////////////////////////////////////

public interface CodeComparable
{
    /**
     * Returns a negative, zero or positive value; insertionSort moves an element back only while
     * its predecessor compares greater than zero.
     */
    public abstract int compareTo(Object other);
}
