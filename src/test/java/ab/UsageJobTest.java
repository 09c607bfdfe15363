/*
 * Runs the client as a process with argument lists a user might type and checks its exit code and
 * printed text: usage and per-mode help, rejected arguments, and the MAC helper both as a
 * command-line program and as a class.
 */
package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Usage, help, argument checks and the MAC tool, run as the user runs them.
 */
public class UsageJobTest {

    /**
     * The output is the assertion message, so a wrong exit code shows what was printed; it is
     * returned for the content checks.
     */
    private static String run(int iExpectedExit, String... saArgs) throws Exception {
        AbProcess p = AbProcess.start(saArgs);
        assertEquals(p.output(), iExpectedExit, p.waitFor(30));
        return p.output();
    }

    @Test
    public void usageAndHelp() throws Exception {
        assertTrue(run(1, "-?").contains("usage:"));
        assertTrue(run(1).contains("[-help badge]"));
        assertTrue(run(1, "-help", "badge").contains("CALL"));
        assertTrue(run(1, "-help", "http").contains("GETBUDDIES"));
    }

    @Test
    public void badArgumentsEndWithExitOne() throws Exception {
        assertTrue(run(1, "-bogus").contains("Unknown argument: -bogus"));
        assertTrue(run(1, "-mac", "0009aa000001").contains("-mac must start with 0009ef"));
        assertTrue(run(1, "-http", "-user", "u").contains("-password required with -http"));
        assertTrue(run(1, "-phone", "-mac", "aaaa00000001").contains("-vcg required with -phone"));
        assertTrue(run(1, "-comet", "-vcg", "127.0.0.1", "-mac", "abcd00000001").contains("-mac required and must start with aaaa"));
    }

    @Test
    public void macTool() throws Exception {
        AbProcess p = AbProcess.java("-cp", "ab.jar", "ab.MACAddr", "0009ef0000ff", "2");
        assertEquals(0, p.waitFor(30));
        assertTrue(p.output(), p.output().contains("0009ef000101"));
        // 0009ef0000ff plus 2 carries into the next byte, 0xff + 2 = 0x101, giving 0009ef000101,
        // and ma itself stays unchanged.
        MACAddr ma = MACAddr.fromHexString("0009ef0000ff");
        assertEquals("0009ef000101", ma.increment(2).toHexString());
        assertEquals("0009ef0000ff", ma.toHexString());
        // Incrementing the value from an empty string must not throw; its result is not checked.
        MACAddr.fromHexString("").increment(1);
        assertTrue(new MACAddr().isNull());
    }
}
