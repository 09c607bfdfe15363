package ab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file utility methods.
 *
 * public static String get(String sFile, String sDirectory)
 * 		Return the full name of a file with a directory, if it already has
 *      a directory specified, just use it.
 *
 * public static void copyInputStream(InputStream is, OutputStream os)
 *		Copy input stream to output stream
 *
 * public static String getLocationClassFiles()
 * 		Return the path to the classes from, which can be a ".jar" file or directory
 *
 * public static String getDLLLocation(String sDLLFile)
 * 		The DLL's are next to the .jar or in the lib/ directory under the classes
 */
public class FU {
	/** logger */
	private final static Logger log = LoggerFactory.getLogger(FU.class);

	/**
	 * Return the a complete path, based on the file name and directory
	 * given.  If the file already contains a path then the file is just
	 * returned as is.  If the file doesn't specify a path then the
	 * directory is added, if one was provided.
	 */
	public static String get(String sFile, String sDirectory) {

		// A null file name gives null rather than an exception.
		if (sFile == null) {
			return null;
		}

		if (isHardCodedPath(sFile)) {
			return sFile;
		}

		// The directory is joined with no separator added, so it must already end with / or \ (see
		// forceDirectoryTerminatorChar). Ex: "cfg/" + "a.txt" gives "cfg/a.txt".
		if (sDirectory != null) {
			return sDirectory + sFile;
		}
		else {
			return sFile;
		}
	}

	/**
	 * Convenience method to copy input stream to output stream
	 */
	public static void copyInputStream(InputStream is, OutputStream os) {

		try {
			byte[] by = new byte[32768];

			int nBytes;

			// Reading stops at -1 (end of stream); a zero-byte read would stop it too. Both
			// streams are closed here, so the caller must not reuse them.
			while ((nBytes = is.read(by)) > 0) {
				os.write(by, 0, nBytes);
			}

			is.close();
			os.close();
		} catch (IOException e) {
			log.error("Copy failed: ", e);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}
	}

	/**
	 * Return the full path to where the .classes are located.  When
	 * running from a class directory, this is a classes/ directory.  When
	 * running from a .jar this is the path to the .jar file.
	 */
	public static String getLocationClassFiles() {
		try {
			File fABClasses = new File(Ab.class.getProtectionDomain().getCodeSource().getLocation().toURI());

			String sABClasses = fABClasses.getAbsolutePath();

			return sABClasses;

		} catch (URISyntaxException ee) {
			log.error("URI for class files not valid: ", ee);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}

		// Reached only after a URI error and shutdown was asked for; callers may still see null.
		return null;
	}

	/**
	 * Get the full path to the DLL file argument.  Expects the DLL is either
	 * in the lib/ directory under the classes directory or in the same
	 * directory as the .jar when running from the .jar
	 */
	public static String getDLLLocation(String sDLLFile) {
		String sABClasses = getLocationClassFiles();

		String sDLLPath = null;

		// The path must end in .jar or classes; anything else leaves the result null.
		if (sABClasses.endsWith(".jar")) {
			//  .jar
			//  f:\bin\...\abem.jar
			//  f:\bin\testwebpt.dll
			String sDir = new File(sABClasses).getParent();
			sDLLPath = new File(sDir, sDLLFile).getAbsolutePath();
		} else if (sABClasses.endsWith("classes")) {
			//  ...\classes
			//  ...\classes\lib\testwebpt.dll
			sDLLPath = new File(sABClasses, "lib/" + sDLLFile).getAbsolutePath();
		}

		log.debug("getDLLLocation " + sDLLPath);
		return sDLLPath;
	}

	/**
	 * Return the temp directory with the required last character
	 *   /tmp					/tmp/
	 *   c:\Temp				c:\Temp\
	 */
	static String getTempDirectory() {
		return forceDirectoryTerminatorChar(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * If a string doesn't end with the directory separator, concatenate it on
	 */
	public static String forceDirectoryTerminatorChar(String sDir) {
		// An empty string throws here, since the last character is read with no length check.
		if (isDirSeparator(sDir.charAt(sDir.length() - 1))) {
			return sDir;
		}
		else {
			// A forward slash is appended on every platform; Windows APIs accept it as a separator
			// as well.
			return sDir + '/';
		}
	}

	/**
	 * Return true if the pathname to the file is a hard coded path
	 * given either starting with the file system name or an absolute path
	 */
	private static boolean isHardCodedPath(String sFile) {
		// A leading / or \ counts as absolute, and so does a drive letter such as "c:" (second
		// character ':').
		return (sFile.length() > 0 && isDirSeparator(sFile.charAt(0)))
				|| (sFile.length() > 1 && sFile.charAt(1) == ':');
	}

	/**
	 * Return true if a character is the / or \ directory separator
	 */
	private static boolean isDirSeparator(char ch) {
		return ch == '/' || ch == '\\';
	}

}
