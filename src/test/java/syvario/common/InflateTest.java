/*
 * Tests Util's inflation of deflate data. A stream that holds a 4-byte length and that many
 * deflated bytes must inflate back to the original. Truncated or non-deflate input must end in
 * IOException.
 */
package syvario.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflateTest {

    /**
     * Compresses with a default Deflater, which writes the zlib wrapper, in 512-byte steps until
     * finished() reports the whole input written.
     */
    private static byte[] deflate(byte[] by) {
        Deflater d = new Deflater();
        d.setInput(by);
        d.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!d.finished()) {
            bos.write(buf, 0, d.deflate(buf));
        }
        return bos.toByteArray();
    }

    @Test
    public void lengthPrefixedDeflateDataInflates() throws Exception {
        // Random bytes do not compress, so the answer is larger than the inflater's buffer.
        byte[] byData = new byte[5000];
        new Random(1).nextBytes(byData);
        byte[] byDeflated = deflate(byData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // writeInt puts the 4-byte big-endian length ahead of the deflated bytes.
        dos.writeInt(byDeflated.length);
        dos.write(byDeflated);

        byte[] byGot = Util.streamToInflatedBytes(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        assertArrayEquals(byData, byGot);
    }

    @Test
    public void truncatedOrBadDataFailsInsteadOfLooping() throws Exception {
        byte[] byDeflated = deflate("<event><eventid>20</eventid></event>".getBytes("UTF-8"));
        // Half of a valid stream ends before its end marker, and plain text is not a zlib stream
        // at all; either case must raise IOException.
        byte[][] byaBad = { Arrays.copyOf(byDeflated, byDeflated.length / 2), "not deflate".getBytes("UTF-8") };
        for (byte[] by : byaBad) {
            try {
                Util.inflatedBytes(by);
                fail("no IOException");
            } catch (IOException e) {
            }
        }
    }
}
