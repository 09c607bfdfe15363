package ab;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built program, or the stand-in server, as a separate process from the run folder.
 */
public class AbProcess {

    /**
     * Taken from the run.dir property, default target/run, and made absolute so it does not depend
     * on the test's working folder.
     */
    public static final File fRunDir = new File(System.getProperty("run.dir", "target/run")).getAbsoluteFile();

    private final Process p;
    private final File fOut;

    private AbProcess(List<String> lCmd) throws Exception {
        // stderr is merged into stdout, and both go to this file, which output() reads back.
        fOut = File.createTempFile("abrun", ".log");
        fOut.deleteOnExit();
        p = new ProcessBuilder(lCmd).directory(fRunDir).redirectErrorStream(true)
                .redirectOutput(fOut).start();
    }

    /** java -jar ab.jar with the given arguments. */
    public static AbProcess start(String... saArgs) throws Exception {
        return java("-jar", "ab.jar", saArgs);
    }

    /** java -jar ab.jar with the arguments of a test's mode, then those of the run. */
    public static AbProcess start(String[] saMode, String... saMore) throws Exception {
        // The mode's arguments come first, then the run's.
        List<String> l = new ArrayList<String>(Arrays.asList(saMode));
        l.addAll(Arrays.asList(saMore));
        return start(l.toArray(new String[0]));
    }

    /** java [saJava...] [saArgs...] from the run folder. */
    public static AbProcess java(String sFirst, String sSecond, String... saArgs) throws Exception {
        List<String> l = new ArrayList<String>();
        // The java of the JVM running the tests.
        l.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        l.add(sFirst);
        l.add(sSecond);
        l.addAll(Arrays.asList(saArgs));
        return new AbProcess(l);
    }

    /** The stand-in Syvario server from stubs/, on 127.0.0.1, once it is listening. */
    public static AbProcess server() throws Exception {
        // The stubs folder sits two levels above the run folder.
        File fStubs = new File(fRunDir, "../../stubs").getCanonicalFile();
        // java launches the .java source file directly, with the address and users file as its
        // arguments.
        AbProcess p = java(new File(fStubs, "SyvarioServer.java").getPath(), "127.0.0.1",
                new File(fStubs, "users.txt").getPath());
        p.waitForOutput("web services on", 60);
        return p;
    }

    /** Writes a command file into a temporary folder and gives its path. */
    public static String cmdFile(String... saLines) throws Exception {
        File f = File.createTempFile("abcmd", ".cmd");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(saLines));
        return f.getPath();
    }

    /** Writes a WAV as CWavFileMgr reads it: 44-byte header, 8 kHz 16-bit mono, nSamples of a tone. */
    public static File toneWav(File f, int nSamples) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
        dos.writeBytes("RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 2 per
        // sample, so 8000 samples give 16036.
        dos.writeInt(Integer.reverseBytes(36 + 2 * nSamples));
        dos.writeBytes("WAVEfmt ");
        dos.writeInt(Integer.reverseBytes(16));
        // DataOutputStream writes big-endian while WAV fields are little-endian. The two packed
        // constants are already in file order: format 1 and 1 channel, then block align 2 and 16
        // bits.
        dos.writeInt(0x01000100);
        dos.writeInt(Integer.reverseBytes(8000));
        // Byte rate: 8000 samples a second times 2 bytes.
        dos.writeInt(Integer.reverseBytes(16000));
        dos.writeInt(0x02001000);
        dos.writeBytes("data");
        dos.writeInt(Integer.reverseBytes(2 * nSamples));
        for (int i = 0; i < nSamples; i++) {
            // A 440 Hz sine peaking at 4000.
            dos.writeShort(Short.reverseBytes((short) (4000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
        }
        Files.write(f.toPath(), bos.toByteArray());
        return f;
    }

    /** Fails unless sText holds the parts in this order. */
    public static void assertInOrder(String sText, String... saParts) {
        int i = 0;
        for (String s : saParts) {
            // Each search starts after the end of the previous match, so parts may not overlap.
            int j = sText.indexOf(s, i);
            if (j < 0) {
                throw new AssertionError("no '" + s + "' after position " + i + " in:\n" + sText);
            }
            i = j + s.length();
        }
    }

    /** Waits for the end; returns the exit code, or fails when it takes longer than nSeconds. */
    public int waitFor(int nSeconds) throws Exception {
        // On timeout the process is stopped before failing, so it does not outlive the test.
        if (!p.waitFor(nSeconds, TimeUnit.SECONDS)) {
            stop();
            throw new AssertionError("still running after " + nSeconds + " s:\n" + output());
        }
        return p.exitValue();
    }

    /** Waits until the output holds sText, or fails after nSeconds. */
    public void waitForOutput(String sText, int nSeconds) throws Exception {
        long lEnd = System.currentTimeMillis() + nSeconds * 1000L;
        while (!output().contains(sText)) {
            // A process that has exited fails at once, unless its last output holds the text.
            if (System.currentTimeMillis() > lEnd || !p.isAlive() && !output().contains(sText)) {
                throw new AssertionError("no '" + sText + "' in:\n" + output());
            }
            Thread.sleep(100);
        }
    }

    public String output() throws Exception {
        return new String(Files.readAllBytes(fOut.toPath()), "UTF-8");
    }

    public void stop() throws Exception {
        p.destroy();
        // destroy first; only a process still running after 5 s is killed forcibly.
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
    }
}
