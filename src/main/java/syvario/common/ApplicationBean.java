/*
 * A singleton client for user-related web service calls: each method packs its parameters as named
 * CodeElement entries into a CodeElementList and hands them to HttpConnect with an integer action
 * code. Most methods block on getHttpResponse and parse a reply that begins with "<event>" through
 * XmlParse into a Hashtable. Other methods return null, report success through checkResponse and a
 * caller-supplied StringBuffer, or fire and forget on a started thread or through
 * HttpConnectionMan. addContact's reply goes to the one AddContactListener held in acl.
 * SyvarioStatus keeps connection state in static fields that populate fills from XML.
 */
package syvario.common;

import java.io.IOException;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.message.MessageSignal;
import syvario.socket.HttpConnect;
import syvario.socket.HttpConnectionMan;

/*
 * Client component for working with user related webservices from 
 * VMP/Syvario Server.
 */
public class ApplicationBean {

	private static final Logger log = LoggerFactory.getLogger(ApplicationBean.class);
	
    /**
     * The JVM initialises this holder class only when getInstance first touches it, so
     * AB_SINGLETON is created once, on first use.
     */
    private static class ApplicationBeanSingletonHolder {
		private static final ApplicationBean AB_SINGLETON = new ApplicationBean();
	};
	 
	public static ApplicationBean getInstance() {
		return ApplicationBeanSingletonHolder.AB_SINGLETON;
	}
    
	/**
	 * This is a single listener slot, so adding a second listener replaces the first rather than
	 * keeping both.
	 */
	private AddContactListener acl;

	public interface AddContactListener {
		public void onContactAdded(String sData, String sSelectedCode );
	}

	public synchronized void addNewContactAddedListener(
			AddContactListener aclInput) {
		acl = aclInput;
	}

	public synchronized void removeNewContactAddedListener() {
		acl = null;
	}

	/**
	 * addContact returns at once. The reply reaches AddContactHandler on the request thread, which
	 * passes it, with the code taken from cel when the request was built, to whatever listener acl
	 * holds at that moment.
	 */
	public synchronized void addContact( CodeElement ceEntity ) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("contactid", ceEntity.getCode()));
		cel.addCodeElement(new CodeElement("contactname", ceEntity.getName()));
		
		// Create connection object
		HttpConnect ht = new HttpConnect(4, cel,
				new AddContactHandler( cel.getSelectedCode() ));
		ht.start();
	}
	
	// Get contact list from webservices
	public synchronized Hashtable getBuddies() {
		// getBuddies blocks while holding the bean lock until the reply arrives, so other
		// synchronized calls on this bean wait for it. A reply that does not start with "<event>"
		// yields null.
		CodeElementList cel = new CodeElementList();
		HttpConnect ht = new HttpConnect(3, cel, null);
		String sData = ht.getHttpResponse();
		log.debug("getBuddies: " + sData );
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}
	
	// Ping http thread and keep alive socket connection
	public synchronized Hashtable httpPing() {
		// This is the blocking form of the ping. sendPing sends the same action 9 without waiting
		// and ignores the reply.
		HttpConnect ht = new HttpConnect(9, new CodeElementList(),
				null);
		String sData = ht.getHttpResponse();
		log.debug("http ping: " + sData);
		if ( sData.startsWith("<event>")) {
			return new XmlParse().parseEvent(sData);
		}
		return null;
	}

	// Get shared configuration
	public synchronized Hashtable sharedConfig() {
		CodeElementList cel = new CodeElementList();
		HttpConnect ht = new HttpConnect(14, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}
	
	// Get manual BYOD configuration
	public synchronized Hashtable manualBYODConfig() {
		CodeElementList cel = new CodeElementList();
		HttpConnect ht = new HttpConnect(15, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}
	
	// Search for user based on user entered text
	public synchronized Hashtable search(String sSearch) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("searchstring", sSearch));
		HttpConnect ht = new HttpConnect(0, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}

	// Add selected user to contacts
	public synchronized Hashtable addToContacts(String sContactId) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("contactid", sContactId));
		HttpConnect ht = new HttpConnect(4, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}
	
	// Delete selected contact
	public synchronized Hashtable deleteContact(String sContactId) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("contactid", sContactId));
		HttpConnect ht = new HttpConnect(10, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}
	
	// Send the user entered message to selected users
	public synchronized Hashtable sendMessage(String sUserId, String sMessage) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("recipient", sUserId));
		cel.addCodeElement(new CodeElement("message", sMessage));
		HttpConnect ht = new HttpConnect(6, cel, null);
		String sData = ht.getHttpResponse();
		log.debug(sData);
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);
		return null;
	}

	// Validate user name and password
	public synchronized Hashtable validateLogin(String sUserName,
			String sPassword) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("loginname", sUserName));
		cel.addCodeElement(new CodeElement("password", sPassword));
		HttpConnect ht = new HttpConnect(13, cel, null);
		String sData = ht.getHttpResponse();
		log.debug("validateLogin: {}", sData );
		if (sData.startsWith("<event>"))
			return new XmlParse().parseEvent(sData);

		// A reply that is not an event is read as a single "login" row. Its version and userid
		// entries are logged before the whole row is returned.
		Hashtable<?, ?> h = new XmlParse().parseSingleRow(sData,"login");
		log.info("validateLogin: Server Version {}, userid {}",
				new Object[] {h.get("version"), h.get("userid")} );
		return h;
	}

	// Send message request
	public synchronized boolean sendMessageRequest(String sRecipient,
			String sMessage, StringBuffer sbErrorMessage) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("recipient", sRecipient));
		cel.addCodeElement(new CodeElement("message", sMessage));

		// When HttpConnect is not ready, the caller gets false and the text "Not ready for
		// requests" appended to its buffer, and no request is sent.
		if (!HttpConnect.isReady()) {
			sbErrorMessage.append("Not ready for requests");
			return false;
		}

		HttpConnect ht = new HttpConnect(6, cel, null);
		String sData = ht.getHttpResponse();
		return checkResponse(sData, sbErrorMessage);
	}
	
	// Send message response
	public boolean sendMessageResponse(int iSeqNo, String sResponse,
			StringBuffer sbErrorMessage) {
		if (!HttpConnect.isReady()) {
			sbErrorMessage.append("Not ready for requests");
			return false;
		}
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("seqno", String
				.valueOf(iSeqNo)));
		cel.addCodeElement(new CodeElement("response", sResponse));
		HttpConnect ht = new HttpConnect(8, cel, null);
		String sData = ht.getHttpResponse();
		return checkResponse(sData, sbErrorMessage);
	}

	// Check response from web service
	public boolean checkResponse(String sData, StringBuffer sbErrorMessage) {
		MessageSignal.OperationStatusSignal oss;
		try {
			oss = HttpConnect.getOperationStatus(sData);
		} catch (Exception e) {
			sbErrorMessage.append(e.toString());
			return false;
		}
		if (oss == null)
			return false;
		if (oss.isSuccess())
			return true;
		sbErrorMessage.append(oss.getErrorMessage());
		return false;
	}
	
	// Ping http thread and keep alive socket connection
	public void sendPing() {
		HttpConnect ht = new HttpConnect(9, null,
				new NoResponseExpectedHandler());
		ht.start();
	}
	
	// Change status of the message
	public synchronized void changeMessageStatusASyncRequest(int iSeqNo,
			int iStatus, boolean bSet) {
		// This asynchronous form drops the request silently when HttpConnect is not ready. The
		// synchronous form below does not check readiness first.
		if (!HttpConnect.isReady())
			return;
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("seqno", String
				.valueOf(iSeqNo)));
		cel
				.addCodeElement(new CodeElement("status", String
						.valueOf(iStatus)));
		cel.addCodeElement(new CodeElement("set", String
				.valueOf(bSet)));

		// The request runs through HttpConnectionMan instead of a thread started here, and its
		// reply is discarded.
		HttpConnectionMan.getInstance().executeHttp(7,
				cel, new NoResponseExpectedHandler());
	}

	// Change status of the message
	public synchronized boolean changeMessageStatusSyncRequest(int iSeqNo,
			int iStatus, boolean bSet, StringBuffer sbErrorMessage) {
		CodeElementList cel = new CodeElementList();
		cel.addCodeElement(new CodeElement("seqno", String
				.valueOf(iSeqNo)));
		cel
				.addCodeElement(new CodeElement("status", String
						.valueOf(iStatus)));
		cel.addCodeElement(new CodeElement("set", String
				.valueOf(bSet)));
		HttpConnect ht = new HttpConnect(7, cel, null);
		String sData = ht.getHttpResponse();
		return checkResponse(sData, sbErrorMessage);
	}

	// Change status of the multiple messages
	public synchronized void changeMultiMessageStatusASyncRequest(
			String[] ssSeqNo, int iStatus, boolean bSet) {
		CodeElementList cel = new CodeElementList();
		// Each sequence number becomes its own "seqno" entry, so repeated keys are expected. For
		// example, {"5","9"} sends seqno=5, seqno=9, status and set. An empty array sends only
		// status and set.
		for (int i = 0; i < ssSeqNo.length; i++)
			cel.addCodeElement(new CodeElement("seqno", ssSeqNo[i]));
		cel
				.addCodeElement(new CodeElement("status", String
						.valueOf(iStatus)));
		cel.addCodeElement(new CodeElement("set", String
				.valueOf(bSet)));
		HttpConnectionMan.getInstance().executeHttp(7,
				cel, new NoResponseExpectedHandler());
	}

	/**
	 * As an inner class, the handler reads the enclosing bean's current acl when the reply
	 * arrives, not a copy taken when the request was made.
	 */
	class AddContactHandler implements HttpConnect.WebServiceListener {
		String sSelectedCode;
		AddContactHandler( String sSelectedCode ) {
			this.sSelectedCode = sSelectedCode;
		}
		/**
		 * Runs on the request thread; it synchronizes on this handler, not on ApplicationBean, so
		 * acl is read once, and a listener removed meanwhile is still called this time.
		 */
		public synchronized void processHttpData(int iAction, String sData) {
			AddContactListener aclNow = acl;
			if (aclNow != null) {
				aclNow.onContactAdded(sData, sSelectedCode);
			}
		}

		/**
		 * Errors from an add-contact request reach no listener, so acl is called only on success.
		 */
		public void processError(int iAction, String sMessage) {
		}
	}

	/**
	 * Used where the reply carries no needed data; both the reply and any error are dropped.
	 */
	class NoResponseExpectedHandler implements HttpConnect.WebServiceListener {
		public void processHttpData(int iAction, String sData) {
		}

		public void processError(int iAction, String sMessage) {
		}
	}

	/**
	 * Shared, process-wide status. populate writes the three static fields, and getPrintString
	 * reports them.
	 */
	public static class SyvarioStatus {
		static String sClusterList = "";
		static String sCurrentIP = "";
		static boolean bVGWConnected = false;

		/**
		 * Each call logs the full status line before returning the flag.
		 */
		public static synchronized boolean isVGWConnected() {
			log.info(getPrintString());
			return bVGWConnected;
		}
		
		/**
		 * Reads the process environment on every call, and returns null when the variable is not
		 * set.
		 */
		public static synchronized String getCurrentIP() {
			return System.getenv("SYVARIO_SERVER_IP_ADDRESS");
		}

		public static synchronized String getClusterList() {
			return System.getenv("SYVARIO_SERVER_IP_ADDRESS");
		}

		public static String getPrintString() {
			return "SyvarioStatus-> ClusterList:" + sClusterList
					+ "-- CurrentIP: " + sCurrentIP + "-- isVGWConnected: "
					+ bVGWConnected;
		}

		/**
		 * Walks forward from the parser's current event until an END_TAG or the end of the
		 * document, skipping any tags that are not config. At the first config start tag it reads
		 * the known child elements into the fields and returns. For example, a config element
		 * holding an isconnected child with text true passes "true" to Util.getBoolean with
		 * default false.
		 */
		private static void populate(KXmlParser parser)  throws XmlPullParserException, IOException  {
            while(parser.getEventType() != XmlPullParser.END_TAG) {
            	if(parser.getEventType() == XmlPullParser.END_DOCUMENT)
            		return;
            	if(parser.getEventType() == XmlPullParser.START_TAG) {
            		if(parser.getName().equals("config")) {
            			parser.require(XmlPullParser.START_TAG, null, "config");
	            		// nextTag yields START_TAG for each child and END_TAG once config closes,
	            		// which ends the loop.
	            		while (parser.nextTag() == XmlPullParser.START_TAG) {
	            			String sName = parser.getName(); 
	            			if (sName.equals("serverip")) {
	            				sCurrentIP = parser.nextText();
	            			}
	            			else if (sName.equals("servernames")) {
	            				sClusterList = parser.nextText();
	            			}
	            			else if (sName.equals("isconnected")) {
								bVGWConnected = Util.getBoolean(parser.nextText(), false);
	            			}
	            			else {
	            				// Leaves the parser on the unknown child's start tag, so the
	            				// require for the config end tag below throws
	            				// XmlPullParserException.
	            				break;
	            			}
	            			// nextText leaves the parser on the child's end tag, so this checks
	            			// that each child closed with no nested elements.
	            			parser.require(XmlPullParser.END_TAG, null, sName);
	            		}
	            		parser.require(XmlPullParser.END_TAG, null, "config");
	            		return;
            		}
            	}
            	parser.nextTag();
            }
		}
		
		public static final String fnVStatus = "vstatus.xml";
	}
}
