/*
 * Reads and writes audio session settings in a binary layout: broadcast mode, vocoder type, a
 * counted list of peer addresses with ports, packets per chunk and a speaker flag. The static read
 * picks the IPv4 or IPv6 subclass from the length of the local address, and that subclass parses
 * the stream. Calling write on an instance emits fields in the same order that read consumes them.
 * The subclasses differ in address width per peer and in the speaker flag each constructor fixes.
 */
package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioSettings
{
    private static final Logger log = LoggerFactory.getLogger(AudioSettings.class);


    public static final int vtMuLaw = 1;
    public static final int vtVoiceAge = 2;

    public static final int mUnicast = 1;
    public static final int mMulticastTX = 2;
    public static final int mMulticastRX = 3;
    public static final int mMulticastRY = 4;



    public int iBroadcastMode;
    public int iVocoderType;

    /**
     * Number of entries used in ipOthers and iPortOthers; toString and write loop up to this
     * count, so it must not exceed either array's length.
     */
    public int cOthers;
    public InetAddress ipOthers[];
    public int iPortOthers[];

    public int cPacketsPerChunk;

    public boolean bForceSpeaker;


    /**
     * The local address decides the layout of every peer entry in the stream, so both ends must
     * use the same address family.
     */
    public static AudioSettings read(DataInputStream dis, InetAddress ipMe) throws IOException
    {
        AudioSettings as = null;
        
        // A 4-byte address means IPv4 and a 16-byte one means IPv6; other lengths fall to the
        // default.
        switch (ipMe.getAddress().length)
        {
         case 4 :
            as = AS4.read(dis);  // read IPv4 version
            break;
            
         case 16 :            // IPv6
            as = AS6.read(dis);
            break;
            
         // On this path as stays null, and null is what gets logged and returned unless the
         // shutdown call ends execution.
         default :
             log.error("Unknown IP Address type: {}", ipMe);
             ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
             break;

        } // switch (ipMe.getAddress()

        
        log.info("AudioSettings: {}", as);
        return as;
        
    } // public static AudioSettings read(DataInputStream dis, InetAddress ipMe)
    
    
    // write this instance of AudioSettings to the supplied DataOutputStream dos
    public abstract void write(DataOutputStream dos) throws IOException;


    
    
    public String toString()       // for debug
    {
        // The peer list is appended only for the first cOthers entries of the arrays.
        StringBuffer sb = new StringBuffer("Mode=" + iBroadcastMode + " VocoderType=" + iVocoderType + " cOthers=" + cOthers);
        
        for (int i = 0 ; i < cOthers ; i++)
        {
            sb.append(" ipOthers[");
            sb.append(i);
            sb.append("]=");
            sb.append(ipOthers[i].getHostAddress());

            sb.append(" iPortOthers[");
            sb.append(i);
            sb.append("]=");
            sb.append(iPortOthers[i]);
            
        } // for (int i = 0 ; i < cOthers ; i++)
        
        
        sb.append(" cPacketsPerChunk=" + cPacketsPerChunk + " ForceSpeaker=" + bForceSpeaker);
        
        return (sb.toString());
        
    } // toString()



    // inner class for IPv4 addresses
    public static class AS4 extends AudioSettings
	{
        /**
         * The speaker flag is not a parameter: IPv4 settings always start with it true.
         */
        public AS4(int iMode, int iVocoderType, int cOthers, InetAddress ipOthers[], int iPortOthers[], int cPacketsPerChunk)
        {
            this.iBroadcastMode = iMode;
            this.iVocoderType = iVocoderType;
            this.cOthers = cOthers;
            this.ipOthers = ipOthers;
            this.iPortOthers = iPortOthers;
            this.cPacketsPerChunk = cPacketsPerChunk;
            bForceSpeaker =  true;
            
        } // public AS4(...


        // create and return an AS4, read from supplied DataInputStream dis
        public static AS4 read(DataInputStream dis) throws IOException
	      {
            // Layout: short mode, short vocoder, unsigned short count, then count entries of 4
            // address bytes and 2 port bytes, then short packets per chunk and one boolean. Two
            // peers give 2+2+2+2*6+2+1 = 21 bytes.
            int iBroadcastMode = dis.readShort();
            int iVocoderType = dis.readShort();
            
            // Read unsigned, so the count ranges from 0 to 65535; zero yields empty arrays and
            // skips the loop.
            int cOthers = dis.readUnsignedShort();
            InetAddress ipOthers[] = new InetAddress[cOthers];
            int   iPortOthers[] = new int[cOthers];

            // One buffer is reused for every entry, refilled by readFully before each address is
            // built.
            byte baIP[] = new byte[4];
            
            for (int i = 0 ; i < cOthers ; i++)
            {
                dis.readFully(baIP);
                ipOthers[i] = InetAddress.getByAddress(baIP);
                // Read unsigned, so ports above 32767 such as 0xC350 read as 50000.
                iPortOthers[i] = dis.readUnsignedShort();
            }

            int cPacketsPerChunk = dis.readShort();
            
            // read but ignore bForceSpeaker boolean
            dis.readBoolean();

            // The speaker flag read from the stream is dropped, so the result carries the
            // constructor's fixed value.
            return new AS4(iBroadcastMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk);
        } // read()


        // write this instance of an AS4 to the supplied DataOutputStream dos
        public void write(DataOutputStream dos) throws IOException
        {
            dos.writeShort(iBroadcastMode);
            dos.writeShort(iVocoderType);
            
            // writeShort keeps the low 16 bits, so counts up to 65535 come back intact through
            // readUnsignedShort in read.
            dos.writeShort(cOthers);
            for (int i = 0 ; i < cOthers ; i++)
            {
                // writeInt emits exactly four bytes, matching the 4-byte readFully in read.
                dos.writeInt(NetworkMan.getIPAddr(ipOthers[i]));
                dos.writeShort(iPortOthers[i]);
            }

            dos.writeShort(cPacketsPerChunk);
            dos.writeBoolean(bForceSpeaker);
        } // write()

    } // inner class AS4
    
    
    
    
    
    // inner class for IPv6 addresses
    public static class AS6 extends AudioSettings
	{
        /**
         * IPv6 settings always start with the speaker flag false, whatever the stream held.
         */
        public AS6(int iMode, int iVocoderType, int cOthers, InetAddress ipOthers[], int iPortOthers[], int cPacketsPerChunk)
        {
            this.iBroadcastMode = iMode;
            this.iVocoderType = iVocoderType;
            this.cOthers = cOthers;
            this.ipOthers = ipOthers;
            this.iPortOthers = iPortOthers;
            this.cPacketsPerChunk = cPacketsPerChunk;
            bForceSpeaker =  false;
            
        } // public AS6(...



        // create and return an AS6, read from supplied DataInputStream dis
        public static AS6 read(DataInputStream dis) throws IOException
	      {
            // Same field order as the IPv4 reader, but each peer entry is 16 address bytes plus 2
            // port bytes; two peers give 2+2+2+2*18+2+1 = 45 bytes.
            int iBroadcastMode = dis.readShort();
            int iVocoderType = dis.readShort();
            
            int cOthers = dis.readUnsignedShort();
            InetAddress ipOthers[] = new InetAddress[cOthers];
            int   iPortOthers[] = new int[cOthers];

            byte baIP[] = new byte[16];
            
            for (int i = 0 ; i < cOthers ; i++)
            {
                dis.readFully(baIP);
                ipOthers[i] = InetAddress.getByAddress(baIP);
                iPortOthers[i] = dis.readUnsignedShort();
            }

            int cPacketsPerChunk = dis.readShort();
            
            // read but ignore bForceSpeaker boolean
            dis.readBoolean();

            return new AS6(iBroadcastMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk);
        } // read()


        // write this instance of an AS6 to the supplied DataOutputStream dos
        public void write(DataOutputStream dos) throws IOException
        {
            dos.writeShort(iBroadcastMode);
            dos.writeShort(iVocoderType);
            
            dos.writeShort(cOthers);
            for (int i = 0 ; i < cOthers ; i++)
            {
                // Exactly sixteen bytes per peer are written, matching the 16-byte readFully in
                // read.
                dos.write(ipOthers[i].getAddress(), 0, 16);
                dos.writeShort(iPortOthers[i]);
            }

            dos.writeShort(cPacketsPerChunk);
            dos.writeBoolean(bForceSpeaker);
        } // write()

    } // inner class AS6
    
    
    
    
} // public abstract class AudioSettings
