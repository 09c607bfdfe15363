package syvario.socket;

import syvario.beans.CodeElementList;

/**
 * Concrete class that builds the URL for standard Syvario Midlet devices.
 */
public class MidletURLBuilder extends HttpURLBuilder{
    
    /**
     * Constructor which calls into super.
     */
    public MidletURLBuilder() {
        super();
    }    
    
    /**
     * Returns the URL formatted as appropriate for the end phone server.
     */
    @Override
    public String createHttpURL(String sIP, String sBaseURL, String sHttpAction,
            CodeElementList celParameters) {
        // Adds nothing to the base behaviour; this is the place to change the URL format for these
        // devices.
        return (super.createHttpURL(sIP, sBaseURL, sHttpAction, celParameters));                
    }
}
