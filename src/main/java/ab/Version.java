package ab;

/**
 * Product version information.
 */
public class Version
{
	/**
	 * Public and mutable; any code can change these values at run time.
	 */
	public static int iMinor = 9400;
	public static int iDB = 263;
    public static String sProduct = "4.3SP2";
    public static String sProductName = "Example Server 4.3";
    public static String sCopyright = "Copyright 2005-2012 Example Corp.";
    public static int iProductMajorVersion = 4;
    public static int iProductMinorVersion = 3;
    public static int iProductRevision = 0;
}
