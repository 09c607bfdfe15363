package ab;

import java.net.InetAddress;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Main

public class Ab implements Constants {

	private static final Logger log = LoggerFactory.getLogger(Ab.class);

	private Arguments a;
	static Badge[] badges;

	private MACAddr ma;
	private MACAddr maAP;

	private int nBadges;
	private String sBadgeMac;
	private InetAddress inaBadge;

	public static String jvmArch;

	static {
		// Matches "64" anywhere in the VM name; any other name is taken as a 32-bit VM.
		if (System.getProperty("java.vm.name").indexOf("64") != -1) {
			jvmArch = "64";
		} else {
			jvmArch = "32";
		}
	}

	public static void main(String[] sArgs) {
		try {
			// Look at the commands that were issued and populate
			// a static Arguments object so that information
			// can be easily accessed later

			Arguments a = Arguments.parse(sArgs);

			// Create a single Ab object

			new Ab(a);
		} catch (Exception e) {
			log.error("Failure: ", e);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}
	}

	/**
	 * Channel is an index into badges, so it must be below the number of badges started; before a
	 * start method runs the array is null.
	 */
	public static Badge getBadge(int iChannel) {
		return badges[iChannel];
	}

	public static Badge getBadge() {
		return getBadge(0);
	}

	// Create an Ab Object - Create multiple badges for testing

	public Ab(Arguments a) throws Exception {
		try {
			this.a = a;

			// Logs open first so everything after, including argument echo and startup failures,
			// is recorded.
			openLogs();

			log.debug("java.vm.name {}", System.getProperty("java.vm.name"));
			log.debug("java.runtime.version {}", System.getProperty("java.runtime.version"));
			printRecentChangeHistory();

			// A singleton - so cause it to be created here.

			TempFileMgr.get().init();
			StoredWavFileMgr.get().init();

			// The count from -n only drives badge mode; the other modes always build exactly one
			// badge.
			nBadges = a.getNumberIPAddresses();
			sBadgeMac = a.getBadgeMac();
			inaBadge = a.getHomeIPAddress();
			maAP = a.getAPMacAddr();

			if (a.getMode() == cModeBadge) {
				startBadges();
			} else if (a.getMode() == cModePhone) {
				startPhone();
			} else if (a.getMode() == cModeHttp) {
				startHttp();
			} else if (a.getMode() == cModeComet) {
				startComet();
			}
		} catch (Exception e) {
			log.error("An error has occurred", e);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}
	}

	private void startBadges() throws Exception {
		BadgeAudioServer.construct(a.getHomeIPAddress().getHostAddress(), a.getAudioFormat());
		badges = new Badge[nBadges];
		for (int i = 0; i < nBadges; i++) {
			// Each badge runs the whole file, so each has its own list and place in it.
			CmdFileBadge cfb = new CmdFileBadge();
			cfb.parse();

			// Build the badge's MAC address and IP address
			// Then start the badge up.

			Thread.sleep((long) (new Random().nextDouble() * 5000));

			InetAddress inaThisBadge = buildIpAddr(inaBadge, i);
			// With -mac the badges take consecutive MACs from it; without it the MAC is built from
			// each badge's own IP.
			if (sBadgeMac != null) {
				ma = MACAddr.fromHexString(sBadgeMac).increment(i);
			} else {
				ma = constructMACAddr(inaThisBadge);
			}

			log.info("Starting badge with MAC " + ma.toHexString() + " and IP '" + inaThisBadge.getHostAddress() + "'.");
			badges[i] = new Badge(new BadgeConfig(ma, inaThisBadge, maAP, i), a, cfb);
			badges[i].start();
		}
	}

	private void startPhone() throws Exception {
		CmdFileBadge cfb = new CmdFileBadge();
		cfb.parse();

		badges = new Badge[1];

		// sBadgeMac was already checked against the phone prefixes, so here it is never null.
		badges[0] = new Badge(new BadgeConfig(MACAddr.fromHexString(sBadgeMac), inaBadge, maAP, 0), a, cfb);
		badges[0].start();
	}

	public void startHttp() throws Exception {
		new HttpClient().go(a, new CmdFileHttp());
	}

	private void startComet() throws Exception {
		CmdFileBadge cfb = new CmdFileIdle();
		cfb.parse();

		badges = new Badge[1];

		badges[0] = new Badge(new BadgeConfig(MACAddr.fromHexString(sBadgeMac), inaBadge, maAP, 0), a, cfb);
		badges[0].start();
	}

	private MACAddr constructMACAddr(InetAddress ina) {
		// Build a MACAddr from a Gen1 or Gen2 unit that has
		// the last 2 bytes of the ip address.

		byte[] byIna = ina.getAddress();

		// Only "g1" exactly picks the first form, and getDeviceType returns "g1" when -device was
		// not given.
		if (a.getDeviceType().equals("g1")) {
			return new MACAddr(0, 9, 239, 0, byIna[2], byIna[3]);
		}

		return new MACAddr(0, 9, 239, 0x10, byIna[2], byIna[3]);
	}

	InetAddress buildIpAddr(InetAddress ina, int i) throws Exception {
		return NetworkMan.incInetAddr(ina, i);
	}

	private void openLogs() {
		log.info("================ AB START ========================");
		Arguments.logArguments();
		CsvLog.open(a);
	}

	private static void printRecentChangeHistory() {
		for (int i = 0; i < sRecentChangeHistory.length; i++) {
			log.info(sRecentChangeHistory[i]);
		}
	}

	private static final String[] sRecentChangeHistory = { "AB4 -- Automated Badge Version 4 (Build " + Version.iMinor + ")", "Nov 01 2016  updated -phone mode to support aaa0 and ddd0 mac addresses", "Apr 21 2013  added -phoneLogDir for vomo-SIP logs.", "Mar 29 2013  abUserAgent.dll now loads ok.", "Jan 21 2013  DLL crash fixed.  Log files (non-AB) re-directed.  Speaker can be turned off." };
}
