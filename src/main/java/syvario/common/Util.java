package syvario.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.kxml2.io.KXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

import syvario.zip.DataFormatException;
import syvario.zip.Inflater;

/**
 * useful static methods
 * 
 * 
 */
public class Util
{
    private static final Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * Constant path prefix for file URLs, kept as a fixed string.
     */
    public static final String sFileNamePrefix = "file:///root1/";

    /**
     * get a name value pair as a string
     * 
     * @param sKey
     *            name
     * @param sValue
     *            value as a string
     * @return "[key: value] "
     */
    public static String getNameValueString(String sKey, String sValue)
    {
        return "[" + sKey + ": " + sValue + "] ";
    }

    /**
     * log messages
     * 
     * @param sModule
     *            e.g., Log, sqlproxy, etc
     * @param sMessage
     *            free style message
     */
    public static void logMessage(String sModule, String sMessage)
    {
        logMessage(sModule, sMessage, false);
    }

    /**
     * log messages
     * 
     * @param sModule
     *            e.g., Log, sqlproxy, etc
     * @param sMessage
     *            free style message
     * @param bPrintMemory
     *            true if memory should be printed in the message
     */
    public static void logMessage(String sModule, String sMessage, boolean bPrintMemory)
    {
        // Timestamp uses the JVM default time zone and Date.toString format.
        String sLog = (new Date(System.currentTimeMillis())).toString() + " [" + sModule + "] " + sMessage;
        if (bPrintMemory)
        {
            printMemory(sLog);
        }
        else
        {
            log.info(sLog);
        }
    }

    /**
     * grow sInput with spaces up until the max column length
     * 
     * @param sInput
     *            string to space
     */
    public static String getSpaced(String sInput, int iMaxColumnLength)
    {
        // Longer input is returned unchanged, not truncated.
        if (sInput.length() >= iMaxColumnLength)
            return sInput;
        // pad with spaces
        StringBuffer sb = new StringBuffer(sInput);
        while (sb.length() < iMaxColumnLength)
            sb.append(" ");
        return sb.toString();
    }

    /**
     * utility that checks for null or empty strings
     * 
     * @param sInput
     *            string to test
     * @return true if string is null or empty string
     */
    public static boolean isNull(String sInput)
    {
        return (sInput == null || sInput.equals(""));
    }

    /**
     * convenience method that abstracts away XML parser specifics so that callers of the
     * parser only need to worry about setting a string input and then calling getters
     * of the parser
     * 
     * @param sInput
     *            string to parse
     * @return the parser
     */
    public static KXmlParser createParser(String sInput) throws XmlPullParserException, IOException
    {
        // Encoding and decoding both use UTF-8 explicitly, so the round trip does not depend on
        // the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(sInput.getBytes("UTF-8"));
        KXmlParser parser = new KXmlParser();
        parser.setInput(new InputStreamReader(bais, "UTF-8"));

        return parser;
    }

    /**
     * read length-prefixed compressed data from a stream and inflate it
     * 
     * @param dis
     * @return decompressed data as a byte array
     */
    public static byte[] streamToInflatedBytes(DataInputStream dis) throws IOException
    {
        int iLength = dis.readInt();
        // Rejects negative lengths; otherwise Math.min below would produce a negative array size.
        if (iLength < 0)
            throw new IOException("invalid length: " + iLength);

        // read in chunks so the buffer only grows with the data actually received
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(iLength, 8192));
        // Caps the buffer at 8192 so a large declared length does not allocate up front. For
        // example iLength=20000 gives reads of 8192, 8192 and 3616.
        byte[] buf = new byte[Math.min(iLength, 8192)];
        int iRemaining = iLength;
        while (iRemaining > 0)
        {
            int n = Math.min(iRemaining, buf.length);
            // readFully throws EOFException if the stream ends before the declared length.
            dis.readFully(buf, 0, n);
            bos.write(buf, 0, n);
            iRemaining -= n;
        }
        byte[] byData = bos.toByteArray();

        return Util.inflatedBytes(byData);
    }

    public static byte[] inflatedBytes(byte[] byData) throws IOException
    {
        Inflater inflater = new Inflater();
        inflater.setInput(byData);
        // create a buffer we will read the data into
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try
        {
            // iterate until we find end of data
            while (!inflater.finished())
            {
                // try to inflate some bytes
                int count = inflater.inflate(buf);
                bos.write(buf, 0, count);
            }
        }
        catch (DataFormatException dfe)
        {

            // Only the message is kept; the DataFormatException cause is not chained.
            throw new IOException(dfe.getMessage());
        }
        return bos.toByteArray();
    }

    public static class Security
    {
        static final String baseTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        /**
         * Base64 encoding with occasional CRLF line breaks
         */
        public static String encode(byte[] bytes)
        {
            StringBuffer tmp = new StringBuffer();
            int i = 0;

            // Full 3-byte groups only; i is left at the first leftover byte for the padding
            // branch.
            for (i = 0; i < bytes.length - bytes.length % 3; i += 3)
            {
                // Masks undo sign extension of negative bytes; for example byte 0xFF >> 2 gives
                // -1, and & 63 yields 63.
                byte pos = (byte) (bytes[i] >> 2 & 63);
                tmp.append(baseTable.charAt(pos));
                pos = (byte) ((bytes[i] & 3) << 4 | bytes[i + 1] >> 4 & 15);
                tmp.append(baseTable.charAt(pos));
                pos = (byte) ((bytes[i + 1] & 15) << 2 | bytes[i + 2] >> 6 & 3);
                tmp.append(baseTable.charAt(pos));
                pos = (byte) (bytes[i + 2] & 63);
                tmp.append(baseTable.charAt(pos));

                // A break follows groups where i is 54, 110 and so on, which is every 56 bytes,
                // about 75 output characters, offset from the first group.
                if ((i + 2) % 56 == 0)
                    tmp.append("\r\n");
            }

            if (bytes.length % 3 != 0)
            {
                if (bytes.length % 3 == 2)
                {
                    byte pos = (byte) (bytes[i] >> 2 & 63);
                    tmp.append(baseTable.charAt(pos));
                    pos = (byte) ((bytes[i] & 3) << 4 | bytes[i + 1] >> 4 & 15);
                    tmp.append(baseTable.charAt(pos));
                    pos = (byte) ((bytes[i + 1] & 15) << 2);
                    tmp.append(baseTable.charAt(pos));
                    tmp.append("=");
                }
                else if (bytes.length % 3 == 1)
                {
                    byte pos = (byte) (bytes[i] >> 2 & 63);
                    tmp.append(baseTable.charAt(pos));
                    pos = (byte) ((bytes[i] & 3) << 4);
                    tmp.append(baseTable.charAt(pos));
                    tmp.append("==");
                }
            }
            return tmp.toString();
        }
    }

    public static byte[] streamToBytes(InputStream is) throws IOException
    {

        byte[] byData = new byte[1500];
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int ch;
        // Reads until end of stream; this blocks if the stream never ends.
        while ((ch = is.read(byData)) != -1)
        {
            bs.write(byData, 0, ch);
        }

        return bs.toByteArray();
    }

    public static boolean getBoolean(String sValue, boolean bDefault)
    {
        // Only "true" or "false", ignoring case, are accepted; anything else, including null,
        // returns bDefault.
        if (sValue != null)
        {
            if (sValue.equalsIgnoreCase("true"))
                return true;
            if (sValue.equalsIgnoreCase("false"))
                return false;
        }
        return bDefault;
    }

    public static void sleepFor(long l)
    {
        try
        {
            // Interruption is swallowed and the interrupt flag is not restored, so callers cannot
            // see it.
            Thread.sleep(l);
        }
        catch (Exception e)
        {
        }
    }

    public static String byteArrayToHex(byte[] by)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < by.length; i++)
        {
            String sHex = toHex(by[i]);
            while (sHex.length() < 2)
                sHex = "0" + sHex;
            sb.append(sHex);
        }

        return sb.toString();
    }

    private static String toHex(byte b)
    {
        return Integer.toHexString(byteToInt(b));
    }

    private static int byteToInt(byte b)
    {
        // Maps signed bytes to 0 to 255, for example -1 to 255.
        return b < 0 ? b + 256 : b;
    }

    private static byte intToByte(int i)
    {
        return (byte) (i <= 127 ? i : (i - 256));
    }

    public static String getMemory()
    {
        Runtime r = Runtime.getRuntime();
        long lTotMem = r.totalMemory();
        long lFreeMem = r.freeMemory();

        // Integer percent, rounded down. For example 256 free of 1024 total gives 25%.
        return "Total System Memory:" + lTotMem + " AvailableMem:" + lFreeMem + " (" + 100 * lFreeMem / lTotMem + "%)";
    }

    public static void printMemory(String sMessage)
    {
        log.info(sMessage + ": " + Util.getMemory());
    }

    public static String preFixString(String sName, char sPad, int iLength)
    {
        if (sName.length() >= iLength)
            return sName;

        StringBuffer sb = new StringBuffer(sName);
        // Pads on the left, for example ("7", '0', 3) gives "007".
        while (sb.length() < iLength)
            sb.insert(0, sPad);

        return sb.toString();
    }

    public static int findIntInArray(int iFindString, int[] sa)
    {
        for (int i = 0; i < sa.length; i++)
        {
            if (iFindString == sa[i])
            {
                return i;
            }
        }

        return -1;
    }

    public static int findStringInArray(String s, String[] sa)
    {
        // A null s returns -1 rather than matching null entries.
        if (s == null)
            return -1;
        for (int i = 0; i < sa.length; i++)
        {
            if (s.equals(sa[i]))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Escapes the characters that XML text can't hold as they are; the parser reads them back. A
     * null stays null, so it is written as before.
     */
    public static final String escape(String s)
    {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static final String unescape(String s)
    {

        String[][] escape =
            {
                { "&lt;", "<" },
                { "&gt;", ">" },
                { "&amp;", "&" },
                { "&quot;", "\"" },
                { "&apos;", "\'" },
                { "&agrave;", "\u00e0" },
                { "&Agrave;", "\u00c0" },
                { "&acirc;", "\u00e2" },
                { "&auml;", "\u00e4" },
                { "&Auml;", "\u00c4" },
                { "&Acirc;", "\u00c2" },
                { "&aring;", "\u00e5" },
                { "&Aring;", "\u00c5" },
                { "&aelig;", "\u00e6" },
                { "&AElig;", "\u00c6" },
                { "&ccedil;", "\u00e7" },
                { "&Ccedil;", "\u00c7" },
                { "&eacute;", "\u00e9" },
                { "&Eacute;", "\u00c9" },
                { "&egrave;", "\u00e8" },
                { "&Egrave;", "\u00c8" },
                { "&ecirc;", "\u00ea" },
                { "&Ecirc;", "\u00ca" },
                { "&euml;", "\u00eb" },
                { "&Euml;", "\u00cb" },
                { "&iuml;", "\u00ef" },
                { "&Iuml;", "\u00cf" },
                { "&ocirc;", "\u00f4" },
                { "&Ocirc;", "\u00d4" },
                { "&ouml;", "\u00f6" },
                { "&Ouml;", "\u00d6" },
                { "&oslash;", "\u00f8" },
                { "&Oslash;", "\u00d8" },
                { "&szlig;", "\u00df" },
                { "&ugrave;", "\u00f9" },
                { "&Ugrave;", "\u00d9" },
                { "&ucirc;", "\u00fb" },
                { "&Ucirc;", "\u00db" },
                { "&uuml;", "\u00fc" },
                { "&Uuml;", "\u00dc" },
                { "&nbsp;", " " },
                { "&reg;", "\u00ae" },
                { "&copy;", "\u00a9" },
                { "&euro;", "\u20ac" }
            };

        // The first '&' is decoded, then the rest after it, so decoded text is never decoded again
        // and a bare '&' or an unknown entity doesn't stop the later ones.
        int i = s.indexOf("&");
        if (i > -1)
        {
            int j = s.indexOf(";", i);
            if (j > i)
            {
                String temp = s.substring(i, j + 1);
                int k = 0;
                for (k = 0; (k < escape.length) && !escape[k][0].equals(temp); k++)
                    ;

                if (k < escape.length)
                {
                    // For example "&amp;lt;" becomes "&lt;".
                    return s.substring(0, i) + escape[k][1] + unescape(s.substring(j + 1)); // recursive call
                }
            }
            return s.substring(0, i + 1) + unescape(s.substring(i + 1));
        }

        return s;

    }

}
