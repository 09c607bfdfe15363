package syvario.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.kxml2.io.KXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.common.SyvarioProfile;
import syvario.common.Util;
import syvario.message.MessageSignal;

/**
 * One web service request to the Syvario server. getHttpResponse sends it on the caller's thread;
 * start sends it on a thread of its own and hands the answer to the listener.
 */
public class HttpConnect extends Thread {

    private static final Logger log = LoggerFactory.getLogger(HttpConnect.class);

    /**
     * Base path of the web services on the server.
     */
    public static final String sBaseURL = "/syvario/ws";

    /**
     * Form action of each action number, the index into this table.
     */
    static final String[] saFormActions = {
        "getUsersGroupsABEPhoneNo", // 0 search
        null,
        null,
        "getBuddies",               // 3
        "addToContacts",            // 4
        null,
        "sendMessage",              // 6
        "changeMessageStatus",      // 7
        "sendMessageResponse",      // 8
        "ping",                     // 9
        "deleteContact",            // 10
        null,
        null,
        "validateLogin",            // 13
        "sharedConfig",             // 14
        "manualBYODConfig",         // 15
    };

    /**
     * Ordinary requests wait up to 10 s to connect and 30 s for the answer. Comet requests pass a
     * longer read timeout.
     */
    static final int iConnectTimeoutMillis = 10000;
    static final int iReadTimeoutMillis = 30000;

    private static final Random random = new Random();

    /**
     * Receives the answer of a request started with start().
     */
    public interface WebServiceListener {
        public void processHttpData(int iAction, String sData);

        public void processError(int iAction, String sMessage);
    }

    private int iAction;
    private CodeElementList cel;
    private WebServiceListener l;

    public HttpConnect(int iAction, CodeElementList cel, WebServiceListener l) {
        // The thread name carries the action number for thread dumps and logs.
        super("HttpConnect " + iAction);
        this.iAction = iAction;
        this.cel = cel;
        this.l = l;
    }

    /**
     * Sends the request and waits for the answer.
     *
     * @return the answer's text, or an empty string when the request failed
     */
    public String getHttpResponse() {
        // A failure and an empty answer both give "", so callers cannot tell them apart.
        try {
            return request(iAction, cel, iReadTimeoutMillis);
        } catch (IOException e) {
            log.error("Request " + saFormActions[iAction] + " failed: " + e);
            return "";
        }
    }

    /**
     * Exactly one listener method is called, on this thread. Any exception other than IOException
     * escapes without a call.
     */
    public void run() {
        String sData;
        try {
            sData = request(iAction, cel, iReadTimeoutMillis);
        } catch (IOException e) {
            log.error("Request " + saFormActions[iAction] + " failed: " + e);
            if (l != null) {
                l.processError(iAction, e.toString());
            }
            return;
        }
        if (l != null) {
            l.processHttpData(iAction, sData);
        }
    }

    /**
     * True while a user is logged in.
     */
    public static boolean isReady() {
        SyvarioProfile vp = SyvarioProfile.getInstance();
        return vp != null && vp.isActive();
    }

    /**
     * Reads the operation status of an &lt;event&gt; answer.
     *
     * @return the status, or null when the answer holds none
     */
    public static MessageSignal.OperationStatusSignal getOperationStatus(String sData)
            throws XmlPullParserException, IOException {
        KXmlParser parser = Util.createParser(sData);
        MessageSignal ms = MessageSignal.readXML(parser);
        if (ms instanceof MessageSignal.OperationStatusSignal) {
            return (MessageSignal.OperationStatusSignal) ms;
        }
        return null;
    }

    /**
     * Sends one request for sFormAction to the profile's current server and returns the inflated
     * answer.
     */
    static String request(String sFormAction, CodeElementList cel, int iReadTimeout) throws IOException {
        // Without a list, a new one takes the auth elements. A given list gains them, so reusing
        // it for another request repeats them.
        if (cel == null) {
            cel = new CodeElementList();
        }
        SyvarioProfile vp = SyvarioProfile.getInstance();
        // Auth elements are sent only when auth is required and the profile is not empty.
        if (vp.isAuthRequired() && !vp.isEmptyProfile()) {
            // Each request gets a fresh nonce and timestamp. Both go into the authinfo with the
            // form action.
            String sNonce = Long.toHexString(random.nextLong());
            String sTimestamp = String.valueOf(System.currentTimeMillis());
            cel.addCodeElement(new CodeElement("nonce", sNonce));
            cel.addCodeElement(new CodeElement("timestamp", sTimestamp));
            cel.addCodeElement(new CodeElement("authinfo", vp.getAuthenticationInfo(sFormAction, sNonce, sTimestamp)));
        }
        String sURL = HttpURLBuilder.createHttpURLBuilder().createHttpURL(vp.getCurrentIP(), sBaseURL, sFormAction, cel);

        HttpURLConnection huc = (HttpURLConnection) new URL(sURL).openConnection();
        try {
            // The timeouts must be set before getResponseCode, which sends the request.
            huc.setConnectTimeout(iConnectTimeoutMillis);
            huc.setReadTimeout(iReadTimeout);
            int iStatus = huc.getResponseCode();
            // Any status other than 200 becomes an IOException, which reaches the caller or the
            // listener's processError.
            if (iStatus != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + iStatus + " for " + sFormAction);
            }
            DataInputStream dis = new DataInputStream(huc.getInputStream());
            try {
                // The body is compressed, so it is inflated first and only then decoded as UTF-8.
                return new String(Util.streamToInflatedBytes(dis), "UTF-8");
            } finally {
                dis.close();
            }
        } finally {
            // disconnect runs even when the status check or the read throws.
            huc.disconnect();
        }
    }

    private static String request(int iAction, CodeElementList cel, int iReadTimeout) throws IOException {
        return request(saFormActions[iAction], cel, iReadTimeout);
    }
}
