package syvario.common;

import java.io.IOException;

import syvario.message.MessageSignalMan;
import syvario.message.TextMessage;

/**
 * Listener adapter with empty default handlers.
 */
public abstract class MessageListener implements MessageSignalMan.Listener
{
	/**
	 * Handle login information
	 * 
	 * @param sUserName user name (and title)
	 * @param sServerIPAddr server IP address
	 */
	public void handleInfo(String sUserName, String sServerIPAddr) {}
	
	/**
	 * Handle clear all messages
	 */
	public void handleClear() {}
	
	/**
	 * Handle a set of existing messages
	 * @param tma array of <code>TextMessage</code> objects 
	 */
    public void handleMessages(TextMessage[] tma) {}
	/**
	 * Handle a new incoming message
	 * @param tm	The message
	 */
    public void handleIncomingMessage(TextMessage tm) {}
	/**
	 * The remaining handlers also do nothing by default; subclasses override only the events they
	 * need.
	 */
	public void handleChangeMessageStatus(int iSeqNo, byte byStatus) {}
	/**
	 *  Handle a server request to delete a message
	 * @param iSeqNo  sequence number of the message to be deleted
	 */
	public void handleDeleteMessage(int iSeqNo) {}
	public void handleMessageResponses(int iSeqNo, String sResponses) {}
	public void handleConnectionFailed(IOException e) {}
 }
