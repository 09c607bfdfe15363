/*
 * Holds one text message, with its type, bit-flag status and response choices, and moves it to and
 * from XML. toXML writes fields in a fixed order with <responses> last and a count before the
 * items. fromXML reads children by name until <responses>, then getResponses reads that many
 * items. getStatusString turns the status byte into letters, which isNew, isAlerted and toString
 * build on.
 */
package syvario.message;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.common.Util;

// Pretty simple interface for a text message and it's status string
public class TextMessage {

	public static final int  mtGeneric = 0x00;
	public static final int mtConsole = 0x01;
	public static final int mtEMail = 0x02;
	public static final int mtVMI = 0x03;
	public static final int mtAlert = 0x04;

	public static final int msNew = 0x00;
	public static final int msDelivered =  0x01;
	public static final int msRead = 0x02;
	public static final int msDeleted = 0x04;
	public static final int msArchived = 0x08;
	public static final int msAlerted = 0x10;
	public static final int msUrgent = 0x20;

	/**
	 * Letter for each status bit by position: index i stands for flag 1<<i, so D is msDelivered, R
	 * msRead, X msDeleted, S msArchived, A msAlerted and U msUrgent.
	 */
	private static final String[] saStatus = { "D", "R", "X", "S", "A", "U" };

	// Public for now, need to rethink
	public int iType;
	public int iSeqNo;
	public String sHeader;
	public String sText;
	public byte byStatus;
	public long iTimeStamp;
	public String sFrom;
	public String sFromUserName;
	public StringSet ssResponses;
	
	public TextMessage ( int iSeqNo, int iType, String sHeader, String sText, byte byStatus, long iTimeStamp, String sFrom, String sFromUserName, StringSet ssResponses )  {
		this.iSeqNo = iSeqNo;
		this.iType = iType;
		this.sHeader = sHeader;
		this.sText = sText;
		this.byStatus = byStatus;
		this.iTimeStamp = iTimeStamp;
		this.sFrom = sFrom;
		this.sFromUserName = sFromUserName;
		this.ssResponses = ssResponses;
	}

	public TextMessage() {
		// A blank message starts with status msDeleted and an empty response set.
		this(0,mtGeneric,"","",(byte)msDeleted,0,"","",new StringSet());
	}

	public TextMessage(TextMessage tm) {
		// ssResponses is passed by reference, so the copy and the original share one StringSet and
		// a response added to either shows in both.
		this(tm.iSeqNo,tm.iType,tm.sHeader,tm.sText,tm.byStatus,tm.iTimeStamp,tm.sFrom,tm.sFromUserName,tm.ssResponses);
	}

	public TextMessage copy() {
		return new TextMessage(this);
	}

	public static String getStatusString( byte byStatus ) {
		// Zero gives N; otherwise each set bit from 0 to 5 adds its letter in bit order, e.g. 17
		// is 0x11, bits 0 and 4, giving DA; bits 6 and 7 add nothing.
		if ( byStatus == 0 )
			return "N";
		StringBuffer sStatus = new StringBuffer("");
		for ( int i = 0; i<saStatus.length; i++ )
			if ( ((byStatus>>i)&0x01) ==  1 )
				sStatus.append(saStatus[i]);
		return sStatus.toString();
	}

	// Return whether the status is new too
	public boolean isNew () {
		// True only for a status of exactly 0 or exactly 1, so any other flag such as msRead or
		// msUrgent, even alongside msDelivered, makes it false.
		return byStatus == msNew || byStatus == msDelivered;
	}

	public boolean isAlerted () {
		// True when bit 0x10 is set, found as the A letter in the status string.
		return getStatusString(byStatus).indexOf("A") >= 0;
	}


	// Note no stuff requiring a return, eg. Reponses
	public String toString() {
		return "SeqNo=" + iSeqNo +
		 " Status=" + getStatusString(byStatus) + 
		 " From=" + sFrom + 
		 " FromUserName=" + sFromUserName +
		 " Timestamp=" + iTimeStamp +
		 " Header=" + sHeader + 
		 " Text=" + getTextPrefix();
	}

	private String getTextPrefix() {
		if ( sText.length() <= 50 )
			return sText;
		return sText.substring(0,50)+"...";
	}

	// Initialize from a single row of something like:
	// <textmessage> <id> 38373 </id> <type> 4 </type> <timestamp> 1289940850 </timestamp> <fromepid> </fromepid> 
	// <fromuserid> 2 </fromuserid> <fromname> test user </fromname> <header> SIP MESSAGE </header>
	// <text> Welcome! </text> <status> 17 </status>
	// <responses> <responsecount> 3 </responsecount> <response> Engaged </response> <response> Prepare </response>
	// <response> Prepping </response> </responses> </textmessage>

	public static TextMessage fromXML ( KXmlParser parser ) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {

		// Pre-condition: the parser is on the <textmessage> start tag; fields absent from the XML
		// keep the defaults, including the msDeleted status.
		TextMessage tm = new TextMessage();

		// The loop stops with the parser still on the <responses> start tag, which getResponses
		// requires; a message without <responses> ends the loop on its end tag and that require
		// throws.
		while ( parser.nextTag() == XmlPullParser.START_TAG ) {
			String sName = parser.getName();
			parser.getText();
			if ( sName.equals("id"))
				tm.iSeqNo = Integer.parseInt(parser.nextText());
			else if ( sName.equals("type"))
				tm.iType = Integer.parseInt(parser.nextText());
			else if ( sName.equals("timestamp"))
				tm.iTimeStamp = Long.parseLong(parser.nextText());
			else if ( sName.equals("from"))
				tm.sFrom = parser.nextText();
			else if ( sName.equals("fromname"))
				tm.sFromUserName = parser.nextText();
			else if ( sName.equals("header"))
				tm.sHeader = parser.nextText();
			else if ( sName.equals("text"))
				tm.sText = parser.nextText();
			else if ( sName.equals("status"))
				tm.byStatus = (byte)Integer.parseInt(parser.nextText());
			else if ( sName.equals("responses"))
				break;
			else
				parser.nextText();
			// Each child must hold only text and close right after it; unknown children are
			// skipped by reading their text.
			parser.require(XmlPullParser.END_TAG, null, sName);
		}

		tm.ssResponses = getResponses(parser);

		return tm;
    }

	private static StringSet getResponses(KXmlParser parser) throws XmlPullParserException, IOException {
		StringSet ssResponses = new StringSet();

		parser.require(XmlPullParser.START_TAG, null, "responses");
		parser.nextTag();
		int iResponseCount = Integer.parseInt(parser.nextText());
		for ( int i = 0; i < iResponseCount; i++ ) {
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG,null,"response");
			// add drops duplicates, so two equal response texts give one entry and the set can end
			// up smaller than the count.
			ssResponses.add(parser.nextText());
			parser.require(XmlPullParser.END_TAG,null,"response");
		}
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "responses");
		// Moves past </responses>, normally onto </textmessage> since toXML writes responses last;
		// any later elements are left unread.
		parser.nextTag();

		return ssResponses;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<textmessage>");

		// Text values are XML-escaped, so text containing < or & reads back as it was.
		sb.append("<id>").append(iSeqNo).append("</id>");
		sb.append("<type>").append(iType).append("</type>");
		sb.append("<timestamp>").append(iTimeStamp).append("</timestamp>");
		sb.append("<from>").append(Util.escape(sFrom)).append("</from>");
		sb.append("<fromname>").append(Util.escape(sFromUserName)).append("</fromname>");
		sb.append("<header>").append(Util.escape(sHeader)).append("</header>");
		sb.append("<text>").append(Util.escape(sText)).append("</text>");
		sb.append("<status>").append(byStatus).append("</status>");

		sb.append("<responses>");

		// The count comes first because getResponses reads it to know how many <response> items
		// follow.
		sb.append("<responsecount>").append(ssResponses.size()).append("</responsecount>");
		for ( int i = 0; i < ssResponses.size(); i++ ) {
			sb.append("<response>").append(Util.escape(ssResponses.elementAt(i))).append("</response>");
		}
		sb.append("</responses>");

		sb.append("</textmessage>");

		return sb.toString();
	}
}
