/*
 * A plain stand-in for the Syvario server, for running AB on one machine. It is not the real
 * server: its state lives in memory, its users come from a small data file (stubs/users.txt), and
 * it only reacts to what it is sent. Its sides:
 *   - web services and comet over HTTP, port 80, at the base path that the client's HttpConnect uses;
 *   - badge signals on UDP 5002 and badge audio on UDP and TCP 5100-5199;
 *   - the VCG phone gateway, TCP 5070, on a line protocol of the call-library stand-in's own.
 *
 * Run: java stubs/SyvarioServer.java <address> [users file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

public class SyvarioServer {

    static final String sBasePath = "/syvario/ws";
    static final String sVersion = "stand-in 1.0";
    static final int iHttpPort = 80;

    static InetAddress inaServer;
    static final Map<String, User> mUsersById = new LinkedHashMap<>();
    static int iNextSeqNo = 1;

    static class User {
        String sLogin, sPassword, sUserId, sMac, sFullName, sEncPassword;
        final List<String> lBuddies = new ArrayList<>();
        final List<Msg> lMessages = new ArrayList<>();
        // Events waiting for this user's comet connection.
        final List<String> lPending = new ArrayList<>();
    }

    static class Msg {
        int iSeqNo, iStatus;
        String sFrom, sFromName, sText;
        final List<String> lResponses = new ArrayList<>();
        long lTime = System.currentTimeMillis() / 1000;

        String toXML() {
            return "<textmessage><id>" + iSeqNo + "</id><type>0</type><timestamp>" + lTime + "</timestamp>"
                    + "<from>" + sFrom + "</from><fromname>" + esc(sFromName) + "</fromname>"
                    + "<header>" + esc("Message from " + sFromName) + "</header><text>" + esc(sText) + "</text>"
                    + "<status>" + iStatus + "</status><responses><responsecount>0</responsecount></responses></textmessage>";
        }
    }

    public static void main(String[] saArgs) throws Exception {
        if (saArgs.length < 1) {
            System.out.println("usage: java stubs/SyvarioServer.java <address> [users file]");
            System.exit(1);
        }
        inaServer = InetAddress.getByName(saArgs[0]);
        readUsers(saArgs.length > 1 ? saArgs[1] : "stubs/users.txt");

        HttpServer hs = HttpServer.create(new InetSocketAddress(inaServer, iHttpPort), 50);
        hs.createContext(sBasePath, SyvarioServer::handleHttp);
        hs.setExecutor(Executors.newCachedThreadPool());
        hs.start();
        log("web services on http://" + inaServer.getHostAddress() + sBasePath + ", " + mUsersById.size() + " users");

        soSignals = new DatagramSocket(new InetSocketAddress(inaServer, iSignalPort));
        ssAudio = new ServerSocket(iAudioPortStart, 50, inaServer);
        startThread("signals", SyvarioServer::receiveSignals);
        startThread("tcp audio", SyvarioServer::acceptTcpAudio);
        startThread("calls", SyvarioServer::watchCalls);
        ServerSocket ssVcg = new ServerSocket(iVcgPort, 50, inaServer);
        startThread("vcg", () -> acceptPhones(ssVcg));
        log("VCG on " + inaServer.getHostAddress() + ":" + iVcgPort);
        log("badge signals on " + inaServer.getHostAddress() + ":" + iSignalPort + ", audio on ports "
                + iAudioPortStart + "-" + iAudioPortEnd);
    }

    static void startThread(String sName, Runnable r) {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                log(sName + ": " + e);
            }
        }, sName);
        t.setDaemon(true);
        t.start();
    }

    static void readUsers(String sFile) throws IOException {
        for (String sLine : Files.readAllLines(Paths.get(sFile))) {
            sLine = sLine.trim();
            if (sLine.isEmpty() || sLine.startsWith("#")) {
                continue;
            }
            String[] sa = sLine.split("\\s+", 5);
            User u = new User();
            u.sLogin = sa[0];
            u.sPassword = sa[1];
            u.sUserId = sa[2];
            u.sMac = sa[3].equals("-") ? null : sa[3].toLowerCase();
            u.sFullName = sa.length > 4 ? sa[4] : sa[0];
            u.sEncPassword = sha1Hex(u.sPassword);
            mUsersById.put(u.sUserId, u);
        }
    }

    static synchronized void log(String s) {
        System.out.println(LocalTime.now() + " " + s);
        System.out.flush();
    }

    //////////////////////////////// web services ////////////////////////////////

    static void handleHttp(HttpExchange he) throws IOException {
        try {
            Map<String, String> mParms = parseQuery(he.getRequestURI().getRawQuery());
            String sAction = mParms.getOrDefault("formAction", "");
            String sAnswer = answer(sAction, mParms);
            reply(he, sAnswer);
        } catch (Exception e) {
            log("web: " + e);
            he.sendResponseHeaders(500, -1);
        } finally {
            he.close();
        }
    }

    static Map<String, String> parseQuery(String sQuery) {
        Map<String, String> m = new LinkedHashMap<>();
        if (sQuery == null) {
            return m;
        }
        for (String sPair : sQuery.split("&")) {
            int i = sPair.indexOf('=');
            if (i > 0) {
                String sName = sPair.substring(0, i);
                String sValue = URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8);
                // A repeated name (several seqno) keeps all its values, comma separated.
                m.merge(sName, sValue, (a, b) -> a + "," + b);
            }
        }
        return m;
    }

    /** The body is a 4-byte length and the deflated text, as the client asks with compressresponse=true. */
    static void reply(HttpExchange he, String sAnswer) throws IOException {
        Deflater d = new Deflater();
        d.setInput(sAnswer.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream bosDeflated = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            bosDeflated.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(bosDeflated.size());
        bosDeflated.writeTo(dos);
        byte[] byBody = bos.toByteArray();
        he.sendResponseHeaders(200, byBody.length);
        try (OutputStream os = he.getResponseBody()) {
            os.write(byBody);
        }
    }

    static String answer(String sAction, Map<String, String> mParms) throws Exception {
        if (sAction.equals("validateLogin")) {
            return validateLogin(mParms.get("loginname"), mParms.get("password"));
        }
        if (sAction.equals("cometConnect") && mParms.get("userid") == null) {
            return cometLogin();
        }
        User u;
        synchronized (SyvarioServer.class) {
            u = mUsersById.get(mParms.get("userid"));
        }
        if (u == null) {
            log("web " + sAction + ": no logged-in user " + mParms.get("userid"));
            return status(1, "Unknown user " + mParms.get("userid"));
        }
        String sAuth = mParms.get("authinfo");
        if (sAuth != null) {
            String sExpected = sha1Hex(mParms.get("nonce") + mParms.get("timestamp") + sAction + u.sUserId + u.sEncPassword);
            if (!sAuth.equals(sExpected)) {
                log("web " + sAction + " from " + u.sUserId + ": authentication refused");
                return status(1, "Authentication failed");
            }
        }
        log("web " + sAction + " from " + u.sUserId + (sAuth == null ? " (no authentication)" : " (authenticated)"));
        if (sAction.equals("cometConnect")) {
            return comet(u);
        }
        synchronized (SyvarioServer.class) {
            return action(sAction, u, mParms);
        }
    }

    static String validateLogin(String sLogin, String sPassword) {
        synchronized (SyvarioServer.class) {
            for (User u : mUsersById.values()) {
                if (u.sLogin.equals(sLogin) && u.sPassword.equals(sPassword)) {
                    log("web validateLogin " + sLogin + ": logged in as " + u.sUserId);
                    return "<login><userid>" + u.sUserId + "</userid><encpassword>" + u.sEncPassword
                            + "</encpassword><version>" + sVersion + "</version></login>";
                }
            }
        }
        log("web validateLogin " + sLogin + ": refused");
        return status(1, "Invalid login name or password");
    }

    static String action(String sAction, User u, Map<String, String> mParms) {
        String sId = mParms.get("contactid");
        switch (sAction) {
            case "getBuddies":
                log("  buddies of " + u.sUserId + ": " + u.lBuddies);
                return status(0, u.lBuddies.size() + " buddies", "buddycount", "" + u.lBuddies.size(),
                        "buddies", String.join(",", u.lBuddies));
            case "addToContacts":
                if (!mUsersById.containsKey(sId)) {
                    return status(1, "Unknown user id " + sId);
                }
                if (!u.lBuddies.contains(sId)) {
                    u.lBuddies.add(sId);
                }
                log("  buddies of " + u.sUserId + ": " + u.lBuddies);
                return status(0, "Added " + sId);
            case "deleteContact":
                if (!mUsersById.containsKey(sId)) {
                    return status(1, "Unknown user id " + sId);
                }
                if (!u.lBuddies.remove(sId)) {
                    return status(1, sId + " is not a buddy");
                }
                log("  buddies of " + u.sUserId + ": " + u.lBuddies);
                return status(0, "Deleted " + sId);
            case "getUsersGroupsABEPhoneNo": {
                String sText = mParms.getOrDefault("searchstring", "").toLowerCase();
                List<String> lFound = new ArrayList<>();
                for (User o : mUsersById.values()) {
                    if (o.sUserId.toLowerCase().contains(sText) || o.sFullName.toLowerCase().contains(sText)) {
                        lFound.add(o.sUserId + ":" + o.sFullName);
                    }
                }
                log("  search '" + sText + "': " + lFound);
                return status(0, lFound.size() + " found", "matchcount", "" + lFound.size(), "matches", String.join(",", lFound));
            }
            case "sendMessage": {
                User uTo = mUsersById.get(mParms.get("recipient"));
                if (uTo == null) {
                    return status(1, "Unknown recipient " + mParms.get("recipient"));
                }
                Msg m = new Msg();
                m.iSeqNo = iNextSeqNo++;
                m.sFrom = u.sUserId;
                m.sFromName = u.sFullName;
                m.sText = mParms.getOrDefault("message", "");
                uTo.lMessages.add(m);
                log("  stored message " + m.iSeqNo + " for " + uTo.sUserId + " from " + u.sUserId + ": " + m.sText);
                push(uTo, "<event><eventid>4</eventid>" + m.toXML() + "</event>");
                return status(0, "Message " + m.iSeqNo + " sent to " + uTo.sUserId);
            }
            case "changeMessageStatus": {
                int iStatus = Integer.parseInt(mParms.get("status"));
                boolean bSet = Boolean.parseBoolean(mParms.get("set"));
                for (String sSeq : mParms.getOrDefault("seqno", "").split(",")) {
                    Msg m = findMessage(u, sSeq);
                    if (m == null) {
                        return status(1, "No message " + sSeq);
                    }
                    m.iStatus = bSet ? (m.iStatus | iStatus) : (m.iStatus & ~iStatus);
                    log("  message " + m.iSeqNo + " of " + u.sUserId + " status " + m.iStatus);
                    if ((m.iStatus & 4) != 0) {
                        u.lMessages.remove(m);
                        push(u, "<event><eventid>15</eventid><notifydeletetextmessage><seqno>" + m.iSeqNo
                                + "</seqno></notifydeletetextmessage></event>");
                    } else {
                        push(u, "<event><eventid>14</eventid><notifychangetextmessage><seqno>" + m.iSeqNo
                                + "</seqno><status>" + m.iStatus + "</status></notifychangetextmessage></event>");
                    }
                }
                return status(0, "Status changed");
            }
            case "sendMessageResponse": {
                Msg m = findMessage(u, mParms.get("seqno"));
                if (m == null) {
                    return status(1, "No message " + mParms.get("seqno"));
                }
                m.lResponses.add(mParms.get("response"));
                log("  message " + m.iSeqNo + " of " + u.sUserId + " response " + mParms.get("response"));
                return status(0, "Response stored");
            }
            case "ping":
                return status(0, "Pong");
            case "sharedConfig":
            case "manualBYODConfig": {
                String sIP = inaServer.getHostAddress();
                return status(0, sAction + " " + sIP, "serverip", sIP, "servernames", sIP, "isconnected", "true");
            }
            default:
                return status(1, "Unknown form action " + sAction);
        }
    }

    static Msg findMessage(User u, String sSeqNo) {
        for (Msg m : u.lMessages) {
            if (String.valueOf(m.iSeqNo).equals(sSeqNo)) {
                return m;
            }
        }
        return null;
    }

    /** An event answer: the flat name/value pairs, then the operation status. */
    static String status(int iType, String sMessage, String... saNameValues) {
        StringBuilder sb = new StringBuilder("<event><eventid>20</eventid>");
        for (int i = 0; i + 1 < saNameValues.length; i += 2) {
            sb.append('<').append(saNameValues[i]).append('>').append(esc(saNameValues[i + 1]))
              .append("</").append(saNameValues[i]).append('>');
        }
        sb.append("<operationstatus><errormessage>").append(esc(sMessage)).append("</errormessage><type>")
          .append(iType).append("</type></operationstatus></event>");
        if (iType != 0) {
            log("  error: " + sMessage);
        }
        return sb.toString();
    }

    //////////////////////////////// badges ////////////////////////////////
    // The badge signal protocol: a header (signature 0xaeaeaeae, 16-bit code, version, serial,
    // 6-byte MAC) and a body per code. Every signal received is acked with its serial; the
    // stand-in's own signals are numbered per badge from 1.

    static final int iSignalPort = 5002;
    static final int iAudioPortStart = 5100, iAudioPortEnd = 5199;
    static final int siAck = 2, siPing = 3, siTouch = 4, siName = 5, siStartAudio = 7, siEndCall = 9, siHint = 20;
    static final int iVersion = 67211264;
    // After this long without speech the stand-in, which recognizes none, rejects what it heard.
    // It is longer than the second of silence that a badge sends after each PLAY, so the badge
    // has finished playing when the hint comes.
    static final long lSilenceMillis = 2000;
    // A rejected call that the badge has not ended by then is ended by the stand-in.
    static final long lEndCallMillis = 2000;

    static DatagramSocket soSignals;
    static ServerSocket ssAudio;
    static final Map<String, BadgeState> mBadges = new LinkedHashMap<>();
    static final List<BadgeState> lAwaitingTcp = new ArrayList<>();

    static class BadgeState {
        String sMac;
        InetAddress ina;
        int iNextSerial = 1;
        DatagramSocket soAudio;
        int iAudioPort;
        boolean bInCall, bHold, bRejected;
        long lLastSpeech, lRejected;
        int nPackets, nTcpPackets;
        long nBytes;

        String name() {
            return "badge " + sMac + " (" + ina.getHostAddress() + ")";
        }
    }

    static void receiveSignals() {
        byte[] by = new byte[1500];
        while (true) {
            DatagramPacket dp = new DatagramPacket(by, by.length);
            try {
                soSignals.receive(dp);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(by, 0, dp.getLength()));
                if (dis.readInt() != 0xaeaeaeae) {
                    log("signal with a bad signature from " + dp.getAddress().getHostAddress() + " dropped");
                    continue;
                }
                int iCode = dis.readShort();
                dis.readInt();
                int iSerial = dis.readInt();
                byte[] byMac = new byte[6];
                dis.readFully(byMac);
                synchronized (SyvarioServer.class) {
                    handleSignal(iCode, iSerial, hex(byMac), dp.getAddress(), dis);
                }
            } catch (IOException e) {
                log("signals: " + e);
            }
        }
    }

    static void handleSignal(int iCode, int iSerial, String sMac, InetAddress ina, DataInputStream dis) throws IOException {
        BadgeState b = mBadges.get(sMac);
        if (b == null) {
            b = new BadgeState();
            b.sMac = sMac;
            b.iAudioPort = iAudioPortStart + 1 + mBadges.size();
            b.soAudio = new DatagramSocket(new InetSocketAddress(inaServer, b.iAudioPort));
            BadgeState bAudio = b;
            startThread("udp audio " + b.iAudioPort, () -> receiveUdpAudio(bAudio));
            mBadges.put(sMac, b);
        }
        b.ina = ina;
        if (iCode == siAck) {
            return;
        }
        send(b, siAck, iSerial, null);
        if (iCode == siPing) {
            int iState = dis.readShort();
            dis.readInt();
            boolean bDnd = dis.readBoolean();
            byte[] byAp = new byte[6];
            dis.readFully(byAp);
            log("RX ping from " + b.name() + " state " + iState + " AP " + hex(byAp) + (bDnd ? " DND" : ""));
            if (iState == 2) {
                // A first ping: the badge starts its serials again, and so does the stand-in.
                b.iNextSerial = 1;
                endCall(b, null);
                User u = userByMac(sMac);
                if (u != null) {
                    log("  " + b.name() + " is " + u.sLogin);
                    send(b, siName, 0, dos -> {
                        dos.writeUTF(u.sLogin);
                        dos.writeUTF(u.sFullName);
                    });
                }
            }
        } else if (iCode == siTouch) {
            int iTouch = dis.readShort();
            log("RX touch " + iTouch + " from " + b.name());
            if (iTouch == 0) {
                if (b.bInCall) {
                    endCall(b, "call pressed during the call");
                } else {
                    startCall(b, 1);
                    send(b, siHint, 0, dos -> dos.writeUTF("Prompt: whats_your_command"));
                }
            } else if (iTouch == 2) {
                startCall(b, 2);
                b.bHold = true;
            } else if (iTouch == 1 && b.bHold) {
                endCall(b, "call released after the hold");
            } else if (iTouch == 3 && b.bInCall) {
                endCall(b, "DND pressed");
            }
        } else {
            log("RX signal " + iCode + " from " + b.name());
        }
    }

    static void startCall(BadgeState b, int iMode) throws IOException {
        b.bInCall = true;
        b.bHold = false;
        b.bRejected = false;
        b.lLastSpeech = 0;
        b.nPackets = 0;
        b.nTcpPackets = 0;
        b.nBytes = 0;
        lAwaitingTcp.remove(b);
        lAwaitingTcp.add(b);
        log("  call of " + b.name() + " started, " + (iMode == 1 ? "unicast" : "broadcast") + ", audio to port " + b.iAudioPort);
        send(b, siStartAudio, 0, dos -> {
            dos.writeShort(iMode);
            dos.writeShort(1);
            dos.writeShort(1);
            dos.write(inaServer.getAddress());
            dos.writeShort(b.iAudioPort);
            dos.writeShort(1);
            dos.writeBoolean(true);
        });
    }

    static void endCall(BadgeState b, String sWhy) throws IOException {
        if (!b.bInCall) {
            return;
        }
        b.bInCall = false;
        b.bHold = false;
        lAwaitingTcp.remove(b);
        log("  call of " + b.name() + " ended (" + sWhy + "): audio " + b.nPackets + " UDP packets, "
                + b.nTcpPackets + " TCP packets, " + b.nBytes + " bytes");
        send(b, siEndCall, 0, null);
    }

    interface Body {
        void write(DataOutputStream dos) throws IOException;
    }

    /** Sends a signal to the badge; iSerial 0 takes the badge's next serial. */
    static void send(BadgeState b, int iCode, int iSerial, Body body) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(0xaeaeaeae);
        dos.writeShort(iCode);
        dos.writeInt(iVersion);
        dos.writeInt(iSerial != 0 ? iSerial : b.iNextSerial++);
        for (int i = 0; i < 12; i += 2) {
            dos.writeByte(Integer.parseInt(b.sMac.substring(i, i + 2), 16));
        }
        if (body != null) {
            body.write(dos);
        }
        byte[] by = bos.toByteArray();
        soSignals.send(new DatagramPacket(by, by.length, b.ina, iSignalPort));
        if (iCode != siAck) {
            log("TX signal " + iCode + " to " + b.name());
        }
    }

    static User userByMac(String sMac) {
        for (User u : mUsersById.values()) {
            if (sMac.equalsIgnoreCase(u.sMac)) {
                return u;
            }
        }
        return null;
    }

    static void receiveUdpAudio(BadgeState b) {
        byte[] by = new byte[2000];
        while (true) {
            DatagramPacket dp = new DatagramPacket(by, by.length);
            try {
                b.soAudio.receive(dp);
            } catch (IOException e) {
                return;
            }
            synchronized (SyvarioServer.class) {
                b.nPackets++;
                audio(b, by, dp.getLength());
            }
        }
    }

    /** A TCP audio connection belongs to the badge whose call has waited longest for one. */
    static void acceptTcpAudio() {
        while (true) {
            Socket so;
            try {
                so = ssAudio.accept();
            } catch (IOException e) {
                return;
            }
            BadgeState b;
            synchronized (SyvarioServer.class) {
                b = lAwaitingTcp.isEmpty() ? null : lAwaitingTcp.remove(0);
            }
            log("TCP audio connection from " + so.getRemoteSocketAddress() + (b == null ? " for no call" : " for " + b.name()));
            startThread("tcp audio", () -> receiveTcpAudio(b, so));
        }
    }

    static void receiveTcpAudio(BadgeState b, Socket so) {
        try (DataInputStream dis = new DataInputStream(so.getInputStream())) {
            byte[] by = new byte[65536];
            while (true) {
                int n = dis.readUnsignedShort();
                dis.readFully(by, 0, n);
                if (b != null) {
                    synchronized (SyvarioServer.class) {
                        b.nTcpPackets++;
                        audio(b, by, n);
                    }
                }
            }
        } catch (IOException e) {
            log("TCP audio connection " + so.getRemoteSocketAddress() + " closed");
        }
    }

    /** One audio packet: an RTP header (first byte 0x80) or the 4-byte VRTP one, then 16-bit samples. */
    static void audio(BadgeState b, byte[] by, int n) {
        int iHeader = (by[0] & 0xff) == 0x80 ? 12 : 4;
        b.nBytes += Math.max(0, n - iHeader);
        for (int i = iHeader; i < n; i++) {
            if (by[i] != 0) {
                b.lLastSpeech = System.currentTimeMillis();
                return;
            }
        }
    }

    static void watchCalls() {
        while (true) {
            try {
                Thread.sleep(100);
                synchronized (SyvarioServer.class) {
                    long lNow = System.currentTimeMillis();
                    for (BadgeState b : mBadges.values()) {
                        if (!b.bInCall || b.bHold) {
                            continue;
                        }
                        if (!b.bRejected && b.lLastSpeech != 0 && lNow - b.lLastSpeech > lSilenceMillis) {
                            b.bRejected = true;
                            b.lRejected = lNow;
                            log("  audio of " + b.name() + " stopped: " + b.nPackets + " UDP packets, " + b.nTcpPackets
                                    + " TCP packets, " + b.nBytes + " bytes; no speech recognized");
                            send(b, siHint, 0, dos -> dos.writeUTF("REJECTED"));
                        } else if (b.bRejected && lNow - b.lRejected > lEndCallMillis) {
                            endCall(b, "rejected call not ended by the badge");
                        }
                    }
                }
            } catch (Exception e) {
                log("calls: " + e);
            }
        }
    }

    //////////////////////////////// comet ////////////////////////////////

    // The comet side holds a long-poll request open until there are events for its user, or this
    // long has passed.
    static final long lCometHoldMillis = 25000;
    // The user whose phone registered last through the VCG: a comet client that has no user yet
    // is pushed that user's login.
    static User uLastPhone;

    static void push(User u, String sEvent) {
        u.lPending.add(sEvent);
        SyvarioServer.class.notifyAll();
    }

    static synchronized String cometLogin() throws InterruptedException {
        long lEnd = System.currentTimeMillis() + lCometHoldMillis;
        while (uLastPhone == null && System.currentTimeMillis() < lEnd) {
            SyvarioServer.class.wait(Math.max(1, lEnd - System.currentTimeMillis()));
        }
        if (uLastPhone == null) {
            return "";
        }
        User u = uLastPhone;
        // A new session: what was waiting for an earlier one is dropped.
        u.lPending.clear();
        log("comet: login of " + u.sUserId + " pushed");
        return "<event><eventid>10</eventid><loginuser><username>" + u.sUserId + "</username><login>" + u.sLogin
                + "</login><password>" + u.sEncPassword + "</password><fullname>" + esc(u.sFullName)
                + "</fullname><site></site><sitename></sitename><authrequired>true</authrequired></loginuser></event>";
    }

    static synchronized String comet(User u) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + lCometHoldMillis;
        while (u.lPending.isEmpty() && System.currentTimeMillis() < lEnd) {
            SyvarioServer.class.wait(Math.max(1, lEnd - System.currentTimeMillis()));
        }
        String sEvents = String.join("", u.lPending);
        if (!u.lPending.isEmpty()) {
            log("comet: " + u.lPending.size() + " events pushed to " + u.sUserId);
        }
        u.lPending.clear();
        return sEvents;
    }

    //////////////////////////////// VCG ////////////////////////////////
    // The phone gateway, on a line protocol of the call-library stand-in's own (stubs/abuseragent.c):
    // REGISTER <mac> <ap mac> <ip>, CALL, HANGUP, DND, DIAL <digits>, AUDIO <n> and n bytes from
    // the phone; STATE <n>, NAME <user>\t<full name>, HINT <text> to it.

    static final int iVcgPort = 5070;

    static void acceptPhones(ServerSocket ss) {
        while (true) {
            try {
                Socket so = ss.accept();
                startThread("phone", () -> servePhone(so));
            } catch (IOException e) {
                return;
            }
        }
    }

    static String readLine(DataInputStream dis) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = dis.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    static void servePhone(Socket so) {
        String sMac = "?";
        boolean bActive = false;
        long nAudio = 0;
        try (DataInputStream dis = new DataInputStream(so.getInputStream());
             OutputStream os = so.getOutputStream()) {
            while (true) {
                String sLine = readLine(dis);
                String[] sa = sLine.split(" ");
                String sReply = "";
                if (sa[0].equals("REGISTER")) {
                    sMac = sa[1].toLowerCase();
                    User u;
                    synchronized (SyvarioServer.class) {
                        u = userByMac(sMac);
                        if (u != null) {
                            uLastPhone = u;
                            SyvarioServer.class.notifyAll();
                        }
                    }
                    log("VCG: phone " + sMac + " (" + so.getInetAddress().getHostAddress() + ", AP " + sa[2] + ") registered"
                            + (u == null ? ", unknown MAC: no user" : " as " + u.sLogin));
                    sReply = "STATE 2\n" + (u == null ? "" : "NAME " + u.sLogin + "\t" + u.sFullName + "\n") + "STATE 3\n";
                } else if (sa[0].equals("CALL")) {
                    bActive = true;
                    nAudio = 0;
                    log("VCG: call from phone " + sMac);
                    sReply = "STATE 4\n";
                } else if (sa[0].equals("AUDIO")) {
                    int n = Integer.parseInt(sa[1]);
                    dis.skipBytes(n);
                    if (nAudio == 0) {
                        log("VCG: audio from phone " + sMac);
                    }
                    nAudio += n;
                } else if (sa[0].equals("DND") || sa[0].equals("HANGUP")) {
                    log("VCG: " + sa[0] + " from phone " + sMac + (bActive ? ", call ended: audio " + nAudio + " bytes" : ""));
                    if (bActive) {
                        sReply = "STATE 3\n";
                    }
                    bActive = false;
                } else {
                    log("VCG: " + sLine + " from phone " + sMac);
                }
                os.write(sReply.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (IOException e) {
            log("VCG: phone " + sMac + " disconnected");
        }
    }

    //////////////////////////////// helpers ////////////////////////////////

    static String hex(byte[] by) {
        StringBuilder sb = new StringBuilder();
        for (byte b : by) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha1Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
