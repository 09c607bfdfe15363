/*
 * Reads the command file once, at construction, after resolving its path against the configured
 * directory. Each line that is not blank and does not start with # or ; becomes a parsed CmdHttp,
 * and the list keeps file order. A line whose parse throws a RuntimeException is logged and
 * flagged. Any such line, or a file with no commands, triggers an error shutdown, but only after
 * the whole file has been read. Callers then walk the list with getNext or index it directly with
 * get.
 */
package ab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build a list of Http commands in a command file.
 *
 * Comment lines start with # or ;, empty lines are ignored.
 */
public class CmdFileHttp implements Constants {
	private final static Logger log = LoggerFactory.getLogger(CmdFileHttp.class);
	private Arguments arguments;
	private boolean bErrors;
	private ArrayList<CmdHttp> alCmds;
	private int iCmdIndex;

	CmdFileHttp() {
		try {
			arguments = Arguments.get();
			buildCommandList();

		} catch (IOException e) {
			ABException.raise("IOException " + e.getMessage());
		}
	}

	/**
	 * Get next command from the list
	 * @return the command, null when the list is exhausted
	 */
	CmdHttp getNext() {
		// Past the end, the index resets to 0 and null is returned, so the next call starts over;
		// with two commands, calls return cmd0, cmd1, null, cmd0.
		if (iCmdIndex >= alCmds.size()) {
			iCmdIndex = 0;
			return null;
		}

		return alCmds.get(iCmdIndex++);
	}

	int getNumberCmds() {
		return alCmds.size();
	}

	CmdHttp get(int iIndex) {
		return alCmds.get(iIndex);
	}

	private void buildCommandList() throws IOException {
		alCmds = new ArrayList<CmdHttp>();

		String sCmdFile = arguments.getCommandFile();

		File f = new File(FU.get(sCmdFile, Arguments.get().getDirectory()));

		if (!f.exists()) {
			throw new ABException("File doesn't exist: " + f);
		}

		LineNumberReader lnr  = new LineNumberReader(new FileReader(f));

		String sLine;

		while ((sLine = lnr.readLine()) != null) {
			// Trimming first lets indented comment markers be detected and turns whitespace-only
			// lines into empty ones that are skipped.
			sLine = sLine.trim();

			log.info("# " + Util.strInt(lnr.getLineNumber(), 5) + ": " + sLine);

			try {

				if (sLine.length() == 0) {
					continue;
				}
				if (sLine.charAt(0) != '#'  &&  sLine.charAt(0) != ';') {
					// After readLine, getLineNumber is the 1-based number of the line just read,
					// so errors point at the right source line.
					CmdHttp ch = CmdHttp.build(sLine, lnr.getLineNumber(), sCmdFile);
					alCmds.add(ch);
				}
			} catch (RuntimeException e) {
				bErrors = true;
				log.error("Error: ", e);
			}
		}

		lnr.close();

		if (alCmds.size() == 0) {
			bErrors = true;
			log.info("No commands found in command file " + sCmdFile);
		}

		// Checked only after the loop, so every bad line is logged before shutdown.
		if (bErrors) {
			log.error("Errors found in " + sCmdFile);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}

		if (log.isTraceEnabled()) {
			for (int i = 0; i < alCmds.size(); i++) {
				log.trace("buildCommandList element {}: {}", i, alCmds.get(i));
			}
		}
	}
}
