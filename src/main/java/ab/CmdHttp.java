package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command sent to AB4 via HTTP.
 *
 *   Get the buddy list
 *   Search for buddies
 *   Add or delete a buddy
 *   Send a chat message to another user
 */
public class CmdHttp implements Constants {
	private final static Logger log = LoggerFactory.getLogger(CmdHttp.class);

	private int nLine;
	private String sFile;
	private String[] sTokens;
	private String sCmd;

	CmdHttp(String sLine, int nLine, String sFile) {
		// Splitting on runs of whitespace means no parameter can hold a blank: "sendtext u-x hi
		// there" gives 4 tokens and fails the 2-parameter check.
		this.sTokens = sLine.split("\\s+");
		this.nLine = nLine;
		this.sFile = sFile;
	}

	/**
	 * Create a cmd http and parse it.
	 */
	static CmdHttp build(String sLine, int nLine, String sFile) {

		CmdHttp ch = new CmdHttp(sLine, nLine, sFile);

		ch.parse();

		return ch;
	}

	String getCmd() {
		return sCmd;
	}

	/**
	 * Get the i-th parameter following the command token
	 */
	String getParameter(int i) {
		// Index 0 is the command itself, so parameter 0 is token 1 and the parameter count is
		// tokens minus one.
		return sTokens[1 + i];
	}

	/**
	 * Parse the command and fill in required attributes
	 */
	private void parse() {

		// Alternate names are rewritten to one canonical lowercase form, so callers only ever see
		// getbuddies, search, manualbyodconfig, sharedconfig, addbuddy, deletebuddy or sendtext.
		sCmd = sTokens[0].toLowerCase();

		if (sCmd.equals("getbuddies")) {
			parseGetBuddies();
		}
		else if (sCmd.equals("getusersgroupsabephoneno")  ||  sCmd.equals("search")) {
			sCmd = "search";
			parseGetUsersGroupsABEPhoneNo();
		}
		else if (sCmd.equals("manualbyodconfig")) {
			parseManualBYODConfig();
		}
		else if (sCmd.equals("sharedconfig")) {
			parseSharedConfig();
		}
		else if (sCmd.equals("addbuddy")  ||  sCmd.equals("addtocontacts")) {
			sCmd = "addbuddy";
			parseAddBuddy();
		}
		else if (sCmd.equals("deletebuddy")  ||  sCmd.equals("deletecontact")) {
			sCmd = "deletebuddy";
			parseDeleteBuddy();
		}
		else if (sCmd.equals("sendtext")  ||  sCmd.equals("sendmessage")) {
			sCmd = "sendtext";
			parseSendText();
		}
		else {
			// The message uses the token as written, not the lowercased one, so the user sees
			// their own spelling.
			ABException.raise("http cmd not recognized: " + sTokens[0]);
		}
	}

	/**
	 * GetBuddies
	 */
	private void parseGetBuddies() {
		checkParms(0);
	}

	/**
	 * GetUsersGroupsABEPhoneNo string_to_search
	 */
	private void parseGetUsersGroupsABEPhoneNo() {
		checkParms(1);
	}

	/**
	 * AddBuddy user
	 */
	private void parseAddBuddy() {
		checkParms(1);
	}

	/**
	 * DeleteBuddy user
	 */
	private void parseDeleteBuddy() {
		checkParms(1);
	}

	/**
	 * ManualBYODConfig
	 */
	private void parseManualBYODConfig() {
		checkParms(0);
	}

	/**
	 * SharedConfig
	 */
	private void parseSharedConfig() {
		checkParms(0);
	}

	/**
	 * SendText user text
	 */
	private void parseSendText() {
		checkParms(2);
	}

	/**
	 * Check if proper number of parameters provided with command
	 * @param nParms number of parameters required
	 */
	private void checkParms(int nParms) {
		// The count must match exactly; extra tokens are rejected just like missing ones. Ex:
		// SendText needs 2, so 3 tokens in total.
		if ((nParms + 1) != sTokens.length) {
			ABException.raise("cmd " + sTokens[0] + " requires " + nParms + " parm(s)");
		}
	}

	/**
	 * Return a string form of the current command
	 */
	@Override
	public String toString() {
		// Every token is followed by a blank, so the result has a trailing space.
		StringBuffer sCmd = new StringBuffer();

		for (int i = 0; i < sTokens.length; i++) {
			sCmd.append(sTokens[i] + " ");
		}

		return sCmd.toString();
	}

	static final String[] sCommandsHelp = {
		"AB4 http-comet commands:",
		"   Command             Alternate Form Command      Parameters",
		"   =======             ======================      ==========",
		"",
		"   GETBUDDIES",
		"   ADDBUDDY            ADDTOCONTACTS               user_id",
		"   DELETEBUDDY         DELETECONTACT               user_id",
		"   SEARCH              GETUSERSGROUPSABEPHONENO    search_string",
		"   SENDTEXT            SENDMESSAGE                 user_id text",
		"   MANUALBYODCONFIG",
		"   SHAREDCONFIG",
		"",
		"   Commands are case-insensitive",
		"   No blanks or special characters in the parameters",
		"   user_id is the internal user id.  Ex: u-jdoe",
	};

	/**
	 * Print the command list
	 */
	public static void printCmdHelp() {
		for (int i = 0; i < sCommandsHelp.length; i++) {
			log.info(sCommandsHelp[i]);
		}
	}
}
