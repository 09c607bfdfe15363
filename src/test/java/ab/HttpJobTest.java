/*
 * Runs the client in -http mode as separate processes against a server process shared by the
 * class, and checks the printed lines of both sides in order. One test sends every command once,
 * and another checks that a wrong password ends with exit code 1 and never appears in the echoed
 * arguments. A third calls ApplicationBean in this JVM to see a corrupted encrypted password
 * refused before the correct one is accepted, then checks that -noauth leaves a request
 * unauthenticated.
 */
package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syvario.common.ApplicationBean;
import syvario.common.SyvarioProfile;

/**
 * HTTP mode against the stand-in server.
 */
public class HttpJobTest {

    static AbProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AbProcess.server();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void onePassOfEveryCommand() throws Exception {
        String sCmd = AbProcess.cmdFile("# every command", "GETBUDDIES", "ADDBUDDY u-cat", "GETBUDDIES",
                "SEARCH bob", "SENDTEXT u-bob hello", "DELETEBUDDY u-cat", "DELETECONTACT u-zed",
                "MANUALBYODCONFIG", "SHAREDCONFIG");
        AbProcess p = AbProcess.start("-http", "-ipServer", "127.0.0.1", "-user", "ann", "-password", "ann1",
                "-cmd", sCmd, "-httpwait", "50");
        // Stop once the first repeat marker appears, so the checks below see a single pass of the
        // command list.
        p.waitForOutput("-http repeat # 1", 60);
        p.stop();

        // The replies follow the command order: GETBUDDIES before and after ADDBUDDY gives 0 and
        // then 1 buddies, and DELETECONTACT of an id that is no user fails.
        AbProcess.assertInOrder(p.output(), "-http test userid u-ann", "==>> 0 buddies", "==>> Added u-cat", "==>> 1 buddies",
                "==>> 1 found", "==>> Message 1 sent to u-bob", "==>> Deleted u-cat", "==>> Unknown user id u-zed",
                "==>> manualBYODConfig 127.0.0.1", "==>> sharedConfig 127.0.0.1");
        AbProcess.assertInOrder(server.output(), "validateLogin ann: logged in as u-ann", "getBuddies from u-ann (authenticated)",
                "buddies of u-ann: [u-cat]", "search 'bob': [u-bob:Bob Baker]", "stored message 1 for u-bob from u-ann: hello",
                "buddies of u-ann: []", "error: Unknown user id u-zed", "sharedConfig from u-ann");
    }

    @Test
    public void wrongPasswordEndsWithExitOne() throws Exception {
        AbProcess p = AbProcess.start("-http", "-ipServer", "127.0.0.1", "-user", "ann", "-password", "nope",
                "-cmd", AbProcess.cmdFile("GETBUDDIES"));
        assertEquals(1, p.waitFor(30));
        assertTrue(p.output(), p.output().contains("FAILURE: validateLogin -- Invalid login name or password"));
        // The password may show only as asterisks in the echoed command line, and its real value
        // nowhere in the output.
        assertTrue(p.output(), p.output().contains("-password **** -cmd") && !p.output().contains("nope"));
    }

    @Test
    public void digestIsCheckedAndNoAuthSendsNone() throws Exception {
        // Logs in through the library to get the encrypted password the server returned, then sets
        // the profile state by hand so the next requests are signed with a chosen value.
        SyvarioProfile.init("127.0.0.1");
        ApplicationBean ab = ApplicationBean.getInstance();
        Hashtable ht = ab.validateLogin("cat", "cat1");
        String sEncPassword = (String) ht.get("encpassword");

        // Appending one character changes the value the request digest is built from, so
        // getBuddies comes back with the authentication error instead of a buddy count.
        SyvarioProfile.getInstance().changeState("u-cat", "cat", sEncPassword + "x", "", "", "", true);
        assertEquals("Authentication failed", ((Hashtable) ab.getBuddies().get("operationstatus")).get("errormessage"));

        // With the returned value restored, the same call succeeds and the server logs it as
        // authenticated.
        SyvarioProfile.getInstance().changeState("u-cat", "cat", sEncPassword, "", "", "", true);
        assertEquals("0 buddies", ((Hashtable) ab.getBuddies().get("operationstatus")).get("errormessage"));
        assertTrue(server.output().contains("getBuddies from u-cat (authenticated)"));

        // With -noauth, the server must log this user's request as carrying no authentication
        // data.
        AbProcess p = AbProcess.start("-http", "-noauth", "-ipServer", "127.0.0.1", "-user", "dan", "-password", "dan1",
                "-cmd", AbProcess.cmdFile("GETBUDDIES"));
        p.waitForOutput("==>> 0 buddies", 30);
        p.stop();
        assertTrue(server.output().contains("getBuddies from u-dan (no authentication)"));
    }
}
