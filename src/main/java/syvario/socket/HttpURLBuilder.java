package syvario.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.common.Util;
import syvario.common.SyvarioProfile;

/**
 * Base class that forms the URL we need to talk to the phone server
 *
 */

public abstract class HttpURLBuilder {
    
    private static final Logger log = LoggerFactory.getLogger(HttpConnect.class);

    /**
     * The default protocol
     */
    public final static String sProtocol = "http://";

    
    public static final boolean bCompressResponse = true;
    
    
    

    /**
     * The port we're connecting on
     * @return
     */
    public static String getPort() {
        // A fresh empty string is never null and never "80", so this always yields ":" followed by
        // nothing, giving "host:" before the path.
        String sPort = new String();
        return (sPort == null ? ":8080" : (sPort.equals("80") ? "": ":" + sPort.trim()));
    }

    /**
     * Whether we're encrypting the connection or not
     * @return The protocol we should use.
     */
    public static String getProtocol()
    {
        // sSSL starts empty, so the "true" branch never runs and the plain protocol is always
        // returned.
        String sSSL = new String();
        if (Util.isNull(sSSL)) {
         return sProtocol;
        }

        if (sSSL.toLowerCase().equals("true")) {
         return "https://";
        }

        return sProtocol;
    }

    /**
     * Builds the URL; sub-classes may override this
     * @param sIP The IP to connect to
     * @param sBaseURL The appropriate server we should talk to
     * @param sHttpAction The action we should perform
     * @param celParameters A list of parameters, whatever they might be. 
     *  This is only useful for CodeElements that are placed into the GET line of a URL.
     * @return
     */
    public String createHttpURL(String sIP, String sBaseURL, String sHttpAction,
            CodeElementList celParameters) {
        String sURL = getProtocol() + sIP + getPort() + sBaseURL;        
        if(celParameters == null)
        {
            celParameters = new CodeElementList();
        }

        // Parameters are only added when an action is given; with no action the URL ends at the
        // base path.
        if (!Util.isNull(sHttpAction))
        {
            sURL = sURL + "?" + "formAction=" + sHttpAction;
            String sParameters = getPostParameters(celParameters);
            sURL += sParameters;
        }
        
        log.debug(sURL);

        return sURL;
    }
    
    /**
     * Returns the parameters as a string which can be tacked on to a URL.
     * @param celParameters A parameter list. Can be NULL if the caller has nothing to send through to the server.
     * @return The string that can be tacked on to the URL.
     */
    public String getPostParameters(CodeElementList celParameters)
    {
        if(celParameters == null)
        {
            celParameters = new CodeElementList();
        }
        
        // These four elements are appended to the caller's list itself, so reusing one list for
        // two calls repeats them.
        celParameters.addCodeElement(SyvarioProfile.getInstance().getUserIdElement());
        celParameters.addCodeElement(SyvarioProfile.getInstance().getSiteElement());
        celParameters.addCodeElement(new CodeElement("compressresponse", String.valueOf(bCompressResponse)));
        celParameters.addCodeElement(new CodeElement("appid", "VB"));
        StringBuffer sbURL = new StringBuffer();
        // Each pair starts with '&', so the result relies on createHttpURL having already written
        // "?formAction=".
        for (int i = 0; i < celParameters.size(); i++) {
            CodeElement ce = celParameters.elementAt(i);
            // Only the value is passed through encode; the code is appended as is.
            sbURL.append("&").append(ce.getCode());
            sbURL.append("=").append(encode(ce.getName()));
        }
        
        return sbURL.toString();        
    }

    /**
     * Factory method that creates an instance of the URL builder appropriate for this device
     * 
     */
    public static HttpURLBuilder createHttpURLBuilder() {
       return new MidletURLBuilder();
    }
    
    public String encode(String sUrl) {
        StringBuffer sb = new StringBuffer();
        // A null sUrl fails here with NullPointerException; characters outside this switch, such
        // as '?' or non-ASCII, pass through unchanged.
        for (int i = 0; i < sUrl.length(); i++) {
            char ch = sUrl.charAt(i);
            switch (ch) {
            case '&':
                sb.append("%26");
                break;
            case ':':
                sb.append("%3A");
                break;
            case ' ':
                sb.append("%20");
                break;
            case '-':
                sb.append("%2D");
                break;
            case '+':
                sb.append("%2B");
                break;
            case '/':
                sb.append("%2F");
                break;
            // '%' is escaped too, so a value that is already escaped gets escaped a second time.
            case '%':
                sb.append("%25");
                break;
            case '=':
                sb.append("%3D");
                break;
            case '<':
                sb.append("%3C");
                break;
            case '>':
                sb.append("%3E");
                break;
            case '#':
                sb.append("%23");
                break;
            

            default:
                sb.append(ch);
                break;
            }

        }

        return sb.toString();
    }
}
