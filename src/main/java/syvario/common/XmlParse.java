package syvario.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//############################################################################################
//
// XmlParse
//
//############################################################################################
public class XmlParse {

	/**
	 * Failures in the public parse methods are logged here and reported as empty results rather
	 * than rethrown.
	 */
	private final static Logger log = LoggerFactory.getLogger(XmlParse.class);

	/**
	 * Replaced on every parse call, so one instance must not run two parses at once.
	 */
	private KXmlParser kxp;

	// This is used as a check to know when a tag is an object rather than a name/value
	private static final String[] ssEventObjects = { "loginuser", "logoutuser", "clusteriplist",
		"notifychangetextmessage", "notifydeletetextmessage", "pretimeout", "operationstatus", "error" };

	// Parse the sData, eg. <loginfo><user>someuser</user>... returning a hashtable of
	// the name/value like user->someuser
	Hashtable parseSeveral(String sData, String sRequiredName) {
		// Any parse or tag mismatch gives an empty hashtable, so callers cannot tell bad input
		// from an element with no children.
		try {
			createParser(sData);
			return doParseSeveral(sRequiredName);
		} catch ( Exception e ) {
			log.info("parseSeveral " + sRequiredName + ": " + e.getMessage());
			return new Hashtable();
		}
	}

	/**
	 * Expects <sRequiredName + "list"> as the root. Returns an empty array both for a zero count
	 * and on any failure.
	 */
	Hashtable[] parseList(String sData, String sRequiredName) {
		try {
			createParser(sData);
			return doParseList(sRequiredName, true);
		} catch ( Exception e ) {
			log.info("parseList " + sRequiredName + ": " + e.getMessage());
			return new Hashtable[0];
		}
	}

	/**
	 * The root element must be sRequiredName. Each child becomes a name to text entry.
	 */
	Hashtable parseSingleRow(String sData, String sRequiredName) {
		try {
			createParser(sData);
			return doParseSingleRow(sRequiredName, true);
		} catch ( Exception e ) {
			log.info("parseSingleRow " + sRequiredName + ": " + e.getMessage());
			return new Hashtable();
		}
	}

	// Looks like(ish): <event> <name>namevalue</name> <objname>objdata</name> etc...
	// For name/values, just store name/value into hashtable.
	// For objects, call the object parser to do the object, (handles lists, or single rows)
	// and store the resulting hashtable under the given name.
	public Hashtable parseEvent( String sData ) {
		// A repeated child name overwrites the earlier value, because entries are keyed by tag
		// name.
		Hashtable ht = new Hashtable();
		String sName = "";
		try {
			createParser(sData);
			// Only an <event> root is accepted; any other root throws and gives an empty result.
			requireStartTagNext("event");
			while(true) {
				kxp.nextTag();

				// Finally hit </event>
				if ( kxp.getEventType() == XmlPullParser.END_TAG )
					return ht;
				// Once a child start tag is read, each branch below must leave the parser on that
				// child's end tag so the next nextTag() moves on correctly.
				sName = kxp.getName();
				// Hack - in the case of a generic textmessagelist, throw the <textmessagelist> into the mix!
				if ( sName.equals("textmessagelist")) {
					// The value is a Hashtable[] of messages, not a string, unlike plain
					// name/value children.
					ht.put(sName,parseTextMessageList());
				} else if ( sName.equals("textmessage")) {
					// The parser is already on <textmessage>, so no extra tag is read first.
					ht.put(sName,parseTextMessage(false));
                } else if ( Util.findStringInArray(sName,ssEventObjects) >= 0 ) {
					// Tags listed in ssEventObjects are parsed as rows with their own children.
					// The parser is already on the start tag, so false is passed.
					ht.put(sName,doParseSingleRow(sName,false));
                } else
					ht.put(sName,kxp.nextText());
			}
		} catch ( Exception e ) {
			log.error("parseEvent: ",e);
			return new Hashtable();
		}
	}

	//#########################################################################################
	// Implementation
	//#########################################################################################

	private Hashtable doParseSeveral( String sRequiredName ) throws Exception {
		// Each child becomes either a Hashtable[] (for tags ending in "list") or a Hashtable row.
		Hashtable ht = new Hashtable();

		requireStartTagNext(sRequiredName);

		while(true) {
			kxp.nextTag();

			// Finally hit </requiredName>
			if ( kxp.getEventType() == XmlPullParser.END_TAG ) {
				// An end tag that does not close the root means the nesting is wrong, so the whole
				// parse is abandoned.
				if (!kxp.getName().equals(sRequiredName)) {
					throw new RuntimeException("doParseSeveral");
				}
				return ht;
			}

			String sEntityName = kxp.getName();
			Object o;
			// Embedded <xxxlist> for an object .. do that parse
			if ( sEntityName.endsWith("list")) {
				// Remove the ending "list" and fill out this object as an array
				sEntityName = sEntityName.substring(0,sEntityName.length()-4);
				// For example, <recdirlist> is stored under the key "recdir" with an array value.
				// The parser is already on the list start tag.
				o = doParseList(sEntityName,false);
			}
			else
				// Get an object row or a simple name/value
				o = doParseSingleRow(sEntityName,false);

			ht.put(sEntityName,o);
		}
	}

	// Parses something like: <recdirlist> <recdircount> 2 </recdircount>
	// <recdir> <id> <name> </recdir> <recdir> .... asuming sRequiredName="recdir"
	// Returns a row entity for each of the <recdir>
	// In this case there is no special handling of </recdirlist>
	// pre-condition: on <xxxlist> start tag
	// post-condition: on </xxxlist> end tag
	private Hashtable[] doParseList ( String sRequiredName, boolean bGetNextAtStart ) throws Exception {

		// For example, "recdir" gives "recdirlist", and getCount then expects <recdircount>.
		String sRequiredListName = sRequiredName + "list";

		if ( bGetNextAtStart )
			kxp.nextTag();
		requireStartTag(sRequiredListName);
		// The declared count is trusted. Fewer rows than this fails on a tag mismatch, and extra
		// rows fail at the final end-tag check.
		int nCount = getCount(sRequiredName);
		Vector vRows = new Vector();

		for ( int i = 0; i < nCount; i++ )
			vRows.addElement(doParseSingleRow(sRequiredName,true));

		Hashtable[] ht = new Hashtable[vRows.size()];
		vRows.copyInto(ht);

		// Finish by requiring the last tag           \/
		requireEndTagNext(sRequiredListName);
		return ht;
	}

	// Expect the next tag to be something like <recdircount>x</recdircount>
	// Post condition: on the </recdircount>
	private int getCount( String sRequiredName ) throws Exception {
		// Create the countname by adding "count" to be the predecessor to the generic required name.
		requireStartTagNext(sRequiredName + "count");
		// Surrounding whitespace or non-numeric text throws NumberFormatException, which fails the
		// whole parse.
		int nCount = Integer.parseInt(kxp.nextText());
		if ( nCount < 0 )
			throw new RuntimeException("Negative count for " + sRequiredName);
		requireEndTag(sRequiredName + "count");
		return nCount;
	}

	// Returns everything in a hashtable in this form:
	// human->M5463 locsensor->4547 etc..
	// Example: <location> <humanid> M463 <humanid> <locsensorid> 3810 <locsensorid> </location>
	// asuming sName="location"
	// Pre-condition: on the <name> which is expected to be there.
	// Post-condition: on the </name> which is expected to be there!
	private Hashtable doParseSingleRow ( String sRequiredName, boolean bGetNextAtStart ) throws Exception {

		// Only flat children are supported. A nested element makes nextText() throw.
		Hashtable ht = new Hashtable();

		if ( bGetNextAtStart )
			kxp.nextTag();

		requireStartTag(sRequiredName);
		// The loop stops at the first end tag, which must be the row's own closing tag.
		while ( kxp.nextTag() == XmlPullParser.START_TAG ) {
			String sName = kxp.getName();
			String sValue = kxp.nextText();
			ht.put(sName,sValue);
			requireEndTag(sName);
		}
		requireEndTag(sRequiredName);

		return ht;
	}


	//#########################################################################################
	// Low level support
	//#########################################################################################

	private Hashtable[] parseTextMessageList() throws Exception {
		// Called with the parser on <textmessagelist>, so the count tag is named "messagecount".
		int nCount = getCount("message");
		Vector vMessages = new Vector();
		for( int i = 0; i < nCount; i++ )
			vMessages.addElement(parseTextMessage(true));

		Hashtable[] htMessage = new Hashtable[vMessages.size()];
		vMessages.copyInto(htMessage);
		// Ends on </textmessagelist>, so the event's later children are still read.
		requireEndTagNext("textmessagelist");
		return htMessage;
	}

	private Hashtable parseTextMessage( boolean bGetNextAtStart ) throws Exception {

		Hashtable ht = new Hashtable();

		// NOTE what would we do in this case if set to false?
		if ( bGetNextAtStart )
			kxp.nextTag();

		requireStartTag("textmessage");

		// Children are name to text, except <responses>, which becomes a String[].
		while ( kxp.nextTag() == XmlPullParser.START_TAG ) {
			// Special processing here if the name= responses
			String sName = kxp.getName();
			if ( sName.equals("responses"))
				ht.put(sName,parseResponses());
			else
				ht.put(sName,kxp.nextText());
			// Both branches must finish on the child's end tag. parseResponses ends on
			// </responses>.
			requireEndTag(sName);
		}

		requireEndTag("textmessage");

		return ht;
	}


	/**
	 * Response tag names are not checked. Only their number is limited to the declared count.
	 * Fewer responses than the count are accepted.
	 */
	private String[] parseResponses() throws Exception {
		int nCount = getCount("response");
		Vector vResponses = new Vector();

		while ( kxp.nextTag() == XmlPullParser.START_TAG ) {
			String sName = kxp.getName();
			// Checked before storing, so a count of 2 with a third response throws.
			if ( vResponses.size() >= nCount )
				throw new RuntimeException("More responses than responsecount " + nCount);
			vResponses.addElement(kxp.nextText());
			requireEndTag(sName);
		}

		requireEndTag("responses");
		String[] sResponses = new String[vResponses.size()];
		vResponses.copyInto(sResponses);
		return sResponses;
	}

	//#########################################################################################
	// Support
	//#########################################################################################


	private KXmlParser createParser ( String sInput ) throws XmlPullParserException, java.io.IOException {

		// The data is reread as UTF-8 from these bytes.
		ByteArrayInputStream bis = new ByteArrayInputStream(sInput.getBytes("UTF-8"));

		kxp = new KXmlParser();
		kxp.setInput(new InputStreamReader(bis, "UTF-8" ));

		return kxp;
	}

	private void requireStartTagNext( String sName ) throws Exception {
		kxp.nextTag();
		requireStartTag(sName);
	}

	private void requireEndTagNext ( String sName ) throws Exception {
		kxp.nextTag();
		requireEndTag(sName);
	}

	private void requireStartTag( String sName ) throws Exception {
		requireTag(XmlPullParser.START_TAG,sName);
	}

	private void requireEndTag( String sName ) throws Exception {
		requireTag(XmlPullParser.END_TAG,sName);
	}

	private void requireTag( int iTag, String sName ) throws Exception {
		// Comparing the name with equals throws NullPointerException when the current event has no
		// name. That exception is caught by the public callers like any other parse failure.
		if ( kxp.getEventType() != iTag || !(kxp.getName().equals(sName)))
			throw new RuntimeException("Tag mismatch expected " + sName + ", found " + kxp.getName());
	}
}
