package ab;

import java.util.ArrayList;

/**
 * Badge command list holding only a single IDLE command.
 */
public class CmdFileIdle extends CmdFileBadge {

	CmdFileIdle() {
		super();
	}

	@Override
	void parse() {
		// Replaces the parent's file parsing with a fixed list of one command, line 0 and an empty
		// file name.
		alCmds = new ArrayList<CmdBadge>();

		alCmds.add(CmdBadge.build("IDLE", 0, ""));
	}
}
