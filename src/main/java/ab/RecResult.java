/*
 * Collects the hints reported for one badge command and writes one CSV row from them. build
 * returns null when no CSV file is configured or the command is internal, so callers must check.
 * analyzeHint sorts each hint. Prompt hints are gathered into a joined string, the first RecResult
 * hint gives the actual text and confidence, and status keywords set the recognition status. Any
 * other hint shuts the process down. writeCsv hands status, confidence, expected and actual text,
 * and file name to CsvLog.
 */
package ab;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecResult implements Constants {
	private final static Logger log = LoggerFactory.getLogger(RecResult.class);
	Badge b;
	String sFile;
	String sExpected;
	String sActual;
	String sRecognitionStatus;
	int iConfidence;

    boolean bRecResultFound;           // only keep the first RecResult received
    long lMillisRecognitionHint;       // when we got the recognition hint

    Vector<String> vPromptHints;
    String sPrompts;
    
    static final String[] sKnownRecognitionStatus = {
        "RECOGNITION", "REJECTED", "SPEECH_TOO_EARLY",
        "NO_SPEECH_TIMEOUT", "TOO_MUCH_SPEECH_TIMEOUT", "RECOGNIZER_TOO_SLOW_TIMEOUT", "UNEXPECTED_KEY",
        "ENROLLMENT", "EMPTY", "EXCEPTION"
    };

    static RecResult build(Badge b, CmdBadge cmd)
    {
        if (Arguments.get().getCsvResultsFile() == null) 
        	return null;
        if ( cmd.isInternal() )
        	return null;
        
        return new RecResult (b, cmd);
    }
    
	private RecResult(Badge b, CmdBadge cmd)
	{
		this.b = b;
		sActual = "NO_ACTUAL";
        vPromptHints = new Vector<String>();
        sPrompts = "";
        sFile = cmd.getWavFiles();
        sExpected = cmd.getExpectedResult();
	}
	
	public void analyzeHint(String sHint)
	{
		
		// Prompt hints are checked before bRecResultFound, so they are still collected after the
		// first RecResult.
		if ( isPromptHint(sHint) )
		{
			analyzePromptHint(sHint);
			return;
		}
		else if ( bRecResultFound )
		{
			// only look at the first RecResult
			return;
		}
		else if ( sHint.equalsIgnoreCase("YesOrNo") )
        {
            // Ignored, and like the branches above it this returns before the hint time is
            // recorded.
            return ;
        }
		else if ( sHint.indexOf("RecResult") != -1 )
		{
			analyzeRecResultHint(sHint);
			bRecResultFound = true;
		}
		else if ( isKnownRecognitionStatus(sHint) )
		{
            // A status keeps the latest hint, except that RECOGNITION followed by
            // NO_SPEECH_TIMEOUT is stored as REJECTED.
            if (sRecognitionStatus != null)
                if (sRecognitionStatus.equalsIgnoreCase("RECOGNITION") &&
                    sHint.equalsIgnoreCase("NO_SPEECH_TIMEOUT"))
                {
                    sHint = "REJECTED";
                	log.info("RECOGNITION followed by NO_SPEECH_TIMEOUT becomes REJECTED");
                }
        	sRecognitionStatus = sHint;
        }
        else
        {
        	log.error("Can't analyze hint: " + sHint);
        	ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
        }

        // Zero means no RecResult or status hint has arrived yet, so this records the time of the
        // first one only.
        if ( lMillisRecognitionHint == 0 )
        	lMillisRecognitionHint = System.currentTimeMillis();
	}
	
	/**
	 * sRecognitionStatus is null if no status hint came, and sActual stays "NO_ACTUAL" if no
	 * RecResult hint came.
	 */
	public void writeCsv()
	{
        CsvLog.logRecResult( b, sRecognitionStatus, iConfidence, sExpected, sActual, sFile );
		
	}

	private boolean isKnownRecognitionStatus(String sHint)
	{
		for (int i=0; i<sKnownRecognitionStatus.length; i++) 
			if (sKnownRecognitionStatus[i].equalsIgnoreCase(sHint))
				return true;
		return false;
	}

    private boolean isPromptHint(String sHint)
    {
        if (sHint.startsWith("Prompt")) 
        	return true;
        return false;
    }

    private void analyzePromptHint(String sHint)
    {
        if (sHint.startsWith("Prompt: ")) 
            vPromptHints.addElement(sHint.substring(8));
        else if (sHint.equalsIgnoreCase("Prompt completed")) 
        	buildHintString();
        else
        {
        	log.error("Unknown Prompt hint: " + sHint);
        	ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
        }          
    }

    private void buildHintString()
    {
        StringBuffer sb = new StringBuffer();
        int nElements = vPromptHints.size();
        for (int i=0; i<nElements; i++)
        {
            if (i != 0) 
            	sb.append('+');
            sb.append(vPromptHints.elementAt(i));
        }
        // For example, the prompts "Say name" and "Again" become "Say_name+Again".
        sPrompts = new String(sb).replace(' ', '_');
        vPromptHints.clear();
    }

    private void analyzeRecResultHint(String sHint)
    {
        try
        {
            doAnalyzeRecResultHint(sHint);
            sActual = sActual.replace(',', '+').replace(' ', '_');         // Use '+' instead of ',' and '_' instead of ' ' so the value fits in a CSV field
            // With the ignore-site option on, the text from each '-' up to the next '+' is
            // removed, then the last '-' and everything after it, if one is left. For example,
            // "A-x+B-y" and "A-x+B" become "A+B".
            if (Arguments.a.isIgnoreSiteResult() && sActual.contains("-"))
            { 
                sActual = sActual.replaceAll("-[^\\+]*\\+", "\\+");
                if (sActual.contains("-"))
                    sActual = sActual.substring(0, sActual.lastIndexOf("-"));
            }
         }
        catch (Exception e) 
        { 
        	log.error("Can't parse: " + sHint); 
        	ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    private void doAnalyzeRecResultHint(String sHint)
    {
        //"<ResultReceived>true;KwSRBroker-602: RecResults=NACHO Conf=700; Rules=NACHO Conf=700; Dates=NONE Conf=0"
        int iRecResultOffset = sHint.indexOf("RecResults=");
        ShutdownManager.assertx(iRecResultOffset != -1);
        int iConfOffset = sHint.indexOf(" Conf=");
        ShutdownManager.assertx(iConfOffset != -1);
        // With the sample above, the actual text runs from just past "RecResults=" to the first "
        // Conf=", giving "NACHO", and the confidence runs to the first "; ", giving "700".
        sActual = sHint.substring(iRecResultOffset+11, iConfOffset);
        int iEndConfOffset = sHint.indexOf("; ");
        if (iEndConfOffset == -1) iEndConfOffset = sHint.indexOf(" Grammar=");
        String sConf = sHint.substring(iConfOffset+6, iEndConfOffset);
        // A value with a dot such as "0.85" is read from two characters further on, giving "85".
        if (sConf.indexOf(".") != -1) 
        	sConf = sHint.substring(iConfOffset+8, iEndConfOffset);
        // A non-numeric confidence or a bad substring index throws, and analyzeRecResultHint
        // catches it and shuts down.
        iConfidence = Integer.parseInt(sConf);
    }

}
