package ab;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * List results to a CSV log file.
 */
public class CsvLog {
	private static PrintWriter pwCsv;
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
	 * synchronized getTimeStamp.
	 */
	private static DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	private static String sTestName;

	/**
	 * Open the file, if specified
	 */
	public static void open(Arguments a) {
		String sCsvResultsFile = a.getCsvResultsFile();

		if (sCsvResultsFile == null) {
			return;
		}

		try {
			// Opened in append mode, so results from earlier runs are kept and new lines go after
			// them.
			pwCsv = new PrintWriter( new FileOutputStream(sCsvResultsFile, true) );
		} catch (Exception e) {
			// A file that was named but cannot be opened stops the run instead of silently
			// dropping results.
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}

		sTestName = null;
	}


	/**
	 * Close the CSV log file, if open.
	 */
	public static void close() {
		try {
			if (pwCsv != null) {
				pwCsv.close();
			}
		} catch (Exception e) { } // Ignore failures while closing CSV file
	}

	/**
	 * Log the results of a speech recognition call to the CSV log file.
	 * @param b the badge
	 * @param sRecStatus	Result status
	 * @param iRecConfidence	0 through 100 percentage
	 * @param sExpected		The expected result from the preceding play wav file command, null if none
	 * @param sActual		The speech recognition result
	 * @param sFileName		The file name waited for
	 */
	public static void logRecResult(Badge b, String sRecStatus, int iRecConfidence, String sExpected, String sActual, String sFileName) {
		StringBuffer sb = new StringBuffer();

		if (sRecStatus == null) {
			sRecStatus = "";
		}

		String sPassFail;
		// Without an expected value the result is "none" rather than pass or fail, and the field
		// is written empty so the column count stays the same.
		if (sExpected == null) {
			sPassFail = "none";
			sExpected = "";
		}
		else if (sExpected.equalsIgnoreCase(sActual)) {
			sPassFail = "pass";
		}
		else {
			sPassFail = "fail";
		}

		// Field order is pass/fail, status, confidence, expected, actual, file name, after the
		// common timestamp, address and test name prefix. Values are written as is, so a comma
		// inside one shifts the columns.
		sb.append(sPassFail);
		sb.append(',');

		sb.append(sRecStatus);
		sb.append(',');

		sb.append(Integer.toString(iRecConfidence));
		sb.append(',');

		sb.append(sExpected);
		sb.append(',');

		sb.append(sActual);
		sb.append(',');

		sb.append(sFileName);

		logCsvLine(b, new String(sb));
	}

	/**
	 * Write an error line to the CSV file
	 * @param b the badge
	 * @param sErrorText to add
	 */
	static void logError(Badge b, String sErrorText) {
		logCsvLine(b, "error," + sErrorText);
	}

	static void logCsvUntilLine(Badge b, String sText) {
		logCsvLine(b, "until," + sText);
	}

	static void logCsvNotificationLine(Badge b, String sText) {
		logCsvLine(b, "notify," + sText);
	}

	static void logStart(Badge b) {
		logCsvLine(b, "start");
	}

	static void logStop(Badge b) {
		logCsvLine(b, "stop");
	}

	/**
	 * Append a line of text to the CSV log file
	 * @param b the badge
	 * @param sText to be appended
	 */
	private static void logCsvLine(Badge b, String sText) {
		// When no CSV file was named every log call does nothing, so callers need no check of
		// their own.
		if (pwCsv == null) {
			return;
		}

		StringBuffer sb = new StringBuffer();

		sb.append(getTimeStamp(System.currentTimeMillis()));
		sb.append(',');

		sb.append(b.getBadgeConfig().getInetAddrAsString());
		sb.append(',');

		// Write the test name
		sb.append(sTestName);
		sb.append(',');

		sb.append(sText);

		pwCsv.println(new String(sb));
		// Flushing after every line keeps the file complete up to the last result even if the
		// process ends abruptly.
		pwCsv.flush();
	}

	private static synchronized String getTimeStamp(long lTimeMillis) {
		return df.format(new Date(lTimeMillis));
	}
}
