/*
 * Tracks which of one or two configured servers is current and lets callers rotate to the next
 * one. start() must run before rotating, because while nServers is still 0 the modulo throws
 * ArithmeticException.
 */
package ab;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterMan implements Constants
{ private static final Logger log= LoggerFactory.getLogger(ClusterMan.class);

  Arguments     a;
  Badge         b;
  int           iHash;            // hashCode of cluster servers. Change when config changes.
  String        sServerNames;     // Server cluster.
  InetAddress   inaMaster;        // Master server.
  int           nServers;
  int           iServer;

  ClusterMan(Badge b)
  { this.b=b;
  }

  void start()
  { a=Arguments.get();
    if(a.getServerIPAddress2()==null)  startOneServer();
    else                               startTwoServers();
    // The hash is taken over the comma-joined addresses, so it changes when either server address
    // or their order changes.
    iHash=Util.getStringHash(sServerNames);
    setCurrentServer();
  }

  int getServerNamesHash()              { return iHash;           }     // Hashed names of cluster servers.
  InetAddress getServerIPAddress()      { return inaMaster;       }     // Current master server.
  /**
   * With two servers the index alternates 0, 1, 0; with one server it stays 0.
   */
  void setNextServerIPAddr()            { iServer=(iServer+1)%nServers;  setCurrentServer();}  

  private void startOneServer()
  { sServerNames=a.getServerIPAddress().getHostAddress();
    nServers=1;
  }

  private void startTwoServers()
  { sServerNames=a.getServerIPAddress().getHostAddress()+","+a.getServerIPAddress2().getHostAddress();
    nServers=2;
  }

  private void setCurrentServer()
  { if(iServer==0) inaMaster=a.getServerIPAddress();
    else           inaMaster=a.getServerIPAddress2();
    log.info("Current Server is "+inaMaster.getHostAddress());
  }
}
