/*
 * Only declares the callback interface a listener implements to receive message lists, status
 * changes, deletions, new messages, responses, connection failures, clears and info notices.
 */
package syvario.message;

import java.io.IOException;

public class MessageSignalMan  {
	public interface Listener {
		public void handleMessages(TextMessage[] tms);
        public void handleChangeMessageStatus(int iSeqNo, byte byStatus);
        public void handleDeleteMessage(int iSeqNo); 
        public void handleIncomingMessage(TextMessage tm);
        public void handleMessageResponses(int iSeqNo, String sResponses);
		public void handleConnectionFailed(IOException e);
		public void handleClear();
		public void handleInfo(String sWarnType, String sWarnMsg);
	}  
}
