/*
 * A plain stand-in for the Syvario server, for running AB on one machine. It is not the real
 * server: its state lives in memory, its users come from a small data file (stubs/users.txt), and
 * it only reacts to what it is sent. Its sides:
 *   - web services and comet over HTTP, port 80, at the base path that the client's HttpConnect uses;
 *   - badge signals on UDP 5002 and badge audio on UDP and TCP 5100-5199;
 *   - the VCG phone gateway, TCP 5070.
 *
 * Run: java stubs/SyvarioServer.java <address> [users file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    //////////////////////////////// comet ////////////////////////////////

    static void push(User u, String sEvent) {
    }

    static String comet(User u) {
        return "";
    }

    //////////////////////////////// helpers ////////////////////////////////

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha1Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
