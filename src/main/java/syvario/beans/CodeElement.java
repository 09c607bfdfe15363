/*
 * Holds a code, name, description and type string, each defaulting to "", and orders elements by
 * name so that CodeElementList.insertionSort can sort them. The constructors set only the fields
 * they are given.
 */
package syvario.beans;

public class CodeElement implements CodeComparable
{
	private String sName = "";
	private String sCode = "";
	private String sDescription = "";
    private String sType = "";

	public CodeElement()
	{
		sName = "";
	}

	public CodeElement(String pCode, String pName)
	{
		sName = pName;
		sCode = pCode;
	}

	public CodeElement(String pCode, String pName, String pDescription)
	{
		sName = pName;
		sCode = pCode;
		sDescription = pDescription;
	}

	public void setName(String pName)
	{
		sName = pName;
	}

	public String getName()
	{
		return sName;
	}

    public void setType(String sType)
    {
        this.sType = sType;
    }

    public String getType() 
    {
        return sType;
    }
	
	public void setDescription(String pDescription)
	{
		sDescription = pDescription;
	}

	public String getDescription()
	{
		return sDescription;
	}

	public String getCode()
	{
		return sCode;
	}

	public void setCode(String pParameter)
	{
		sCode = pParameter;
	}

	/**
	 * Orders by case-sensitive String.compareTo on names; other must be a CodeElement, and a null
	 * name on this side throws NullPointerException.
	 */
	public int compareTo(Object other)
	{
		CodeElement ce = (CodeElement)other;
		return getName().compareTo(ce.getName());
	}

}
