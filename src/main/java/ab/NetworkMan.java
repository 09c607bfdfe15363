/*
 * Static helpers for IP addresses: one adds an offset to an address with a carry from byte to
 * byte, and one packs an IPv4 address into an int.
 */
package ab;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class NetworkMan
{
    private static int toUnsigned ( byte by )
    {
        return ( by < 0 ) ? (256+by) : (int)by;
    }

    private static long toUnsigned ( int i )
    {
        return ( i < 0 ) ? (4294967296L+i) : i;
    }

    private static byte toByte ( int i )
    {
        return ( byte ) ( (i > 127) ? (i - 256) : i );
    }

    // increment an IP address by c
    public static InetAddress incInetAddr ( InetAddress ina, int c )
    {
        InetAddress inaResult = null;
        byte[] byaAddress = ina.getAddress();
        int i = byaAddress.length - 1;

        while ( c > 0 && i >= 0 )
        {
            c += toUnsigned(byaAddress[i]);
            byaAddress[i] = toByte(c%256);
            c >>= 8;
            i--;
        }
        
        try
        {
            inaResult = InetAddress.getByAddress(byaAddress);
        }
        catch ( Exception e )
        {
        	ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
        return inaResult;
    }

    public static int getIPAddr ( InetAddress ina )
    {
        if ( ina instanceof Inet4Address )
        {
            int c;
            byte[] byaAddress = ina.getAddress();
            ShutdownManager.assertx(byaAddress.length==4);
            c = toUnsigned(byaAddress[0]) << 24;
            c |= toUnsigned(byaAddress[1]) << 16;
            c |= toUnsigned(byaAddress[2]) << 8;
            c |= toUnsigned(byaAddress[3]);
            return c;
        }
        else
        {
            Inet6Address address = (Inet6Address)ina;
            return 0;
        }
    }

}
