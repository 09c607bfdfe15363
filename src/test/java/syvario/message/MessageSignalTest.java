/*
 * Round-trips every kind of MessageSignal through toXML and readXML and checks that the class,
 * code and extra info survive. Text with &, < and > must read back unchanged in message,
 * quick-note and login fields. An operation status must keep its type and message. An unknown
 * event id yields null, while a root other than event raises a parser error.
 */
package syvario.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syvario.common.Util;

/**
 * MessageSignal.readXML picks the signal by the event id and reads the rest of the event.
 */
public class MessageSignalTest {

    /**
     * Wraps the string in a parser from Util.createParser and passes it to readXML.
     */
    private static MessageSignal read(String sXml) throws Exception {
        return MessageSignal.readXML(Util.createParser(sXml));
    }

    /**
     * Only class, code and getMoreInfo are compared, so other fields are checked by the explicit
     * reads further down.
     */
    private static void assertRoundTrip(MessageSignal ms) throws Exception {
        MessageSignal msRead = read(ms.toXML());
        assertEquals(ms.getClass(), msRead.getClass());
        assertEquals(ms.getCode(), msRead.getCode());
        assertEquals(ms.getMoreInfo(), msRead.getMoreInfo());
    }

    @Test
    public void eachEventIdGivesItsSignal() throws Exception {
        StringSet ssResponses = new StringSet();
        ssResponses.add("Yes");
        // The header and text hold markup characters and the set holds one response, so escaping
        // and the response list are both exercised.
        TextMessage tm = new TextMessage(12, 0, "h<d>", "fish & chips", (byte) 1, 99L, "u-a", "A", ssResponses);
        assertRoundTrip(MessageSignal.createPingSignal());
        assertRoundTrip(new MessageSignal.IncomingMessageSignal(tm));
        assertRoundTrip(new MessageSignal.LoginSignal("u-a", "a", "Ann A", "", ""));
        assertRoundTrip(new MessageSignal.LogoutSignal("u-a"));
        // A default TextMessage in a list and a list with none check that empty fields and a zero
        // count read back.
        assertRoundTrip(new MessageSignal.TextMessageListSignal(new TextMessage[] { tm, new TextMessage() }));
        assertRoundTrip(new MessageSignal.TextMessageListSignal(new TextMessage[0]));
        assertRoundTrip(new MessageSignal.NotifyChangeMessageStatusSignal(12, 3));
        assertRoundTrip(new MessageSignal.NotifyDeleteMessageSignal(12));
        assertRoundTrip(new MessageSignal.TimeoutSignal());
        assertRoundTrip(new MessageSignal.ClusterIPListSignal("127.0.0.1,127.0.0.9"));
        assertRoundTrip(new MessageSignal.RegisterSignal());
        assertRoundTrip(new MessageSignal.SystemErrorSignal("down"));
        assertRoundTrip(new MessageSignal.ConnectionErrorSignal("lost"));
        assertEquals("Ping", MessageSignal.createPingSignal().getName());

        // Text with markup characters reads back as it was written.
        TextMessage tmRead = ((MessageSignal.IncomingMessageSignal) read(new MessageSignal.IncomingMessageSignal(tm).toXML())).tm;
        assertEquals("h<d>", tmRead.sHeader);
        assertEquals("fish & chips", tmRead.sText);
        // The | and <b> in the quick-note text must come back as written.
        MessageSignal ms = read(new MessageSignal.QuickNoteListSignal("a|<b>").toXML());
        assertEquals(MessageSignal.siQuickNoteList, ms.getCode());
        assertEquals("a|<b>", ((MessageSignal.QuickNoteListSignal) ms).sQuickNoteList);

        // The full name holds an ampersand, which must survive in the login user read back.
        MessageSignal.LoginSignal ls = (MessageSignal.LoginSignal) read(new MessageSignal.LoginSignal("u-a", "a", "Ann & Al", "s", "").toXML());
        assertEquals("a", ls.lu.sLogin);
        assertEquals("Ann & Al", ls.lu.sFullName);

        // Sets equal in any order hash alike.
        StringSet ssNoYes = new StringSet();
        ssNoYes.add("No");
        ssNoYes.add("Yes");
        // ssResponses now holds Yes, then No, the reverse of the order in ssNoYes.
        ssResponses.add("No");
        assertEquals(ssNoYes, ssResponses);
        assertEquals(ssNoYes.hashCode(), ssResponses.hashCode());
    }

    @Test
    public void operationStatusReadsTypeAndMessage() throws Exception {
        MessageSignal.OperationStatusSignal oss = (MessageSignal.OperationStatusSignal) read(
                new MessageSignal.OperationStatusSignal(1, "Unknown user").toXML());
        // Type 1 reads as failure and type 0 as success.
        assertFalse(oss.isSuccess());
        assertEquals("Unknown user", oss.getErrorMessage());
        assertTrue(((MessageSignal.OperationStatusSignal) read(new MessageSignal.OperationStatusSignal(0, "OK").toXML())).isSuccess());
    }

    @Test
    public void unknownEventIdGivesNullAndOtherRootFails() throws Exception {
        // Event id 3 maps to no signal class, so readXML returns null rather than throwing.
        assertNull(read("<event><eventid>3</eventid><x>1</x></event>"));
        try {
            // A root other than event must raise XmlPullParserException; the test fails if none
            // comes.
            read("<login><userid>1</userid></login>");
            org.junit.Assert.fail("no exception");
        } catch (org.xmlpull.v1.XmlPullParserException e) {
        }
    }
}
