package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Phone and comet modes through the call-library stand-in and the stand-in's VCG.
 */
public class PhoneCometJobTest {

    static AbProcess server;
    static File fDir;

    @BeforeClass
    public static void start() throws Exception {
        server = AbProcess.server();
        // Command files, WAV files and the log folder are written here; -dir passes it to the
        // client with a trailing slash.
        fDir = Files.createTempDirectory("abphone").toFile();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static AbProcess phone(String sMode, String sMac, String sCmd, String... saMore) throws Exception {
        String[] sa = { sMode, "-mac", sMac, "-vcg", "127.0.0.1", "-ipServer", "127.0.0.1", "-ip", "127.0.0.5",
                "-dir", fDir.getPath() + "/", "-cmd", sCmd };
        return AbProcess.start(sa, saMore);
    }

    @Test
    public void phoneCallsPlaysAndHangsUp() throws Exception {
        // The nanosecond clock makes the WAV name differ between runs in the shared temporary
        // directory.
        String sWav = "phone" + System.nanoTime() + ".wav";
        AbProcess.toneWav(new File(fDir, sWav), 4000);
        Files.write(new File(fDir, "phone.cmd").toPath(), ("CALL wait 1\nPLAY " + sWav + " wait 2\nDND wait 1\n").getBytes());
        File fLogDir = new File(fDir, "phonelog");
        fLogDir.mkdir();
        AbProcess p = phone("-phone", "aaaa00000001", "phone.cmd", "-phoneLogDir", fLogDir.getPath());
        // The output is the assertion message, so a wrong exit code shows what the client printed.
        assertEquals(p.output(), 0, p.waitFor(60));

        AbProcess.assertInOrder(server.output(), "VCG: phone aaaa00000001 (127.0.0.5, AP 010203040506) registered as bob",
                "VCG: call from phone aaaa00000001", "VCG: audio from phone aaaa00000001",
                // The tone and the second of silence that PLAY adds.
                "VCG: DND from phone aaaa00000001, call ended: audio 24000 bytes");
        // The client's own log in -phoneLogDir must show the same exchange from its side:
        // register, the name reply, the call, the bytes streamed and DND.
        AbProcess.assertInOrder(new String(Files.readAllBytes(new File(fLogDir, "abUserAgent.log").toPath())),
                "TX REGISTER aaaa00000001", "RX NAME bob", "TX CALL", "streamed 24000 bytes", "TX DND");
    }

    @Test
    public void unknownPhoneIsNotLoggedIn() throws Exception {
        Files.write(new File(fDir, "call.cmd").toPath(), "CALL\n".getBytes());
        // This MAC has no user, so the server reports an unknown MAC and the client refuses CALL
        // with exit code 1.
        AbProcess p = phone("-phone", "eeee00000077", "call.cmd");
        assertEquals(1, p.waitFor(60));
        assertTrue(p.output(), p.output().contains("In -phone or -comet mode while the user is not logged in"));
        assertTrue(server.output().contains("phone eeee00000077 (127.0.0.5, AP 010203040506) registered, unknown MAC"));
    }

    @Test
    public void cometLogsInFromThePushAndGetsItsOwnMessage() throws Exception {
        Files.write(new File(fDir, "http.cmd").toPath(), "GETBUDDIES\nSEARCH cat\nSENDTEXT u-bob hello_me\n".getBytes());
        // SENDTEXT goes to u-bob, the user named by the comet login, so the message returns to
        // this same client over its comet connection.
        AbProcess p = phone("-comet", "aaaa00000001", "http.cmd", "-httpwait", "200");
        p.waitForOutput("-http repeat # 1", 60);
        // The status change is printed after the pushed message has been handled, so waiting for
        // it lets the whole round trip finish before stopping.
        p.waitForOutput("Status Changed : 1", 10);
        p.stop();

        // Each thread's lines are ordered against each other only: the comet receive loop, the
        // command thread and the message dispatcher.
        AbProcess.assertInOrder(linesOf(p.output(), " HttpCometConnection - "), "Comet Login [User: u-bob]",
                "Comet IncomingMessage [SeqNo: ", "Comet NotifyChangeMessageStatus");
        AbProcess.assertInOrder(linesOf(p.output(), "[CometPush]"), "-comet: serverPushLogin", "==>> 0 buddies",
                "==>> 1 found", "sent to u-bob");
        AbProcess.assertInOrder(linesOf(p.output(), "[Message Dispatcher]"), "In AddMessage.Dispatch() Seq#",
                "handleIncomingMessage]", "Status Changed : 1");
        AbProcess.assertInOrder(server.output(), "registered as bob", "comet: login of u-bob pushed", "getBuddies from u-bob (authenticated)",
                "for u-bob from u-bob: hello_me", "comet: 1 events pushed to u-bob", "of u-bob status 1");
    }

    /**
     * Keeps only the output lines that contain sTag, joined again with newlines, so one thread's
     * lines can be checked in order without the other threads' lines in between.
     */
    private static String linesOf(String sOutput, String sTag) {
        return Arrays.stream(sOutput.split("\n")).filter(s -> s.contains(sTag)).collect(Collectors.joining("\n"));
    }
}
