/*
 * Gives badge signals sent over UDP stop-and-wait delivery: queued signals go out one at a time,
 * each stamped with the next serial and resent every 500 ms until the server acks that serial.
 * Incoming datagrams are read by a BadgeSignalStream thread and reach receiveSignal on the Q
 * thread, where acks advance the queue and other signals are deduplicated, dispatched and acked.
 * Queue and counters are used without locks.
 */
package ab;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide reliable signal (UDP) transport and Acknowledgement.
 */
public class SignalMan implements Constants
{
    private static final Logger log = LoggerFactory.getLogger(SignalMan.class);
    static final int iRetryMillis = 500;
    static final int cMaxRetries = 10;
    static final int cSignalRxPort = 5002;
    private Badge b;
    private BadgeSignalStream ss;
    // sequence Tracking - Tx:
    private int iLastSerialTx;
    /**
     * Signals waiting to go out; the head is the one in flight, awaiting the ack for
     * iLastSerialTx.
     */
    private SignalQueue sq;
    // sequence tracking - Rx:
    private int iLastSerialRx;
    private int nRetries;
    


    public SignalMan(Badge b)
    {
        this.b = b;
        sq = new SignalQueue();
        ss = new BadgeSignalStream(cSignalRxPort, b);
        ss.start();
    }

    public void sendSignal(BadgeSignal bs)
    {
        sq.enqueue(bs);

        // Sends only if nothing was queued before, so nothing awaits an ack; otherwise handleAck
        // sends it once its predecessors are acked.
        if (sq.size() == 1)
        {
            nRetries = 0;
            writeSignal(bs, ++iLastSerialTx);
        }
    }
    
    /**
     * A retry tick still pending afterwards finds its signal no longer at the head and does
     * nothing.
     */
    public void flush()
    {
        sq.empty();
        iLastSerialTx = 0;
        iLastSerialRx = 0;
        nRetries = 0;        
    }


    private void writeSignal(BadgeSignal bs, int iSerialNo)
    {
        bs.setSerialNo(iSerialNo);
        ss.sendSignal(bs, b.getInetAddrServer());
        log.info("TX {}", bs);
        // code 2 is an ack; acks are not retried
        if (bs.getCode() != 2)
        {
            class TimerTickEvent extends Q.Event
            {
                private BadgeSignal bs;

                public TimerTickEvent(BadgeSignal bs) {this.bs = bs;}
                public void dispatch() {timerTick(bs);}
                public String toString() {return "SignalMan.TimerTickEvent";}
            }

            // Each send posts a fresh tick for this signal, so a resend arms the next timeout.
            b.postMillis(iRetryMillis, new TimerTickEvent(bs));
        }
    }


    private void timerTick(BadgeSignal bs)
    {
        if (sq.getOldest() != bs)
        {
            // signal already acked, ignore
            return;
        }

        // Compares the count before incrementing: ticks 1 to 10 resend, and tick 11, about 5.5 s
        // after the first send, gives up.
        if (nRetries++ == GetMaxRetries())
        {
            log.info("Too many retries! Giving up: {}", bs);
            b.closeTCPConnection();
            b.handleLinkFailed("Timeout - no ACKs received from Server.");
        }
        else
        {
            log.info("Ack timeout retry for: {}", bs);
            // Resends with the unchanged serial, so an ack for any earlier copy still matches.
            writeSignal(sq.getOldest(), iLastSerialTx);
        }
    }
    
    private int GetMaxRetries()
    {
    	return cMaxRetries; // 5 seconds
    }

    public static void receiveSignal(Badge b, BadgeSignal bs)
    {
    	ShutdownManager.assertx(Thread.currentThread().getName().equals("Q"));
        
        log.info("RX {}", bs);
        if (bs.getCode() == BadgeSignal.siAck)
        {
            b.getSignalMan().handleAck(bs);
        }
        else
        {
            b.getSignalMan().handleNonAck(bs);
        }
    }

    private void handleAck(BadgeSignal bsAck)
    {
        // Acks for any other serial, such as duplicates already handled, are ignored.
        if (bsAck.getSerialNo() == iLastSerialTx)
        {
            BadgeSignal siOldest = sq.getOldest();
            if (siOldest != null)
            {
                ShutdownManager.assertx(siOldest.getSerialNo() ==  iLastSerialTx);


                sq.dequeue();
                if (sq.size() > 0)
                {
                    nRetries = 0;
                    // The next signal gets a fresh serial and retry budget, and goes out before
                    // this ack is dispatched.
                    writeSignal(sq.getOldest(), ++iLastSerialTx);
                }

                bsAck.dispatch(b);
            }
        }
    }
    


    private void handleNonAck(BadgeSignal bs)
    {
        // Serial 1 is always accepted, so the peer can restart its numbering; with iLastSerialRx
        // at 7, serial 5 is skipped as a duplicate while 1 or 8 is processed.
        int iSerialNo = bs.getSerialNo();

        // eliminate duplicate signals
        if (iSerialNo == 1 || iSerialNo > iLastSerialRx)
        {
            iLastSerialRx = iSerialNo;
            if (!b.checkUntilSignalMatch(bs.getName()))
            {
                bs.dispatch(b);
            }
        }

        // Every signal is acked with its own serial, duplicates included, so the sender stops
        // retrying even if an earlier ack was lost.
        writeSignal(new BadgeSignal.AckSignal(b, b.getInetAddrServer()), iSerialNo);
    }

    /// <summary>
    /// Container class.
    /// </summary>
    private static class SignalQueue extends Queue
    {
        public SignalQueue()
        {
            super(10);
        }
        
        public void enqueue(BadgeSignal bs)
        {
            enqueueObject(bs);
        }

        public BadgeSignal dequeue()
        {
            return (BadgeSignal)dequeueObject();
        }
        
        public BadgeSignal getOldest()
        {
            return (BadgeSignal)getOldestObject();
        }        
    }
    
    /// <summary>
    /// Member class for Badge SignalMan to make use of UDPSignalStream.
    /// </summary>
    private static class BadgeSignalStream extends UDPSignalStream
    {
        public BadgeSignalStream(int iPort, Badge b)
        {
            super("BadgeSignalStream", b, iPort, iPort);
        }
        
        public Signal readSignal(DataInputStream is, InetAddress ina) throws IOException
        {
            return BadgeSignal.read(b, is, ina);
        }
        
        public void receiveSignal(Signal s)
        {
            SignalMan.receiveSignal(b, (BadgeSignal)s);
        }
    }
}
