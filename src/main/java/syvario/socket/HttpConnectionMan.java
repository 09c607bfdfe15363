package syvario.socket;

import syvario.beans.CodeElementList;
import syvario.common.Q;

/**
 * Runs web service requests one at a time, in the order given, on a thread of its own.
 */
public class HttpConnectionMan {

    private static HttpConnectionMan hcm;

    private Q q;

    /**
     * synchronized, so two first callers cannot create two queues and threads.
     */
    public static synchronized HttpConnectionMan getInstance() {
        if (hcm == null) {
            hcm = new HttpConnectionMan();
        }
        return hcm;
    }

    private HttpConnectionMan() {
        q = new Q("HttpConnectionMan");
        // Daemon, so queued requests do not keep the JVM alive.
        q.setDaemon(true);
        q.start();
    }

    /**
     * Queues a request; its answer, or its error, goes to l.
     */
    public void executeHttp(final int iAction, final CodeElementList cel, final HttpConnect.WebServiceListener l) {
        // A slow request holds up every request queued after it.
        q.post(new Q.Event() {
            public void dispatch() {
                // run() on this thread, not start(): the requests do not overlap.
                new HttpConnect(iAction, cel, l).run();
            }
        });
    }
}
