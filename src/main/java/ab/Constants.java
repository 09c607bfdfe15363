package ab;

/**
 * Constants used in the emulator
 */
interface Constants {
	/**
	 * The receive and transmit ports differ, so both sides can bind at the same time on one host.
	 */
	int cSignalRxPort	= 5002;	// AB4 type commands received
	int cSignalTxPort   = 5004;	// AB4 type commands transmitted

	int cDefaultBadges	= 1;	// Number of badges to start

	int cPingSeconds    = 30;

	int cPlayWavFileDelay = 2000; // Pause after wav file complete and before start next command

	int cMSGeniePrompt = 2000;	// msecs Genie waits to detect start of prompt
	/**
	 * Must stay longer than the time the emulator needs to send the MAC address and group ID after
	 * "System boot", or login is missed.
	 */
	int cMSLoginPrompt = 5500;	// msecs AB4 waits at "System boot" for PW to send MAC address and enter group ID

	int cBadgeVersionWord = 0x04019000;

	// Mode bits cMode*
	int cModeBadge	= 0x0001;	// Badge message handling (TP mode)
	int cModePhone	= 0x0002;	// Phone message handling (HS mode)
	int cModeHttp	= 0x0004;	// HTTP client
	int cModeComet	= 0x0008;	// Comet client (keep-alive comet)

	// Badge/phone status.  Reported in phone-type msg AB4_MSG_BADGEST_STATUS_UPDATE
	int usOff			= 0;	// Badge turned off (AA BB xx 1 0 0 0)
	int usOffNetwork	= 1;	// Badge not on network (AA BB xx 1 0 0 0)
	/**
	 * X in the last byte tells the modes apart: 1 for HS, 0 for TP.
	 */
	int usFirstPing		= 2;	// First notification of badge (AA BB xx 1 0 0 X) X = 1 HS, 0 TP
	int usStandby		= 3;	// badge will become idle and notifiable: (aa bb xx p m s w) 2 bytes: 0=hs, 1=tp, > 2=mode word
	int usActive		= 4;	// badge is busy and not notifiable: (aa bb 1 p m s w) 2 bytes: 0=hs, 1=tp, > 2=mode word

	// Byte offsets into a type Phone message (variable length)
	// from base of phone notification (AB4_MSG_BADGEST_TELEPHONE_CHANGED)
	int tcCall		= 10;	// Type of call message
	/**
	 * Values from here down are what is found at byte offset tcCall, not offsets themselves.
	 */
	int tcCallPress		= 0;	// Phone 1 to 2 transition received during call
	int tcCallRelease	= 1;	// Phone 2 to 1 transition received during call
	int tcCallHeld		= 2;	// Call is being held. This AA BB xx 2 but from the phone does not result in a Hold button being held down in HS16 mode (though it does in TP)
	int tcDND			= 3;	// Do Not Disturb button press.  AA BB xx 4 4
	int tcCallDouble    = 9;    // Double chime

	// Command types, see CmdSpec.getCmdType()
	int cCmdPlay		= 0;
	int cCmdCall		= 1;
	int cCmdDND			= 2;
	int cCmdStart		= 3;
	int cCmdUntil		= 4;
	int cCmdGenie		= 5;
	int cCmdFile		= 6;
	int cCmdAP			= 7;
	int cCmdCallCall	= 8;
	int cCmdCallHold	= 9;
	int cCmdIdle		= 10;

	// Values of command field reply, flags CS_KW_Reply
	int cReplyDefault	= -1;	// Use the default for the type of command played, see CmdSpec object
	int cReplyNo		= 0;
	int cReplyYes		= 1;

	// Command spec flags, used in CmdSpec.iFlags. See CmdSpec.java
	// Bit 0 set if the command uses a WAV file, 1 if command file required, 2 if AP MAC required
	// Bits 3-9 are keyword tokens that are allowed for the command
	int cCS_WavFileRequired  = 0x001;
	int cCS_CmdFileRequired  = 0x002;
	int cCS_APMACRequired	 = 0x004;
	int cCS_KW_Expect   	 = 0x008;
	int cCS_KW_Reply    	 = 0x010;
	int cCS_KW_Wait     	 = 0x020;
	int cCS_KW_Duration 	 = 0x040;
	int cCS_KW_Prompt   	 = 0x080;
	int cCS_KW_Signal   	 = 0x100;
	int cCS_KW_If       	 = 0x200;

	// Logging categories also known as AB4 log levels
	int lcGeneral       = 3;
	int lcVerbose       = 4;
	int lcFull          = 5;
}
