/*
 * Checks the rules behind badge mode without running a process. Signals are written to bytes and
 * read back, including a hint built by hand, and a changed first byte makes the read return null.
 * Command lines are parsed into CmdBadge, or refused with exact messages. Recognition results are
 * reduced to names, and the WAV that CWavFileMgr builds from joined files is checked header,
 * samples and trailing silence. Arguments.parse is called inside the tests, so the argument state
 * depends on which test ran last.
 */
package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules under badge mode: the signal wire format, command keywords and the WAV that PLAY sends.
 */
public class BadgeRulesTest {

    private static final MACAddr ma = MACAddr.fromHexString("0009ef000002");

    private static byte[] bytes(Signal s) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        s.write(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    private static Signal read(byte[] by) throws Exception {
        return BadgeSignal.read(null, new DataInputStream(new ByteArrayInputStream(by)), InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void signalsCrossTheWireBothWays() throws Exception {
        InetAddress inaOther = InetAddress.getByName("127.0.0.1");
        // The first constructor argument, 2, is the broadcast mode that the read-back signal must
        // report.
        AudioSettings as = new AudioSettings.AS4(2, 1, 1, new InetAddress[] { inaOther }, new int[] { 50000 }, 1);
        byte[] by = bytes(new BadgeSignal.StartAudioSignal(null, 7, ma, inaOther, as));
        // Signature, code, version, serial, MAC, then the audio settings.
        assertEquals(4 + 2 + 4 + 4 + 6 + 2 + 2 + 2 + 4 + 2 + 2 + 1, by.length);

        BadgeSignal.StartAudioSignal sa = (BadgeSignal.StartAudioSignal) read(by);
        assertEquals(7, sa.getSerialNo());
        assertEquals(ma.toHexString(), sa.getMACAddr().toHexString());
        assertEquals(as.toString(), sa.as.toString());
        assertEquals(2, sa.as.iBroadcastMode);
        InetAddress ina6 = InetAddress.getByName("::1");
        AudioSettings as6 = new AudioSettings.AS6(1, 1, 1, new InetAddress[] { ina6 }, new int[] { 50001 }, 1);
        // The IPv6 settings use AS6 and are read with the IPv6 address as the sender, so both
        // address families round-trip.
        byte[] by6 = bytes(new BadgeSignal.StartAudioSignal(null, 8, ma, ina6, as6));
        assertEquals(as6.toString(), ((BadgeSignal.StartAudioSignal) BadgeSignal.read(null,
                new DataInputStream(new ByteArrayInputStream(by6)), ina6)).as.toString());

        // A hint as the server sends it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(0xaeaeaeae);
        dos.writeShort(BadgeSignal.siHint);
        // Version, then serial: the serial read back must be 3.
        dos.writeInt(1);
        dos.writeInt(3);
        ma.write(dos);
        dos.writeUTF("REJECTED");
        BadgeSignal.HintSignal hs = (BadgeSignal.HintSignal) read(bos.toByteArray());
        assertEquals("REJECTED", hs.sHint);
        assertEquals(3, hs.getSerialNo());

        byte[] byBad = bos.toByteArray();
        // Only the first signature byte changes, and that is enough for read to return null
        // instead of a signal.
        byBad[0] = 0x12;
        assertNull(read(byBad));
    }

    private static void assertRefused(String sLine, String sMessage) {
        try {
            CmdBadge.build(sLine, 1, "t.cmd");
            fail("accepted: " + sLine);
        } catch (ABException e) {
            assertEquals(sMessage, e.getMessage());
        }
    }

    @Test
    public void commandKeywords() {
        // if InCall is stored as the state name Active, and reply no becomes 0.
        CmdBadge cb = CmdBadge.build("call if InCall wait 3 reply no", 1, "t.cmd");
        assertEquals("Active", cb.getIfState());
        assertEquals(3, cb.getWaitSeconds());
        assertEquals(0, cb.getReply());
        CmdBadge cbUntil = CmdBadge.build("UNTIL signal EndCall prompt call_back", 2, "t.cmd");
        assertEquals("EndCall", cbUntil.getUntilSignal());
        assertEquals("call_back", cbUntil.getUntilPrompt());
        assertEquals(5, CmdBadge.build("GENIE a.wav expect Bob", 3, "t.cmd").getCmdType());

        assertRefused("DANCE", "Unknown command: DANCE");
        assertRefused("PLAY", "Need a token");
        assertRefused("CALL prompt x", "Keyword PROMPT not expected");
        assertRefused("CALL expect x", "Keyword EXPECT not expected");
        assertRefused("START if InCall", "Keyword IF not expected");
        assertRefused("CALL reply maybe", "Reply value not recognized: maybe");
        assertRefused("DND if Busy", "If value not recognized: Busy");
        assertRefused("PLAY a.wav loudly", "Can't recognize keyword: loudly");
        // A 6-byte value written as hex has only 6 of the 12 digits and holds non-hex characters,
        // and it is refused.
        assertRefused("AP 0009zz", "Value of AP cb must be 12 digits of hex-ascii");
    }

    @Test
    public void recResultDropsSites() {
        // -ignoreSiteResult makes both results reduce to Ann+Bob, whether or not a name carries a
        // site suffix after the dash.
        Arguments.parse(new String[] { "-ip", "127.0.0.2", "-csv", "t.csv", "-ignoreSiteResult" });
        for (String sResult : new String[] { "Ann-north,Bob-south", "Ann-north,Bob" }) {
            RecResult rr = RecResult.build(null, CmdBadge.build("PLAY a.wav", 1, "t.cmd"));
            // The confidence comes from the Conf=700 that follows RecResults.
            rr.analyzeHint("<ResultReceived>true;KwSRBroker-602: RecResults=" + sResult + " Conf=700; Rules=x Conf=700");
            assertEquals("Ann+Bob", rr.sActual);
            assertEquals(700, rr.iConfidence);
        }
    }

    /**
     * When bAudioAdjust is true the -aaa argument is left out; when it is false, -aaa is passed
     * and the scaling is turned off.
     */
    private static short[] constructedSamples(File fDir, String sFiles, boolean bAudioAdjust, int nSamplesIn) throws Exception {
        Arguments.parse(bAudioAdjust ? new String[] { "-ip", "127.0.0.2", "-wavdir", fDir.getPath() }
                : new String[] { "-ip", "127.0.0.2", "-wavdir", fDir.getPath(), "-aaa" });
        // Sets the private static field cwfm to null by reflection before get() is called, since
        // the arguments have just been parsed again.
        Field f = CWavFileMgr.class.getDeclaredField("cwfm");
        f.setAccessible(true);
        f.set(null, null);
        File fWav = new File(CWavFileMgr.get().getConstructedWavFile(sFiles));
        fWav.deleteOnExit();
        byte[] by = Files.readAllBytes(fWav.toPath());
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(by));
        // The reads skip RIFF, then read the little-endian RIFF size (total minus 8), skip 32
        // bytes to reach the data chunk's size at offset 40, and expect the total minus the
        // 44-byte header.
        dis.skipBytes(4);
        assertEquals(by.length - 8, Integer.reverseBytes(dis.readInt()));
        dis.skipBytes(32);
        assertEquals(by.length - 44, Integer.reverseBytes(dis.readInt()));
        // The files' samples, then a second of silence.
        assertEquals(nSamplesIn + 8000, (by.length - 44) / 2);
        short[] s = new short[(by.length - 44) / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = Short.reverseBytes(dis.readShort());
        }
        for (int i = nSamplesIn; i < s.length; i++) {
            assertEquals(0, s[i]);
        }
        return s;
    }

    @Test
    public void constructedWavJoinsScalesAndAddsSilence() throws Exception {
        File fDir = Files.createTempDirectory("abwav").toFile();
        String sA = "a" + System.nanoTime(), sB = "b" + System.nanoTime();
        AbProcess.toneWav(new File(fDir, sA + ".wav"), 800);
        AbProcess.toneWav(new File(fDir, sB + ".wav"), 400);
        // The same, with an odd trailing byte (0), which the adjustment leaves as it is.
        String sBOdd = "c" + System.nanoTime();
        Files.copy(new File(fDir, sB + ".wav").toPath(), new File(fDir, sBOdd + ".wav").toPath());
        Files.write(new File(fDir, sBOdd + ".wav").toPath(), new byte[1], java.nio.file.StandardOpenOption.APPEND);

        // The odd file adds no sample: the count stays 800 + 400 = 1200, so the extra byte is not
        // read as half a sample.
        short[] sAdjusted = constructedSamples(fDir, sA + ".wav+" + sBOdd + ".wav", true, 1200);
        short[] sAsIs = constructedSamples(fDir, sB + ".wav+" + sA + ".wav", false, 1200);
        int iMaxAdjusted = 0, iMaxAsIs = 0;
        for (int i = 0; i < 1200; i++) {
            iMaxAdjusted = Math.max(iMaxAdjusted, Math.abs(sAdjusted[i]));
            iMaxAsIs = Math.max(iMaxAsIs, Math.abs(sAsIs[i]));
        }
        // The tone peaks at 4000: scaled by 32000 / 4000 unless -aaa turns the adjustment off.
        assertEquals(4000, iMaxAsIs);
        assertEquals(32000, iMaxAdjusted);
        // b's 400 samples come first in the second file, then a's from its start.
        assertEquals(sAsIs[1], sAsIs[401]);
        // Index 801 is the second sample of the odd b copy, which sits after a's 800 samples. It
        // must equal b's second sample in the unadjusted file times 8, that is 32000 / 4000.
        assertTrue(sAdjusted[801] == 8 * sAsIs[1]);
    }
}
