/*
 * Models the events exchanged as XML, each as a signal that has an integer code. A signal can
 * write itself as an <event> element with toXML, and the static readXML builds it back from one.
 * Reading starts at MessageSignal.readXML, which takes <event><eventid> and hands the parser to
 * the matching subclass reader; that reader consumes the children and stops on </event>. dispatch
 * then applies the signal to the shared SyvarioProfile instance: its message store tml, its
 * connection state, its cluster IPs or its quick notes. getName and getMoreInfo describe a signal
 * as text.
 */
package syvario.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.common.Util;
import syvario.common.SyvarioProfile;

public class MessageSignal  {  
  private static final Logger log = LoggerFactory.getLogger(MessageSignal.class);

  /**
   * Leaves iCode at its default 0, which getName maps to saNames[0], "None"; any exception from
   * jbInit is logged and the object is still returned.
   */
  public MessageSignal() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      log.error("Error initializing", ex);
    }
  }
  
  /**
   * These codes are written into, and read back from, the <eventid> element; from 1 to 22 each
   * code is also the index of its name in saNames.
   */
  public static final int siPing               = -1;
  public static final int siInfo               = 1;
  public static final int siClear              = 2;
  public static final int siMessages           = 3;
  public static final int siIncomingMessage    = 4;
  public static final int siDeleteMessage      = 5;
  public static final int siChangeMessageStatus= 6;
  public static final int siSendMessage        = 7;
  public static final int siMessageResponse    = 8;
  public static final int siExit               = 9;
  public static final int siLogin              = 10;
  public static final int siLogout             = 11;
  public static final int siError              = 12;
  public static final int siTextMessageList = 13;
  public static final int siNotifyChangeMessageStatus = 14;
  public static final int siNotifyDeleteMessage = 15;
  public static final int siContactList = 16;
  public static final int siPreTimeout        = 17;
  public static final int siTimeout        = 18;
  public static final int siClusterIPList        = 19;
  public static final int siOperationStatus        = 20;
  public static final int siRegister        = 21;
  public static final int siQuickNoteList = 22;

  
  /**
   * Indexed by code, so the order must match the constants above: for example saNames[13] is
   * "TextMessageList" and saNames[22] is "QuickNoteList".
   */
  static private final String[] saNames = {"None", "Info", "Clear", "Messages", "IncomingMessage", "DeleteMessage", 
                                           "ChangeMessageStatus", "SendMessage", "MessageResponse", "Exit", "Login",
                                           "Logout", "Error", "TextMessageList", "NotifyChangeMessageStatus",
                                           "NotifyDeleteMessage", "ContactList", "PreTimeout" ,"Timeout", "ClusterIPList",
                                           "OperationStatus", "Register", "QuickNoteList"};
    
  /**
   * Set once by the constructor and read by getCode, getName and the toXML methods that write
   * getCode().
   */
  protected int iCode;
 
  public MessageSignal(int iCode) {
    this.iCode = iCode;   
  }
  
  public int getCode() {
    return iCode;
  }
  
  /**
   * Only ErrorSignal overrides this, returning its error type; every other signal reports 0.
   */
  public int getSubtype() {
    return 0; /* override */
  }
 
  /**
   * Every code other than -1 indexes saNames directly, so code 10 gives "Login" and the default
   * code 0 gives "None".
   */
  public String getName() {
    // A ping's code, -1, has no place in saNames.
    return iCode == siPing ? "Ping" : saNames[iCode];
  }
  
  public String getMoreInfo() {
    return "";    
  }
  
  /**
   * Reads an event, <event><eventid>N</eventid>...</event>, from the start of the document: the
   * event id picks the signal whose readXML reads the rest up to </event>.
   * Returns null for an event id that no signal reads.
   */
  public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
    // The parser must sit before the root: nextTag skips whitespace to <event>, and <eventid> must
    // be its first child, or require throws XmlPullParserException.
    parser.nextTag();
    parser.require(XmlPullParser.START_TAG, null, "event");
    parser.nextTag();
    parser.require(XmlPullParser.START_TAG, null, "eventid");
    // The id text is trimmed before parsing, so " 4 " reads as 4; text that is not a number throws
    // NumberFormatException. After nextText the parser is on </eventid>.
    int iEventId = Integer.parseInt(parser.nextText().trim());
    parser.require(XmlPullParser.END_TAG, null, "eventid");
    // Thirteen ids have a reader. The other declared codes (Info, Clear, Messages, DeleteMessage,
    // ChangeMessageStatus, SendMessage, MessageResponse, Exit, ContactList, PreTimeout) and any
    // other number end in the log line and a null result.
    switch (iEventId) {
      case siPing:                      return PingSignal.readXML(parser);
      case siIncomingMessage:           return IncomingMessageSignal.readXML(parser);
      case siLogin:                     return LoginSignal.readXML(parser);
      case siLogout:                    return LogoutSignal.readXML(parser);
      case siError:                     return ErrorSignal.readXML(parser);
      case siTextMessageList:           return TextMessageListSignal.readXML(parser);
      case siNotifyChangeMessageStatus: return NotifyChangeMessageStatusSignal.readXML(parser);
      case siNotifyDeleteMessage:       return NotifyDeleteMessageSignal.readXML(parser);
      case siTimeout:                   return TimeoutSignal.readXML(parser);
      case siClusterIPList:             return ClusterIPListSignal.readXML(parser);
      case siOperationStatus:           return OperationStatusSignal.readXML(parser);
      case siRegister:                  return RegisterSignal.readXML(parser);
      case siQuickNoteList:             return QuickNoteListSignal.readXML(parser);
    }
    log.info("readXML: no signal for event id " + iEventId);
    return null;
  }

  /**
   * Its toXML writes <event><eventid>-1</eventid><ping></ping></event>, which readXML sends back
   * to PingSignal through the siPing case.
   */
  public static MessageSignal createPingSignal() {
    return new MessageSignal.PingSignal();
  }

  
  /**
   * Does nothing here; the subclasses override it to change SyvarioProfile, and
   * OperationStatusSignal, ErrorSignal and SystemErrorSignal keep it empty.
   */
  public void dispatch() {
    /* overriden */
  } 

  /**
   * A signal that does not override this writes nothing.
   */
  public String toXML() {
    return "";
  }

  
  /**
   * Carries one TextMessage, which dispatch adds to the profile's message store.
   */
  static class IncomingMessageSignal extends MessageSignal {    
    TextMessage tm;
    
    public IncomingMessageSignal(TextMessage tm) {
      super(siIncomingMessage);
      this.tm = tm;
    }
      
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      // If the event has no <textmessage> child, the signal keeps this freshly built TextMessage.
      TextMessage tmIncoming = new TextMessage();
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("textmessage")) {
          tmIncoming = TextMessage.fromXML(parser);  
        }
        // TextMessage.fromXML must leave the parser on </textmessage>. Any other child element
        // leaves the parser on its start tag, so this require throws.
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return new IncomingMessageSignal(tmIncoming);
    }   

    /**
     * Reports the sequence number and the status text looked up from the byte status of the
     * carried message.
     */
    public String getMoreInfo() {
      return Util.getNameValueString("SeqNo", ""+tm.iSeqNo)+
             Util.getNameValueString("Status", ""+TextMessage.getStatusString(tm.byStatus));
    } 

    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(siIncomingMessage).append("</eventid>");
      // The message writes its own element, so the event holds the same <textmessage> that readXML
      // passes to TextMessage.fromXML.
      sb.append(tm.toXML());   
      sb.append("</event>");
      return sb.toString();
    } 
    
    /**
     * Appends to the shared store rather than replacing it, unlike TextMessageListSignal.dispatch.
     */
    public void dispatch() {
      SyvarioProfile.getInstance().tml.addMessage(tm);
    } 
  }
  
  /**
   * Has no payload: the event only marks a timeout, and dispatch is inherited and does nothing.
   */
  static class TimeoutSignal extends MessageSignal {  
	  
	  public TimeoutSignal() {
	      super(siTimeout);
	    }
	  public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
	      while (parser.nextTag() == XmlPullParser.START_TAG) {
	        String sName = parser.getName();
	        // <timeout> must be empty, as toXML writes it; nextTag moves straight to its end tag,
	        // and a child element inside it would make the require below throw.
	        if (sName.equals("timeout")) {
	        parser.nextTag();
	        }
	        else {
	          // Any other child is read as text only and skipped; an element nested inside it
	          // makes nextText throw.
	          parser.nextText();
	        }
	        parser.require(XmlPullParser.END_TAG, null, sName);
	      }
	      return new TimeoutSignal();
	    }
	     public String toXML() {
		      StringBuffer sb = new StringBuffer();
		      sb.append("<event>");
		      sb.append("<eventid>").append(getCode()).append("</eventid>");
		      sb.append("<timeout>"); 
		      sb.append("</timeout>");
		      sb.append("</event>");
		      return sb.toString();
		    }     
	  
  }
  /**
   * Same shape as TimeoutSignal, with the empty <register> element as its marker and no effect on
   * dispatch.
   */
  static class RegisterSignal extends MessageSignal {  
	  
	  public RegisterSignal() {
	      super(siRegister);
	    }
	  public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
	      while (parser.nextTag() == XmlPullParser.START_TAG) {
	        String sName = parser.getName();
	        if (sName.equals("register")) {
	        parser.nextTag();
	        }
	        else {
	          parser.nextText();
	        }
	        parser.require(XmlPullParser.END_TAG, null, sName);
	      }
	      return new RegisterSignal();
	    }
	     public String toXML() {
		      StringBuffer sb = new StringBuffer();
		      sb.append("<event>");
		      sb.append("<eventid>").append(getCode()).append("</eventid>");
		      sb.append("<register>"); 
		      sb.append("</register>");
		      sb.append("</event>");
		      return sb.toString();
		    }     
	  
}
  /**
   * Code -1, the one code with no entry in saNames. <ping> must be empty, and other children are
   * skipped as text.
   */
  static class PingSignal extends MessageSignal {  
	  
	  public PingSignal() {
	      super(siPing);
	    }
	  public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
	      while (parser.nextTag() == XmlPullParser.START_TAG) {
	        String sName = parser.getName();
	        if (sName.equals("ping")) {
	        parser.nextTag();
	        }
	        else {
	          parser.nextText();
	        }
	        parser.require(XmlPullParser.END_TAG, null, sName);
	      }
	      return new PingSignal();
	    }
	     public String toXML() {
		      StringBuffer sb = new StringBuffer();
		      sb.append("<event>");
		      sb.append("<eventid>").append(getCode()).append("</eventid>");
		      sb.append("<ping>"); 
		      sb.append("</ping>");
		      sb.append("</event>");
		      return sb.toString();
		    }     
	  
}
  /**
   * Tells the store that a message's status has changed. The fields are filled either by the
   * public constructor or, while reading, by populateAttributes.
   */
  static class NotifyChangeMessageStatusSignal extends MessageSignal {    
    int iStatus;
    int iSeqNo;
    
    /**
     * Gives readXML a signal with sequence number 0 and status 0, which remain if <seqno> or
     * <status> is missing.
     */
    private NotifyChangeMessageStatusSignal() {
      this(0, 0);
    }
    
    public NotifyChangeMessageStatusSignal(int iSeqNo, int iStatus) {
      super(siNotifyChangeMessageStatus);
      this.iSeqNo = iSeqNo;
      this.iStatus = iStatus;
    }
      
    public String getMoreInfo() {
      return Util.getNameValueString("SeqNo", ""+iSeqNo)+
      Util.getNameValueString("Status", ""+iStatus);
 
    }     

    /**
     * populateAttributes stops on </notifychangetextmessage>, so the two requires on the end tag
     * both pass; any other child of the event throws at the second one.
     */
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      MessageSignal.NotifyChangeMessageStatusSignal cs = new NotifyChangeMessageStatusSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("notifychangetextmessage")) {
          populateAttributes(parser, cs);
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return cs;
    }

    static private void populateAttributes(KXmlParser parser, NotifyChangeMessageStatusSignal cs) throws XmlPullParserException, IOException 
    {
      // Reads the children up to the closing tag. Unknown children are skipped as text, and a
      // repeated child overwrites the earlier value.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();  
        parser.getText();
        if (sName.equals("seqno")) {
          // Unlike the event id, this text is not trimmed, so it must be bare digits: " 7" throws
          // NumberFormatException.
          cs.iSeqNo = Integer.parseInt(parser.nextText());
        } else if (sName.equals("status")) {
          cs.iStatus =Integer.parseInt(parser.nextText());
        } else {
          parser.nextText();
        }
          parser.require(XmlPullParser.END_TAG, null, sName);  
      }
    }

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
	      sb.append("<event>");
	      sb.append("<eventid>").append(getCode()).append("</eventid>");
          sb.append("<notifychangetextmessage>");
          sb.append("<seqno>").append(iSeqNo).append("</seqno>");
          sb.append("<status>").append(iStatus).append("</status>");
          sb.append("</notifychangetextmessage>");
	      sb.append("</event>");
		
	      return sb.toString();
	}

    /**
     * The status is cast to byte, so values above 127 wrap: 200 becomes -56 by the time it reaches
     * changeMessageStatus.
     */
    public void dispatch() {
    	  SyvarioProfile.getInstance().tml.changeMessageStatus(iSeqNo, (byte)iStatus);
    }

  }
  
  /**
   * Tells the store to remove the message with a given sequence number; it is read the same way as
   * NotifyChangeMessageStatusSignal.
   */
  static class NotifyDeleteMessageSignal extends MessageSignal {       
    int iSeqNo;
    
    /**
     * A missing <seqno> leaves the sequence number at 0, and dispatch then deletes with 0.
     */
    private NotifyDeleteMessageSignal() {
      this(0);
    }
    
    public NotifyDeleteMessageSignal(int iSeqNo) {
      super(siNotifyDeleteMessage);
      this.iSeqNo = iSeqNo;
    }
      
    public String getMoreInfo() {
      return Util.getNameValueString("SeqNo", ""+iSeqNo);
 
    }     

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      MessageSignal.NotifyDeleteMessageSignal ds = new NotifyDeleteMessageSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("notifydeletetextmessage")) {
          populateAttributes(parser, ds);
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return ds;
    }

    static private void populateAttributes(KXmlParser parser, NotifyDeleteMessageSignal ds) throws XmlPullParserException, IOException 
    {
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName= parser.getName();  
        parser.getText();
        if (sName.equals("seqno")) {
          // Parsed without trimming, so surrounding whitespace throws NumberFormatException.
          ds.iSeqNo = Integer.parseInt(parser.nextText());
        } else {
          parser.nextText();
        }
          parser.require(XmlPullParser.END_TAG, null, sName);
      }
    }

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
	      sb.append("<event>");
	      sb.append("<eventid>").append(getCode()).append("</eventid>");
        sb.append("<notifydeletetextmessage>");
        sb.append("<seqno>").append(iSeqNo).append("</seqno>");
        sb.append("</notifydeletetextmessage>");
	      sb.append("</event>");
		
	      return sb.toString();
	}

    /**
     * Removes the message from the store by its sequence number, as carried in <seqno>.
     */
    public void dispatch() {
    	SyvarioProfile.getInstance().tml.deleteMessagefromStore(iSeqNo);
    }

  }
  
  /**
   * Carries the whole list of messages; dispatch replaces the store's contents with it through
   * setMessages.
   */
  static class TextMessageListSignal extends MessageSignal {    
    TextMessage[] tms;
    
    public TextMessageListSignal(TextMessage[] tms) {
      super(siTextMessageList);
      this.tms = tms;
    }
      
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      // An event without <textmessagelist> gives a signal with an empty array rather than null, so
      // the length in getMoreInfo and toXML stays valid.
      TextMessage[] ctm = new TextMessage[0];
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("textmessagelist")) {
          // <messagecount> must be the first child, because the loop below trusts this count to
          // know how many <textmessage> elements follow.
          int iMessageCount = getMessageCount(parser);
          log.info(iMessageCount+"--> "+iMessageCount);
          // A negative count is rejected with XmlPullParserException; a count of 0 reads no
          // messages and gives an empty array.
          if (iMessageCount < 0) {
            throw new XmlPullParserException("Invalid message count: " + iMessageCount, parser, null);
          }
          List<TextMessage> lMessages = new ArrayList<TextMessage>();
          // For each message, nextTag moves onto the next <textmessage> start tag before fromXML
          // reads it. With a count of 2, exactly two elements are read, even if more follow.
          for (int i = 0; i<iMessageCount; i++) {
            parser.nextTag();
            TextMessage tm = TextMessage.fromXML(parser);
            lMessages.add(tm);
          }
          ctm = lMessages.toArray(new TextMessage[lMessages.size()]);
          // With no messages read, the parser is still on </messagecount>, so this check applies
          // only when at least one message was read.
          if (iMessageCount > 0) {
            parser.require(XmlPullParser.END_TAG, null, "textmessage");
          }
        }
        // Moves from the last inner end tag to </textmessagelist>; this is the step the require
        // below depends on.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return new TextMessageListSignal(ctm);
    }   

    public String getMoreInfo() {
      return Util.getNameValueString("TextMessageCount", ""+tms.length);
    } 

    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");
      sb.append("<textmessagelist>");
      // Writes the array length as the count, so readXML reads back the same number of messages
      // that follow.
      sb.append("<messagecount>").append(tms.length).append("</messagecount>");
      for (int i = 0; i < tms.length; i++) {
        sb.append(tms[i].toXML());
      }
      sb.append("</textmessagelist>");
      sb.append("</event>");
      return sb.toString();
    } 
    
    public void dispatch() {
      SyvarioProfile.getInstance().tml.setMessages(tms);
    } 

    /**
     * Returns 0 when the element has no child at all; a first child with another name leaves the
     * parser on its start tag, so the require throws.
     */
    static private int getMessageCount(KXmlParser parser) throws XmlPullParserException, IOException {
      int iMessageCount = 0;
      if (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("messagecount")) {
          iMessageCount = Integer.parseInt(parser.nextText());
        } 
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return iMessageCount;
    }
  }
  
  /**
   * Carries the cluster IP list as one string, which is handed unchanged to
   * SyvarioProfile.setClusterIP.
   */
  static class ClusterIPListSignal extends MessageSignal {    
    String sClusterIPList;
    
    private ClusterIPListSignal() {
      this("");
    }
    
    public ClusterIPListSignal(String sClusterIPList) {
      super(siClusterIPList);
      this.sClusterIPList = sClusterIPList;
    }     
      
    public String getMoreInfo() {
      return Util.getNameValueString("IPs", sClusterIPList);
    }         

    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");
    	  sb.append("<clusteriplist>");
      sb.append("<clusterips>").append(sClusterIPList).append("</clusterips>");
    	  sb.append("</clusteriplist>");
      sb.append("</event>");
      return sb.toString();
    } 

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      ClusterIPListSignal cs = new ClusterIPListSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        // Elements other than <clusteriplist> are passed over without being consumed; the loop
        // ends when nextTag reaches </event>.
        if (sName.equals("clusteriplist")) {
          populateAttributes(parser, cs);
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
      }
      return cs;
    }

    static private void populateAttributes(KXmlParser parser, ClusterIPListSignal cs) throws XmlPullParserException, IOException {
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();  
        parser.getText();
        // Keeps the raw text of <clusterips>; a missing element leaves the empty string set by the
        // private constructor.
        if (sName.equals("clusterips")) {
          cs.sClusterIPList = parser.nextText();
        } else {
          parser.nextText();
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
    } 
    
    /**
     * The IOException from setClusterIP is logged and not rethrown, so the caller of dispatch
     * never sees it.
     */
    public void dispatch() {
    	try {
			SyvarioProfile.getInstance().setClusterIP(sClusterIPList);
		} catch (IOException e) {
			log.info("Error setting cluster IP -"+e.getMessage());
		}
    } 
  }
  
  /**
   * Carries the quick notes as a single string and stores it in the profile on dispatch.
   */
  static class QuickNoteListSignal extends MessageSignal {    
    String sQuickNoteList;
    
    private QuickNoteListSignal() {
      this("");
    }
    
    public QuickNoteListSignal(String sQuickNoteList) {
      super(siQuickNoteList);
      this.sQuickNoteList = sQuickNoteList;
    }     
      
    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");
    	  sb.append("<quicknotelist>");
      // The notes pass through Util.escape on writing, and readXML reads the text back with
      // nextText.
      sb.append("<quicknotes>").append(Util.escape(sQuickNoteList)).append("</quicknotes>");
    	  sb.append("</quicknotelist>");
      sb.append("</event>");
      return sb.toString();
    } 

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      QuickNoteListSignal qnl = new QuickNoteListSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("quicknotelist")) {
          // The notes are in a <quicknotes> child, as toXML writes them.
          parser.nextTag();
          parser.require(XmlPullParser.START_TAG, null, "quicknotes");
          qnl.sQuickNoteList = parser.nextText();
          // Moves from </quicknotes> to </quicknotelist>, so the require below matches sName; a
          // second child after <quicknotes> would make it throw.
          parser.nextTag();
        } else {
          parser.nextText();
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return qnl;
    } 
    
    /**
     * Replaces the profile's quick notes with the string that was read; a missing element sends
     * the empty string.
     */
    public void dispatch() {
    	SyvarioProfile.getInstance().setQuickNotes(sQuickNoteList);  	
    } 
  }
  
  /**
   * Reports whether an operation succeeded, with an error text. It is public, unlike most signals
   * here, and its dispatch does nothing.
   */
  public static class OperationStatusSignal extends MessageSignal {    
    String sErrorMessage;
    int iType;
    
    public static final int rtSuccess    = 0;
    public static final int rtFailure    = 1;

    /**
     * Type 0 is rtSuccess, so an <operationstatus> without <type> reads as a success with an empty
     * message.
     */
    private OperationStatusSignal() {
      this(0, "");
    }
    
    public OperationStatusSignal(int iType, String sErrorMessage) {
      super(siOperationStatus);
      this.iType = iType;
      this.sErrorMessage = sErrorMessage;
    } 
    
    /**
     * Only type 0 counts as success: 1, and any unlisted value such as 5, gives false.
     */
    public boolean isSuccess() {
      return (iType == rtSuccess);
    }
    
    public String getErrorMessage() {
      return sErrorMessage;
    }      

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      OperationStatusSignal oss = new OperationStatusSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("operationstatus")) {
          populateAttributes(parser, oss);
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
      }
      return oss;
    }

    static private void populateAttributes(KXmlParser parser, OperationStatusSignal es) throws XmlPullParserException, IOException {
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();  
        parser.getText();
        if (sName.equals("errormessage")) {
          es.sErrorMessage = parser.nextText();
        } else if (sName.equals("type")) {
          // Parsed without trimming; text that is not a plain integer throws
          // NumberFormatException.
          es.iType = Integer.parseInt(parser.nextText());
        } else {
          parser.nextText();
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");
  		sb.append("<operationstatus>");
      sb.append("<errormessage>").append(Util.escape(sErrorMessage)).append("</errormessage>");
      sb.append("<type>").append(iType).append("</type>");
  		sb.append("</operationstatus>");
      sb.append("</event>");
      return sb.toString();
    } 

    public void dispatch() {
      
    } 

  }
  /**
   * Base error signal. readXML replaces it with a subclass for the two known types, and returns it
   * as itself only for other type values.
   */
  public static class ErrorSignal extends MessageSignal {    
    String sErrorMessage;
    int iType;
    
    public static final int etSystem    = 0;
    public static final int etApplication    = 1;

    private ErrorSignal() {
      this(0, "");
    }
    
    public ErrorSignal(int iType, String sErrorMessage) {
      super(siError);
      this.iType = iType;
      this.sErrorMessage = sErrorMessage;
    } 
    
    /**
     * Exposes the error type, 0 for etSystem or 1 for etApplication, through the base class's
     * subtype hook.
     */
    public int getSubtype() {
      return iType;
    }
    
    public String getErrorMessage() {
      return sErrorMessage;
    }      

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      ErrorSignal es = new ErrorSignal(); 
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("error")) {
          populateAttributes(parser, es);
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
      }
      // Chooses the result by type. A missing <type> stays 0 and gives SystemErrorSignal, 1 gives
      // ConnectionErrorSignal, and another value such as 3 returns this ErrorSignal, whose
      // dispatch does nothing.
      switch (es.iType) {
        case etSystem:
          return new SystemErrorSignal(es.sErrorMessage);
        case etApplication:
          return new ConnectionErrorSignal(es.sErrorMessage);
      }
      return es;
    }

    static private void populateAttributes(KXmlParser parser, ErrorSignal es) throws XmlPullParserException, IOException {
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();  
        parser.getText();
        if (sName.equals("errormessage")) {
          es.sErrorMessage = parser.nextText();
        } else if (sName.equals("type")) {
          es.iType = Integer.parseInt(parser.nextText());
        } else {
          parser.nextText();
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(siError).append("</eventid>");
  		sb.append("<error>");
      sb.append("<errormessage>").append(Util.escape(sErrorMessage)).append("</errormessage>");
      sb.append("<type>").append(iType).append("</type>");
  		sb.append("</error>");
      sb.append("</event>");
      return sb.toString();
    } 

    public void dispatch() {
      
    } 

  }
  
  /**
   * Logs its message at construction, so readXML logs each system error as it builds it; dispatch
   * does nothing.
   */
  public static class SystemErrorSignal extends ErrorSignal {
    public SystemErrorSignal(String sErrorMessage) {
      super(ErrorSignal.etSystem, sErrorMessage);
      log.info("SystemErrorSignal: "+sErrorMessage);
    }
    
   public void dispatch() {
   
    }    
  }
  
  /**
   * Built for error type 1. On dispatch it moves the profile to the lost-connection state and
   * passes the error message along.
   */
  static class ConnectionErrorSignal extends ErrorSignal {
    public ConnectionErrorSignal(String sErrorMessage) {
      super(ErrorSignal.etApplication, sErrorMessage);     
    }
    
    /**
     * Returns the bare message, without the name/value formatting the other signals use.
     */
    public String getMoreInfo() {
      return sErrorMessage;
    }

    public void dispatch() {
      SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csLostConnection, sErrorMessage);
    }    
  }
   
  /**
   * Carries the user name that was read; dispatch moves the profile to the logged-out state and
   * does not pass the name on.
   */
  static class LogoutSignal extends MessageSignal {    
    String sUserName;

    public LogoutSignal(String sUserName) {
      super(siLogout);
      this.sUserName = sUserName;
    } 
      
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      String sUserName = "";
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        // The first child's name is taken as found rather than checked, so any single text element
        // works; toXML writes <username>.
        if (sName.equals("logoutuser")) {
          parser.nextTag();
          String sUserNameTag = parser.getName();
          sUserName = parser.nextText();
          parser.require(XmlPullParser.END_TAG, null, sUserNameTag);
          // next() does not skip whitespace, so </logoutuser> must directly follow the child's end
          // tag, as toXML writes it without spaces.
          parser.next();
          parser.require(XmlPullParser.END_TAG, null, sName);
        }
      }
      return new LogoutSignal(sUserName);
    }
    
    public String getMoreInfo() {
      return Util.getNameValueString("User", sUserName);
    } 
    
    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(siLogout).append("</eventid>");
      sb.append("<logoutuser>");
      sb.append("<username>").append(Util.escape(sUserName)).append("</username>");
      sb.append("</logoutuser>");
      sb.append("</event>");
      return sb.toString();
    }  
    
    public void dispatch() {
      SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csUserLoggedOut, "");
    } 
  }
  
  /**
   * Carries a LoggedUser; dispatch passes all of its fields to SyvarioProfile.changeState.
   */
  static class LoginSignal extends MessageSignal {    
    LoggedUser lu;
    
    /**
     * The five-argument LoggedUser constructor sets no password, so that field stays null and the
     * auth flag stays false.
     */
    public LoginSignal(String sUserName, String sLogin, String sFullName, String sSite, String sSiteName) {
      this(new LoggedUser(sUserName, sLogin, sFullName, sSite, sSiteName));
    }

    public LoginSignal(LoggedUser lu) {
      super(siLogin);
      this.lu = lu;
    } 
      
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      MessageSignal.LoggedUser lu = new LoggedUser();
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("loginuser")) {
          // fromXML returns on </loginuser>, which the require below checks; any other child of
          // the event throws there.
          lu.fromXML(parser);
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
      return new LoginSignal(lu);
    }
    
    public String getMoreInfo() {
      return Util.getNameValueString("User", lu.sUserName);
    }  
    
    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<event>");
      sb.append("<eventid>").append(siLogin).append("</eventid>");
      sb.append(lu.toXML());
      sb.append("</event>");
      return sb.toString();
    }  
    
    public void dispatch() {
      // Passes the password and the auth flag, which only readXML or direct field writes set.
      SyvarioProfile.getInstance().changeState(lu.sUserName, lu.sLogin, lu.sPassword, lu.sFullName, lu.sSite, lu.sSiteName, lu.bAuthRequired);
    } 
  }
  
  /**
   * Holds the user fields that LoginSignal writes as <loginuser> and reads back through fromXML.
   */
  static class LoggedUser { 
    String sUserName;
    String sLogin;
    String sPassword;
    String sFullName;
    String sSite;
    String sSiteName;
    boolean bAuthRequired;
    
    /**
     * Every string starts as empty, so children missing from the XML read as "", not null; the
     * auth flag defaults to false.
     */
    public LoggedUser() {
      sUserName = "";
      sLogin = "";
      sPassword = "";
      sFullName = "";
      sSite = "";
      sSiteName = "";
    }
    
    public LoggedUser(String sUserName, String sLogin, String sFullName,  String sSite, String sSiteName) {
      this.sUserName = sUserName;
      this.sLogin = sLogin;
      this.sFullName = sFullName;
      this.sSite = sSite;
      this.sSiteName = sSiteName;
    }

    /**
     * Reads the children up to </loginuser> in any order; unknown children are skipped as text,
     * and a repeated child overwrites the earlier value.
     */
    public void fromXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String sName = parser.getName();
        if (sName.equals("username")) {
          sUserName = parser.nextText();
        } else if (sName.equals("login")) {
          sLogin = parser.nextText();
        } else if (sName.equals("password")) {
          sPassword = parser.nextText();
        } else if (sName.equals("fullname")) {
          sFullName = parser.nextText();
        } else if (sName.equals("site")) {
          sSite = parser.nextText();
        } else if (sName.equals("sitename")) {
          sSiteName = parser.nextText();
        } else if (sName.equals("authrequired")) {
            // Only the text "true", in any letter case, sets the flag: "TRUE" gives true, while
            // "yes" or "1" give false.
            bAuthRequired = parser.nextText().equalsIgnoreCase("true");
          }else {
          parser.nextText();
        }
        parser.require(XmlPullParser.END_TAG, null, sName);
      }
    }
  
    /**
     * Every string field goes through Util.escape; the boolean is written as true or false, which
     * fromXML reads back with equalsIgnoreCase.
     */
    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<loginuser>");
      sb.append("<username>").append(Util.escape(sUserName)).append("</username>");
      sb.append("<login>").append(Util.escape(sLogin)).append("</login>");
      sb.append("<password>").append(Util.escape(sPassword)).append("</password>");
      sb.append("<fullname>").append(Util.escape(sFullName)).append("</fullname>");
      sb.append("<site>").append(Util.escape(sSite)).append("</site>");
      sb.append("<sitename>").append(Util.escape(sSiteName)).append("</sitename>");
      sb.append("<authrequired>").append(bAuthRequired).append("</authrequired>");
      sb.append("</loginuser>");
      return sb.toString();
    }   
  }
 

  /**
   * Called only by the no-argument constructor, which logs anything it throws.
   */
  private void jbInit() throws Exception {
  }
}
