package ab;

/**
 * Describe a command supported by the badge emulator.  An array of these
 * is built in CmdSpecMgr where the primary usage is to lookup a command
 * and retrieve its type given the command string.
 */
public class CmdSpec {
	String sCmd;
	int iCmd;
	int iFlags;
	int iReplyDefault;
	int iWaitDefault;

	public CmdSpec(String sCmd, int iCmd, int iFlags, int iReplyDefault, int iWaitDefault) {
		this.sCmd = sCmd;
		this.iCmd = iCmd;
		this.iFlags = iFlags;
		this.iReplyDefault = iReplyDefault;
		this.iWaitDefault = iWaitDefault;
	}

	/**
	 * Get the string representing the PW command. Ex: START, GENIE, CALL
	 */
	String getCmdName() {
		return sCmd;
	}

	/**
	 * Get the numeric type of the command
	 */
	int getCmdType() {
		return iCmd;
	}

	/**
	 * Return true if any of the given flag bits is set
	 */
	boolean isFlag(int iBits) {
		// The test passes when at least one bit of the mask is set, not all of them; pass a single
		// flag to test that flag alone.
		return (iFlags & iBits) != 0;
	}

	int getReplyDefault() {
		return iReplyDefault;
	}

	int getWaitDefault() {
		return iWaitDefault;
	}
}
