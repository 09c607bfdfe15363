package ab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send/Receive Signals using UDP.
 */
public abstract class UDPSignalStream extends SignalStream implements Constants
{
    private static final Logger log = LoggerFactory.getLogger(UDPSignalStream.class);
    /**
     * Receive buffer size in bytes; longer datagrams are truncated by the socket to this length.
     */
    static final int nMaxSignalStream = 464;
    static final int cSignalTxPort = 5002;

    private int iSendPort;
    private int iReceivePort;


    private DatagramSocket so;

    public UDPSignalStream(String sThread, Badge b, int iSendPort, int iReceivePort)
    {
        super(sThread, b);
        this.iSendPort = iSendPort;
        this.iReceivePort = iReceivePort;
        try
        {
            // Binds to the badge's configured local address; failure to bind shuts the program
            // down.
            so = new DatagramSocket(iReceivePort, b.getBadgeConfig().getInetAddr());
        }
        catch (Exception e)
        {
            log.warn("Can't construct datagram socket for " + b.getBadgeConfig().getInetAddr() + ":" + iReceivePort);
            log.error("Exception thrown: ", e);
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    public void close()
    {
    }
    
  
    
    /**
     * Send a signal to a server or badge.
     * <p>
     * This version uses a datagram signal stream (UDP) to send the signal.
     * If the signal can't be sent, then we post a failure event to the Q, if any.
     *
     * @param si The signal to send.
     * @param ina  The destination address.
     */
    public void sendSignal(Signal si, InetAddress ina)
    {
        // Serialises into memory first so one whole signal goes out as a single datagram.
        try
        {
            ByteArrayOutputStream  bos  = new ByteArrayOutputStream();
            DataOutputStream       os   = new DataOutputStream(bos);
            si.write(os);
            byte[] bySignal = bos.toByteArray();

            if (log.isTraceEnabled()) log.trace("TX: " + Util.toHexFromByteArray(bySignal, bySignal.length));
            
            // Send it!
            so.send(new DatagramPacket(bySignal, bySignal.length, ina, iSendPort));
        }
        catch (IOException e)
        {
            // The failure is posted to the Q instead of thrown, so callers never see send errors.
            postFailed(e);
        }
    }


    /**
     * Receive signals from a server or badge.
     * <p>
     * Note: the contruction of the Signal object is always done in
     * the receiving thread, to keep it off the singular Q thread.
     */
    public void run()
    {
        byte[] byRx = null;
        DatagramPacket dpRx = null;

        try
        {
            // One buffer is reused for every packet, so each signal must be fully parsed before
            // the next receive.
            byRx = new byte[nMaxSignalStream];

            while (true)
            {
                dpRx = new DatagramPacket(byRx, nMaxSignalStream);
                so.receive(dpRx);

                if (log.isTraceEnabled()) log.trace("RX: " + Util.toHexFromByteArray(byRx, dpRx.getLength()));

                // Only the bytes actually received are read, not the whole buffer.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byRx, 0, dpRx.getLength()));
                try
                {
                    Signal s = null;

                    s = readSignal(dis, dpRx.getAddress());

                    // A null signal is dropped silently without checking the trailing bytes.
                    if (null != s)
                    {
                        validateCheckSum(dis, byRx, dpRx.getLength());
                        postSignal(s);
                    }
                }
                catch (Exception e)
                {
                    log.error("Corrupt signal exception: " + e.getMessage() + " - data: " + Util.toHexFromByteArray(byRx, dpRx.getLength()), e);                                        
                }
            }
        }
        catch (Exception e)
        {
            if (so != null)
            {
            	so.close();
            }
            log.error("Exception thrown: ", e);
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }
    


    /**
     * Check the bytes remaining after the signal; log if there are more than one.
     */
    private void validateCheckSum(DataInputStream dis, byte[] by, int nBytes) throws IOException
    {
        // checksum, if present, is exactly 1 byte; simply ignore it for now.
        if (dis.available() == 0)
        {
            // all OK
            return;
        }

        // One leftover byte is taken as a checksum and accepted unchecked; two or more are logged
        // but still accepted.
        if (dis.available() > 1)
        {
            // it's a protocol violation if there are 2+ bytes left,
            // since the checksum must only be 1 byte; but for now it's acceptable.
            log.info("Excess bytes at end of signal - data: " + Util.toHexFromByteArray(by, nBytes));
        }
    }

    /**
     * Override this method to receive Signals of different types.
     *
     * @param dis The datastream from which to read.
     * @param ina The sender's address.
     * @return The Signal read, or null.
     * @throws IOException
     */
    protected abstract Signal readSignal(DataInputStream dis, InetAddress ina) throws IOException;


    public String toString()
    {
        return "UDPSignalStream. Send Port: " + iSendPort + " Receive Port: " + iReceivePort;
    }
}
