/*
 * Encodes and decodes the binary signals a badge exchanges with its server. Every signal shares
 * one header: the superclass's fields, then a version int, a serial int and a MAC address.
 * Outbound types such as PingSignal and TouchSignal extend write to append their payload. Inbound
 * bytes go through the static read, which checks the signature, reads the header and switches on
 * the code to a nested class's read that consumes that type's payload. Each decoded signal's
 * dispatch passes its fields to a matching Badge handler, and codes with no dedicated class become
 * GenericBadgeSignal, which discards its bytes.
 */
package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BadgeSignal extends Signal implements Constants {

    private static final Logger log = LoggerFactory.getLogger(BadgeSignal.class);
		
    /**
     * MessageStatusSignal.read allocates exactly this many bytes and fills them from the stream as
     * the status block.
     */
    public static final int cMaxMessages = 20;
	
    public static final int siVersion = 1;         // A version mismatch fails loudly (shutdown)
    /**
     * Each code doubles as an index into sNames, so a new code needs its name appended at the same
     * position, and getName's upper bound, currently siLabel, moved to the new highest code.
     */
    public static final int siAck = 2;
    public static final int siPing = 3;
    public static final int siTouch = 4;
    public static final int siName = 5;
    public static final int siAPName= 6;
    public static final int siStartAudio =7;
    public static final int siChangeIPAddr = 8;
    public static final int siEndCall= 9;
    public static final int siCallerName= 10;
    public static final int siMessageStatus =   11;
    public static final int siMessage =     12;
    public static final int siPlayPrompt =   13;
    public static final int siOptions =     14;
    public static final int siHold  =       15;
    public static final int siVMessages =   16;
    public static final int siLog =         17;
    public static final int siLogOut =      18;
    public static final int siPowerDown =   19;
    public static final int siHint  =       20;
    public static final int siResponses =   21;
    public static final int siBinaryLog =   22;
    public static final int siServerNames = 23;
    public static final int siGetBadgeSettings = 24;
    public static final int siBadgeSettings = 25;
    public static final int siUploadLogs =  26;
    public static final int siLabel =       27;

    /**
     * Index 0, "None", is not a code; index n names code n, e.g. sNames[12] is "Message" for
     * siMessage.
     */
    public static final String sNames[] = {
            "None", "Version", "Ack", "Ping", "Touch", "Name", "APName", "StartAudio",
            "ChangeIPAddr", "EndCall", "CallerName", "MessageStatus", "Message", "PlayPrompt",
            "Options", "Hold", "VMessages", "Log", "LogOut", "PowerDown", "Hint",
            "Responses", "BinaryLog", "ServerNames", "GetBadgeSettings", "BadgeSettings", "UploadLogs",
            "Label"};

    /**
     * Set from cBadgeVersionWord by every constructor; read discards the incoming version, so a
     * decoded signal carries the local value rather than the sender's.
     */
    protected int iVersion;
    /**
     * Left at 0 by the shorter constructors; decoded signals keep the serial from the received
     * header, and setSerialNo lets it be changed before write.
     */
    protected int iSerialNo;

    /**
     * Must be non-null whenever write runs, since write calls ma.write directly.
     */
    protected MACAddr ma;

    protected Badge b;

    /**
     * Every other constructor ends here; the version is always cBadgeVersionWord, whatever the
     * caller passes.
     */
    public BadgeSignal(int iCode, Badge b, int iSerialNo, MACAddr ma, InetAddress inaServer) {
        super(iCode);
        this.b = b;
        this.iVersion = cBadgeVersionWord;
        this.iSerialNo = iSerialNo;
        this.ma = ma;
    }

    public BadgeSignal(int iCode, Badge b, MACAddr ma, InetAddress inaServer) {
        this(iCode, b, 0, ma, inaServer);
    }

    /**
     * Takes the MAC from the badge's configuration and the server address from the badge, so b and
     * its configuration must already exist.
     */
    public BadgeSignal(int iCode, Badge b) {
        this(iCode, b, 0, b.getBadgeConfig().getMACAddr(), b.getInetAddrServer());
    }

    public int getSerialNo() {
        return iSerialNo;
    }

    public void setSerialNo(int iSerialNo) {
        this.iSerialNo = iSerialNo;
    }

    public MACAddr getMACAddr() {
        return ma;
    }

    /**
     * Codes above siLabel give "*UNKNOWN*"; e.g. code 30 is above 27 and returns it, while code 4
     * returns "Touch".
     */
    public String getName() {
    	if(iCode > siLabel) {
    		return "*UNKNOWN*";
    	}
    	return sNames[iCode];
    }

    //
    // Get log level for the current signal; higher value implies
    // greater verbosity.
    public int getLogLevel(){
        // Base level for every signal; AckSignal and HintSignal override it.
        return lcVerbose;
    }

    
    public String toString() {
        // E.g. serial 7 with code 3 prints "[7] Ping".
        return "["+iSerialNo+"] "+ getName();
    }

    @Override
    public void write(DataOutputStream s) throws IOException {
        // The superclass fields go first, then version, serial and MAC in this exact order,
        // because read takes them back in that order; subclasses call this before appending their
        // own payload.
        super.write(s);
        s.writeInt(iVersion);
        s.writeInt(iSerialNo);
        ma.write(s);
    }

    //
    // Reads the signal header and creates the matching inbound signal;
    // returns null if the signature does not match.
    //
    public static Signal read(Badge b, DataInputStream dis, InetAddress ina) throws IOException {
        // Stays null on the siVersion path, since that case only logs and requests shutdown.
        Signal s = null;

        int iSignature = dis.readInt();
        // The first four bytes must equal this fixed signature; on a mismatch only those bytes
        // have been consumed and the caller gets null.
        if(iSignature != 0xAEAEAEAE) {
                return null;
        }

        // The code is read as a signed 16-bit value and widened to int for the switch.
        int iCode = dis.readShort();
        // Version is not checked
        dis.readInt();
        int iSerialNo = dis.readInt();
        // Serial and MAC are decoded once here and handed to each nested read, so those methods
        // start right at their payload.
        MACAddr ma = MACAddr.read(dis);

        // Create the derived signal based on the INBOUND signal
        switch(iCode) {
            case siVersion:
                log.error("Server sending Version Mismatch signal.  You are using a very old VServer build (2.x)");
                ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
                break;
            case siAck:
                s = AckSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siName:
                s = NameSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siAPName:
                s = APNameSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siStartAudio:
                s = StartAudioSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siEndCall:
                s = EndCallSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siCallerName:
                s = CallerNameSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siMessageStatus:
                s = MessageStatusSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siMessage:
                s = MessageSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siPlayPrompt:
                s = PlayPromptSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siOptions:
                s = OptionsSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siHold:
                s = HoldSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siVMessages:
                s = VMessagesSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siLogOut:
                s = LogOutSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siHint:
                s = HintSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            case siServerNames:
                s = ServerNamesSignal.read(b, dis, iSerialNo, ma, ina);
                break;
            // These four codes carry payloads that are not decoded here; GenericBadgeSignal drains
            // the bytes.
            case siGetBadgeSettings:
            case siBadgeSettings:
            case siUploadLogs:
            case siLabel:
            	s = GenericBadgeSignal.read(iCode, b, dis, iSerialNo, ma, ina);
            	break;
            // Reached by codes with no case above, such as Ping, Touch, ChangeIPAddr, Log,
            // PowerDown, Responses and BinaryLog, and by any value outside 1 to 27.
            default:
                //
                // Simulate response to signal to avoid potential further errors
                //
                log.warn("Sending ack for unknown signal '" + iCode + "'; this signal may cause application errors");
                s = GenericBadgeSignal.read(iCode, b, dis, iSerialNo, ma, ina);
                break;
        }

        return s;
    }

    /**
     * Every class that read can return overrides this; PingSignal and TouchSignal do not, so
     * dispatching one of them would stop the process with an error code.
     */
    public void dispatch(Badge b) {
        // This should basically never get hit, but catches programming errors.
        ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
    }

    //
    //
    // ex: signal->dispatch::Badge.handleXXXSignal->other methods
    //
    public static class PingSignal extends BadgeSignal {
        /**
         * Shadows the inherited b with the same badge, so both refer to one object.
         */
        Badge b;
        /**
         * Cached at construction; the access-point MAC is taken from it only when write runs.
         */
        BadgeConfig bc;

        public PingSignal(Badge b) {
            super(siPing, b);
            this.b = b;
            bc = b.getBadgeConfig();
        }

        @Override
        public void write(DataOutputStream s) throws IOException {
            // Payload order after the header: state short, options int, DND flag, access-point
            // MAC, a constant false flag, user name, full name, raw message-status bytes,
            // server-names hash, then first-ping count.
            super.write(s);
            // Every value is read from the badge at write time, so a ping reports the state at
            // sending, not at construction.
            s.writeShort(b.getBadgeState());
            s.writeInt(b.getOptions());
            s.writeBoolean(b.getDND());
            bc.getMACAddrAP().write(s);
            s.writeBoolean(false);
            // writeUTF cannot encode null, and it throws UTFDataFormatException for text over
            // 65535 encoded bytes, so both names must be non-null and within that limit.
            s.writeUTF(b.getUserName());
            s.writeUTF(b.getFullName());
            // Writes the whole array with no length prefix, so the receiver must already know its
            // size.
            s.write(b.getMessageStatus());
            // Tells the server which server list hash we have
            s.writeInt(b.getServerNamesHash());

            // Number of first pings sent
            s.writeInt(b.getNumberFirstPings());
        }
    }

    /**
     * Carries one UTF string, the access-point name, which dispatch hands to the badge.
     */
    public static class APNameSignal extends BadgeSignal {
        String sAPName;

        public APNameSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, String sAPName) {
            super(siAPName, b, iSerialNo, ma, ina);
            this.sAPName = sAPName;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            String sAPName = dis.readUTF();
            return new APNameSignal(b, iSerialNo, ma, ina, sAPName);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleAPNameSignal(sAPName);
        }
        
        @Override
        public String toString() {
            return super.toString() + " AP Name "+sAPName;
        }
    }

    /**
     * Carries one 32-bit options value, passed to the badge unchanged.
     */
    public static class OptionsSignal extends BadgeSignal {
        int iOptions;

        public OptionsSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, int iOptions) {
            super(siOptions, b, iSerialNo, ma, ina);
            this.iOptions = iOptions;
        }

        static public OptionsSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            int iOptions = dis.readInt();
            return new OptionsSignal(b, iSerialNo, ma, ina, iOptions);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleOptionsSignal(iOptions);
        }
        @Override
        public String toString() {
            return super.toString() + " iOptions "+ iOptions;
        }

    }

    /**
     * Has no payload; read consumes nothing past the header.
     */
    public static class HoldSignal extends BadgeSignal {
        public HoldSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina) {
            super(siHold, b, iSerialNo, ma, ina);
        }

        static public HoldSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            return new HoldSignal(b, iSerialNo, ma, ina);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleHoldSignal();
        }
        
        @Override
        public String toString() {
            return super.toString();
        }

    }

    /**
     * Payload is two UTF strings, user name then full name; read must keep this order or the two
     * fields swap.
     */
    public static class NameSignal extends BadgeSignal {
        String sUserName;
        String sFullName;

        public NameSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, String sUserName, String sFullName) {
            super(siName, b, iSerialNo, ma, ina);
            this.sUserName = sUserName;
            this.sFullName = sFullName;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            String sUserName = dis.readUTF();
            String sFullName = dis.readUTF();
            return new NameSignal(b, iSerialNo, ma, ina, sUserName, sFullName);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleNameSignal(sUserName, sFullName);
        }
        @Override
        public String toString() {
            return super.toString() + " User Name " + sUserName + ", Full Name " + sFullName;
        }
    }

    /**
     * Payload is a fixed block of cMaxMessages bytes with no length prefix.
     */
    public static class MessageStatusSignal extends BadgeSignal {
        byte[] byMessageStatus;

        public MessageStatusSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, byte[] byMessageStatus) {
            super(siMessageStatus, b, iSerialNo, ma, ina);
            this.byMessageStatus = byMessageStatus;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            byte[] byMessageStatus = new byte[cMaxMessages];

            // Reads into the 20-byte array allocated just above.
            dis.read(byMessageStatus, 0, cMaxMessages);
            return new MessageStatusSignal(b, iSerialNo, ma, ina, byMessageStatus);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleMessageStatusSignal(byMessageStatus);
        }
    }

    /**
     * Payload order is sequence int, slot short, header UTF, body UTF, then a status byte.
     */
    public static class MessageSignal extends BadgeSignal {
        int iSeqNo;
        int iSlot;
        String sHeader;
        String sBody; //message text
        int iStatus;

        public MessageSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, 
            int iSeqNo, int iSlot, String sHeader, String sBody, int iStatus) {
            super(siMessage, b, iSerialNo, ma, ina);
            this.iSeqNo = iSeqNo;
            this.iSlot = iSlot;
            this.sHeader = sHeader;
            this.sBody = sBody;
            this.iStatus = iStatus;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            int iSeqNo = dis.readInt();
            int iSlot = dis.readShort();
            String sHeader = dis.readUTF();
            String sBody = dis.readUTF();
            // readByte is signed, so wire values 128 to 255 arrive negative; e.g. 0xFF becomes -1.
            int iStatus = dis.readByte();
            return new MessageSignal(b, iSerialNo, ma, ina, iSeqNo, iSlot, sHeader, sBody, iStatus);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleMessageSignal(iSeqNo, iSlot, sHeader, sBody, iStatus);
        }
        @Override
        public String toString() {
            return super.toString() + " Header " + sHeader + ", Body " + sBody;
        }
    }
    
    /**
     * Payload is an undelivered count, an alert flag and a trailing string.
     */
    public static class VMessagesSignal extends BadgeSignal {
        int cUndelivered;
        boolean bAlert;

        public VMessagesSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, int cUndelivered, boolean bAlert) {
            super(siVMessages, b, iSerialNo, ma, ina);
            this.cUndelivered = cUndelivered;
            this.bAlert = bAlert;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            // A signed short, so counts above 32767 are not representable.
            int cUndelivered = dis.readShort();
            boolean bAlert = dis.readBoolean();
            // Skip trailing string
            dis.readUTF();
            return new VMessagesSignal(b, iSerialNo, ma, ina, cUndelivered, bAlert);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleVMessagesSignal(cUndelivered, bAlert);
        }
        @Override
        public String toString() {
            return super.toString() + " cUndelivered " + cUndelivered + ", bAlert " + bAlert;
        }
    }
    
    /**
     * Has no payload; read consumes nothing past the header and dispatch only notifies the badge.
     */
    public static class LogOutSignal extends BadgeSignal {
        int cUndelivered;
        boolean bAlert;

        public LogOutSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina) {
            super(siLogOut, b, iSerialNo, ma, ina);
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            return new LogOutSignal(b, iSerialNo, ma, ina);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleLogOutSignal();
        }
        @Override
        public String toString() {
            return super.toString();
        }

    }
    
    /**
     * Payload is the prompt text followed by a boolean that read consumes and drops.
     */
    public static class PlayPromptSignal extends BadgeSignal {
        String sPrompt;

        public PlayPromptSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, String sPrompt) {
            super(siPlayPrompt, b, iSerialNo, ma, ina);
            this.sPrompt = sPrompt;
        }

        static public PlayPromptSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            String sPrompt = dis.readUTF();
            // Skip the flushed flag
            dis.readBoolean();
            return new PlayPromptSignal(b, iSerialNo, ma, ina, sPrompt);
        }

        @Override
        public void dispatch(Badge b) {
            b.handlePlayPromptSignal(sPrompt);
            
        }
        @Override
        public String toString() {
            return super.toString() + ": "+ sPrompt;
        }
    }

    /**
     * Outbound acks use the first constructor, with serial 0 and the badge's own MAC; inbound ones
     * keep the received header values.
     */
    public static class AckSignal extends BadgeSignal {

        public AckSignal(Badge b, InetAddress ina) {
            this(b, 0, b.getBadgeConfig().getMACAddr(), ina);
        }

        public AckSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina) {
            super(siAck, b, iSerialNo, ma, ina);
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            // Skip an optional trailing long, if present
            if(dis.available() > 0){
                dis.readLong();
            }
            return new AckSignal(b, iSerialNo, ma, ina);
        }

        @Override
        public void dispatch(Badge b) {
            // Passes itself, so the badge handler can see the serial and MAC of the acknowledged
            // signal.
            b.handleAckSignal(this);
        }

        /**
         * Acks use lcFull instead of the base lcVerbose.
         */
        public int getLogLevel() {
            return lcFull;
        }
    }

    /**
     * Outbound only: read has no case for siTouch, so a received touch code would be decoded as
     * GenericBadgeSignal.
     */
    public static class TouchSignal extends BadgeSignal {
        int iTouchCode;

        public TouchSignal(Badge b, int iTouchCode) {
            super(siTouch, b);
            this.iTouchCode = iTouchCode;
        }

        @Override
        public void write(DataOutputStream dis) throws IOException {
            super.write(dis);
            // writeShort keeps only the low 16 bits of the touch code.
            dis.writeShort(iTouchCode);
        }
        
        @Override
        public String toString() {
            String sTouchCode;
            // Labels the known touch codes for logs; any other value prints "UNKNOWN".
            switch(iTouchCode) {
                case tcCallPress: sTouchCode = "Call Press"; break;
                case tcCallRelease: sTouchCode = "Call Release"; break;
                case tcCallHeld: sTouchCode = "Call Held"; break;
                case tcDND: sTouchCode = "DND"; break;
                case tcCallDouble: sTouchCode = "Call Double Press"; break;
                case 10: sTouchCode = "Call"; break;
                default: sTouchCode = "UNKNOWN";
            }

            return super.toString() + " touch code "+iTouchCode+"  "+sTouchCode;
        }
    }

    /**
     * Wire order is name, entity number, call type, priority, entity ID, while the constructor
     * takes the entity ID before call type, so read and the constructor call must be edited
     * together.
     */
    public static class CallerNameSignal extends BadgeSignal {
        String sCallerName;
        String sCallerEntityNo;
        int iCallType;
        int iPriority;
        String sCallerEntityID;

        public CallerNameSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, 
         String sCallerName, String sCallerEntityNo, String sCallerEntityID, int iCallType, int iPriority) {
            super(siCallerName, b, iSerialNo, ma, ina);
            this.sCallerName = sCallerName;
            this.sCallerEntityNo = sCallerEntityNo;
            this.iCallType = iCallType;
            this.iPriority = iPriority;
            this.sCallerEntityID = sCallerEntityID;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            String sCallerName = dis.readUTF();
            String sCallerEntityNo = dis.readUTF();
            int iCallType = dis.readInt();
            int iPriority = dis.readInt();
            String sCallerEntityID = dis.readUTF();
            return new CallerNameSignal(b, iSerialNo, ma, ina, sCallerName, sCallerEntityNo, sCallerEntityID, iCallType, iPriority);
        }

        @Override
        public void dispatch(Badge b) {
            // Only the caller name reaches the badge; the other fields stay on the object, and the
            // entity ID appears in toString.
            b.handleCallerNameSignal(sCallerName);
        }
        @Override
        public String toString() {
            return super.toString() + "  sCallerName "+sCallerName + " [CallerEntityID=" + sCallerEntityID + "]";
        }
    }

    /**
     * Payload is an AudioSettings block; read passes it the sender address, and write appends the
     * block after the header so this type can also be sent.
     */
    public static class StartAudioSignal extends BadgeSignal {
        AudioSettings as;

        public StartAudioSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, AudioSettings as) {
            super(siStartAudio, b, iSerialNo, ma, ina);
            this.as = as;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            return new StartAudioSignal(b, iSerialNo, ma, ina, AudioSettings.read(dis, ina));
        }

        @Override
        public void write(DataOutputStream s) throws IOException {
            super.write(s);
            as.write(s);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleStartAudioSignal(as);
        }
        @Override
        public String toString() {
            return super.toString() + " as "+as;
        }
    }

    /**
     * Has no payload; read consumes nothing past the header.
     */
    public static class EndCallSignal extends BadgeSignal {
        public EndCallSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina) {
            super(siEndCall, b, iSerialNo, ma, ina);
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            return new EndCallSignal(b, iSerialNo, ma, ina);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleEndCallSignal();
        }
    }

    /**
     * Carries one UTF hint string, handed to the badge and used to pick the log level.
     */
    public static class HintSignal extends BadgeSignal {
        String sHint;

        public HintSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, String sHint) {
            super(siHint, b, iSerialNo, ma, ina);
            this.sHint = sHint;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
        	String sHint = dis.readUTF();
            return new HintSignal(b, iSerialNo, ma, ina, sHint);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleHintSignal(sHint);
        }

        /**
         * Matches the text anywhere in the hint, e.g. "Playing Prompt: welcome" contains "Prompt:"
         * and logs at lcFull; read always supplies a non-null string, which indexOf requires.
         */
        @Override
        public int getLogLevel(){
            // Prompt hints are logged at lcFull; every other hint stays at lcVerbose.
            if(sHint.indexOf("Prompt:") != -1)
                return lcFull;
            else if(sHint.indexOf("Prompt completed") != -1)
                return lcFull;
            return lcVerbose;
        }

        @Override
        public String toString() {
            return super.toString()+": "+sHint;
        }

    }

    /**
     * Payload is a server-name string, a master-server string and a redirect flag, decoded in that
     * order and passed to the badge together.
     */
    public static class ServerNamesSignal extends BadgeSignal {
        String sServerNames;
        String sMasterServer;
        boolean bRedirect;

        public ServerNamesSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina,
         String sServerNames, String sMasterServer, boolean bRedirect) {
            super(siServerNames, b, iSerialNo, ma, ina);
            this.sServerNames = sServerNames;
            this.sMasterServer = sMasterServer;
            this.bRedirect = bRedirect;
        }

        static public BadgeSignal read(Badge b, DataInputStream dis, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            String sServerNames = dis.readUTF();
            String sMasterServer = dis.readUTF();
            boolean bRedirect = dis.readBoolean();
            return new ServerNamesSignal(b, iSerialNo, ma, ina, sServerNames, sMasterServer, bRedirect);
        }

        @Override
        public void dispatch(Badge b) {
            b.handleServerNamesSignal(sServerNames, sMasterServer, bRedirect);
        }

        @Override
        public String toString() {
            // The redirect flag prints as "YES" or "no".
            return super.toString() + " Server Names " + sServerNames + " Master Server " + sMasterServer + " Redirect " + (bRedirect ? "YES" : "no");
        }
    }
            
    /**
     * Carries only the header; it stands in for codes whose payload is not decoded, and its
     * dispatch does nothing, so such signals are accepted and dropped.
     */
    public static class GenericBadgeSignal extends BadgeSignal {
        public GenericBadgeSignal(int signal, Badge b, int iSerialNo, MACAddr ma, InetAddress ina) {
            super(signal, b, iSerialNo, ma, ina);
        }

        static public Signal read(int signal, Badge b, DataInputStream s, int iSerialNo, MACAddr ma, InetAddress ina) throws IOException {
            // Suck up everything waiting and drop it on the floor
            log.info("Munching excess " + s.available() + " bytes at end of signal " + signal + ".");
            
            // Only bytes readable without blocking are drained; the count logged just above is
            // taken before draining.
            while(s.available() > 0) {
                s.readByte();
            }
            
            return new GenericBadgeSignal(signal, b, iSerialNo, ma, ina);
        }

        /**
         * Overrides the base dispatch, so a generic or unknown code does not shut the process
         * down.
         */
        @Override
        public void dispatch(Badge b) {
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
