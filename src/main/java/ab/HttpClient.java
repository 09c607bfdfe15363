/*
 * Logs in to a server through ApplicationBean and then replays a list of HTTP commands forever. go
 * reads the wait time from the arguments and the command count from the command file. Only in HTTP
 * mode does it log in and store the returned credentials in the profile. It then loops over the
 * commands, passing each to doHttpCmd and sleeping after each one. doHttpCmd chooses a private
 * helper by command name, and each helper forwards to one ApplicationBean call and returns its
 * Hashtable. Any exception ends the process through ShutdownManager.
 */
package ab;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvario.common.ApplicationBean;
import syvario.common.SyvarioProfile;

public class HttpClient implements Constants {
	private final static Logger log = LoggerFactory.getLogger(CmdFileHttp.class);
	
	/**
	 * doHttpCmd and its helpers read this field, and go assigns it before its loop, so doHttpCmd
	 * needs go to have run first.
	 */
	ApplicationBean applicationBean;
	
	public HttpClient(){}
	
	public void go(Arguments arguments, CmdFileHttp cmdFile){
		try
		{
			Hashtable ht;
			int n = 0;
			long msWait = arguments.getHttpWaitMillis();
			int nCmds = cmdFile.getNumberCmds();
			
			
			this.applicationBean = ApplicationBean.getInstance();
			
			// Log in first and store the returned credentials in the profile
			if(arguments.getMode() == cModeHttp){
				// The profile is set up with the server address before login, so the login below
				// and every later command go to that host. In comet mode the badge set it up, and
				// the pushed login is already in it.
				SyvarioProfile.init(arguments.getServerIPAddress().getHostAddress());
				
				log.info("-http user " + arguments.getUser());
				ht = applicationBean.validateLogin(arguments.getUser(), arguments.getPassword());
				log.debug("hValues " + ht);
				// An empty reply means the HTTP server answered but gave no login data; shutdown
				// exits the VM, so the lines below never run in that case.
				if (ht.size() == 0)
				{
					log.error("FAILURE: Http Server available, but not Syvario Server");
					ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
				}
				// An "eventid" key marks a failed login, and its message is read from the nested
				// "operationstatus" table.
				if (ht.get("eventid") != null)
				{
					log.error("FAILURE: validateLogin -- {}", ((Hashtable) ht.get("operationstatus")).get("errormessage"));
					ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);
				}
				log.info("-http test userid " + (String)ht.get("userid"));
				
				// Stores the userid and "encpassword" values from the login reply with the user
				// name; the last argument is true unless the no-authentication option was given.
				SyvarioProfile.getInstance().changeState(
						(String)ht.get("userid"), 
						arguments.getUser(),
						(String)ht.get("encpassword"), 
						"",
						"",
						"",
						!arguments.isNoAuthentication()
						);
			}
			
			// Repeatedly cycle through the list of commands
			while(true){
				// n is post-incremented, so the first pass logs as 0.
				log.info("**** -http repeat # " + n++ + " ****");
				for (int i=0; i<nCmds; i++)
				{
					ht = doHttpCmd(cmdFile.get(i));
					// A null result means the command name matched no branch in doHttpCmd; any
					// other result is expected to carry an "operationstatus" table.
					if (ht != null){
						log.info("==>> {}", ((Hashtable) ht.get("operationstatus")).get("errormessage"));
					}
					// The wait also follows the last command of a pass. An interrupt here reaches
					// the catch below and shuts the process down.
					Thread.sleep( msWait );
				}
			}
		}
		
		catch ( Exception e )
		{
			log.error("PROBLEM: ", e);
			ShutdownManager.shutdown (ShutdownManager.SHUTDOWN_CODE.ERROR);	
		}
	}//---go()

	
	/**
	 * Matching is exact and case-sensitive. "sendtext" and "sendmessage" share one helper, and an
	 * unknown name returns null without an error.
	 */
	Hashtable doHttpCmd ( CmdHttp cmd ) throws Exception
	{
		String sCmd = cmd.getCmd();
		Hashtable htResult = null;
		
		log.info(cmd.toString());

		if(sCmd.equals("getbuddies"))	
		{ 
			htResult = doGetBuddies ( cmd );
		}
		else if(sCmd.equals("search"))	
		{ 
			htResult = doGetUsersGroupsABEPhoneNo ( cmd );
		}
		else if(sCmd.equals("manualbyodconfig"))
		{ 
			htResult = doManualBYODConfig ( cmd );
		}
		else if(sCmd.equals("sharedconfig"))
		{ 
			htResult = doSharedConfig ( cmd );
		}
		else if(sCmd.equals("addbuddy"))
		{ 
			htResult = doAddBuddy ( cmd );
		}
		else if(sCmd.equals("deletebuddy"))	
		{ 
			htResult = doDeleteBuddy ( cmd );
		}
		else if(sCmd.equals("sendtext") || sCmd.equals("sendmessage"))	
		{
			htResult = doSendText ( cmd );
		}
		
		
		
		return htResult;
	}//---doHttpCmd()
	
	
	
	private Hashtable doGetBuddies ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.getBuddies();
		return ht;
	}
	
	private Hashtable doGetUsersGroupsABEPhoneNo ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.search(cmd.getParameter(0));
		return ht;
	}
	
	private Hashtable doManualBYODConfig ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.manualBYODConfig();
		return ht;
	}
	
	private Hashtable doSharedConfig ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.sharedConfig();
		return ht;
	}
	
	private Hashtable doAddBuddy ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.addToContacts(cmd.getParameter(0));
		return ht;
	}
	
	private Hashtable doDeleteBuddy ( CmdHttp cmd )
	{
		Hashtable ht = applicationBean.deleteContact(cmd.getParameter(0));
		return ht;
	}
	
	
	private Hashtable doSendText ( CmdHttp cmd )
	{
		// The first two command parameters are passed in order.
		Hashtable ht = applicationBean.sendMessage(cmd.getParameter(0), cmd.getParameter(1));
		return ht;
	}

}
