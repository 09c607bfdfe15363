/*
 * Turns a TextMessage into a CodeElement whose code is the sequence number, name the sender,
 * description the text and type the message type. It also keeps the status as the string
 * TextMessage.getStatusString gives and the send time as a GMT Calendar. Status checks test
 * whether that string contains the text for a given status byte, and the date, time and title
 * helpers build display strings from these fields.
 */
package syvario.beans;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import syvario.common.Util;
import syvario.message.TextMessage;

public class MessageElement extends CodeElement
{
	Calendar cSent;	// sent date
	String sSyvarioPhoneNo;
	String sStatus;
	
	public MessageElement(TextMessage tm)
	{
        // sFromUserName fills the phone-number field, and byStatus is widened to int here and
        // narrowed back to byte before getStatusString.
        this(tm.iSeqNo,tm.iType,tm.sFrom,tm.sFromUserName,tm.sText, tm.byStatus, tm.iTimeStamp);
	}

    private MessageElement(int iSeqNo, int iType, String sFrom, String sPhone, String sSubject, int iStatus, long iTimeStamp) 
    {
        super(String.valueOf(iSeqNo), sFrom, sSubject);
        setType(String.valueOf(iType));
        setStatus(TextMessage.getStatusString((byte)iStatus));
        sSyvarioPhoneNo = sPhone;
        // Date(long) reads iTimeStamp as milliseconds since the epoch, and the GMT calendar means
        // every getter below reports GMT fields whatever the JVM's default zone is.
        Date d = new Date(iTimeStamp);
        cSent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cSent.setTime(d);
    }

	public boolean isArchived()
	{
		return isMessageArchived(getStatus());
	}
	public void setStatus(String sStatus)
	{
		this.sStatus = sStatus;
	}

	public String getStatus() 
	{
		return sStatus;
	}
	
	public boolean isUnread()
	{
		return isUnreadMessage(getStatus());
	}
	
	public boolean isRead()
	{
		return isReadMessage(getStatus());
	}

	public static boolean isUnreadMessage(String sMessageStatus)
	{
		// Any status without the read text counts as unread.
		return !isReadMessage(sMessageStatus);
	}

	public static boolean isReadMessage(String sMessageStatus) 
	{
		// A contains test, so the check passes wherever that text appears in the status string; a
		// null sMessageStatus throws NullPointerException.
		String sStatus = TextMessage.getStatusString((byte)2);
		return (sMessageStatus.indexOf(sStatus) >= 0);
	}
	
	public static boolean isMessageArchived(String sMessageStatus) 
	{
		String sStatus = TextMessage.getStatusString((byte)8);
		return (sMessageStatus.indexOf(sStatus) >= 0);
	}
	
	public static boolean isUrgent(String sMessageStatus)
	{
		String sStatus = TextMessage.getStatusString((byte)32);
		return (sMessageStatus.indexOf(sStatus) >= 0);
	}

	public boolean isUrgentMessage()
	{
		return isUrgent(getStatus());
	}

	public String getSentDateTime() 
	{
		return getSentDate() + " " + getSentTime();
	}
	
	public Calendar getSentDateAsCalendar()
	{
		return cSent;
	}
	
	public boolean equalsSentDate(Calendar c)
	{
		// Only the year, month and day fields are compared, each read in its own Calendar's time
		// zone; time of day is ignored.
		if (c.get(Calendar.YEAR) == cSent.get(Calendar.YEAR) && 
			c.get(Calendar.MONTH) == cSent.get(Calendar.MONTH) && 
			c.get(Calendar.DATE) == cSent.get(Calendar.DATE))
		{
			return true;
		} 
		else 
		{
			return false;
		}
		
	}
	
	public String getSentDate()
	{
		int iMonth = cSent.get(Calendar.MONTH)+1; // Calendar class uses 0 for first month (January)
		int iDay = cSent.get(Calendar.DATE);
		int iYear = cSent.get(Calendar.YEAR);
		
		StringBuffer sb = new StringBuffer();
		// Month and day are not zero-padded, so month 3 and day 5 give "3/5/" followed by the
		// year.
		sb.append(iMonth).append("/").append(iDay).append("/").append(iYear);
		return sb.toString();
	}
	
	public String getSentTime()
	{
		// HOUR runs from 0 to 11, so 0 is shown as 12: a GMT time of 00:30 gives 12 AM, 12:30
		// gives 12 PM and 13:30 gives 1 PM.
		int iHour = cSent.get(Calendar.HOUR);
		iHour = iHour == 0 ? 12 : iHour;
		int iMinutes = cSent.get(Calendar.MINUTE);
		int iAMPM = cSent.get(Calendar.AM_PM);	// AM is 0, PM is 1

		StringBuffer sb = new StringBuffer();
		sb.append(iHour).append(":");
		sb.append(Util.preFixString(String.valueOf(iMinutes), '0', 2)).append(" ");
		sb.append(iAMPM == 0 ? "AM" : "PM");
		return sb.toString();
	}

	public int compareTo(Object other)
	{
		MessageElement me = (MessageElement)other;

		// Returns 1 when this message was sent no later than other and 0 otherwise. Under
		// insertionSort that moves a message ahead of every earlier entry sent no later than it,
		// so send times 100 then 200 end up as 200, 100.
		if (this.cSent.getTime().getTime() <= me.cSent.getTime().getTime())
		{
			return 1;
		} 
		else 
		{
			return 0;
		}
	}
	
	public String getMessageTitle()
	{
		StringBuffer sbTitle = new StringBuffer();
		
		String sFrom = getName();
		String sQualifier = "";
		// The Urgent or New qualifier only appears when there is no sender; with a sender the
		// title is just "Message from " and the name.
		if (isUrgentMessage()) 
		{
			sQualifier = "Urgent ";
		} 
		else 
		{
			sQualifier = "New ";
		}
		
		if (Util.isNull(sFrom)) 
		{
			sbTitle.append(sQualifier).append("message");
		}
		else
		{ 
			sbTitle.append("Message from " + sFrom);
		}
		
		return sbTitle.toString();
	}

	public String getNewMessageString() 
	{
		StringBuffer sbMessage = new StringBuffer(getSentDateTime() + "\n");
		
		String sDescription = getDescription();
		if (!Util.isNull(sDescription)) 
		{
			// A description over 60 characters is cut to its first 60 plus "...", so 75 characters
			// become 63; one of 60 or fewer is kept whole.
			sbMessage.append(sDescription.length() > 60 ? sDescription.substring(0, 60) + "..." : sDescription);
		}
		
		return sbMessage.toString();
	}

}
