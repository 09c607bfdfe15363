/*
 * Holds a six-byte MAC address, reads and writes it on binary streams singly or as count-prefixed
 * arrays, converts it to and from a 12-character hex string, and computes addresses a given step
 * higher. The all-zero address maNull stands for no address: it prints as an empty string, and an
 * empty string parses back to it. equals compares byte contents and hashCode hashes the hex form,
 * so equal addresses hash alike.
 */
package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MACAddr
{
	private final static Logger log = LoggerFactory.getLogger(MACAddr.class);
	
	private byte[] bytes;
	
	/**
	 * Shared by every caller; getBytes hands out the array itself, so its bytes must not be
	 * written.
	 */
	public final static MACAddr maNull = new MACAddr();
	
	// null MAC address
	public MACAddr()
	{
		this.bytes = new byte [6];
	}
	
	public MACAddr(int b0, int b1 , int b2, int b3, int b4, int b5)
	{
		this.bytes = new byte [6];
		this.bytes[0] = (byte) b0;
		this.bytes[1] = (byte) b1;
		this.bytes[2] = (byte) b2;
		this.bytes[3] = (byte) b3;
		this.bytes[4] = (byte) b4;
		this.bytes[5] = (byte) b5;
	}
	
	/**
	 * Keeps the given array without copying or checking its length; toHexString asserts a length
	 * of six.
	 */
	public MACAddr ( byte[] bytes )
	{
		this.bytes = bytes;
	}
	
	public boolean isNull ()
	{
		return equals(maNull);
	}
	
	public byte[] getBytes()
	{
		return this.bytes;
	}
	
	public static MACAddr read ( DataInputStream s ) throws IOException
	{
		MACAddr ma = new MACAddr();
		// readFully blocks until six bytes arrive, or throws EOFException if the stream ends
		// first.
		s.readFully ( ma.getBytes(), 0, 6 );

		return ma;
	}

	public void write ( DataOutputStream s ) throws IOException
	{
		s.write(getBytes(), 0, 6);
	}

	public static MACAddr[] readArray ( DataInputStream s ) throws IOException
	{
		// The wire form is an int count followed by six bytes per address; a negative count is
		// rejected before any reading.
		int c = s.readInt();
		if ( c < 0 )
		{
			throw new IOException("Invalid MAC address count: " + c);
		}
		List<MACAddr> ma = new ArrayList<MACAddr>();
		for ( int i=0; i<c; i++ )
		{
			ma.add(MACAddr.read(s));
		}
		
		return ma.toArray(new MACAddr [ma.size()]);
	}
	
	public static void writeArray ( DataOutputStream s, MACAddr [] ma ) throws IOException
	{
		s.writeInt(ma.length);
		for ( int i=0; i<ma.length; i++ )
		{
			ma[i].write(s);
		}
	}
	
	public String toHexString()
	{
		if ( isNull() )
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		ShutdownManager.assertx(this.bytes.length == 6);
		for ( int i=0; i<6; i++ )
		{
			// byteToInt maps the byte to 0..255, so -1 gives "ff" and 10 gives "a", which the loop
			// pads to "0a".
			StringBuffer sHex = new StringBuffer ( Integer.toHexString(byteToInt(this.bytes[i])) );
			while ( sHex.length() < 2 )  // Ensure 2 hex characters per byte
			{
				sHex.insert(0, '0');
			}
			sb.append(sHex);
		}
		
		return sb.toString();
	}
	
	public static MACAddr fromHexString ( String s )
	{
		if ( s.equals("") )
		{
			return MACAddr.maNull;
		}
		
		// Returns null, not maNull, for a wrong length or a non-hex character, so callers must
		// tell the two apart.
		if ( !isValidHex(s) )
		{
			return null;
		}
		
		byte[] bytes = new byte[6];
		for ( int i=0; i<6; i++ )
		{
			try
			{
				// Each pair of characters is one byte, for example "0A" parses to 10.
				bytes[i] = intToByte ( Integer.parseInt(s.substring(i*2, i*2+2), 16) );
			}
			
			catch ( Exception e )
			{
				log.error("Error generating MAC Address from hexadecimal string", e);
				ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
				
			}
		}
		return new MACAddr(bytes);
	}

    public static boolean isValidHex(String s)
    {
		if ( s.length() != 12 )
		{
			return false;
		}
		
		for ( int i=0; i<12; i++ )
		{
			char c = Character.toUpperCase(s.charAt(i));
			if ( ( c < '0' || c > '9' ) && ( c < 'A' || c > 'F' ) )
			{
				return false;
			}
		}
		return true;
	}

    private static int byteToInt ( byte b )
    {
    	return ( b < 0 ) ? (256+b) : (int)b;  // convert byte to "unsigned int"
    }

    private static byte intToByte ( int i )
    {
    	// Maps 128..255 back to -128..-1, for example 200 becomes -56.
    	return (byte) ((i <= 127) ? i : (i - 256));
    }
    
    
    public String toString()
    {
    	return toHexString();
    }
    
	@Override
	public int hashCode ()
	{
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MACAddr other = (MACAddr) obj;
		if (!Arrays.equals(bytes, other.bytes))
			return false;
		return true;
	}


	// create a MAC address that is [n] greater than this MAC address
	public MACAddr increment ( int n )
	{
		// Each pass steps up from the last result, leaving this as it is; n of 0 or less returns
		// this itself.
		MACAddr maResult = this;
		for ( int i=0; i<n; i++ )
		{
			maResult = increment ( maResult );
		}
		
		return maResult;
		
	}
	
	
    public static MACAddr increment ( MACAddr ma )
    {
    	// The new address has a copy of the array, so the argument is left as it is.
    	MACAddr maResult = new MACAddr(ma.bytes.clone());
    	// The carry ripples from the last byte: 00:00:00:00:00:ff plus one gives
    	// 00:00:00:00:01:00, and all ff bytes wrap to all zero, which equals maNull.
    	for ( int i=5; i>=0; i-- )
    	{
	    	int n = byteToInt(maResult.bytes[i])+1;
	    	if ( n <= 255 )
	    	{
	    		maResult.bytes[i] = intToByte(n);
	    		break;
	    	}
	    	else
	    	{
	    		n = 0;
	    		maResult.bytes[i] = 0;
	    	}
    	}
    	return maResult;
    }
    
	public static void main ( String[] args )
	{
		// Takes a hex address and a step count and prints the stepped address.
		MACAddr ma = MACAddr.fromHexString(args[0]).increment(Integer.parseInt(args[1]));
		System.out.println( ma );
	}
    
}
