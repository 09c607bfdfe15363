/*
 * Keeps CodeElement entries in the inherited vList together with a selected code string, and
 * answers lookups by index, name or code with linear scans that return the first match. The
 * selection is stored as a code rather than a position, so getSelectedIndex recomputes the index
 * on each call and still finds the entry after inserts or removals. sort and clone work on a
 * copied Vector.
 */
package syvario.beans;

import java.util.Vector;

public class CodeElementList extends SyvarioList implements Cloneable
{
	private String sSelectedCode;

	/**
	 * Codes are the array positions as strings, so {"Red","Blue"} gives codes "0" and "1";
	 * sSelectedCode stays null here, so getSelectedIndex returns -1 until a code is set.
	 */
	public CodeElementList(String[] ssList)
	{
		for(int i=0; i<ssList.length; i++)
			addCodeElement(new CodeElement(Integer.toString(i), ssList[i]));
	}

	public CodeElementList()
	{
		sSelectedCode = "";
	}

	public String getSelectedCode()
	{
		return sSelectedCode;
	}

	public void setSelectedCode(String sCode)
	{
		sSelectedCode = sCode;
	}

	public void setSelectedIndex(int iSelectedIndex)
	{
		// elementAt gives null for an index at or past the end, which leaves the selection
		// unchanged; a negative index reaches Vector.elementAt and throws
		// ArrayIndexOutOfBoundsException.
		CodeElement ce = elementAt(iSelectedIndex);
		if(ce != null) setSelectedCode(ce.getCode());
	}

	public int getSelectedIndex(boolean bAllowEmpty)
	{
		if(sSelectedCode == null) return -1;

		// With bAllowEmpty false an empty code means no selection; with true, "" is searched for
		// like any other code and matches an element whose code is "".
		if(bAllowEmpty == false)
		{
			if(sSelectedCode.equals("")) return -1;
		}

		for(int i=0; i<vList.size(); i++)
		{
			CodeElement ce = (CodeElement)vList.elementAt(i);

			if(ce.getCode().equals(sSelectedCode)) return i;
		}

		return -1; // sSelectedCode is not in the list of elements
	}

	public int getSelectedIndex() 
	{
		return getSelectedIndex(false);
	}

	public void addCodeElement(CodeElement pCodeElement)
	{
		// A null element is ignored rather than stored.
		if(pCodeElement != null) vList.addElement(pCodeElement);
	}

	public void addCodeElementAt(CodeElement pCodeElement, int iIndex)
	{
		// iIndex must lie between 0 and size inclusive, otherwise Vector.insertElementAt throws.
		if(pCodeElement != null) vList.insertElementAt(pCodeElement,iIndex);
	}

	public CodeElement elementAt(int iIndex)
	{
		if(vList.size() <= iIndex) return null;
		return (CodeElement)vList.elementAt(iIndex);
	}

	public CodeElement getFirstElement()
	{
		if (vList.size() > 0)
		{
			CodeElement ceCodeElement = (CodeElement)vList.elementAt(0);
			return ceCodeElement;
		}
		return null;
	}

	public CodeElement getCodeElement(String pName)
	{
		// Only a null name is rejected, so an empty name is still searched for; names need not be
		// unique and the earliest entry wins.
		if (isNull(pName)) return null;
		for (int i=0; i<vList.size(); i++)
		{
			CodeElement ceCodeElement = (CodeElement) vList.elementAt(i);
			if (ceCodeElement != null)
			{
	    		if (ceCodeElement.getName().equals(pName)) return ceCodeElement;
			}
		}
		return null;
	}

	public CodeElement getCodeElementByCode(String pCode)
	{
		if (isNull(pCode)) return null;
		for (int i=0; i<vList.size(); i++)
		{
			CodeElement ceCodeElement = (CodeElement) vList.elementAt(i);
			if (ceCodeElement != null)
			{
	    		if (ceCodeElement.getCode().equals(pCode)) return ceCodeElement;
			}
		}
		return null;
	}

	public int getIndexForCode(String pCode)
	{
		if (isNull(pCode)) return -1;
		for (int i=0; i<vList.size(); i++)
		{
			CodeElement ceCodeElement = (CodeElement) vList.elementAt(i);
			if (ceCodeElement != null)
			{
	    		if (ceCodeElement.getCode().equals(pCode)) return i;
			}
		}
		return -1;
	}

	public CodeElement getSelectedElement()
	{
		for (int i=0; i<vList.size(); i++)
		{
			CodeElement ce = (CodeElement) vList.elementAt(i);
			// A null sSelectedCode needs no check here because equals(null) is false, so the
			// method then returns null.
			if (ce.getCode().equals(sSelectedCode)) return ce;
		}

		return null;
	}

	public String[] getCodeAsStringList()
	{
		String[] sList = new String[vList.size()];
		for (int i=0; i<sList.length; i++)
			sList[i] = ((CodeElement) vList.elementAt(i)).getCode();
		return sList;
	}

	public String[] getNameAsStringList()
	{
		String[] sList = new String[vList.size()];
		for (int i=0; i<sList.length; i++)
			sList[i] = ((CodeElement) vList.elementAt(i)).getName();
		return sList;
	}

	/** removes the element from the list
	 *
	 * @param	ce	CodeElement to be removed
	 *
	 * @return	true	if successful removal
	 */
	public boolean remove(CodeElement ce)
	{
		if (ce == null) return false;
		// CodeElement has no equals of its own, so only that same object is removed; false is
		// returned when it is not in the list.
		return vList.removeElement(ce);
	}

	/** removes the element from the list
	 *
	 * @param pCode	code value of the element to be removed
	 */
	public void removeCodeElementByCode(String pCode)
	{
		if (isNull(pCode)) return;
		for(int i=0; i<vList.size(); i++)
		{
			CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
			if (ceCodeElement.getCode().equals(pCode))
			{
				// The break stops after the first match, so later entries with the same code stay
				// in the list.
				vList.removeElementAt(i);
				break;
			}
		}
	}

	public CodeElementList sort()
	{
		// clone copies the Vector, so this sort leaves the original list as it is.
		CodeElementList cel = (CodeElementList)clone();
		// Ordering comes from each element's compareTo, for CodeElement by name, so names c, a, b
		// come back as a, b, c.
		insertionSort(cel.vList);
		return cel;
	}

	public Object clone()
	{
		// Vector.clone is shallow, so both lists share the same CodeElement objects and a rename
		// through one shows in the other.
		CodeElementList returnList = new CodeElementList();
		// The Vector is copied, so changes through either list don't show in the other.
		returnList.setList((Vector)vList.clone());
		returnList.setSelectedCode(sSelectedCode);
		return returnList;
	}

	public static void insertionSort(Vector vect)
	{
		// Each earlier element whose compareTo against x is positive moves one place right, then x
		// drops into the gap, so entries that compare as 0 keep their order. Tracing b, a: x is a,
		// b compares greater and moves to index 1, and a lands at 0. Every element must be
		// CodeComparable or the cast throws.
		for (int i=1; i < vect.size(); i++)
		{
			CodeComparable x = (CodeComparable) vect.elementAt(i);
			int j;
			for (j = i; j > 0 && ((CodeComparable) vect.elementAt(j-1)).compareTo(x) > 0; j--)
			{
				vect.setElementAt(vect.elementAt(j-1), j);
			}
			vect.setElementAt(x, j);
		}
	}
}
