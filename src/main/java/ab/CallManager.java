/*
 * Wraps a native call agent. The constructor loads two native libraries from stored copies,
 * creates the native object and keeps its handle, and every public call passes that handle to the
 * matching native method. The native side reports events back through a Listener. ABListener
 * forwards names, states and hints to the Badge singleton and only logs the rest.
 */
package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallManager
{ private static final Logger log=LoggerFactory.getLogger(CallManager.class);

  /**
   * Indexed directly by the state number from handleSetState, so only values 0 to 4 can be logged;
   * any other value throws out of the callback.
   */
  static final String[] sStates={"usOff","usOffNetwork","usFirstPing","usStandby","usActive"};

  /**
   * Handle to the native object; it stays 0 if construction fails.
   */
  private long _object;

  /**
   * Receives the listener so that native code can call back into Java.
   */
  private native long _call_manager(Listener l, String sHomeIP, String sVcgIP, String sMACAddr,
                                                        String sPhoneLogDir, boolean bIgnored);
  private native void _finalize(long lObject);
  private native void _makeCall(long lObject);
  private native void _hangup(long lObject);
  private native void _sendDND(long lObject);
  private native void _DialOut(long lObject, String sDialStr);

  private native void _StreamFile(long lObject, String sFile);

  /**
   *  Interface to allow CallManager to signal back
   */
  public interface Listener 
  { void handleDisplayName(String sName, int bBlink); // 1 blink
    void handleDisplayStatusIcons(int iMask);
    void handleSetSpeakerPhone(int bOn /* Boolean */);
    void handleHint(String sHint); 
    void handleAPName(String sAPName); 
    void handlePlayAlert(String sFileName); // WAV file. ".wav" optional.
    /**
     * Some badges need the current AP MAC address (the particular reference MAC) to connect.
     * @return HEX String of current AP MAC Address
     */
    String handleGetAPMACAddress();
    void handleNameSignal(String sUserName, String sFullName);
    void handleSetState(int iState);
  }

  public static class ABListener implements Listener
  { public void handleDisplayName(String sName, int bBlink)
    { Badge.get().handleDisplayName(sName);
    }

    public void handleNameSignal(String sUserName, String sFullName)
    { log.debug("CallManager.handleNameSignal sUserName "+sUserName+", sFullName = "+sFullName);
      Badge.get().handleNameSignal(sUserName, sFullName);
    }

    public void handleSetState(int iState)
    { log.debug("CallManager.handleSetState "+sStates[iState]+"");
      Badge.get().handleSetState(iState);
    }

    public void handleDisplayStatusIcons(int iMask)
    { log.debug("CallManager.handleDisplayStatusIcons "+iMask);
    }

    public void handleSetSpeakerPhone(int bOn)
    { log.debug("CallManager.handleSetSpeakerPhone bOn="+bOn);
    }

    public void handleHint(String sHint)
    { log.debug("CallManager.handleHint "+sHint);
      Badge.get().handleHintSignal(sHint);
    }

    public void handleAPName(String sAPName)
    { log.debug("CallManager.handleAPName "+sAPName);
    }

    public void handlePlayAlert(String sFileName)
    { log.debug("CallManager.handlePlayAlert "+sFileName);
    }

    public String handleGetAPMACAddress()
    { log.debug("CallManager.handleGetAPMACAddress");
      // Returns the badge's current access point MAC as text for the native side.
      return Badge.get().getMACAddrAP().toString();
    }
  }

  CallManager(Listener l) 
  { Arguments a=Arguments.get();
    String sVomoFile=StoredDllFileMgr.get().getStoredDllFile("abvomo.dll");
    String sCMFile=StoredDllFileMgr.get().getStoredDllFile("abUserAgent.dll");
    try
    { log.info("Loading "+sVomoFile+", "+sCMFile);
      // Both libraries must be loaded, in this order, before the first native method runs, or that
      // call fails with UnsatisfiedLinkError.
      System.load(sVomoFile);
      System.load(sCMFile);
      String sDeviceMACAddr=a.getBadgeMac();
      String sPhoneLogDir=a.getPhoneLogDir();

      log.debug("Constructing _call_manager - Local IP "+a.getHomeIPAddress().getHostAddress()+", VCG IP "+
                      a.getVCGIPAddress().getHostAddress()+"Device MAC Addr "+sDeviceMACAddr);
      _object=_call_manager(l, a.getHomeIPAddress().getHostAddress(), a.getVCGIPAddress().getHostAddress(),
                                          sDeviceMACAddr, sPhoneLogDir, false);
      log.info("CallManager constructed");
    }
    catch(Exception | UnsatisfiedLinkError e)
    { log.error("Error initializing CallManager",e);
      ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
    }
  }

  @Override
  protected void finalize()
  { _finalize(_object);
  }

  public void makeCall() { _makeCall(_object); }

  public void hangup() { _hangup(_object); }

  public void sendDND() { _sendDND(_object); }

  public void DialOut(String sDialStr) { _DialOut(_object, sDialStr); }

  public void StreamFile(String sFile) { _StreamFile(_object, sFile); }
}
