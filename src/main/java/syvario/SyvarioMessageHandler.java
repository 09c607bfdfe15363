package syvario;

import javax.swing.DefaultListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvario.common.MessageListener;
import syvario.common.Util;
import syvario.common.SyvarioProfile;
import syvario.message.TextMessage;
import syvario.socket.HttpCometConnection;

/**
 * The static hcc and modelDisplay are shared by all instances, so only one handler should run at a
 * time.
 */
public class SyvarioMessageHandler extends Thread implements
		SyvarioProfile.ConnectionStateChangeListener {
	private static final Logger log = LoggerFactory
			.getLogger(SyvarioMessageHandler.class);
	/**
	 * The message listener is registered in the constructor, before run, and stays registered
	 * until stop_vmh.
	 */
	private MessageOperationListener mol = new MessageOperationListener();
	private static DefaultListModel modelDisplay;
	TextMessage[] tmStore;
	static HttpCometConnection hcc;

	public SyvarioMessageHandler() {
		// Messages can arrive before run creates hcc, so registerCallBack should be called before
		// construction; otherwise modelDisplay is still null when the handlers use it.
		SyvarioProfile.getInstance().addMessageListener(mol);
	}

	/**
	 * stop_vmh removes both listeners, even if run has not started yet.
	 */
	public void stop_vmh() {
		if (hcc != null) {
			hcc.stop();
		}
		SyvarioProfile.getInstance().removeConnectionStateChangeListener(this);
		SyvarioProfile.getInstance().removeMessageListener(mol);
	}

	/**
	 * Does nothing if run has not yet created the connection.
	 */
	public static synchronized void reconnect() {
		log.info("Reconnecting Long connection-----");

		if (hcc != null)
			hcc.connect(null);
	}

	public void run() {
		log.info("Initializing Syvario Profile-----");
		SyvarioProfile.getInstance().addConnectionStateChangeListener(this);

		hcc = new HttpCometConnection();
		// The state listener is removed straight after connect, so state changes are observed only
		// while connect runs on this thread.
		hcc.connect(null);
		SyvarioProfile.getInstance().removeConnectionStateChangeListener(this);
	}

	/**
	 * Listener for Connection State Changed event
	 */
	public void onConnectionStateChange(int iConnectionState, String sErrorText) {
		// Starts a thread whose body is empty; the state and the error text are not used.
		new Thread(new Runnable() {
			public void run() {
			}
		}).start();
	}

	public static void registerCallBack(DefaultListModel model) {
		modelDisplay = model;
	}

	public String getMessage(int index) {
		// These accessors assume tmStore has been set by a message callback; before that it is
		// null, and a bad index throws.
		TextMessage tm = tmStore[index];
		return tm.sText;
	}

	public String getHeader(int index) {
		TextMessage tm = tmStore[index];
		return tm.sHeader;
	}

	public int getSeq(int index) {
		TextMessage tm = tmStore[index];
		return tm.iSeqNo;
	}

	/**
	 * Linear search by sequence number; returns -1 when no message matches, and throws if tmStore
	 * is still null.
	 */
	public int getIndex(int iSeq) {

		for (int i = 0; i < tmStore.length; i++) {
			TextMessage tm = tmStore[i];

			if (tm.iSeqNo == iSeq) {
				return i;
			}
		}
		return -1;
	}

	public class MessageOperationListener extends MessageListener {
		/**
		 * All messages have been deleted.
		 */
		public void handleClear() {
			Util.logMessage("MainMenuContent.handleClear", "");
			// Add code here to update your user interface
			// to indicate there are no messages.
			Util.logMessage("MsgCount:"
					+ SyvarioProfile.getInstance().tml.getNewMessageCount(), "");
		}

		/**
		 * A new list of messages arrived.
		 * 
		 * @param tma
		 *            Array of messages.
		 */
		public void handleMessages(TextMessage[] tma) {
			// Replaces the stored array and rebuilds the display model, so list indices match
			// tmStore positions.
			tmStore = tma;
			Util.logMessage("MainMenuContent.handleMessages", "");
			modelDisplay.clear();
			for (int i = 0; i < tma.length; i++) {
				TextMessage tm = tma[i];

				modelDisplay.addElement(tm.sHeader);
			}
		}

		/**
		 * A new message arrived.
		 * 
		 * @param tm
		 *            The incoming message.
		 */
		public void handleIncomingMessage(TextMessage tm) {
			Util.logMessage("MainMenuContent.handleIncomingMessage", ""
					+ tm.iSeqNo);
			// Add Code here to update your user interface.
			modelDisplay.addElement(tm.sHeader);
			// tmStore is refreshed from the profile after the header is added, keeping index
			// alignment only if the profile appended the message at the end.
			tmStore = SyvarioProfile.getInstance().tml.tma;
		}

		/**
		 * A message was deleted.
		 * 
		 * @param iSeqNo
		 *            Sequence number of deleted message.
		 */
		public void handleDeleteMessage(int iSeqNo) {
			Util.logMessage("MainMenuContent.handleDeleteMessage", iSeqNo + "");
			// Add code here to update your user interface with
			// the ID of the deleted message.
			// The row is found in the array that is shown, before it is refreshed from the
			// profile, which no longer holds the message.
			int iIndex = getIndex(iSeqNo);
			if (iIndex != -1) {
				tmStore = SyvarioProfile.getInstance().tml.tma;
				modelDisplay.removeElementAt(iIndex);
			}
		}

		/**
		 * A message status changed, eg. read or urgent.
		 * 
		 * @param iSeqNo
		 *            The message sequence number.
		 * @param byStatus
		 *            The new status.
		 */
		public void handleChangeMessageStatus(int iSeqNo, byte byStatus) {
			log.info("Status Changed : " + byStatus);

			// Status 0 adds the header again; an unknown sequence number makes getIndex return -1,
			// and getHeader(-1) throws.
			if (byStatus == 0) {
				// Add Code here to update your user interface.
				tmStore = SyvarioProfile.getInstance().tml.tma;
				modelDisplay.addElement(getHeader(getIndex(iSeqNo)));
			}

		}

	}
};
