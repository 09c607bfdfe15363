/*
 * Checks TimerQ, which hands events to a Q thread when their delays pass. Three named timers added
 * out of order must fire as a, b, c. An event added twice and removed once must fire neither time,
 * and a second removeTimer must return false.
 */
package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TimerQTest {

    @Test
    public void timersFireInTimeOrderAndRemovedOnesNever() throws Exception {
        final List<String> lFired = new ArrayList<String>();
        Q q = new Q("Q");
        // Daemon threads, because the test never stops Q or TimerQ and they must not keep the JVM
        // running.
        q.setDaemon(true);
        q.start();
        TimerQ tq = new TimerQ(q);
        tq.setDaemon(true);
        tq.start();

        class Named extends Q.Event {
            final String sName;
            Named(String sName) { this.sName = sName; }
            @Override
            public void dispatch() {
                // dispatch runs on the Q thread, so the list is locked and the waiting test thread
                // is notified.
                synchronized (lFired) {
                    lFired.add(sName);
                    lFired.notifyAll();
                }
            }
        }
        Named evCancelled = new Named("cancelled");
        tq.addTimer(300, new Named("c"));
        tq.addTimer(100, new Named("a"));
        tq.addTimer(50, evCancelled);
        tq.addTimer(150, evCancelled);
        tq.addTimer(200, new Named("b"));
        assertTrue(tq.removeTimer(evCancelled));

        synchronized (lFired) {
            // Waits up to 5 seconds for three events, waking every 100 ms so that a missed notify
            // cannot hang the test.
            long lEnd = System.currentTimeMillis() + 5000;
            while (lFired.size() < 3 && System.currentTimeMillis() < lEnd) {
                lFired.wait(100);
            }
        }
        // The extra 100 ms gives a wrongly kept cancelled timer the chance to fire; both of its
        // delays, 50 and 150 ms, are already past when c fires at 300.
        Thread.sleep(100);
        assertEquals(Arrays.asList("a", "b", "c"), lFired);
        assertTrue(!tq.removeTimer(evCancelled));
    }
}
