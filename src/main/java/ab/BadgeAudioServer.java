package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.AudioServer;

// This is the singleton badge audio server for the base station, derived from AudioServer.
// The prompt-played callback is handed on to the badge using the given audio channel.
public class BadgeAudioServer extends AudioServer
{
	private static final Logger log = LoggerFactory.getLogger(BadgeAudioServer.class);

	
	/**
	 * Set only by construct; null until then.
	 */
	static BadgeAudioServer bas;
	public static BadgeAudioServer get(){ return bas; }
 
	
	// Construct before using get(); until then get() returns null.
	static void construct(String sIP)
	{
		construct(sIP, "vrtp");
	}
	
    /**
     * If init fails, shutdown is requested, but bas still holds the failed instance.
     */
    static void construct(String sIP, String sAudioFormat)
	{
	    bas = new BadgeAudioServer();
	    boolean b = bas.init(sIP, sAudioFormat);
	    
	    if (!b)
	    {
	        log.error("BadgeAudioServer.construct fails with IP " + sIP + ". Verify IP exists.");
	        ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
	    }
	    
	} // static void construct(String sIP, String sAudioFormat)
    
	
	BadgeAudioServer()
	{
	    
	}


    /**
     * Relies on Ab.getBadge returning a badge for every channel that plays a prompt; a null result
     * would throw here.
     */
    public void promptPlayed(int iChannel)
    {
        Ab.getBadge(iChannel).promptPlayedCallBack();
    }
	
	
} // public class BadgeAudioServer extends AudioServer
