/*
 * Turns the command-line array into one Arguments instance held in a static field, which the rest
 * of the program reads through get and the getters. The static parse stores the raw array, builds
 * the instance and sets defaults. It then walks the arguments so that each recognised flag sets a
 * field, and validates the result: directories get a terminator, the AP MAC gets a fallback, and
 * mode-dependent options, the local IP and the device MAC are checked. Problems are raised as
 * ABException or come from parsing numbers and addresses; they are logged and lead to a
 * ShutdownManager call.
 */
package ab;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Arguments implements Constants {

	private static final Logger log = LoggerFactory.getLogger(Arguments.class);

	/**
	 * Set by parse. get returns null until parse has run, and parse itself returns null if its
	 * catch is taken.
	 */
	static Arguments a;
	/**
	 * Raw arguments, kept so logArguments can print them after parsing. The instance parse reads
	 * them through this static field, not through a parameter.
	 */
	static String[] sArgs;

	// User-specified Command line arguments.

	private InetAddress inaServer;
	private InetAddress inaServer2;
	private InetAddress inaBadge;
	private InetAddress inaVCG;
	/**
	 * Number of badges Ab starts in badge mode, from -n, defaulting to cDefaultBadges.
	 */
	private int cIp;
	private String sDirectory;
	private String sWavDirectory;
	private String sOutputLogFile;
	private int nCycles;
	private String sCommandFile;
	private String sCsvResultsFile;
	private MACAddr maAP;
	private boolean bLogOut;
	private int nGenieWait;
	private int nWatchdog;
	/**
	 * From -null; stays 0 when the flag is absent because int fields start at zero.
	 */
	private int iNullPercent;
	private boolean bKeepWavFiles;
	private boolean bIgnoreUnexpected;
	private boolean bTCPGenieBadgeConf;
	private boolean bDisableAudioAdjust;
	private boolean bIgnoreSiteResult;
	private boolean bNoAuth;

	private String sDeviceType;
	private String sBadgeMac;

	// Modes: 1 = badge, 2 = phone, 4 = http, 8 = comet
	private int iMode;

	/**
	 * Pause between http requests in milliseconds, 1000 unless -httpwait is given.
	 */
	private long msHttpWait;
	private String sUser;
	private String sPassword;

	private String sPhoneLogDir;

	/**
	 * Initialised here rather than in parse. -rtp and -vrtp overwrite it, and whichever of them
	 * comes last on the command line wins.
	 */
	private String sAudioFormat = "vrtp";

	private Arguments() {

	}

	public static Arguments get() {
		return a;
	}

	/**
	 * On success returns the same object that get will return. Any exception that escapes instance
	 * parsing is logged, failQuick is called and null is returned, so a caller cannot assume a
	 * non-null result.
	 */
	public static Arguments parse(String[] sArgs) {
		Arguments.sArgs = sArgs;
		try {
			a = new Arguments();
			a.parse();
			return a;
		} catch (Exception e) {
			log.error("Arguments error: ", e);
			ShutdownManager.failQuick();
			return null;
		}
	}

	private static void printArgsAndExit() {
		printArgumentsHelp();
		ShutdownManager.failQuick();
	}

	/**
	 * Defaults are assigned before parseTheArgs so that flags override them. A flag that needs a
	 * value but comes last, such as a final -n, makes sArgs[++i] index past the end; that
	 * IndexOutOfBoundsException is reported as a missing argument rather than as a general parse
	 * error.
	 */
	private void parse() {
		cIp = cDefaultBadges;
		nCycles = 1;
		nGenieWait = 5;
		nWatchdog = 60;

		bTCPGenieBadgeConf = false;

		iMode = cModeBadge;
		msHttpWait = 1000;

		try {
			parseTheArgs();
			validateTheArgs();
		} catch (IndexOutOfBoundsException e) {
			log.error("Argument missing at end");
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		} catch (Exception ee) {
			log.error("An exception occurred while parsing arguments", ee);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}
	}

	private static void printArgumentsHelp() {
		for (int i = 0; i < sArgsHelp.length; i++) {
			log.info(sArgsHelp[i]);
		}
	}

	/**
	 * Autoboxes the primitive field, so the result is never null; it is false unless -aaa was
	 * given.
	 */
	public Boolean getDisableAudioAdjust() {
		return bDisableAudioAdjust;
	}

	public int getMode() {
		return iMode;
	}

	public String getModeAsString() {
		if (iMode == cModeBadge) {
			return "-badge";
		} else if (iMode == cModePhone) {
			return "-phone";
		} else if (iMode == cModeHttp) {
			return "-http";
		} else if (iMode == cModeComet) {
			return "-comet";
		}

		// Any mode outside the four cMode values gives null, which error messages then print as
		// "null".
		return null;
	}

	public String getAudioFormat() {
		return sAudioFormat;
	}

	public String getDirectory() {
		return sDirectory;
	}

	public String getWavDirectory() {
		return sWavDirectory;
	}

	/**
	 * The file name from -csv is combined with the -dir directory by FU.get; getOutputLogFile does
	 * the same with the -out name.
	 */
	public String getCsvResultsFile() {
		return FU.get(sCsvResultsFile, getDirectory());
	}

	public String getCommandFile() {
		return sCommandFile;
	}

	public String getOutputLogFile() {
		return FU.get(sOutputLogFile, getDirectory());
	}

	public int getNumberIPAddresses() {
		return cIp;
	}

	public int getNullPercent() {
		return iNullPercent;
	}

	public InetAddress getHomeIPAddress() {
		return inaBadge;
	}

	public InetAddress getServerIPAddress() {
		return inaServer;
	}

	public InetAddress getServerIPAddress2() {
		return inaServer2;
	}

	public InetAddress getVCGIPAddress() {
		return inaVCG;
	}

	public int getCycles() {
		return nCycles;
	}

	public int getGenieWaitSeconds() {
		return nGenieWait;
	}

	public int getWatchdogSeconds() {
		return nWatchdog;
	}

	public MACAddr getAPMacAddr() {
		return maAP;
	}

	public boolean isLogOut() {
		return bLogOut;
	}

	public boolean isKeepWavFiles() {
		return bKeepWavFiles;
	}

	public boolean isIgnoreUnexpected() {
		return bIgnoreUnexpected;
	}

	public boolean isNoAuthentication() {
		return bNoAuth;
	}

	public boolean isTCPGenieEnabled() {
		return bTCPGenieBadgeConf;
	}

	public boolean isIgnoreSiteResult() {
		return bIgnoreSiteResult;
	}

	/**
	 * The -device value is returned as typed, and Ab compares it with equals("g1"), so case
	 * matters there.
	 */
	public String getDeviceType() {
		// G1 default

		if (sDeviceType == null) {
			return "g1";
		}

		return sDeviceType;
	}

	public String getUser() {
		return sUser;
	}

	public String getPassword() {
		return sPassword;
	}

	public String getPhoneLogDir() {
		return sPhoneLogDir;
	}

	public long getHttpWaitMillis() {
		return msHttpWait;
	}

	public String getBadgeMac() {
		return sBadgeMac;
	}

	/**
	 * Works on a clone so the stored arguments keep the real password. The loop stops one short of
	 * the end, so a trailing -password with no value has nothing to mask; for example -user u
	 * -password x is logged as -user u -password ****.
	 */
	public static void logArguments() {
		// The password's value is masked in the log.
		String[] sLogged = sArgs.clone();
		for (int i = 0; i < sLogged.length - 1; i++) {
			if (sLogged[i].equalsIgnoreCase("-password")) {
				sLogged[i + 1] = "****";
			}
		}
		log.info("Args: " + Util.stringArrayToString(sLogged));
		log.info("");
	}

	private void parseTheArgs() throws Exception {
		// With no arguments the usage text is printed and failQuick is called before the loop
		// runs.
		if (sArgs.length == 0) {
			printArgsAndExit();
		}

		// Flags match case-insensitively. A flag that takes a value advances i with ++i, so that
		// value is not read as a flag on the next pass, and repeating a flag keeps its last value.
		for (int i = 0; i < sArgs.length; i++) {
			String sArg = sArgs[i];

			if (sArg.equalsIgnoreCase("-?")) {
				printArgsAndExit();
			} else if (sArg.equalsIgnoreCase("-help")) {
				// The mode word is lowercased, so -help Badge and -help badge act alike; any word
				// other than badge or http prints the general usage.
				String sHelpMode = sArgs[++i].toLowerCase();
				if (sHelpMode.equals("badge")) {
					CmdSpecMgr.printCmdHelp();
					ShutdownManager.failQuick();
				} else if (sHelpMode.equals("http")) {
					CmdHttp.printCmdHelp();
					ShutdownManager.failQuick();
				} else {
					printArgsAndExit();
				}
			} else if (sArg.equalsIgnoreCase("-ipServer")) {
				// InetAddress.getByName accepts a literal address or a host name and throws
				// UnknownHostException if the name cannot be resolved; parse catches that and logs
				// it.
				inaServer = InetAddress.getByName(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-ipServer2")) {
				inaServer2 = InetAddress.getByName(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-vcg")) {
				inaVCG = InetAddress.getByName(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-ip")) {
				inaBadge = InetAddress.getByName(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-logout") || sArg.equalsIgnoreCase("-loggedout")) {
				bLogOut = true;
			} else if ((sArg.equalsIgnoreCase("-noauth")) || (sArg.equalsIgnoreCase("-noauthentication"))) {
				bNoAuth = true;
			} else if (sArg.equalsIgnoreCase("-IgnoreUnexpected")) {
				bIgnoreUnexpected = true;
			} else if (sArg.equalsIgnoreCase("-badge")) {
				iMode = cModeBadge;
			} else if (sArg.equalsIgnoreCase("-phone")) {
				iMode = cModePhone;
			} else if (sArg.equalsIgnoreCase("-http")) {
				iMode = cModeHttp;
			} else if (sArg.equalsIgnoreCase("-comet")) {
				iMode = cModeComet;
			} else if (sArg.equalsIgnoreCase("-keepWavFiles")) {
				bKeepWavFiles = true;
			} else if (sArg.equalsIgnoreCase("-n")) {
				// A non-numeric value throws NumberFormatException, which parse reports as a
				// general parse error.
				cIp = Integer.parseInt(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-null")) {
				iNullPercent = Integer.parseInt(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-log")) {
				// The value is read only to consume it, so the next argument is not taken as a
				// flag.
				sArgs[++i].toLowerCase();
				log.warn("The [-log] flag is deprecated and will be ignored.");
			} else if (sArg.equalsIgnoreCase("-verbose")) {
				log.warn("The [-verbose] flag is deprecated and will be ignored.");
			} else if (sArg.equalsIgnoreCase("-out") || sArg.equalsIgnoreCase("-output")) {
				// Despite the warning, the value is stored and getOutputLogFile still returns it
				// joined with the directory.
				sOutputLogFile = sArgs[++i];
				log.warn("The [-out] flag is deprecated and will be ignored.");
			} else if (sArg.equalsIgnoreCase("-dir")) {
				sDirectory = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-wavdir")) {
				sWavDirectory = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-phoneLogDir")) {
				sPhoneLogDir = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-cycles")) {
				nCycles = Integer.parseInt(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-httpwait")) {
				msHttpWait = Long.parseLong(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-geniewait")) {
				nGenieWait = Integer.parseInt(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-watchdog")) {
				nWatchdog = Integer.parseInt(sArgs[++i]);
			} else if (sArg.equalsIgnoreCase("-csv")) {
				sCsvResultsFile = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-cmd") || sArg.equalsIgnoreCase("-cmds") || sArg.equalsIgnoreCase("-commands")) {
				sCommandFile = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-aaa")) {
				bDisableAudioAdjust = true;
			} else if (sArg.equalsIgnoreCase("-apmac")) {
				String sAPMac = sArgs[++i];
				maAP = MACAddr.fromHexString(sAPMac);
				// fromHexString gives null for text it cannot read as a MAC, and that null becomes
				// this error.
				if (maAP == null) {
					ABException.raise("Value after -apmac must be 12 digits of hex-ascii");
				}
			} else if (sArg.equalsIgnoreCase("-usetcp")) {
				bTCPGenieBadgeConf = true;
			} else if (sArg.equalsIgnoreCase("-ignoreSiteResult")) {
				bIgnoreSiteResult = true;
			} else if (sArg.equalsIgnoreCase("-device")) {
				sDeviceType = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-mac")) {
				sBadgeMac = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-user")) {
				sUser = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-password")) {
				sPassword = sArgs[++i];
			} else if (sArg.equalsIgnoreCase("-rtp")) {
				sAudioFormat = "rtp";
			} else if (sArg.equalsIgnoreCase("-vrtp")) {
				sAudioFormat = "vrtp";
			} else {
				// Any argument not matched above, including a stray value, stops parsing with this
				// exception.
				ABException.raise("Unknown argument: " + sArg);
			}
		}
	}

	/**
	 * Runs only after all flags are read, because the checks depend on the final mode, which any
	 * argument position may set.
	 */
	private void validateTheArgs() throws Exception {
		if (sDirectory != null) {
			sDirectory = FU.forceDirectoryTerminatorChar(sDirectory);
		}

		if (sWavDirectory != null) {
			sWavDirectory = FU.forceDirectoryTerminatorChar(sWavDirectory);
		}

		if (maAP == null) {
			// Fallback AP MAC when -apmac is absent, so getAPMacAddr is never null after a
			// successful parse.
			maAP = new MACAddr(1, 2, 3, 4, 5, 6);
		}

		// User and password are required only in http mode; in other modes a supplied value is
		// just logged as ignored.
		checkParmPresent(sUser, "-user", cModeHttp);
		checkParmPresent(sPassword, "-password", cModeHttp);

		// Required with -phone or -comet
		checkParmPresent(inaVCG, "-vcg", cModePhone | cModeComet);

		checkLocalIP();

		checkMACAddress();
	}

	/**
	 * Here iMode is a mask of the modes that need the option. With the values noted beside the
	 * field, -vcg passes 2|8 = 10. In http mode (4), 10 & 4 = 0, so a missing -vcg is accepted and
	 * a supplied one is logged as ignored. In phone mode (2), 10 & 2 = 2, so a missing -vcg
	 * raises.
	 */
	private void checkParmPresent(Object oArg, String sName, int iMode) {
		if (oArg == null) {
			// Works because the cMode values are single bits.
			if ((iMode & this.iMode) != 0) {
				ABException.raise(sName + " required with " + getModeAsString());
			}
			return;
		}

		if ((iMode & this.iMode) == 0) {
			log.info(sName + " ignored with " + getModeAsString());
		}
	}

	private void checkLocalIP() throws UnknownHostException {
		// http mode needs no local address, so inaBadge may stay null.
		if (iMode == cModeHttp) {
			return;
		}

		// getLocalHost throws UnknownHostException when the local name cannot be resolved, and
		// that exception leaves this method through its throws clause.
		if (inaBadge == null) {
			// Try to find the local host address - if not set

			inaBadge = InetAddress.getLocalHost();
			if (inaBadge != null) {
				log.info("-ip not specified.  Will try " + inaBadge);
			}
		}

		if (inaBadge == null) {
			ABException.raise("-phone and -comet requires -ip");
		}
	}

	private void checkMACAddress() {
		// Check Badge Mac Address

		if (iMode == cModeHttp) {
			if (sBadgeMac != null) {
				log.info("-http: -mac ignored");
			}
		}

		// Badge mode accepts no -mac, or one of 12 characters beginning with 0009ef in any case.
		// For example, 0009EF000123 passes and 0009ef0123 fails on length; Ab then increments the
		// value once per badge.
		if (iMode == cModeBadge) {
			if (sBadgeMac != null && (!sBadgeMac.toLowerCase().startsWith("0009ef") || (sBadgeMac.length() != 12))) {
				ABException.raise("-badge: -mac must start with 0009ef and be 12 chars long");
			}
		} else if ((iMode == cModePhone) || (iMode == cModeComet)) {
			// Phone and comet modes require -mac; a null value falls through to the error in
			// checkGoodPhoneMAC.
			checkGoodPhoneMAC(sBadgeMac);
		}
	}

	private void checkGoodPhoneMAC(String sMac) {
		if (sMac != null) {
			// After lowercasing, only the length and the four-character prefix are checked. For
			// example, AAA0 followed by eight more characters passes, while a 12-character value
			// starting with abcd falls through to the error.
			if (sMac.length() == 12) {
				sMac = sMac.toLowerCase();

				if (sMac.startsWith("aaaa")) {
					return;
				}
				if (sMac.startsWith("aaa0"))  {
					return;	
				}
				if (sMac.startsWith("bbbb")) {
					return;
				}
				if (sMac.startsWith("cccc")) {
					return;
				}
				if (sMac.startsWith("dddd")) {
					return;
				}
				if (sMac.startsWith("ddd0")) {
					return;	
				}

				if (sMac.startsWith("eeee")) {
					return;
				}
			}
		}

		ABException.raise(getModeAsString() + ": -mac required and must start with aaaa, aaa0,  bbbb, cccc, dddd, ddd0, or eeee");
	}

	/**
	 * Usage lines, printed one per log entry by printArgumentsHelp.
	 */
	static final String[] sArgsHelp = {
            "usage:",
            "java -jar ab.jar",
            "    [-?]                                       (Display these args)",
            "    [-help badge]                              (Display badge-phone commands)",
            "    [-help http]                               (Display http-comet commands)",
            "    [-badge | -phone | -http | -comet]         (AB Mode.  -badge default)",
            "    -cmd someName.cmd                          (Required cmd file)",
            "    -ipServer ipAddrSyvarioServer               (Required)",
            "    [-vcg ipAddr]                              (-phone: required)",
            "    -ip ipAddr                                 (ip addr for device.  optional for -http)",
            "    [-dir homeDirectory]                       (Home directory for .wav, .cmd, .csv)",
            "    [-wavDir homeDirectoryForWavFiles]         (Home directory for just .wav files)",
            "    [-n {NumberDevices | 1}]                   (-badge: # badges at onced - usually default of 1)",
            "                                               (  Other modes: must be 1 - default)",
            "    [-cycles numberCycles]",
            "    [-csv fileName]                            (-badge or -vcg: key results as .csv file)",
            "                                               (  Includes actual vs. expected)",
            "    [-apmac MacAddress 12-hex-ascii chars]     (Specify AP MAC - forces site)",
            "    [-ipServer2  ipAddrFailOverSyvarioServer]   (-badge: Syvario Server if failover happens",
            "    [-keepWavFiles]                            (All .wav files kept in temp directory)",
            "    [-logout]                                  (-badge: only force logout when done)",
            "    [-ignoreUnexpected]                        (-badge: ignore incoming calls)",
            "    [-genieWait {nn | 5}]",
            "    [-watchdog {nn | 60}]",
            "    [-usetcp]                                  (-badge: use tcp instead of udp for audio to VS)",
            "    [-device] {g1,g2,g3}                       (-badge: Gen 1, 2, or 3 MAC Address - Gen 2 default)",
            "    [-mac macAddrDevice]                       (-badge optional:  if present must start with 0009ef)",
            "                                               (  -vcg or -comet required: must start with aaaa, bbbb,)",
            "                                               (  cccc, ddd, or eeee)",
            "                                               (-http ignored)",
            "    [-user userName]                           (-http required: user's login name (ex: jdoe)",
            "    [-password userPassword]                   (-http required: user's password   (ex: changeme)",
            "    [-httpwait #millis]                        (-http optional: # millis wait between http requests)",
            "                                               (  Default is 1000 ms)",
            "    [-noauth]                                  (-http or -comet: Skip the Authentication - a debugging tool)",
            "    [-phoneLogDir DirName]                     (-phone or -comet: Logs from vomo and SIP User Agent)",
            "    [-rtp | -vrtp]                             (-rtp or -vrtp: Default is -vrtp, use -rtp for rtp"
    };
}
