package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Badge mode against the stand-in server, and the prompt player.
 */
public class BadgeJobTest {

    /**
     * Started once for the whole class and stopped after the last test; its output keeps growing
     * across tests, so the assertions only look for lines in order.
     */
    static AbProcess server;
    /**
     * Passed to the badge as -dir with a trailing slash; the command files and CSVs are written
     * here and named by the file name alone.
     */
    static File fDir;

    @BeforeClass
    public static void start() throws Exception {
        server = AbProcess.server();
        fDir = Files.createTempDirectory("abbadge").toFile();
        // A name of its own, since the badge keeps the WAVs it builds in the temp folder.
        AbProcess.toneWav(new File(fDir, "tone" + System.nanoTime() + ".wav"), 8000);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns the one tone file that start() made. The name carries a nanoTime suffix, so it is
     * found by its prefix.
     */
    private static String wav() {
        return fDir.list((d, s) -> s.startsWith("tone"))[0];
    }

    /**
     * Arguments in saMore come after the defaults. In failsOverToTheSecondServer a second
     * -ipServer therefore follows the default one, and the log shows that the later value is the
     * one used.
     */
    private static AbProcess badge(String sIP, String sCsv, String... saMore) throws Exception {
        String[] sa = { "-badge", "-ipServer", "127.0.0.1", "-ip", sIP, "-dir", fDir.getPath() + "/", "-csv", sCsv,
                "-genieWait", "1" };
        return AbProcess.start(sa, saMore);
    }

    @Test
    public void badgeRunsEveryStepToExitZero() throws Exception {
        Files.write(new File(fDir, "badge.cmd").toPath(), ("CALL wait 1\nPLAY " + wav()
                + "\nUNTIL signal EndCall wait 15\nAP 0a0b0c0d0e0f\nGENIE " + wav() + "\nDND wait 1\n").getBytes());
        AbProcess p = badge("127.0.0.2", "badge.csv", "-cmd", "badge.cmd");
        // The process output is the failure message, so a wrong exit code shows what the badge
        // printed.
        assertEquals(p.output(), 0, p.waitFor(90));

        String sCsv = new String(Files.readAllBytes(new File(fDir, "badge.csv").toPath()));
        // The first PLAY and the GENIE each give a NO_ACTUAL row for the tone file, and the GENIE
        // row carries the server's REJECTED hint; no row may hold ,error,.
        AbProcess.assertInOrder(sCsv, "127.0.0.2,null,start", "until,SIGNAL EndCall", "none,,0,,NO_ACTUAL," + wav(),
                "none,REJECTED,0,,NO_ACTUAL," + wav(), "127.0.0.2,null,stop");
        assertFalse(sCsv, sCsv.contains(",error,"));
        AbProcess.assertInOrder(server.output(), "RX ping from badge 0009ef000002 (127.0.0.2) state 2", "(127.0.0.2) is ann",
                "RX touch 0", "started, unicast", "audio of badge 0009ef000002 (127.0.0.2) stopped: 100 UDP packets",
                "ended (rejected call not ended by the badge)", "(127.0.0.2) state 3 AP 0a0b0c0d0e0f", "RX touch 0",
                "100 UDP packets, 0 TCP packets, 32000 bytes; no speech",
                "RX touch 3", "ended (DND pressed)", "state 3 AP 0a0b0c0d0e0f DND");
    }

    @Test
    public void tcpAudioAndCycles() throws Exception {
        Files.write(new File(fDir, "tcp.cmd").toPath(), ("CALL wait 1\nPLAY " + wav() + " wait 4\n").getBytes());
        // With -cycles 2 the CALL/PLAY script runs twice, so two REJECTED rows and two ended (DND
        // pressed) lines are expected; -usetcp makes the server report 0 UDP packets.
        AbProcess p = badge("127.0.0.3", "tcp.csv", "-cmd", "tcp.cmd", "-usetcp", "-cycles", "2");
        assertEquals(p.output(), 0, p.waitFor(90));

        String sCsv = new String(Files.readAllBytes(new File(fDir, "tcp.csv").toPath()));
        AbProcess.assertInOrder(sCsv, "start", "none,REJECTED", "none,REJECTED", "stop");
        AbProcess.assertInOrder(server.output(), "TCP audio connection from /127.0.0.3", "for badge 0009ef000003 (127.0.0.3)",
                "(127.0.0.3) stopped: 0 UDP packets", "(127.0.0.3) ended (DND pressed)",
                "for badge 0009ef000003 (127.0.0.3)", "(127.0.0.3) ended (DND pressed)");
    }

    @Test
    public void failsOverToTheSecondServer() throws Exception {
        Files.write(new File(fDir, "dnd.cmd").toPath(), "DND wait 1\n".getBytes());
        AbProcess p = badge("127.0.0.4", "failover.csv", "-cmd", "dnd.cmd", "-ipServer", "127.0.0.66", "-ipServer2", "127.0.0.1");
        assertEquals(p.output(), 0, p.waitFor(90));
        AbProcess.assertInOrder(p.output(), "Current Server is 127.0.0.66", "Too many retries", "Current Server is 127.0.0.1",
                "Starting command");
        assertTrue(new String(Files.readAllBytes(new File(fDir, "failover.csv").toPath()))
                .contains("error,link Failed - Timeout - no ACKs received from Server."));
    }

    @Test
    public void promptPlayerPlaysToTheBadge() throws Exception {
        InetAddress ina = InetAddress.getByName("127.0.0.9");
        try (DatagramSocket soSignals = new DatagramSocket(new InetSocketAddress(ina, 5002));
             DatagramSocket soAudio = new DatagramSocket(new InetSocketAddress(ina, 5200))) {
            soSignals.setSoTimeout(20000);
            soAudio.setSoTimeout(20000);
            AbProcess p = AbProcess.java("-cp", "ab.jar", "server.AudioServer", new File(fDir, wav()).getPath(),
                    "127.0.0.9", "0009ef000009");

            assertEquals(BadgeSignal.siStartAudio, signalCode(soSignals));
            int nAudio = 0;
            byte[] by = new byte[2000];
            DatagramPacket dp = new DatagramPacket(by, by.length);
            // The 20 s wait only covers the first packet; after that, a 500 ms gap ends the loop
            // once the audio stops.
            soAudio.setSoTimeout(500);
            try {
                while (true) {
                    soAudio.receive(dp);
                    nAudio += dp.getLength() - 4;
                }
            } catch (java.net.SocketTimeoutException e) {
            }
            // The tone's 8000 samples, 2 bytes each, after the 4-byte VRTP headers.
            assertEquals(16000, nAudio);
            assertEquals(BadgeSignal.siEndCall, signalCode(soSignals));
            assertEquals(0, p.waitFor(20));
        }
    }

    /**
     * Reads one signal datagram, checks its leading signature int and returns the short code that
     * follows it.
     */
    private static int signalCode(DatagramSocket so) throws Exception {
        byte[] by = new byte[500];
        DatagramPacket dp = new DatagramPacket(by, by.length);
        so.receive(dp);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(by, 0, dp.getLength()));
        assertEquals(Signal.iSignalSignature, dis.readInt());
        return dis.readShort();
    }
}
