package ab;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Vector;

public class Util
{
    /**
     * Pattern "####" prints no leading zeros and no grouping; 0 prints as "0".
     */
    static DecimalFormat dfWidth4 = new DecimalFormat("####");
    
    /**
     * Returns the index of the first equal element, or -1 when s is null or absent; null array
     * entries are allowed.
     */
    public static int findStringInArray(String s, String[] sa)
    {
        if (s == null)
        {
            return -1;
        }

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
     * Pads on the right only; strings at or beyond cWidth are returned unchanged, never truncated.
     */
    public static String pad(String s, int cWidth)
    {
        if (s.length() < cWidth)
        {
            return s + spaces(cWidth - s.length());
        }
        return s;
    }

    public static String spaces(int cSpaces)
    {
        StringBuffer sb = new StringBuffer();
        while (cSpaces-- > 0)
        {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Convert an unsigned short version int to hex string and pad left as many zeros as necessary
     * to output a 4 character string (byte pair).
     * FFFF       -> "ffff"
     * A07F       -> "a07f"
     * 0001       -> "0001"
     */

    public static String toHexFromShort(int i)
    {
        // Masking to 16 bits makes negatives print as 4 digits, e.g. -1 gives "ffff".
        String s = Integer.toHexString(i & 0xFFFF);

        switch (s.length())
        {
            case 1:
                return "000" + s;
            case 2:
                return "00" + s;
            case 3:
                return "0" + s;
            default:
                return s;
        }
    }

    /**
     * Convert a version int to hex string and pad left as many zeros as necessary
     * to output an 8 character string.
     * 0001 0000 -> "00010000"
     * 1234 5678 -> "12345678"
     * 0000 0001 -> "00000001"
     */
    public static String toHexFromInt(int i)
    {
        // Arithmetic shift is safe because of the mask, e.g. 0x12345678 gives "1234" + "5678".
        int iHi = ((i >> 16) & 0xFFFF);
        int iLo = (i & 0xFFFF);
        return toHexFromShort(iHi) + toHexFromShort(iLo);

    }

    /**
     * Convert an unsigned byte to hex string and pad left with a
     * zero if necessary to output a 2 character string (byte pair).
     * 0xFF       -> "ff"
     * 0x0A-0x0F  -> "0a"-"0f"
     * 0x00-0x09  -> "00"-"09"
     */

    public static String toHexFromByte(int i)
    {
        String s = Integer.toHexString(i & 0xFF);

        switch (s.length())
        {
            case 1:
                return "0" + s;
            default:
                return s;
        }
    }

    /**
     * Convert the first nBytes of a byte array to space-separated hex.
     */

    public static String toHexFromByteArray(byte[] by, int nBytes)
    {
        // Never set, so "..." is never appended; output always has a trailing space.
        boolean bTruncated = false;

        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < nBytes; j++)
        {
            sb.append(toHexFromByte(by[j]));
            sb.append(' ');
        }

        if (bTruncated)
        {
            sb.append("...");
        }

        return new String(sb);
    }

    public static String strIpAddrFromInt(int lIPAddr)
    {
        int i1 = (lIPAddr >> 24) & 0xFF;
        int i2 = (lIPAddr >> 16) & 0xFF;
        int i3 = (lIPAddr >> 8) & 0xFF;
        int i4 = (lIPAddr >> 0) & 0xFF;

        return "" + i1 + "." + i2 + "." + i3 + "." + i4;
    }

    /**
     * Assumes a 4-byte IPv4 address; an IPv6 address would use only its first 4 bytes.
     */
    public static int convertInetAddrToInt(InetAddress ina)
    {
        byte[] by = ina.getAddress();
        return Util.makeLong(by[0], by[1], by[2], by[3]);
    }

    public static String stringArrayToString(String[] s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++)
        {
            sb.append(s[i]);
            sb.append(' ');
        }
        return new String(sb);
    }

    /**
     * Return a string with a specificed number of characters.
     *
     */

    public static String strStr(String s, int nWidth)
    {
        // Truncates longer strings, otherwise pads on the right to exactly nWidth.
        if (s.length() > nWidth)
        {
            return s.substring(0, nWidth);
        }
        return strLeft(s, nWidth);
    }

    /**
     * Return a decimal integer string with a specificed min number of digits.
     *
     */

    public static String strInt(int i, int nWidth)
    {
        // Right-justifies, e.g. strInt(42, 5) gives "   42"; wider numbers are not truncated.
        return strRight("" + i, nWidth);
    }

    /**
     * Return a string padded with spaces on the right to a specified number of characters,
     * left justified within that width.
     *
     */

    public static String strLeft(String s, int nChars)
    {
        int n = s.length();
        StringBuffer sb = new StringBuffer(nChars);

        if (n < nChars)
        {
            sb.append(s);
            nChars -= n;
            for (int i = 0; i < nChars; i++)
            {
                sb.append(' ');
            }
            return new String(sb);
        }
        else
        {
            return s;
        }
    }

    public static String strRight(String s, int nChars)
    {
        int nFillChars = nChars - s.length();
        if (nFillChars <= 0)
        {
            return s;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nFillChars; i++)
        {
            sb.append(' ');
        }
        sb.append(s);
        return new String(sb);
    }

    /**
     * Make an unsigned int compatible long type.
     */

    public static int makeLong(short iHi, short iLo)
    {
        // Masks undo sign extension, e.g. iHi=-1, iLo=1 gives 0xFFFF0001.
        return (((int)iHi << 16) & 0xFFFF0000) |
                (((int)iLo << 0) & 0x0000FFFF);
    }

    /**
     * Make a 32 bit IP4 address long.
     */
    public static int makeLong(byte b0, byte b1, byte b2, byte b3)
    {
        return makeLong(makeShort(b0, b1), makeShort(b2, b3));
    }

    /**
     * Make an unsigned wshort compatible short type from unsigned bytes.
     */

    public static short makeShort(byte bHi, byte bLo)
    {
        // Masking stops a negative low byte from setting the high bits, e.g. 0x01, 0xFF gives
        // 0x01FF.
        return (short)(((short)bHi << 8) & 0x0000FF00 |
                       ((short)bLo << 0) & 0x000000FF);
    }


    /**
     * Runs cmd.exe, so only works on Windows. Unset variables echo back unchanged and yield "", as
     * does failure or multi-line output.
     */
    public static String getEnvironmentVariableValue(String sEnvVar)
    {
        sEnvVar = "%" + sEnvVar + "%";
        Vector vOutput = runProcessAndCaptureOutput("cmd.exe /c echo " + sEnvVar);
        if (vOutput == null)
        {
            return "";
        }
        else if (vOutput.size() > 1 || ((String)vOutput.elementAt(0)).equals(sEnvVar))
        {
            return "";
        }
        else
        {
            return (String)vOutput.elementAt(0);
        }
    }


    public static Vector runProcessAndCaptureOutput(String sCmdLine)
    {
        try
        {
            Vector v = new Vector();
            Process p = Runtime.getRuntime().exec(sCmdLine);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String sLine;
            while ((sLine = br.readLine()) != null)
            {
                v.addElement(sLine);
            }
            br.close();

            return v;
        }
        catch (Exception e)
        {
            // Any failure to start or read the process yields null, not an empty list.
            return null;
        }
    }


    /**
     * Calculate the hash value of the given string.
     * <p>
     * Case is significant.
     * <p>
     * Each byte is folded in as h = h * 65599 + byte.
     *
     * @param s The string to hash.
     * @return The hash value for the given string.
     */
    public static int getStringHash(String s)
    {
        // Uses the platform default charset, so the hash of non-ASCII text depends on the
        // platform.
        byte[] by = s.getBytes();
        int iHash = 0;
        for (int i = 0; i < by.length; i++)
        {
            // Overflow wraps silently in int arithmetic, e.g. "ab" gives 97 * 65599 + 98 =
            // 6363201.
            iHash = iHash * 65599 + byteToInt(by[i]);
        }

        return iHash;
    }
    
    
    /**
     * Convert a byte to an unsigned int.
     * <p>
     * This routine is used for numeric conversion.  It's for modular
     * math &mdash; we're /not/ converting from cp1252 to Unicode.
     *
     * @param by The byte to convert.
     * @return The int representation (0-255) of the byte.
     */
    private static int byteToInt(byte by)
    {
        return (by < 0) ? 256 + by : by;
    }



    /**
     * get MB formated size of a long integer, rounded to whole megabytes
     * resulting string is formated as "N MB"
     */   
    static String toMB(long l)
    {
        // Decimal megabytes rounded half up, e.g. 1,500,000 gives "2 MB" and 499,999 gives "0 MB".
        return dfWidth4.format((l + 500000) / 1000000) + " MB";
    }


}
