package ab;

import java.net.InetAddress;

// class to hold Badge configuration information:
// MAC address, Internet (Inet) address, MAC address of Access Point and Audio Channel for that badge
// Note the Audio Channel information is NOT a property of a certain badge but rather its current position
// in use
public class BadgeConfig
{
	private MACAddr ma;
	private InetAddress ina;
	private MACAddr maAP;
	/**
	 * The channel is fixed at construction because there is no setter for it.
	 */
	private int iAudioChannel;	// may want to move this out of here so this class only has 
								// configuration data and this is context specific data
	  public BadgeConfig(MACAddr ma, InetAddress ina, MACAddr maAP, int iAudioChanel)
	  {
		  this.ma = ma;
		  this.ina = ina;
		  this.maAP = maAP;
		  this.iAudioChannel = iAudioChanel;
	  }
	  
	  MACAddr getMACAddr()
	  {
		  return ma;
	  }
	  
	  /**
	   * Access point address; unlike the other fields it can change through setMACAddrAP.
	   */
	  MACAddr getMACAddrAP()
	  {
		  return maAP;
	  }
	  
	  void setMACAddrAP(MACAddr macAddr)
	  {
		  maAP = macAddr;
	  }
	  
	  InetAddress getInetAddr()
	  {
		  return ina;
	  }
	  
	  /**
	   * Returns the numeric address text without a name lookup, and throws if ina is null.
	   */
	  public String getInetAddrAsString()
	  {
	      return getInetAddr().getHostAddress();
	  }
	  
	  int getAudioChannel()
	  {
		  return iAudioChannel;
	  }
}
