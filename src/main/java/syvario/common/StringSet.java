package syvario.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * unique sets of String
 *
 */
public class StringSet
{
	/**
	 * vector of strings
	 */
	private Vector<String> vStrings;

	/**
	 * constructor
	 */
	public StringSet()
	{
		vStrings = new Vector<String>();
	}

	/**
	 * constructor
	 * 
	 * @param s
	 *            string to intialize set
	 */
	public StringSet(String s)
	{
		this();
		add(s);
	}

	/**
	 * constructor
	 * 
	 * @param sA
	 *            string to intialize set
	 * @param sB
	 *            string to intialize set
	 */
	public StringSet(String sA, String sB)
	{
		this();
		add(sA);
		add(sB);
	}

	/**
	 * constructor
	 * 
	 * @param sA
	 *            string to intialize set
	 * @param sB
	 *            string to intialize set
	 * @param sC
	 *            string to intialize set
	 */
	public StringSet(String sA, String sB, String sC)
	{
		this();
		add(sA);
		add(sB);
		add(sC);
	}

	/**
	 * constructor
	 * 
	 * @param sA
	 *            string to intialize set
	 * @param sB
	 *            string to intialize set
	 * @param sC
	 *            string to intialize set
	 */
	public StringSet(String sA, String sB, String sC, String sD)
	{
		this(sA, sB, sC);
		add(sD);
	}

	/**
	 * constructor
	 * 
	 * @param sa
	 *            array of strings
	 */
	public StringSet(String[] sa)
	{
		this();
		// Null array throws NullPointerException; duplicates within the array are dropped by add,
		// so the set may end up smaller than sa.length.
		for (int i = 0; i < sa.length; i++)
			add(sa[i]);
	}

	/**
	 * get the vector as a vector, note that vectors differ across VM's so
	 * numbers returned by elementAt etc should not be stored or passed to other
	 * VM's
	 * 
	 * @return internal vector
	 */
	public Vector<String> getVector()
	{
		// Returns the live backing vector, not a copy, so changes made through it bypass the
		// uniqueness check in add.
		return vStrings;
	}

	/**
	 * add a string to the set
	 * 
	 * @param s
	 *            string to add
	 * @return true if string was added, false if string was already a member
	 */
	public boolean add(String s)
	{
		// Uniqueness costs a linear scan per add, so building a set of n strings this way is
		// O(n^2). A null s throws NullPointerException inside find.
		if (contains(s))
		{
			return false;
		}
		else
		{
			vStrings.addElement(s);
			return true;
		}
	}

	/**
	 * add a string to the set, multiset semantics allowed
	 * 
	 * @param s
	 *            string to add
	 */
	public void addMulti(String s)
	{
		// No membership check, so this can introduce duplicates that later make size-based checks
		// such as isEqual disagree with set contents.
		vStrings.addElement(s);
	}

	/**
	 * add a string to the set, if it isn't already there and the string isn't
	 * empty
	 * 
	 * @param s
	 *            string to add
	 * @return true if string was nonempty and was added, false if string was
	 *         already a member
	 */
	public boolean addNonEmpty(String s)
	{
		// Short-circuit order matters: an empty string returns false without reaching add. Null s
		// throws NullPointerException.
		return (!s.equals("") && add(s));
	}

	/**
	 * add a string to the set, multiset semantics allowed, as long as the
	 * string isn't empty
	 * 
	 * @param s
	 *            string to add
	 */
	public void addMultiNonEmpty(String s)
	{
		if (!s.equals(""))
			addMulti(s);
	}

	/**
	 * insert a string into the set
	 * 
	 * @param s
	 *            string to add
	 */
	public void insert(String s, int i)
	{
		// Bypasses the uniqueness check; i must be between 0 and size() inclusive or Vector throws
		// ArrayIndexOutOfBoundsException.
		vStrings.insertElementAt(s, i);
	}

	/**
	 * insert a string at an index, multiset semantics, replaces old element
	 * 
	 * @param s
	 *            string to add
	 */
	public void setElementAt(String s, int i)
	{
		vStrings.setElementAt(s, i);
	}

	/**
	 * add strings to the set
	 * 
	 * @param ss
	 *            strings to add
	 */
	public void add(StringSet ss)
	{
		// Passing this set as ss is harmless here because add never grows the set for strings
		// already present.
		for (int i = 0; i < ss.size(); i++)
			add(ss.elementAt(i));
	}

	/**
	 * add a string to the set, multiset semantics allowed
	 * 
	 * @param ss
	 *            strings to add
	 */
	public void addMulti(StringSet ss)
	{
		// Passing this set as ss never ends, because size() grows with every addMulti on the same
		// vector.
		for (int i = 0; i < ss.size(); i++)
			addMulti(ss.elementAt(i));
	}

	/**
	 * remove a string from the set
	 * 
	 * @param s
	 *            string to remove
	 */
	public void remove(String s)
	{
		// Removes only the first occurrence; a string added twice by addMulti keeps one copy.
		int i = find(s);
		if (i != -1)
			vStrings.removeElementAt(i);
	}

	/**
	 * remove strings from the set
	 * 
	 * @param ss
	 *            strings to remove
	 */
	public void remove(StringSet ss)
	{
		// When ss is this set, removal shifts later elements down while i still advances, so
		// roughly every other element is skipped.
		for (int i = 0; i < ss.size(); i++)
			remove(ss.elementAt(i));
	}

	/**
	 * remove a string at a particular index
	 * 
	 * @param i
	 *            index of element to remove
	 */
	public void remove(int i)
	{
		vStrings.removeElementAt(i);
	}

	/**
	 * replace a string with another string
	 * 
	 * @param sOld
	 *            old string
	 * @param sNew
	 *            new string
	 */
	public void replace(String sOld, String sNew)
	{
		// Replaces every occurrence and does not check whether sNew is already present, so
		// duplicates can result.
		for (int i = 0; i < size(); i++)
		{
			if (elementAt(i).equals(sOld))
			{
				setElementAt(sNew, i);
			}
		}
	}

	/**
	 * make an explicit copy of this set
	 */
	public StringSet copy()
	{
		StringSet ss = new StringSet();
		// addMulti is used so that duplicates and element order are kept exactly.
		ss.addMulti(this);
		return ss;
	}

	/**
	 * return the index of an element
	 * 
	 * @param s
	 *            string whose presence we are checking for
	 * @return index or -1 if not present
	 */
	public int indexOf(String s)
	{
		return find(s);
	}

	/**
	 * test for the presence of a string in the set
	 * 
	 * @param s
	 *            string whose presence we are checking for
	 * @return true if string is present
	 */
	public boolean contains(String s)
	{
		return find(s) != -1;
	}

	/**
	 * test for the presence of a string in the set
	 * 
	 * @param s
	 *            string whose presence we are checking for
	 * @return true if string is present
	 */
	public boolean containsIgnoreCase(String s)
	{
		return findIgnoreCase(s) != -1;
	}

	/**
	 * test for the subset relation
	 * 
	 * @param ss
	 *            strings in set to check for
	 * @return true if all strings are present
	 */
	public boolean contains(StringSet ss)
	{
		for (int i = 0; i < ss.size(); i++)
		{
			if (!contains(ss.elementAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * test for the subset relation
	 * 
	 * @param ss
	 *            strings in set to check for
	 * @return true if all strings are present, ignoring case
	 */
	public boolean containsIgnoreCase(StringSet ss)
	{
		// Each element costs a linear case-insensitive scan, so this is O(size * ss.size()).
		for (int i = 0; i < ss.size(); i++)
		{
			if (!containsIgnoreCase(ss.elementAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * return a string at a particular index
	 * 
	 * @param i
	 *            index
	 */
	public String elementAt(int i)
	{
		return vStrings.elementAt(i);
	}

	/**
	 * find all elements in this set not in another
	 * 
	 * @param ss
	 *            set of strings
	 * @return strings in this not in ss
	 */
	public StringSet difference(StringSet ss)
	{
		StringSet ssDiff = new StringSet();
		for (int i = 0; i < size(); i++)
		{
			String s = elementAt(i);
			// add is used so the result holds each string at most once even if this set has
			// duplicates.
			if (!ss.contains(s))
			{
				ssDiff.add(s);
			}
		}
		return ssDiff;
	}

	/**
	 * get the underlying vector size
	 */
	public int size()
	{
		return vStrings.size();
	}

	/**
	 * help routine to get the index of a string
	 */
	public int find(String s)
	{
		int c = size();
		for (int i = 0; i < c; i++)
		{
			// Calls equals on s, so a null s throws, while null elements in the vector are only
			// compared against.
			if (s.equals(elementAt(i)))
				return i;
		}
		return -1;
	}

	/**
	 * help routine to get the index of a string ignoring case
	 */
	public int findIgnoreCase(String s)
	{
		int c = size();
		for (int i = 0; i < c; i++)
		{
			if (s.equalsIgnoreCase(elementAt(i)))
				return i;
		}
		return -1;
	}

	/**
	 * check equality of 2 sets
	 */
	public boolean isEqual(StringSet ss)
	{
		// Size check plus a subset test both ways, so with duplicates [a,a] against [a,b] fails
		// whichever way round it is asked.
		return ( (size() == ss.size()) && contains(ss) && ss.contains(this));
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if ( obj == null) return false;
		// Exact class match, so a subclass instance never equals a StringSet.
		if (getClass() != obj.getClass()) return false;

		return isEqual((StringSet) obj);
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the distinct strings, which like isEqual ignores order and duplicates, so equal
		// sets such as [a,b] and [b,a] hash alike. vStrings is never null after construction.
		result = prime * result + ((vStrings == null) ? 0 : new java.util.HashSet<String>(vStrings).hashCode());
		return result;
	}

	/**
	 * pick a random element
	 */
	public String chooseRandom()
	{
		// Empty set yields "" instead of null or an exception.
		if (size() == 0)
			return "";
		if (size() == 1)
			return elementAt(0);

		// choose a random index
		int iRandom = new java.util.Random().nextInt(size());

		// return string at this index
		return elementAt(iRandom);
	}

	/**
	 * string conversion routine
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int c = size();
		for (int i = 0; i < c; i++)
		{
			if (i != 0)
				sb.append(",");
			sb.append(elementAt(i));
		}
		return sb.toString();
	}

	/**
	 * convert to an array
	 */
	public String[] toArray()
	{
		String[] sa = new String[size()];
		// Copies the references into a new array sized to the current count, so later set changes
		// do not affect the returned array.
		vStrings.copyInto(sa);
		return sa;
	}

	/**
	 * union
	 */
	public StringSet union(StringSet ss)
	{
		StringSet ssU = ss.copy();
		// Elements of ss come first, in their order, then elements of this set not already there;
		// duplicates in ss survive because copy keeps them.
		ssU.add(this);
		return ssU;
	}

	/**
	 * intersection
	 */
	public StringSet intersection(StringSet ss)
	{
		StringSet ssI = new StringSet();
		for (int i = 0; i < ss.size(); i++)
		{
			// Iterates over ss, so result order follows ss and duplicates in ss collapse to one
			// entry.
			if (contains(ss.elementAt(i)))
			{
				ssI.add(ss.elementAt(i));
			}
		}
		return ssI;
	}

	/**
	 * nonempty overlap
	 */
	public boolean intersects(StringSet ss)
	{
		for (int i = 0; i < ss.size(); i++)
		{
			if (contains(ss.elementAt(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * remove all elements
	 */
	public void empty()
	{
		vStrings.removeAllElements();
	}

	/**
	 * do we have any elements?
	 */
	public boolean isEmpty()
	{
		return (size() == 0);
	}

	/**
	 * initial capitalize all elements
	 */
	public void initCap()
	{
		for (int i = 0; i < size(); i++)
			setElementAt(initCap(elementAt(i)), i);
	}

	/**
	 * initial capital on one element
	 */
	public static String initCap(String s)
	{
		// Empty input returns "", otherwise charAt(0) would throw. Null input throws
		// NullPointerException.
		if (s.equals(""))
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(s.charAt(0)));
		for (int i = 1; i < s.length(); i++)
			sb.append(Character.toLowerCase(s.charAt(i)));
		return sb.toString();
	}

	/**
	 * all elements to lower case
	 */
	public StringSet toLowerCase()
	{
		StringSet ssLower = new StringSet();
		int c = size();
		for (int i = 0; i < c; i++)
		{
			ssLower.addMulti(elementAt(i).toLowerCase());
		}
		return ssLower;
	}

	/**
	 * get all strings but-first
	 */
	public StringSet getTail()
	{
		StringSet ss = new StringSet();
		for (int i = 1; i < size(); i++)
			ss.addMulti(elementAt(i));
		return ss;
	}

	/**
	 * get all duplicate elements
	 */
	public StringSet getDupsCI()
	{
		StringSet ssDups = new StringSet();
		for (int i = 0; i < size(); i++)
		{
			// findIgnoreCase returns the first match, so any later case-insensitive repeat is
			// reported. For example [Ab, aB, x] yields [aB].
			if (findIgnoreCase(elementAt(i)) != i)
				ssDups.add(elementAt(i));
		}
		return ssDups;
	}

	/**
	 * write this StringSet to the output stream
	 * 
	 * @param s
	 *            output stream
	 */
	public void write(DataOutputStream s) throws IOException
	{
		int c = vStrings.size();
		// Format is a 4-byte count followed by modified-UTF-8 strings; read must mirror it.
		// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
		s.writeInt(c);
		for (int i = 0; i < c; i++)
		{
			s.writeUTF(elementAt(i));
		}
	}

	/**
	 * read a StringSet from stream
	 * 
	 * @param s
	 *            input stream
	 */
	public static StringSet read(DataInputStream s) throws IOException
	{
		StringSet ss = new StringSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
		{
			// addMulti keeps any duplicates written by write. A negative count reads nothing, and
			// an oversized count fails with EOFException at the end of the stream.
			ss.addMulti(s.readUTF());
		}
		return ss;
	}

	/**
	 * convert StringSet to a delimited string, with the delimiter in the string
	 * between each pair of elements this all is kind of ill defined between
	 * elements that are empty and a zero length element list
	 * 
	 * @param sDelimiter
	 *            String that delimits substrings in delimited String
	 */
	public String toDelimited(String sDelimiter)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++)
		{
			if (i > 0)
				sb.append(sDelimiter);
			sb.append(elementAt(i));
		}
		return sb.toString();
	}

	/**
	 * convert delimited String into a StringSet, all substrings between
	 * delimiters; a trailing delimiter yields an empty last substring, an
	 * empty input yields an empty set
	 * 
	 * @param s
	 *            delimited String
	 * @param sDelimiter
	 *            String that delimits substrings in delimited String
	 */
	public static StringSet fromDelimited(String s, String sDelimiter)
	{
		StringSet ss = new StringSet();
		// Empty input gives an empty set, whereas fromDelimitedMulti gives one empty element.
		if (s.equals(""))
			return ss;

		int i = 0;
		while (true)
		{
			int j;
			// An empty sDelimiter matches at i every time, so i never advances and the loop does
			// not end.
			if ( (j = s.indexOf(sDelimiter, i)) == -1)
			{
				ss.addMulti(s.substring(i));
				return ss;
			}
			ss.addMulti(s.substring(i, j));
			// Skipping the whole delimiter length handles multi-character delimiters. For example
			// "a::b" with "::" gives i=3 and [a,b].
			i = j + sDelimiter.length();
		}
	}

	/**
	 * convert delimited String into a StringSet of trimmed substrings, all
	 * substrings between delimiters; a trailing delimiter yields an empty last
	 * substring
	 * 
	 * @param s
	 *            delimited String
	 * @param sDelimiter
	 *            String that delimits substrings in delimited String
	 */
	public static StringSet fromDelimitedTrim(String s, String sDelimiter)
	{
		StringSet ss = fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i = 0; i < ss.size(); i++)
		{
			ssTrim.addMulti(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	/**
	 * convert delimited String into a StringSet of unique trimmed substrings,
	 * all substrings between delimiters; a trailing delimiter yields an empty
	 * last substring
	 * 
	 * @param s
	 *            delimited String
	 * @param sDelimiter
	 *            String that delimits substrings in delimited String
	 */
	public static StringSet fromDelimitedTrimUnique(String s, String sDelimiter)
	{
		StringSet ss = fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i = 0; i < ss.size(); i++)
		{
			// Trimming happens before the uniqueness test, so " a" and "a " collapse to one
			// element.
			ssTrim.add(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	/**
	 * convert delimited String into a StringSet, multiset, all substrings
	 * between delimiters; a trailing delimiter yields an empty last substring
	 * and an empty input yields one empty substring
	 * 
	 * @param s
	 *            delimited String
	 * @param sDelimiter
	 *            String that delimits substrings in delimited String
	 */
	public static StringSet fromDelimitedMulti(String s, String sDelimiter)
	{
		StringSet ss = new StringSet();
		int i = 0;
		while (true)
		{
			int j;
			if ( (j = s.indexOf(sDelimiter, i)) == -1)
			{
				// "" gives [""], and "a," gives [a,""].
				ss.addMulti(s.substring(i));
				return ss;
			}
			else
			{
				ss.addMulti(s.substring(i, j));
				i = j + sDelimiter.length();
			}
		}
	}
}
