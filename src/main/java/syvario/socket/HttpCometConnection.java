package syvario.socket;

import java.io.IOException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ab.Badge;
import syvario.common.Q;
import syvario.common.SyvarioProfile;
import syvario.common.Util;
import syvario.common.XmlParse;
import syvario.message.MessageSignal;

/**
 * The long-poll (comet) connection: a request that the server holds open until it has events to
 * push, made again as soon as its answer arrives, until stop().
 */
public class HttpCometConnection {

    private static final Logger log = LoggerFactory.getLogger(HttpCometConnection.class);

    static final String sCometAction = "cometConnect";

    // Longer than the server holds a request open.
    static final int iCometReadTimeoutMillis = 120000;
    static final int iRetryMillis = 5000;

    private volatile boolean bStop;

    // The badge's handling of a push, the login in particular, runs on this thread, not the
    // receive loop.
    private final Q qPush;

    public HttpCometConnection() {
        qPush = new Q("CometPush");
        // Daemon, so the push thread does not keep the JVM alive.
        qPush.setDaemon(true);
        qPush.start();
    }

    /**
     * Receives what the server pushes until stop() is called.
     *
     * @param sIP The server to connect to, or null for the profile's current server
     */
    public void connect(String sIP) {
        // Reset so connect can run again after stop. stop is seen only between requests, so it can
        // take up to the read timeout to return.
        bStop = false;
        if (sIP != null) {
            SyvarioProfile.getInstance().setCurrentIP(sIP);
        }
        while (!bStop) {
            String sData;
            try {
                // Every answer of a request goes through the event loop below before the next
                // request is sent, including an empty one.
                sData = HttpConnect.request(sCometAction, null, iCometReadTimeoutMillis);
            } catch (IOException e) {
                log.error("Comet connection failed: " + e);
                // Waits before retrying, so a down server is not polled in a tight loop.
                Util.sleepFor(iRetryMillis);
                continue;
            }
            int iStart;
            // Events are taken in order. Text between or after events is dropped, and an
            // unterminated event drops the rest of the answer.
            while ((iStart = sData.indexOf("<event>")) >= 0) {
                int iEnd = sData.indexOf("</event>", iStart);
                if (iEnd < 0) {
                    log.error("Comet answer holds an unterminated event: " + sData);
                    break;
                }
                iEnd += "</event>".length();
                handleEvent(sData.substring(iStart, iEnd));
                sData = sData.substring(iEnd);
            }
        }
    }

    public void stop() {
        bStop = true;
    }

    /**
     * The signal is dispatched on the receive thread. The badge's handling is queued, and it runs
     * even when reading the signal failed.
     */
    private void handleEvent(final String sEvent) {
        log.debug("Comet event: " + sEvent);
        try {
            MessageSignal ms = MessageSignal.readXML(Util.createParser(sEvent));
            if (ms != null) {
                log.info("Comet " + ms.getName() + " " + ms.getMoreInfo());
                ms.dispatch();
            }
        } catch (Exception e) {
            log.error("Bad comet event " + sEvent, e);
        }
        qPush.post(new Q.Event() {
            public void dispatch() {
                Hashtable hEvent = new XmlParse().parseEvent(sEvent);
                // Only events with an eventid reach the badge.
                if (hEvent.get("eventid") != null) {
                    Badge.get().serverPushRx(hEvent);
                }
            }
        });
    }
}
