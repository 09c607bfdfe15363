package syvario.message;

import java.util.Vector;

//############################################################################################
// An ordered set of strings backed by a java.util.Vector.
//############################################################################################

public class StringSet {

	/**
	 * Keeps insertion order. add() keeps entries unique, while the addMulti methods allow
	 * duplicates.
	 */
	private Vector<String> vStrings;

	public StringSet () {
		vStrings = new Vector<String>();
	}

	public StringSet (String s) {
		this();
		add(s);
	}

	public StringSet (String sA, String sB) {
		this();
		add(sA);
		add(sB);
	}

	public StringSet (String sA, String sB, String sC) {
		this();
		add(sA); add(sB); add(sC);
	}

	public StringSet (String sA, String sB, String sC, String sD) {
		this(sA,sB,sC);
		add(sD);
	}

	public StringSet(String[] sa) {
		this();
		for ( int i = 0; i < sa.length; i++ )
			add(sa[i]);
	}

	// Consider making StringSet a wrapper around List
	public Vector<String> getVector() {
		// Returns the backing vector itself, so changes to it change this set and can bypass
		// uniqueness.
		return vStrings;
	}

	// Returns true if we've added something
	public boolean add(String s) {
		// Uses a linear search, so adding n items costs O(n²).
		if ( contains(s))
			return false;
		vStrings.addElement(s);
		return true;
	}

	public void addMulti( String s ) {
		vStrings.addElement(s);
	}

	// Returns true if s was non-empty and now added
	public boolean addNonEmpty(String s) {
		// Throws NullPointerException if s is null.
		return !s.equals("") && add(s);
	}

	// Adds the string even if already present, unless it is empty
	public void addMultiNonEmpty(String s) {
		if (!s.equals(""))
			addMulti(s);
	}

	/**
	 * These index operations do not check for duplicates.
	 */
	public void insert(String s, int i ) {
		vStrings.insertElementAt(s,i);
	}

	public void setElementAt(String s, int i) {
		vStrings.setElementAt(s,i);
	}

	public void add(StringSet ss) {
		for ( int i = 0; i<ss.size(); i++ )
			add(ss.elementAt(i));
	}

	public void addMulti(StringSet ss) {
		for ( int i = 0; i<ss.size(); i++ )
			addMulti(ss.elementAt(i));
	}

	public void remove(String s) {
		int i = find(s);
		if ( i != -1 )
			vStrings.removeElementAt(i);
	}

	public void remove ( StringSet ss) {
		for ( int i = 0; i<ss.size(); i++ )
			remove(ss.elementAt(i));
	}

	public void remove(int i) {
		vStrings.removeElementAt(i);
	}

	// Replace sOld with sNew everywhere possible (eg. all instances of AL with AS
	public void replace(String sOld, String sNew) {
		// Iterate by index to make the changes in place.
		for ( int i = 0; i<size(); i++ )
			if ( elementAt(i).equals(sOld))
				setElementAt(sNew,i);
	}

	public StringSet copy() {
		StringSet ss = new StringSet();
		// addMulti keeps any duplicates already present, so the copy matches exactly.
		ss.addMulti(this);
		return ss;
	}

	public int indexOf(String s) {
		return find(s);
	}

	public boolean contains(String s) {
		return find(s) != -1;
	}

	public boolean contains(StringSet ss) {
		for ( int i=0; i<ss.size(); i++ )
			if ( !contains(ss.elementAt(i)))
				return false;
		return true;
	}

	public String elementAt(int i) {
		return vStrings.elementAt(i);
	}

	// Returns this-ss
	public StringSet difference ( StringSet ss )  {
		StringSet ssDiff = new StringSet();
		for ( int i = 0; i<this.size(); i++ ) {
			String s = this.elementAt(i);
			if ( !ss.contains(s) )
				ssDiff.add(s);
		}

		return ssDiff;
	}

	public int size() {
		return vStrings.size();
	}

	public int find(String s) {
		int c = size();
		for ( int i = 0; i < c; i++ )
			if ( s.equals(elementAt(i)))
				return i;
		return -1;
	}

	// Make it so the equals() method actually works, vs. using Object.equals()
	public boolean isEqual(StringSet ss) {
		// Ignores order. Size plus containment both ways, so duplicates can't make unequal sets
		// equal.
		return (size() == ss.size() && contains(ss) && ss.contains(this));
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		return isEqual((StringSet)o);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The distinct strings, which like isEqual ignore order.
		result = prime * result + ((vStrings == null) ? 0 : new java.util.HashSet<String>(vStrings).hashCode());
		return result;
	}

	// Picks an element based on the current time; empty string when the set is empty
	public String chooseRandom()  {
		if ( size() == 0 )
			return "";
		if ( size() == 1 )
			return elementAt(0);
		int iRandom = new java.util.Random().nextInt(size());
		return elementAt(iRandom);
	}

	// Return something like Sunday,Friday,Saturday
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int c = size();
		for ( int i = 0; i < c; i++ ) {
			if ( i != 0 )
				sb.append(",");
			sb.append(elementAt(i));
		}

		return sb.toString();
	}

	public String[] toArray() {
		String[] sa = new String[size()];
		vStrings.copyInto(sa);
		return sa;
	}

	// return this+ss
	public StringSet union(StringSet ss) {
		// Elements of ss come first, followed by the new elements of this set.
		StringSet ssU = ss.copy();
		ssU.add(this);
		return ssU;
	}

	public StringSet intersection(StringSet ss) {
		StringSet ssI = new StringSet();
		// Keeps the order of ss, not of this set.
		for ( int i = 0; i<ss.size(); i++ )
			if ( this.contains(ss.elementAt(i)) )
				ssI.add(ss.elementAt(i));
		return ssI;
	}

	public boolean intersects(StringSet ss) {
		for ( int i = 0; i<ss.size(); i++ )
			if ( contains(ss.elementAt(i)) )
				return true;
		return false;
	}

	public void empty() {
		vStrings.removeAllElements();
	}

	public boolean isEmpty() {
		return size()==0;
	}

	public void initCap() {
		for ( int i = 0; i<size(); i++ )
			setElementAt(StringSet.initCap(elementAt(i)),i);
	}

	public static String initCap(String s) {
		// Lowercases everything after the first character, so "mcDONALD" becomes "Mcdonald".
		if ( s.equals(""))
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(s.charAt(0)));
		for ( int i = 1; i<s.length(); i++ )
			sb.append(Character.toLowerCase(s.charAt(i)));
		return sb.toString();
	}


	public StringSet toLowerCase() {
		StringSet ssLower = new StringSet();
		int c = size();
		for ( int i = 0; i < c; i++ )
			ssLower.addMulti(elementAt(i).toLowerCase());
		return ssLower;
	}

	// Treat the stringset as a list of things and return all but the first thing
	public StringSet getTail() {
		StringSet ss = new StringSet();
		for ( int i = 1; i < size(); i++ )
			ss.addMulti(elementAt(i));
		return ss;
	}

	public String toDelimited( String sDelimiter) {
		StringBuffer sb = new StringBuffer();

		for ( int i = 0; i < size(); i++ ) {
			if ( i > 0 )
				sb.append(sDelimiter);
			sb.append(elementAt(i));
		}
		return sb.toString();
	}

	public static StringSet fromDelimited( String s, String sDelimiter ) {
		StringSet ss = new StringSet();
		// An empty input gives an empty set rather than one empty element. Repeated parts are
		// dropped because add() is used.
		if ( s.equals(""))
			return ss;
		int i = 0;
		while ( true ) {
			int j;
			// Trailing delimiters produce an empty element. For example, "a,b," with "," gives a,
			// b and an empty string.
			if ( (j = s.indexOf(sDelimiter,i)) == -1 ) {
				ss.add(s.substring(i));
				return ss;
			}
			ss.add(s.substring(i,j));
			i = j+sDelimiter.length();
		}
	}

	public static StringSet fromDelimitedTrim( String s, String sDelimiter ) {
		StringSet ss = StringSet.fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for ( int i = 0; i<ss.size(); i++ )
			ssTrim.addMulti(ss.elementAt(i).trim());
		return ssTrim;
	}

	/**
	 * Keeps duplicates and, unlike fromDelimited, turns an empty input into one empty element.
	 */
	public static StringSet fromDelimitedMulti( String s, String sDelimiter ) {
		StringSet ss = new StringSet();

		int i = 0;
		while ( true ) {
			int j;
			if ( (j = s.indexOf(sDelimiter,i)) == -1 ) {
				ss.addMulti(s.substring(i));
				return ss;
			}
			ss.addMulti(s.substring(i,j));
			i = j+sDelimiter.length();
		}
	}

}
