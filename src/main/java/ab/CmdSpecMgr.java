/*
 * Holds a fixed table of the badge-phone commands, each tied to its type constant, the keywords
 * and files it accepts, and default reply and wait values. Lookup by name is a case-insensitive
 * linear scan that returns the first match. A separate help text lists the commands for the info
 * log.
 */
package ab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of the badge-phone commands that can appear in a command file.
 */
class CmdSpecMgr implements Constants {
	private final static Logger log = LoggerFactory.getLogger(CmdSpecMgr.class);

	/**
	 * Each entry gives name, type, flag bits, default reply and default wait. For example, PLAY
	 * allows if, expect, duration, wait and reply, requires a wav file, and defaults to reply yes
	 * and wait 0.
	 */
	static CmdSpec[] cs = {
		new CmdSpec("CALL",    cCmdCall, cCS_KW_If | cCS_KW_Reply | cCS_KW_Wait, cReplyYes, 5),
		new CmdSpec("DND",	   cCmdDND,  cCS_KW_If | cCS_KW_Reply | cCS_KW_Wait, cReplyYes, 5),
		new CmdSpec("START",   cCmdStart, cCS_KW_Reply | cCS_KW_Wait, cReplyYes, 5),
		new CmdSpec("UNTIL",   cCmdUntil, cCS_KW_Signal | cCS_KW_Prompt | cCS_KW_Wait, cReplyNo, 0),
		new CmdSpec("PLAY",	   cCmdPlay, cCS_KW_If | cCS_KW_Expect | cCS_KW_Duration | cCS_KW_Wait | cCS_KW_Reply | cCS_WavFileRequired, cReplyYes, 0),
		new CmdSpec("GENIE",   cCmdGenie, cCS_KW_If | cCS_KW_Expect | cCS_KW_Duration | cCS_KW_Wait | cCS_KW_Reply | cCS_WavFileRequired, cReplyNo, 2),
		new CmdSpec("FILE",	   cCmdFile, cCS_CmdFileRequired, cReplyNo, 0),
		new CmdSpec("AP",	   cCmdAP, cCS_APMACRequired, cReplyNo, 0),
		new CmdSpec("CALLCALL", cCmdCallCall, cCS_KW_Wait, cReplyNo, 0),
		new CmdSpec("CALLHOLD", cCmdCallHold, cCS_KW_Wait | cCS_WavFileRequired, cReplyNo, 0),
		new CmdSpec("IDLE",		cCmdIdle,     0, cReplyNo, 0),
	};

	/**
	 *  Get the CmdSpec for the string command, null if not found
	 */
	static CmdSpec getCmdSpec(String sCmd) {

		// Because equalsIgnoreCase is used, "call" matches CALL. An unknown or null name matches
		// nothing and falls through to null.
		for (int i = 0; i < cs.length; i++) {
			if (cs[i].getCmdName().equalsIgnoreCase(sCmd)) {
				return cs[i];
			}
		}

		return null;
	}

	/**
	 * This help text is kept apart from cs, so an entry added to cs does not appear here
	 * automatically.
	 */
	static final String[] sCommandsHelp = {
		"AB4 badge-phone commands:",
		"\tCALL [wait NN] [reply yes|no]",
		"\tDND  [wait NN] [reply yes|no]",
		"\tCALLCALL",
		"\tCALLHOLD",
		"\tPLAY WavFiles [expect Expected] [duration NN] [wait NN] [reply yes|no]",
		"\tUNTIL Prompt [wait NN]",
		"\tSTART [wait NN] [reply yes|no]",
		"\tGENIE WavFiles [expect Expected] [duration NN] [wait NN] [reply yes|no]",
		"\tAP HexAsciiMACAddr",
		"\tIDLE",
		"",
		"   Commands are case-insensitive",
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
