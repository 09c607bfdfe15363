/*
 * Checks rules of the profile and message classes used in comet mode. A stored text message shows
 * in a registered list model and leaves it when deleted. The server list puts the current address
 * first and gives the following one as next. Event parsing keeps reading fields after a nested
 * message list. StringSet equality ignores order but counts duplicates added with addMulti.
 */
package syvario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.swing.DefaultListModel;

import org.junit.Test;

import syvario.SyvarioMessageHandler;
import syvario.message.TextMessage;

/**
 * The rules under comet mode: the message store and its display, the server list, event parsing
 * and string sets.
 */
public class ProfileRulesTest {

    @Test
    public void deletedMessageLeavesTheDisplay() throws Exception {
        // The profile is a shared instance, so each test calls init first to set its server
        // address.
        SyvarioProfile.init("127.0.0.1");
        SyvarioProfile vp = SyvarioProfile.getInstance();
        vp.changeState("u-ann", "ann", "", "Ann", "", "", false);
        DefaultListModel model = new DefaultListModel();
        // The list model gets the display updates, so model.size() below counts the messages
        // shown.
        SyvarioMessageHandler.registerCallBack(model);
        new SyvarioMessageHandler();

        vp.tml.addMessage(new TextMessage(7, 0, "hdr", "body", (byte) 0, 1L, "u-bob", "Bob", new syvario.message.StringSet()));
        // getMessage runs on the dispatcher after the events posted before it.
        assertEquals(7, vp.tml.getMessage(7).iSeqNo);
        assertEquals(1, model.size());
        vp.tml.deleteMessagefromStore(7);
        assertNull(vp.tml.getMessage(7));
        assertEquals(0, model.size());
    }

    @Test
    public void clusterListKeepsTheCurrentServerFirst() throws Exception {
        SyvarioProfile.init("127.0.0.1");
        SyvarioProfile vp = SyvarioProfile.getInstance();
        vp.setClusterIP("127.0.0.8,127.0.0.9");
        assertEquals("127.0.0.1,127.0.0.8,127.0.0.9", vp.getIPList());
        assertEquals("127.0.0.1", vp.getCurrentIP());
        assertEquals("127.0.0.8", vp.getNextIP());

        // No server at all: no list, so no next server either.
        SyvarioProfile.init(null);
        assertNull(vp.getNextIP());
    }

    @Test
    public void eventFieldsAfterAMessageListAreRead() {
        // The message list is nested with its own count; parseEvent returns it as a Hashtable
        // array and must still read errormessage after it.
        Hashtable ht = new XmlParse().parseEvent("<event><textmessagelist><messagecount>1</messagecount>"
                + "<textmessage><id>5</id></textmessage></textmessagelist><errormessage>ok</errormessage></event>");
        assertEquals("5", ((Hashtable[]) ht.get("textmessagelist"))[0].get("id"));
        assertEquals("ok", ht.get("errormessage"));
    }

    @Test
    public void setsAreEqualInAnyOrderButNotWithDuplicates() {
        StringSet ssAB = new StringSet();
        ssAB.add("a");
        ssAB.add("b");
        StringSet ssBA = new StringSet();
        ssBA.add("b");
        ssBA.add("a");
        assertEquals(ssAB, ssBA);
        assertEquals(ssAB.hashCode(), ssBA.hashCode());

        StringSet ssAA = new StringSet();
        // addMulti keeps the repeat, so {a, a} differs from {a, b} when compared in either
        // direction.
        ssAA.addMulti("a");
        ssAA.addMulti("a");
        assertFalse(ssAB.equals(ssAA));
        assertFalse(ssAA.equals(ssAB));
    }
}
