/*
 * Holds static version fields; sProductName is built from sProduct when the class initialises, so
 * it reads "Syvario Apps 4.3".
 */
package syvario;

public class Version
{
    public static int iMinor = 9500;
    public static int iDB = 262;

    public static String sProduct = "4.3";
    public static String sProductName = "Syvario Apps "+sProduct;
    public static String sCopyright = "Copyright 2004-2011 Example Systems, Inc.";

    public static int iProductMajorVersion = 4;
    public static int iProductMinorVersion = 3;
    public static int iProductRevision     = 6;
}

// EOF
