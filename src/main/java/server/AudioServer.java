/*
 * Wraps a native audio library behind per-channel Java methods: init loads a DLL picked by audio
 * format and JVM architecture, runs the native _init with the local address and, if that succeeds,
 * starts a thread that blocks in the native prompt-played loop. Every public play or connection
 * method passes its arguments unchanged to its native counterpart, so init has to come first.
 * Subclasses supply promptPlayed. main is a command-line test: it sends a start-audio signal over
 * UDP, plays a prompt on channel 1, waits until its Test subclass records promptPlayed, then sends
 * an end-call signal and exits.
 */
package server;

import ab.Ab;
import ab.AudioSettings;
import ab.BadgeSignal;
import ab.MACAddr;
import ab.ShutdownManager;
import ab.Signal;
import ab.StoredDllFileMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioServer
{
    private static final Logger log = LoggerFactory.getLogger(AudioServer.class);
    
    public static final int cMaxAudioChannels=100;

    private static native boolean _init(String sLocalIPAddr);

    /**
     * Native methods bind to the library loaded in init, so calling any of them before that load
     * throws UnsatisfiedLinkError.
     */
    private native boolean _establishTCPConnection(int iChannel,String sIPAddr,int iPort);

    private native boolean _startTCPSilencePlay(int iChannel);

    private native boolean _startPlay(int iChannel,String sFileName,String sIPAddr,int iPort);

    private native boolean _startTCPPlay(int iChannel,String sFileName);

    private native void _endPlay(int iChannel);

    private native void _endTCPSilencePlay(int iChannel);

    private native void _closeTCPConnection(int iChannel);

    private native void _checkPromptPlayedLoop();


    public boolean init(String sLocalIPAddr,String sAudioFormat)
    {
        // The file name joins "audioserver-", the format, Ab.jvmArch and ".dll", so format "vrtp"
        // asks StoredDllFileMgr for "audioserver-vrtp" followed by the architecture and ".dll".
        String sDLLFile=StoredDllFileMgr.get().getStoredDllFile("audioserver-"+sAudioFormat+Ab.jvmArch+".dll");
        
        try
        {
            // System.load throws UnsatisfiedLinkError, an Error rather than an Exception, for a
            // missing or incompatible DLL, so it is caught here too.
            System.load(sDLLFile);
        }
        catch(Exception | UnsatisfiedLinkError e)
        {
            log.error("Failed to load "+sDLLFile, e);

            // A load failure requests an error shutdown through ShutdownManager instead of
            // returning false.
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }

        // When the native init fails, false is returned before any PromptPlayed thread is started.
        if(!this._init(sLocalIPAddr))
        {
            return(false);
        }

        // The native loop runs on its own thread so that init can return; each successful init
        // call starts one more such thread.
        PromptPlayedThread ppThread=new PromptPlayedThread();
        ppThread.start();

        return(true);
    }

    public boolean establishTCPConnection(int iChannel,String sIPAddr,int iPort)
    {
        return(this._establishTCPConnection(iChannel,sIPAddr,iPort));
    }

    public boolean startTCPSilencePlay(int iChannel)
    {
        return(this._startTCPSilencePlay(iChannel));
    }

    public boolean startPlay(int iChannel,String sFileName,String sIPAddr,int iPort)
    {
        return(this._startPlay(iChannel,sFileName,sIPAddr,iPort));
    }

    public boolean startTCPPlay(int iChannel,String sFileName)
    {
        return(this._startTCPPlay(iChannel,sFileName));
    }

    public void endPlay(int iChannel)
    {
        this._endPlay(iChannel);
    }

    public void endTCPSilencePlay(int iChannel)
    {
        this._endTCPSilencePlay(iChannel);
    }

    public void closeTCPConnection(int iChannel)
    {
        this._closeTCPConnection(iChannel);
    }

    public abstract void promptPlayed(int iChannel);


    /**
     * An inner class rather than a static one, so run can call the native instance method on the
     * enclosing AudioServer.
     */
    private class PromptPlayedThread extends Thread
    {
        public PromptPlayedThread()
        {
            super("PromptPlayed");
        }

        @Override
        public void run()
        {
            _checkPromptPlayedLoop();
        }
    }

    /**
     * Signal.write serialises the signal into a byte array, which goes out as a single datagram to
     * port 5002 of ina.
     */
    private static void sendSignal(DatagramSocket so,Signal si,InetAddress ina)
    {
        try
        {
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        DataOutputStream os=new DataOutputStream(bos);

        si.write(os);
        byte[] bySignal=bos.toByteArray();

        so.send(new DatagramPacket(bySignal,bySignal.length,ina,5002));
        }
        catch(IOException x)
        {
        }
    }

    // Arguments: prompt file, destination IP address, destination MAC address (hex)
    public static void main(String[] saArgs)
    {
        try
        {
        // Arguments are read as saArgs[0] prompt file, saArgs[1] destination IP and saArgs[2] MAC
        // in hex; fewer than three throws ArrayIndexOutOfBoundsException, which the catch below
        // logs.
        String sIPDest=saArgs[1];
        InetAddress iaDest=InetAddress.getByName(sIPDest);
        MACAddr maDest=MACAddr.fromHexString(saArgs[2]);
        DatagramSocket so=new DatagramSocket();

        InetAddress[] ipOthers=new InetAddress[1];
        int[] iPortOthers=new int[1];

        // One other endpoint is passed to the audio settings: this host on port 5251.
        ipOthers[0]=InetAddress.getLocalHost();
        iPortOthers[0]=5251;

        AudioSettings as=new AudioSettings.AS4(1,1,1,ipOthers,iPortOthers,2);

        sendSignal(so,new BadgeSignal.StartAudioSignal(null,1,maDest,iaDest,as),iaDest);

        // t.init is called after StartAudioSignal is sent and before startPlay; an init result of
        // false ends the run, since no prompt would ever be reported played.
        Test t=new Test();
        if(!t.init("","vrtp"))
        {
            log.error("Audio server initialisation failed");
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
        // Channel 1 matches the channel in the StartAudioSignal above; the prompt is sent to the
        // destination IP on port 5200.
        t.startPlay(1,saArgs[0],saArgs[1],5200);

        // The while loop re-checks played under the Test monitor, so a promptPlayed that happens
        // before the wait starts is not missed and a spurious wakeup does not end the wait early.
        synchronized(t)
        {
            while(!t.played)
            {
                t.wait();
            }
        }

        sendSignal(so,new BadgeSignal.EndCallSignal(null,1,maDest,iaDest),iaDest);

        Thread.sleep(10);

        // System.exit ends the JVM even while the non-daemon PromptPlayed thread may still be
        // inside the native loop.
        System.exit(0);
        }
        catch(Exception x)
        {
            log.error("An exception has occurred: ",x);
        }
    }

    public static class Test extends AudioServer
    {
        /**
         * Written by promptPlayed and read by main, both while holding the Test monitor.
         */
        public boolean played=false;

        @Override
        public void promptPlayed(int iChannel)
        {
            log.info("Prompt played channel "+iChannel);

            synchronized(this)
            {
                // The flag is set before notify so that the woken loop in main sees true and
                // leaves.
                this.played=true;

                this.notify();
            }
        }
    }

}

// EOF
