/*
 * Base list holder that wraps a Vector with a numeric id; subclasses such as CodeElementList read
 * and replace the protected vList directly.
 */
package syvario.beans;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////
/**
 * Template for the list container in Syvario Apps
 */
///////////////////////////////////////////////////////////////////////

public class SyvarioList
{
	protected Vector vList;
	private long lId;

	public SyvarioList()
	{
		vList = new Vector();
	}

	public String getID()
	{
		// lId starts at 0, so getID gives "0" until setID is called.
		return Long.toString(lId);
	}

	public void setID(long lParameter)
	{
		lId = lParameter;
	}

	public void addElement(Object oListElement)
	{
		vList.addElement(oListElement);
	}

	public void removeElement(Object oListElement)
	{
		vList.removeElement(oListElement);
	}

	public void setList(Vector vListElements)
	{
		// The passed Vector itself is kept, not a copy, so later changes to it show in this list.
		vList = vListElements;
	}

	public Vector getList()
	{
		// Returns the live Vector, whereas getListArray copies references into a new array of the
		// current size.
		return vList;
	}

	public Object[] getListArray()
	{
		Object[] o = new Object[vList.size()];
		vList.copyInto(o);
		return o;
	}

	public void clear()
	{
		vList.removeAllElements();
	}

	public int size()
	{
		return vList.size();
	}

    public static boolean isNull(String sString)
    {
        // Only null counts; an empty string returns false.
        if(sString == null) return true;
        return false;
    }
}  // End SyvarioList Class
