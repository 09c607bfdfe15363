/*
 * Ends the process with the ordinal of an exit code after closing the CSV log. A second call, such
 * as one made during that close, exits at once as ABNORMAL.
 */
package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownManager {
    private final static Logger log = LoggerFactory.getLogger(ShutdownManager.class);
    private static boolean bFailed ;

	// Exit codes for  System.exit(); 
	public enum SHUTDOWN_CODE
	{
		NORMAL,		// =0
		ERROR,			// =1
		ABNORMAL	// =2
	};
   
    public static void failQuick()
    {
        // Exits with 1 without logging or closing the CSV log.
        Runtime.getRuntime().exit(SHUTDOWN_CODE.ERROR.ordinal());
    }

    // Exit the VM with the ordinal of the given code; a null code exits as ABNORMAL
    public static void shutdown (SHUTDOWN_CODE shutdownCode)
    {
        if ( bFailed  )
        {
        	log.error("Fail method re-entered, exiting immediately.");
            Runtime.getRuntime().exit(SHUTDOWN_CODE.ABNORMAL.ordinal());
        }
        
        if ( shutdownCode == null )
        {
        	shutdownCode = SHUTDOWN_CODE.ABNORMAL;
        }

        log.info("================ AB STOP  ========================");

        // The flag is set before CsvLog.close, so a shutdown raised inside close takes the early
        // exit instead of closing again.
        bFailed = true;
        CsvLog.close();
        Runtime.getRuntime().exit(shutdownCode.ordinal());
    }

    public static void assertx(boolean b)
    {
        // Logs no reason of its own; only the stop banner appears before the exit with ERROR.
        if (!b) 
        	ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
    }
}
