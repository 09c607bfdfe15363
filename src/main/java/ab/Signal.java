package ab;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This abstract class is the superclass for all signals that can be exchanged by two sides (eg. Client/Server) over the SignalStream connection.  
 */
public abstract class Signal
{
    /**
     *  The four bytes written before each signal to mark its start.
     */
    public static final int iSignalSignature = 0xaeaeaeae;
    
    int iSignature;
    int iCode;
    
    /**
     * @param iCode An int code that represents this Signal
     */
    public Signal(int iCode)
    {
        this.iSignature = iSignalSignature;
        this.iCode = iCode;
        // Code 1 is refused and ends the process.
        ShutdownManager.assertx ( iCode != 1 );
    }

    public int getCode() { return iCode; }

    /**
     * Writes the signature and the code of the encapsulated Signal to output.
     */    
    public void write(DataOutputStream s) throws IOException
    {
        s.writeInt(iSignature);
        // Only the low 16 bits of the code are written.
        s.writeShort(iCode); 
    }

    public static class Event extends Q.Event
    {
        protected Signal s;
        protected SignalStream ss;

        /**
         *
         * @param s        The Signal to dispatch to the SignalStream's receiveSignal method.
         * @param ss    The SignalStream to dispatch the signal to 
         */
        public Event(Signal s, SignalStream ss)
        {
            this.s = s;
            this.ss = ss;
        }

        /**
         * Runs on the Q thread, so receiveSignal is called on that thread, one signal at a time.
         */
        public void dispatch()
        {
            ss.receiveSignal(s);
        }

        public String toString()
        {
            return "Signal.Event: " + s;
        }
    }
}
