/*
 * Holds the one client-side session: the signed-in user profile, the connection state, the server
 * IP list and a local store of text messages, plus listener lists that are told of changes. init
 * creates the single instance and rebuilds its parts. State objects derived from ConnectionState
 * become vp.cs, pass a profile or null to setProfile, then notify the connection listeners.
 * Message changes are posted as events to the TextMessageList dispatcher thread, which replaces
 * the message array and fires the message listeners from that thread; getMessage and
 * getNewMessageCount block the caller until their event answers. IPList rotates through servers
 * and records its list in IPStore, which keeps it in memory and otherwise falls back to an
 * environment variable.
 */
package syvario.common;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvario.Version;
import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.beans.MessageElement;
import syvario.message.MessageSignalMan;
import syvario.message.TextMessage;

/**
 * Every instance method works on the static vp rather than on this, so any reference behaves as
 * the singleton built by init.
 */
public class SyvarioProfile {

    private static final Logger log = LoggerFactory.getLogger(SyvarioProfile.class);

    /**
     * Null until init first runs; getInstance hands it back as is, so callers before init get
     * null.
     */
    private static SyvarioProfile vp = null;

    /**
     * Current user or null; set by LoggedinState through setProfile and read by the identity and
     * authentication helpers.
     */
    private UserProfile p;
    /**
     * The listener vectors are public and accept null or repeated entries: a listener added twice
     * is called once per entry, and a null entry is dropped the next time its list is fired.
     */
    public Vector<ConnectionStateChangeListener> vConnectionStateChangeListeners =
            new Vector<ConnectionStateChangeListener>();
    public Vector<MessageDeleteListener> vMessageDeleteListener =
            new Vector<MessageDeleteListener>();
    public Vector<MessageResponseListener> vMessageResponseListener =
            new Vector<MessageResponseListener>();
    public Vector<MessageAddListener> vMessageAddListener =
            new Vector<MessageAddListener>();
    public Vector<MessageSignalMan.Listener> vMessageListener =
            new Vector<MessageSignalMan.Listener>();

    public int iNewMessageDialogCount;

    /**
     * Current connection state; replaced through ConnectionState.changeState(ConnectionState),
     * which then runs the new state's onStateChange.
     */
    public ConnectionState cs;
    public IPList ipl;
    public TextMessageList tml;
    public  IPStore ipStore;

    /**
     * Rebuilt empty by init and replaced whole by setQuickNotes.
     */
    private CodeElementList celQuickNotes;

    /**
     * Codes passed as the first argument of the CodeElements built by getUserIdElement and
     * getSiteElement.
     */
    private static final String atUserID = "userid";
    private static final String atSite = "site";

    /**
     * Selectors accepted by getMessagesAsCodeElements; any other value yields an empty list.
     */
    public static final int iUnreadMessage = 0;
    public static final int iReadMessage = 1;

    /**
     * Operation codes for fireMessageListeners; a code outside 0 to 4 matches no case in its
     * switch and does nothing.
     */
    public static final int mnAddMessage = 0;
    public static final int mnDeleteMessage = 1;
    public static final int mnClearMessage = 2;
    public static final int mnChangeMessageStatus = 3;
    public static final int mnMessageRetrieved = 4;

    /**
     * Returns null until init has run; nested classes call this too, so they also need init first.
     */
    public static SyvarioProfile getInstance() {
        return vp;
    }

    /**
     * A second call keeps the same instance but rebuilds its store, message list, state, IP list
     * and quick notes; the profile and the listener vectors carry over.
     */
    public static synchronized void init(String sIpServer) {
        if (vp == null) {
            vp = new SyvarioProfile();
        }
        vp.initVP(sIpServer);
    }

    /**
     * Order matters here: ipStore must exist before IPList, whose constructor reads it in
     * setCurrentIP, and cs must be set before that too, because that call changes state when no IP
     * is known. vp is already assigned by init, so getInstance works during this build.
     */
    private void initVP(String sIP) {
        vp.ipStore = new IPStore();
        // The list being replaced stops its dispatcher thread; the new list starts its own.
        if (vp.tml != null)
            vp.tml.dispatcher.interrupt();
        vp.tml = new TextMessageList();
        // Constructing the state does not call onStateChange, so no listeners hear of this initial
        // state.
        vp.cs = new NotConnectedState("Initializing...");
        // The new IPStore has no list yet, so this constructor works from the environment variable
        // or from sIP.
        vp.ipl = new IPList(sIP);
        vp.celQuickNotes = new CodeElementList();
    }

    /**
     * A null argument is ignored and the current profile stays; the debug line logs whichever
     * profile is current afterwards.
     */
    public synchronized void setProfile(UserProfile p) {
        if (p != null) {
            vp.p = p;
        }
        log.debug("setProfile " + vp.p);
    }

    public synchronized UserProfile getProfile() {
        return vp.p;
    }

    public synchronized boolean isEmptyProfile() {
        return vp.p==null;
    }

    public synchronized boolean isActive() {
        return vp.cs.iState == ConnectionState.csUserLoggedIn;
    }

    public synchronized boolean isLoggedout() {
        return vp.cs.iState == ConnectionState.csUserLoggedOut;
    }

    /**
     * Replaces the list but keeps the current server: setIPList makes the new list's first element
     * current, then setCurrentIP brings the saved IP back. With current b and new list a,b,c, the
     * text b,a,b,c is handed to setIPList, whose parsed first element becomes current. An
     * IOException from the first setIPList call propagates to the caller.
     */
    public synchronized void setClusterIP(String sIPList) throws IOException{
        String sCurrentIP = ipl.getCurrentIP();
        ipl.setIPList(sIPList);
        ipl.setCurrentIP(sCurrentIP);
    }

    /**
     * Gives the full name when a profile exists; otherwise the state name, but only in the
     * logged-out state; in every other case an empty string.
     */
    public synchronized String getDetailedName() {
        if (vp.isEmptyProfile() == false)
            return vp.getProfile().getFullName();
        if (vp.cs.iState == ConnectionState.csUserLoggedOut) {
            return vp.cs.getStateAsString();
        } else {
            return "";
        }
    }

    /**
     * Empty string when no profile is set, as in getSiteName below.
     */
    public String getSiteId() {
        return isEmptyProfile() ? "" : getProfile().getSite();
    }

    public String getSiteName() {
        return isEmptyProfile() ? "" : getProfile().getSiteName();
    }

	public synchronized CodeElementList getQuickNotes() {
		return vp.celQuickNotes;
	}
	/**
	 * Input for which Util.isNull holds keeps the existing list. Otherwise the text is split on
	 * the | delimiter into a StringSet, and a new CodeElementList built from its array replaces
	 * the old one.
	 */
	public synchronized void setQuickNotes(String sQuickNotes) {
		if (Util.isNull(sQuickNotes) == true)
			return;
		StringSet ssQuickNotes = StringSet.fromDelimited(sQuickNotes, "|");
		vp.celQuickNotes = new CodeElementList(ssQuickNotes.toArray());
	}

    /**
     * Defaults to true when no user is signed in.
     */
    public boolean isAuthRequired() {
        UserProfile p = getProfile();
        if (p != null)
            return p.isAuthRequired();
        return true;
    }



    /**
     * Only the not-connected, logged-out and lost-connection codes change state; csUserLoggedIn or
     * an unknown code is ignored, so logging in goes through the seven-argument overload.
     */
    public synchronized void changeState(int iState, String sReason) {
        vp.cs.changeState(iState, sReason);
    }

    public synchronized String getIPList() {
        return vp.ipl.getIPList();
    }

    /**
     * Moves the current IP forward; see IPList.getNextIP for the wrap-around.
     */
    public synchronized String getNextIP() {
        return vp.ipl.getNextIP();
    }

    public synchronized String getCurrentIP() {
        return vp.ipl.getCurrentIP();
    }

    public synchronized int getIPCount() {
        return vp.ipl.getIPCount();
    }

    public synchronized void setCurrentIP(String sIP) {
        vp.ipl.setCurrentIP(sIP);
    }

    /**
     * The add methods append without checking for duplicates.
     */
    public synchronized void addConnectionStateChangeListener(ConnectionStateChangeListener l) {
        vp.vConnectionStateChangeListeners.addElement(l);
    }

    public synchronized void addMessageResponseListener(MessageResponseListener mrl) {
        vp.vMessageResponseListener.addElement(mrl);
    }

    public synchronized void addMessageDeleteListener(MessageDeleteListener mdl) {
        vp.vMessageDeleteListener.addElement(mdl);
    }

    public synchronized void addMessageAddListener(MessageAddListener l) {
        vp.vMessageAddListener.addElement(l);
    }

    public synchronized void addMessageListener(MessageSignalMan.Listener l) {
        vp.vMessageListener.addElement(l);
    }

    /**
     * Called only from dispatcher events, so it runs on the dispatcher thread and holds this
     * object's monitor while calling listeners. The delete and status operations read tm, so they
     * need a non-null message; the retrieve operation passes the whole array in tma instead.
     */
    private synchronized void fireMessageListeners( int iOperation, TextMessage tm, TextMessage[] tma) {
        for (int i = 0; i < vp.vMessageListener.size(); i++) {
            MessageSignalMan.Listener l = vp.vMessageListener.elementAt(i);
            if (l == null)  {
                // i steps back so the listener that moves into this slot is still told.
                vp.vMessageListener.removeElementAt(i--);
                continue;
            }
            switch (iOperation) {
                case mnAddMessage:
                    l.handleIncomingMessage(tm);
                    break;
                case mnDeleteMessage:
                    l.handleDeleteMessage(tm.iSeqNo);
                    break;
                case mnClearMessage:
                    l.handleClear();
                    break;
                case mnChangeMessageStatus:
                    l.handleChangeMessageStatus(tm.iSeqNo, tm.byStatus);
                    break;
                case mnMessageRetrieved:
                    l.handleMessages(tma);
                    break;
            }
        }
    }

    /**
     * Called after fireMessageListeners for the same added message, so these listeners hear of it
     * second.
     */
    private synchronized void fireMessageAddListeners(TextMessage tm) {
        for (int i = 0; i < vp.vMessageAddListener.size(); i++) {
            MessageAddListener l = vp.vMessageAddListener.elementAt(i);
            if (l != null)
                l.handleAddMessage(tm);
            else
                vp.vMessageAddListener.removeElementAt(i--);
        }
    }

    /**
     * Receives only the sequence number, after the message has already left the array.
     */
    private synchronized void fireMessageDeleteListeners(int iSeqNo) {
        for (int i = 0; i < vp.vMessageDeleteListener.size(); i++) {
            MessageDeleteListener l = vp.vMessageDeleteListener.elementAt(i);
            if (l != null)
                l.handleDeleteMessage(iSeqNo);
            else
                vp.vMessageDeleteListener.removeElementAt(i--);
        }
    }

    /**
     * Reached only through TextMessageList.handleMessageResponses while a profile is set.
     */
    private synchronized void fireMessageResponseListeners(int iSeqNo, String sResponses) {
        for (int i = 0; i < vp.vMessageResponseListener.size(); i++) {
            MessageResponseListener l = vp.vMessageResponseListener.elementAt(i);
            if (l != null)
                l.handleMessageResponses(iSeqNo, sResponses);
            else
               vp. vMessageResponseListener.removeElementAt(i--);
        }
    }


    /**
     * Called from ConnectionState.onStateChange after the new state is in vp.cs, so a listener
     * that checks isActive or isLoggedout sees the new state.
     */
    private synchronized void fireConnectionStateChangeListeners(int iState, String sReason) {
        for (int i = 0; i < vp.vConnectionStateChangeListeners.size(); i++) {
            ConnectionStateChangeListener csl = vp.vConnectionStateChangeListeners.elementAt(i);
            if (csl != null)
                csl.onConnectionStateChange(iState, sReason);
            else
                vp.vConnectionStateChangeListeners.removeElementAt(i--);
        }
    }

    /**
     * removeElement drops only the first equal entry, so a listener added twice must be removed
     * twice.
     */
    public synchronized void removeConnectionStateChangeListener(Object listener) {
        if (vp.vConnectionStateChangeListeners != null)
            vp.vConnectionStateChangeListeners.removeElement(listener);
    }

    public synchronized void removeMessageResponseListener(Object listener) {
        if (vp.vMessageResponseListener != null)
            vp.vMessageResponseListener.removeElement(listener);
    }

    public synchronized void removeMessageDeleteListener(Object listener) {
        if (vp.vMessageDeleteListener != null)
            vp.vMessageDeleteListener.removeElement(listener);
    }

    public synchronized void removeMessageListener(Object listener) {
        if (vp.vMessageListener != null)
            vp.vMessageListener.removeElement(listener);
    }

    public synchronized void removeMessageAddListener(Object listener) {
        if (vp.vMessageAddListener != null)
            vp.vMessageAddListener.removeElement(listener);
    }

    /**
     * Login path: builds a LoggedinState whose onStateChange stores a new UserProfile before the
     * listeners are fired.
     */
    public synchronized void changeState(String sUserName, String sLogin,
            String sPassword, String sFullName, String sSite, String sSiteName, boolean bAuthRequired) {
        vp.cs.changeState(sUserName, sLogin, sPassword, sFullName, sSite, sSiteName, bAuthRequired);
    }

    /**
     * Built fresh on each call; null when no user is signed in.
     */
    public CodeElement getUserIdElement() {
        if (isEmptyProfile()) return null;
        return new CodeElement(atUserID,  getProfile().getUserName());
    }

    public CodeElement getSiteElement() {
        if (isEmptyProfile()) return null;
        return new CodeElement(atSite,  getProfile().getSite());
    }

    /**
     * Returns the name of the user-id element, or an empty string without a profile.
     */
    public synchronized String getUserID()  {
        CodeElement ceUser = getUserIdElement();
        if (ceUser != null)
            return ceUser.getName();
        return "";
    }

    /**
     * Same effect as changeState(int, String).
     */
    public synchronized void setConnectionState(int iState, String sReason) {
        vp.cs.changeState(iState, sReason);
    }

    /**
     * Reads tml.tma on the calling thread rather than through the dispatcher. A message is kept
     * when its status string tests as unread for iUnreadMessage or as read for iReadMessage; the
     * list is sorted before it is returned.
     */
    public synchronized CodeElementList getMessagesAsCodeElements(int iType) {
        CodeElementList celMessages = new CodeElementList();
        if (vp.tml == null)
            return celMessages;
        for (int i = 0; i < vp.tml.tma.length; i++) {
            TextMessage tm = vp.tml.tma[i];
            if (iType == SyvarioProfile.iUnreadMessage
                    && MessageElement.isUnreadMessage(TextMessage.getStatusString(tm.byStatus)))
                celMessages.addCodeElement(new MessageElement(tm));
            else if (iType == SyvarioProfile.iReadMessage
                    && MessageElement.isReadMessage(TextMessage.getStatusString(tm.byStatus)))
                celMessages.addCodeElement(new MessageElement(tm));
        }
        celMessages = celMessages.sort();
        return celMessages;
    }

    /**
     * The digest input is nonce, timestamp, form action, user name and password joined with no
     * separator, in that order, so changing the order or the UTF-8 encoding changes the result.
     * The SHA-1 digest is turned into hex text by Util.byteArrayToHex. Without a profile, or on
     * any exception, the result is an empty string.
     */
    public synchronized String getAuthenticationInfo(String sFormAction, String sNonce, String sTimestamp) {
        if (vp.isEmptyProfile()) return "";
        UserProfile p = vp.getProfile();
        // String concatenation turns a null part into the text null rather than failing.
        String sHashStr = sNonce  + sTimestamp  + sFormAction + p.sUserName +  p.sPassword;
        try {
            MessageDigest md = MessageDigest.getInstance("sha-1");
            byte[] byHashData = sHashStr.getBytes("utf-8");
            md.update(byHashData, 0, byHashData.length);
            // SHA-1 yields 20 bytes, so this buffer holds the full digest that digest(buf, 0, 20)
            // writes.
            byte[] byDigestValue = new byte[20];
            md.digest(byDigestValue, 0, 20);
            String sHexValue = Util.byteArrayToHex(byDigestValue);
            return sHexValue;
        }
        catch(Exception ex) {
            return "";
        }
    }

    /**
     * Plain holder for a signed-in user with no setters; its fields are package-visible, so
     * getAuthenticationInfo reads sUserName and sPassword directly.
     */
    class UserProfile {

        String sUserName;
        String sLogin;
        String sPassword;
        String sFullName;
        String sSite;
        String sSiteName;
        boolean bAuthRequired;

        public UserProfile(String sUserName, String sLogin, String sPassword,
                String sFullName, String sSite, String sSiteName, boolean bAuthRequired) {
            this.sUserName = sUserName;
            this.sLogin = sLogin;
            this.sPassword = sPassword;
            this.sFullName = sFullName;
            this.sSite = sSite;
            this.sSiteName = sSiteName;
            this.bAuthRequired = bAuthRequired;
            log.debug("UserProfile constructed " + this.toString());
        }

        public String getUserName() {
            return sUserName;
        }

        public String getLogin() {
            return sLogin;
        }

        public String getFullName() {
            return sFullName;
        }

        public String getSite() {
            return sSite;
        }

        public String getSiteName() {
            return sSiteName;
        }

        public boolean isAuthRequired() {
            return bAuthRequired;
        }

        /**
         * Includes only the user name and login, so the debug lines that log a profile leave out
         * the password and the other fields.
         */
        public String toString()  {
            return "userprofile sUserName " + this.sUserName +
                 ", sLogin " + this.sLogin;
        }

    }

    /**
     * All writes to tma happen inside events run by this list's dispatcher thread. Additions and
     * removals build a new array and assign it, while status changes edit the stored message
     * object in place.
     */
    public class TextMessageList {

        /**
         * Starts empty and becomes null only if setMessages is given null; readers outside the
         * dispatcher see whichever array was last assigned.
         */
        public TextMessage[] tma = new TextMessage[0];
        Q dispatcher;
        /**
         * Monitor that pairs the blocking getters with their events: the caller waits on it and
         * the event's dispatch notifies it.
         */
        Object oMutex = new Object();

        public TextMessageList() {
           // The thread starts here, so each list owns a running dispatcher until init interrupts
           // it.
           dispatcher = new Q("Message Dispatcher", 100);
           dispatcher.start();
        }

        private void postEvent(Q.Event e) {
            dispatcher.post(e);
        }

        /**
         * The caller's array itself becomes the store, without a copy, and is passed to the
         * listeners with mnMessageRetrieved.
         */
        public void setMessages(final TextMessage[] tmaMessage) {
            class SetMessages extends Q.Event {

                 public void dispatch() {
                     tma = tmaMessage;
                     SyvarioProfile.this.fireMessageListeners(mnMessageRetrieved, null, tma);
                 }
            }
            postEvent(new SetMessages());
          }

          // Clear all the messages from the local store
          public synchronized void clearMessages() {
              class ClearMessages extends Q.Event {

                    public void dispatch() {
                        tma = new TextMessage[0];
                        SyvarioProfile.this.fireMessageListeners(mnClearMessage, null, null);
                    }
             }
             postEvent(new ClearMessages());
          }

          // Get the message corresponding to the Sequence number
          public synchronized TextMessage getMessage(final int iSeqNo) {
             // Looks the message up on the dispatcher thread and hands back the first one with
             // that sequence number, or null when none matches; both paths notify the waiting
             // caller.
             class GetMessage extends Q.Event {
                    TextMessage tm;

                    public void dispatch() {
                        synchronized (oMutex) {
                            Util.logMessage("SyvarioProfile", "In GetMessage.Dispatch()");
                            int i = findSeqNo(iSeqNo);
                            if (i == -1) {
                               Util.logMessage("SyvarioProfile",
                                    "Message with this SeqNo is not found in store!");
                               tm = null;
                               oMutex.notify();
                               return;
                            }
                            tm =  tma[i];
                            oMutex.notify();
                        }
                    }
            }

            GetMessage gm = new GetMessage();
            // The caller posts and waits inside the monitor that dispatch notifies, so dispatch
            // can't notify before the wait begins. The result is read only after that wake-up.
            synchronized(oMutex) {
                postEvent(gm);
                try {
                    // While waiting, this thread still holds the TextMessageList monitor taken by
                    // the synchronized method, so other synchronized calls on the list wait for
                    // the answer. An interrupt returns whatever gm.tm holds, which is null if
                    // dispatch has not run.
                    oMutex.wait();
                }
                catch (InterruptedException e) {
                    Util.logMessage("SyvarioProfile", "InterruptedException caught");
                }
                return gm.tm;
            }
          }

          // Add a new message to the local storage
          public synchronized void addMessage(final TextMessage tm) {
                // The event keeps its own reference to the message in a field, and dispatch uses
                // that field.
                class AddMessage extends Q.Event {
                    TextMessage tm;
                    AddMessage(TextMessage tm) {
                        this.tm = tm;
                    }

                    public void dispatch() {
                        Util.logMessage("SyvarioProfile", "In AddMessage.Dispatch() Seq#" + this.tm.iSeqNo);
                        // A message that arrives while no user is signed in is dropped.
                        if (SyvarioProfile.getInstance().isEmptyProfile())
                            return;
                        // Appends at the end: a store of 3 messages becomes a new array of 4 with
                        // tm at index 3.
                        TextMessage[] tmaNew = new TextMessage[tma.length + 1];
                        System.arraycopy(tma, 0, tmaNew, 0, tma.length);
                        tmaNew[tma.length] = tm;
                        tma = tmaNew;
                        SyvarioProfile.this.fireMessageListeners(mnAddMessage, tm, null);
                        SyvarioProfile.this.fireMessageAddListeners(tm);
                        // After both listener groups have run, the sequence number is passed to
                        // ApplicationBean.changeMessageStatusASyncRequest with the arguments
                        // shown.
                        ApplicationBean.getInstance().changeMessageStatusASyncRequest(tm.iSeqNo,
                                            1, true);
                    }
               }
               postEvent(new AddMessage(tm));
          }

          /**
           * Not synchronized. The event is dropped without a profile; otherwise it passes the
           * responses to the response listeners without touching the store.
           */
          public void handleMessageResponses(final int iSeqNo, final String sResponses) {
              class HandleMessageResponse extends Q.Event {

                public void dispatch() {
                    if (SyvarioProfile.getInstance().isEmptyProfile())
                        return;
                    vp.fireMessageResponseListeners(iSeqNo, sResponses);
                }
              }
              postEvent(new HandleMessageResponse());
          }

          // Get new message count from local storage
          public synchronized int getNewMessageCount() {
                  // Counts messages whose status string tests as unread, and counts 0 for a null
                  // array; both paths notify the waiting caller.
                  class GetMessageCount extends Q.Event {
                      int iCount;
                      public void dispatch() {
                          synchronized (oMutex) {
                              Util.logMessage("SyvarioProfile", "In GetMessageCount.Dispatch()");
                              if (tma == null) {
                                  iCount = 0;
                                  oMutex.notify();
                                  return;
                              }
                              for (int i = 0; i < tma.length; i++) {
                                  TextMessage message = tma[i];
                                  if (MessageElement.isUnreadMessage(TextMessage.getStatusString(tma[i].byStatus)))
                                      iCount++;
                              }
                              Util.logMessage("SyvarioProfile", "New Message Count: " + iCount);
                              oMutex.notify();
                          }
                      }
           }
           GetMessageCount gmc = new GetMessageCount();
           // Posted inside the monitor, as in getMessage, so the notify can't come first.
           synchronized(oMutex) {
               postEvent(gmc);
               try {
                   oMutex.wait();
               }
               catch (InterruptedException e) {
                   Util.logMessage("SyvarioProfile", "InterruptedException caught");
               }
               // After an interrupt this is the count so far, which is 0 if dispatch has not run.
               return gmc.iCount;
            }
          }

          // Change the status for a particular message
          public synchronized void changeMessageStatus(final int iSeqNo, final byte byStatus)  {
              // Sets the status byte on the stored message object, so any array or reference
              // already handed out sees the change; an unknown sequence number is logged and
              // ignored.
              class ChangeMessageStatus extends Q.Event {
                    public void dispatch() {
                        Util.logMessage("SyvarioProfile", "In ChangeMessageStatus.Dispatch()");
                        if (SyvarioProfile.getInstance().isEmptyProfile())
                            return;
                        int i = findSeqNo(iSeqNo);
                        if (i == -1) {
                            Util.logMessage("SyvarioProfile", "Message with this SeqNo is not found in store!");
                            return;
                        }
                        tma[i].byStatus = byStatus;
                        TextMessage tm = tma[i];
                        vp.fireMessageListeners(mnChangeMessageStatus, tm, null);
                     }
               }
               postEvent(new ChangeMessageStatus());
          }

          // Delete the message from storage
          public synchronized void deleteMessagefromStore(final int iSeqNo) {

                // Only the first message with a matching sequence number is removed. The general
                // listeners get the removed message before the delete listeners get its sequence
                // number.
                class DeleteMessageFromStore extends Q.Event {
                      int iSeqNo;

                      DeleteMessageFromStore(int iSeqNo) {
                           this.iSeqNo= iSeqNo;
                      }

                      public void dispatch() {
                        Util.logMessage("SyvarioProfile", "In DeleteMessageFromStore.Dispatch() Seq#" + this.iSeqNo);
                        if (SyvarioProfile.getInstance().isEmptyProfile())
                            return;
                        int i = findSeqNo(iSeqNo);
                        if (i == -1) {
                            Util.logMessage("SyvarioProfile", "Message with this SeqNo is not found in store!");
                            return;
                        }
                        TextMessage tm = tma[i];
                        removeMessage(i);
                        vp.fireMessageListeners(mnDeleteMessage, tm, null);
                        vp.fireMessageDeleteListeners(this.iSeqNo);
                    }
            }
            postEvent(new DeleteMessageFromStore(iSeqNo));
          }

          // Find the index of the message with given sequence number in message list
          private int findSeqNo(int iSeqNo) {
              // Linear scan from index 0, so with duplicate sequence numbers the first match wins;
              // callers treat -1 as not found.
              for (int i = 0; i < tma.length; i++) {
                  if (tma[i].iSeqNo == iSeqNo)
                      return i;
              }
              return -1;
          }

          // Remove a message from the message list
          private void removeMessage(int i) {
              // Expects a valid index: for [A,B,C] and i=1 the copy skips B and yields [A,C].
              TextMessage[] tmaNew = new TextMessage[tma.length - 1];
              int c = 0;
              for (int j = 0; j < tma.length; j++) {
                  if(j != i)
                      tmaNew[c++] = tma[j];
              }
              tma = tmaNew;
          }
    }

    /**
     * Base of the state objects. iState indexes ssStates, so only 0 to 3 are valid, and each
     * subclass decides what it passes to setProfile before listeners are fired.
     */
    public  abstract class ConnectionState {

        int iState;
        /**
         * Stays empty when Util.isNull holds for the reason given to the constructor.
         */
        String sReason="";

        public static final int csNotConnected = 0;
        public static final int csUserLoggedIn = 1;
        public static final int csUserLoggedOut = 2;
        public static final int csLostConnection = 3;

        /**
         * Names follow the order of the cs constants, e.g. csLostConnection, 3, gives Lost
         * Connection.
         */
        public final String[] ssStates = new String[]{"Not Connected",  "Logged In", "Logged Out", "Lost Connection"};

        public ConnectionState(int iState, String sReason) {
            this.iState = iState;
            if (Util.isNull(sReason) == false)
                this.sReason = sReason;
        }

        public String getStateAsString() {
            return ssStates[iState];
        }

        public String getStateAsString(int iState) {
            return ssStates[iState];
        }

        /**
         * A reason for which Util.isNull is false replaces the state name: state 0 with reason
         * Server IP not available shows that reason, and with no reason shows Not Connected.
         */
        public String getDisplayMessage(int iState, String sReason) {
            String sMessage = getStateAsString(iState);
            if (!Util.isNull(sReason)) {
                sMessage = sReason;
            }
            return sMessage;
        }

        public void onStateChange() {
            log.debug("SyvarioProfile Connection State Change: " +  getStateAsString() + " Reason: " + sReason);
            SyvarioProfile.this.fireConnectionStateChangeListeners(iState, sReason);
        }

        /**
         * The logged-in code has no case here, so it leaves the state unchanged, as does any
         * unknown code.
         */
        private void changeState(int iState, String sReason) {
            ConnectionState csNew = null;
            switch (iState) {
               case SyvarioProfile.ConnectionState.csNotConnected:
                  csNew = new NotConnectedState(sReason);
                  break;
               case SyvarioProfile.ConnectionState.csUserLoggedOut:
                  csNew = new LoggedoutState();
                  break;
               case SyvarioProfile.ConnectionState.csLostConnection:
                  csNew = new LostConnectionState(sReason);
                  break;
            }
            if (csNew != null )
               changeState(csNew);
        }

        private void changeState(String sUserName, String sLogin, String sPassword, String sFullName, String sSite, String sSiteName, boolean bAuthRequired) {
            log.debug("SyvarioProfile.changeState sUserName " + sUserName +
                ", sLogin " + sLogin);
            changeState(new LoggedinState(sUserName, sLogin, sPassword, sFullName, sSite, sSiteName, bAuthRequired));
        }

        /**
         * Synchronized on the outgoing state object. The new state is stored before its
         * onStateChange runs, so its handler and the listeners already find it in vp.cs.
         */
        public synchronized void changeState(ConnectionState csNew) {
            vp.cs = csNew;
            vp.cs.onStateChange();
        }
    }

    public class NotConnectedState extends ConnectionState {

        public NotConnectedState(String sReason) {
            super(ConnectionState.csNotConnected, sReason);
        }

        public synchronized void onStateChange() {
            SyvarioProfile.this.setProfile(null);
            super.onStateChange();
        }
    }

    /**
     * Holds the login details until it becomes the current state; its onStateChange turns them
     * into a UserProfile before listeners are told.
     */
    public class LoggedinState extends ConnectionState {
       String sUserName;
       String sLogin;
       String sPassword;
       String sFullName;
       String sSite;
       String sSiteName;
       boolean bAuthRequired;

       public LoggedinState(String sUserName, String sLogin, String sPassword, String sFullName, String sSite, String sSiteName,  boolean bAuthRequired) {
           super(ConnectionState.csUserLoggedIn, "");
           this.sUserName = sUserName;
           this.sLogin = sLogin;
           this.sPassword = sPassword;
           this.sFullName = sFullName;
           this.sSite = sSite;
           this.sSiteName = sSiteName;
           this.bAuthRequired = bAuthRequired;
       }

       public synchronized void onStateChange() {
            vp.setProfile(new UserProfile(
                    this.sUserName, this.sLogin, this.sPassword, this.sFullName,
                    this.sSite, this.sSiteName, this.bAuthRequired));
            super.onStateChange();
       }
    }

    public class LoggedoutState extends ConnectionState {

        public LoggedoutState() {
            super(ConnectionState.csUserLoggedOut, "");
        }

        public synchronized void onStateChange() {
            vp.setProfile(null);
            super.onStateChange();
        }
     }

    public class LostConnectionState extends ConnectionState  {

        public LostConnectionState(String sReason) {
            super(ConnectionState.csLostConnection, sReason);
        }

        public void onStateChange() {
            vp.setProfile(null);
            super.onStateChange();
        }
     }

    /**
     * Server list plus current server. The list is kept as a StringSet parsed from comma-separated
     * text and is written to vp.ipStore each time it is set.
     */
    public class IPList {

        /**
         * Null until setIPList first parses a list; getIPCount, getNextIP and getIPList treat null
         * as empty.
         */
        StringSet ssIPList;

        String sCurrentIP;

        /**
         * Builds the list at once through setCurrentIP, which reads vp.ipStore, so the store must
         * exist first.
         */
        public IPList(String sBootstrapIPList) {
            setCurrentIP(sBootstrapIPList);
        }

        /**
         * Ignores input for which Util.isNull holds. Otherwise the text is parsed on commas by
         * StringSet.fromDelimitedTrimUnique; when any entry remains the first becomes current, and
         * the list is saved to the store in the same comma form.
         */
        public synchronized  void setIPList(String sIPList) throws IOException {
            if (Util.isNull(sIPList))
                return;
            ssIPList = StringSet.fromDelimitedTrimUnique(sIPList, ",");
            log.debug("SyvarioProfile Setting IP List: " +  ssIPList.toDelimited(","));
            if (ssIPList.size() > 0)
                sCurrentIP = ssIPList.elementAt(0);
            vp.ipStore.setIPList(ssIPList.toDelimited(","));
        }

        /**
         * With neither a stored list nor an IP, it moves to not-connected and returns. With no
         * stored list, the given IP becomes the list. On the first call ssIPList is still null, so
         * a stored list is used as is and the given IP is not added. IOExceptions from the store
         * are dropped.
         */
        public synchronized void setCurrentIP(String sIP) {
            String sIPList = null;
            try {
                sIPList = vp.ipStore.getIPList();
                log.debug("SyvarioProfile IP List saved:" + sIPList + " setCurrent:" + sIP);
                if (Util.isNull(sIPList) && Util.isNull(sIP)) {
                    SyvarioProfile.getInstance().changeState(
                               SyvarioProfile.ConnectionState.csNotConnected,
                               "Server IP not available");
                    return;
                }
                if (sIPList == null && sIP != null) {
                    sIPList = sIP;
                } else if( sIPList != null && sIP != null && ssIPList != null && !ssIPList.elementAt(0).equals(sIP)) {
                    // Most recently used IP added to the beginning of the list
                    sIPList = sIP  + "," + sIPList;
                }

                setIPList(sIPList);

            }
            catch (IOException e) {
            }

        }

        public synchronized String getCurrentIP() {
            return sCurrentIP;
        }

        public synchronized int getIPCount() {
            if (ssIPList == null)
                return 0;
            return ssIPList.size();
        }

        /**
         * Cycles through the list and wraps around, e.g. in [a,b,c] with current c the next is a.
         * A current IP not in the list restarts at index 0. Returns null when the list is empty or
         * was never built.
         */
        public synchronized String getNextIP() {
            if (ssIPList == null)
                return null;
            int iCurrentIndex = 0;
            if (sCurrentIP != null)
                iCurrentIndex = ssIPList.indexOf(sCurrentIP);
            if (iCurrentIndex == -1)
                iCurrentIndex = 0;
            else if (iCurrentIndex == ssIPList.size()-1)
                iCurrentIndex = 0;
            else
                iCurrentIndex++;
            if (ssIPList.size() == 0)
                return null;
            sCurrentIP = ssIPList.elementAt(iCurrentIndex);
            return sCurrentIP;
        }

        public synchronized String getIPList() {
            if (ssIPList == null)
                return "";
            return ssIPList.toDelimited(",");
        }
    }

    /**
     * Static helpers whose IP getters need init to have run; the port is a fixed string.
     */
    public static class SystemInfo {

        public static String getProductVersion() {
            // Formats as the product name, then build#, then the minor number.
            return Version.sProductName + " build# " + Version.iMinor;
        }

        public static String getPort() {
            return "8080";
        }

        public static String getIPAddresses() {
            return SyvarioProfile.getInstance().getIPList();
        }

        public static String getCurrentIP() {
            return SyvarioProfile.getInstance().getCurrentIP();
        }
    }

    public class IPStore {

        public static final String fnServerIP = "voceraip.txt";

        /**
         * Null until setIPList is called; IPList writes here each time it parses a list.
         */
        private String sIPList;

        /**
         * Gives the list set last; until one is set, reads it from the environment, giving null
         * when the variable is not set.
         */
        public synchronized String getIPList() throws IOException {
            if (sIPList != null)
                return sIPList;
            // Read from environment variable.
            return System.getenv("SYVARIO_SERVER_IP_ADDRESS");
        }

        /**
         * Writes no file; the list lives only in memory and the environment.
         */
        public synchronized void setIPList(String sData) throws IOException{
            sIPList = sData;
        }
    }

    /**
     * Called on the thread that changed state, after the new state is installed, with its iState
     * code and reason.
     */
    public interface ConnectionStateChangeListener
    {
        public void onConnectionStateChange(int iState, String sReason);
    }

    /**
     * Called on the message dispatcher thread, and only while a profile is set.
     */
    public interface MessageResponseListener {
        public void handleMessageResponses(int iSeqNo, String sResponses);
    }

    /**
     * Called on the dispatcher thread after the general message listeners, for each message stored
     * by addMessage.
     */
    public interface MessageAddListener {
        public void handleAddMessage(TextMessage tm);
    }

    /**
     * Called on the dispatcher thread with the sequence number once the message has been removed
     * from the store.
     */
    public interface MessageDeleteListener {
        public void handleDeleteMessage(int iSeqNo);
    }

}
