package ab;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.swing.DefaultListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvario.SyvarioMessageHandler;
import syvario.common.SyvarioProfile;

public class Badge extends Thread implements Constants {
    private static final Logger log = LoggerFactory.getLogger(Badge.class);

    private static final int iAudioTCPTransmitPortStart = 5100;
    private static final int iAudioTCPTransmitPortEnd = 5199;

    // Only one badge per process
    private static Badge instance;
    private static int nBadgesDone;

    private static final String[] sStateNames = {null, null, "First Ping", "Standby", "Active", null};

    // components
    Q queue;
    TimerQ timerQueue;
    SignalMan sm;
    AudioReader ar;
    ClusterMan clm;
    CallManager cm;

    //  Configured Badge Info
    int iSerialNo;

    BadgeConfig bc;
    Arguments arguments;
    CmdFileBadge cfb;

    //  Information badge Instance
    String sUserName;
    String sFullName;
    int iOptions;
    boolean bDND;
    byte[] byMessageStatus;

    //  Command runtime info
    int nWatchdogSeconds;   // watchdog timer
    int iState;
    int iPingSerialNo;
    int nFirstPings = 0;
    int nCyclesDone;

    // Hint Info
    String sHint;     // most recent hint
    RecResult rr;     // info about current voice command

    // Command Info
    WatchdogTimerExpired wte; // watchdog running if not null
    UntilCmdTimerExpired ucte;
    PingTimerExpired pte; // ping timer running if not null
    CmdBadge cmd;         // current command

    // Audio Data
    AudioSettings as;         // most recent StartAudio Signal
    boolean bTCPAudio;
    boolean bTCPGenieServerSupport; // true if TCP connection to IP address works
    InetAddress TCPGenieServerIPAddr; // Server address to test for TCP connections
    boolean bTCPConnEstablished;
    boolean bNBestHintReceived;       // True if received n-best hint

    // Flags
    boolean bStartAudioNotInCall;
    boolean bForceEndCall;           // signal expected so make it happen
    boolean bWaitingNextCmd;
    boolean bPlayingWavFile;         // Playing a wave file.
    boolean bForceLogOutAtStart;
    boolean bDeclineYesnoHint;       // Used in logic decline all yesnos when inject another "call" press
    boolean bPhoneCometCmdsStarted;
    boolean bIdle;
    boolean bRxFirstLoginEvent;
    int iMode;
    SyvarioMessageHandler vmh;

    private final byte[] byCannedMessageStatusArray = {
            5, 5, 5,
            5, 5, 5,
            5, 5, 5,
            5,
            5, 5, 5,
            5, 5, 5,
            5, 5, 5,
            5};

    public Badge(BadgeConfig bc, Arguments arguments, CmdFileBadge cfb) {
        super("Badge " + bc.getInetAddr().getHostAddress());
        // The last badge built becomes the process-wide instance that get() returns.
        instance = this;

        try {
            this.bc = bc;
            this.arguments = arguments;
            this.cfb = cfb;
            iMode = arguments.getMode();
            bTCPAudio = false;
            bTCPGenieServerSupport = false;
            bTCPConnEstablished = false;
            sHint = "";
            byMessageStatus = new byte[20];
            queue = new Q("Q");
            timerQueue = new TimerQ(queue);

            // Signal and cluster managers exist only in badge mode; in phone and comet modes the
            // code that uses them is not reached.
            if (iMode == cModeBadge) {
                sm = new SignalMan(this);
                clm = new ClusterMan(this);
                ar = new AudioReader(this);
            }
            nWatchdogSeconds = arguments.getWatchdogSeconds();

            // Start up all the components
            queue.start();
            if (timerQueue != null) {
                timerQueue.start();
            }
            if (clm != null) {
                clm.start();
            }
            if (ar != null) {
                ar.start();
            }

            // From here on we can run just issuing queue Events....
            CsvLog.logStart(this);
            resetBadge();

            if (iMode == cModeBadge) {
                pingTimerExpired(); // start pinging
            } else if (iMode == cModePhone || iMode == cModeComet) {
                log.debug("Starting Call Manager");
                cm = new CallManager(new CallManager.ABListener());
            } else {
                log.error("Badge ctor unknown iMode " + iMode);
                ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
            }
        } catch (Exception e) {
            log.error("An exception has occurred", e);
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    // inbound push event notification from server
    public void serverPushRx(Hashtable hEvent) {
        String sId = (String) hEvent.get("eventid");
        // Event ids "10" and "17" are handled; others are ignored. A missing "eventid" throws.
        if (sId.equals("10"))
            serverPushLogin((Hashtable) hEvent.get("loginuser"));
        else if (sId.equals("17"))
            serverPushPreTimeout();
    }

    // first login push event received
    private void serverPushLogin(Hashtable hValues) {
        log.info("-comet: serverPushLogin");
        // Only the first login push sets the profile and starts the HTTP client; repeats are
        // ignored.
        if (!bRxFirstLoginEvent) {
            bRxFirstLoginEvent = true;
            SyvarioProfile.getInstance().changeState((String) hValues.get("username"),
                    (String) hValues.get("login"),
                    (String) hValues.get("password"),
                    "", "", "", !arguments.isNoAuthentication());
            new HttpClient().go(arguments, new CmdFileHttp());
        }
    }

    // pre-timeout push event received
    private void serverPushPreTimeout() {
        log.info("-comet: serverPushPreTimeout");
    }

    // Sets the state only; the first move to Standby starts command processing
    public void handleSetState(int iState) {
        // Setting the same state again does nothing, so a repeated Standby cannot start commands a
        // second time.
        if (this.iState == iState)
            return;

        this.iState = iState;

        // The first move to Standby starts commands one second later; later moves to Standby do
        // not start them again.
        if (!bPhoneCometCmdsStarted && iState == usStandby) {
            bPhoneCometCmdsStarted = true;
            postSeconds(1, new StartCmds());
        }
    }

    private static synchronized int countBadgeDone() {
        return ++nBadgesDone;
    }

    public static Badge get() {
        return instance;
    }

    public SignalMan getSignalMan() {
        return sm;
    }

    public Q getQ() {
        return queue;
    }

    public void post(Q.Event ev) {
        queue.post(ev);
    }

    public void postMillis(long cMillis, Q.Event ev) {
        // A zero delay posts straight to the queue and skips the timer queue, so the event runs
        // after the events already queued.
        if (cMillis == 0) {
            post(ev);
        } else {
            timerQueue.addTimer(cMillis, ev);
        }
    }

    public void postSeconds(int nSecs, Q.Event ev) {
        // The seconds are widened to long before multiplying so large values cannot overflow int;
        // for example 30 seconds becomes 30000 ms.
        this.postMillis((long) nSecs * 1000, ev);
    }

    //!!!!!!!!!!!!!!!BEGIN BADGE BEHAVIOR/////////////////////////////////////////////////////////////////


    @Override
    public void run() {
    }


    private void startCmds() {
        log.info("Starting Command Processing");

        if (iMode == cModePhone || iMode == cModeComet) {
            // In phone or comet mode a missing login shuts down, but startNextCmd is still called
            // after that.
            if (sUserName == null) {
                log.error("In -phone or -comet mode while the user is not logged in");
                ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
            }

            startNextCmd();
        } else if (iMode == cModeBadge) {
            // A badge that is not logged in, or is told not to log out, goes straight to its
            // commands; otherwise a logout runs first.
            if (sUserName == null || !arguments.isLogOut()) // not logged in or not automatically log out
            {
                startNextCmd();
            } else // log out and then next command
            {
                bForceLogOutAtStart = true;
                log.info("Logging the badge out.");
                startCmd(CmdBadge.build("call wait 2", -2, ""));
            }
        }
    }

    private void startNextCmd() {
        CmdBadge cmd;
        // The forced logout play runs once, right after the logout call, before the file commands.
        if (bForceLogOutAtStart) {
            bForceLogOutAtStart = false;
            cmd = CmdBadge.build("play logout wait 4", -1, "");
        } else
            cmd = cfb.getNext();

        // The list rewinds at its end, so with -cycles it starts over until the cycles are done.
        if (cmd == null && ++nCyclesDone < arguments.getCycles())
            cmd = cfb.getNext();

        if (cmd != null)
            startCmd(cmd);
        else if (bIdle) {
            if (iMode == cModeBadge || iMode == cModePhone)
                log.info(arguments.getModeAsString() + ": IDLE entered (peaceful sleep ...)");
            else if (iMode == cModeComet) {
                SyvarioProfile.init(arguments.getServerIPAddress().getHostAddress());
                // The handler's message list shows in this model, so it is set before the first
                // message can arrive.
                SyvarioMessageHandler.registerCallBack(new DefaultListModel());
                vmh = new SyvarioMessageHandler();
                vmh.start();
            }
        } else {
            // all commands done
            CsvLog.logStop(this);
            // With -n several badges run in this process; it ends when the last of them is done.
            if (iMode != cModeBadge || countBadgeDone() == arguments.getNumberIPAddresses())
                ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.NORMAL);
        }
    }

    // Note wait duration is in seconds
    private void waitNextCmd() {
        log.debug("** waitNextCmd " + getCmdType());

        // GENIE commands wait for the configured genie time instead of the command's own wait.
        if (getCmdType() == cCmdGenie)
            waitNextCmd(arguments.getGenieWaitSeconds());
        else if (cmd != null)
            waitNextCmd(cmd.getWaitSeconds());
        else
            log.info("waitNextCmd - cmd is null!");
    }

    private void waitNextCmd(int nSecs) {
        bWaitingNextCmd = true;
        removeWatchdogTimer();
        log.info("Wait " + nSecs + " seconds for next command.");
        postSeconds(nSecs, new StartNextCmd());
    }

    /**
     * If ifState is Active and state is not Active, skip.
     * If ifState is Standby and state is not Standby, skip
     */
    private boolean skipCmd(CmdBadge cmd) {
        if (cmd.getIfState().equals("Active") && getBadgeState() != usActive)
            return true;
        if (cmd.getIfState().equals("Standby") && getBadgeState() != usStandby)
            return true;
        return false;
    }

    private void startCmd(CmdBadge cmd) {
        removeWatchdogTimer(); // in case another command in progress

        // The watchdog is removed first so a timer left over from the previous command cannot fire
        // against this new command.
        this.cmd = cmd; // must be after removeWatchdogTimer()  - and before skipCmd()
        bForceEndCall = false;   // must be after removeWatchdogTimer()
        bWaitingNextCmd = false; // applies to all commands
        log.info("Starting command: {}", cmd);

        if (skipCmd(cmd)) {
            log.info("CmdBadge skipped due to IF clause.");
            startNextCmd();
            return;
        }

        // UNTIL commands are ended by their own timer or by a matching prompt or signal,
        // so no watchdog is started for them.
        if (getCmdType() != cCmdUntil)       // UNTIL runs its own timer
            startWatchdogTimer();

        switch (getCmdType()) {
            case cCmdCall:
                cmdCall();
                break;
            case cCmdCallCall:
                cmdCallCall();
                break;
            case cCmdCallHold:
                cmdCallHold();
                break;
            case cCmdDND:
                cmdDND();
                break;
            case cCmdGenie:
                cmdGenie();
                break;
            case cCmdStart:
                cmdStart();
                break;
            case cCmdPlay:
                cmdPlay();
                break;
            case cCmdUntil:
                cmdUntil();
                break;
            case cCmdAP:
                cmdAP();
                break;
            case cCmdIdle:
                cmdIdle();
                break;
            default:
                log.warn("Unknown or unsupported command, shutting down");
                ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
                break;
        }
    }

    private void cmdPlay() {
        finishRecResult();
        startPlayWavFile();   // checkAudioActive  IF NOT waitNextCmd()
    }

    // These send the appropriate "button press" then waits for "next command" - except geniecmd
    private void cmdCall() {
        sendButtonCall("CALL Command");
        waitNextCmd();
    }

    private void cmdDND() {
        // DND is not toggled while Active, but the DND button is still pressed.
        if (iState != usActive)    // Never toggle DND if active
            bDND = !bDND;

        // In Standby the DND change is sent as a ping, which carries the DND flag.
        if (iState == usStandby)
            pingTimerExpired();   // Do DND as ping

        else
            sendButtonDND("DND Command");

        waitNextCmd();
    }

    private void cmdStart() {
        log.debug("cmdStart badge state " + getBadgeStateAsText());

        if (getBadgeState() == usActive) {
            bForceEndCall = true; // set flag first so eventHandler can take the right action
            sendButtonCall("START Command forcing EndCall Signal");
        } else {
            sendButtonCall("START Command Summoning the Genie");
            waitNextCmd();
        }
    }

    private void cmdGenie() {
        if (getBadgeState() == usActive) {
            bForceEndCall = true; // set flag first so eventHandler can take the right action
            sendButtonDND("GENIE Command forcing EndCall Signal");
        } else
            getTheGenie(); // No wait til handle EndCall()
    }

    private void cmdUntil() {
        // A zero wait means the UNTIL runs with no timeout and ends only on a match.
        if (cmd.getWaitSeconds() != 0) {
            ucte = new UntilCmdTimerExpired();
            postSeconds(cmd.getWaitSeconds(), ucte);
        }
    }

    private void cmdCallCall() {
        sendButtonCallCall("CALLCALL Command", 0);
        waitNextCmd();
    }

    private void cmdCallHold() {
        sendButtonCallHold("CALLHOLD Command", 0);
        // No immediate next Command
    }

    // Update the AP MAC address then ping right away
    private void cmdAP() {
        bc.setMACAddrAP(cmd.getAPMACAddr());
        pingTimerExpired();
        waitNextCmd();
    }

    private void cmdIdle() {
        bIdle = true;
        // Now get into the waitNextCmd loop which will hit "bIdle" and happy
        waitNextCmd(2);
    }

    // used by cmdGenie and handleEndCallSignal()
    private void getTheGenie() {
        sendButtonCall("GENIE Command Summoning the Genie");
    }

    //!!!!!!!!!!!!!!!!!!TIMERS////////////////////////

    // Watchdog Timer
    void startWatchdogTimer() {
        // Only one watchdog may run at a time; startCmd and waitNextCmd clear the previous one
        // before a new one is started.
        ShutdownManager.assertx(wte == null);

        wte = new WatchdogTimerExpired();
        postSeconds(nWatchdogSeconds, wte);
        log.trace("wte built at {}, for {} seconds", wte, nWatchdogSeconds);
    }

    void removeWatchdogTimer() {
        if (wte != null) {
            timerQueue.removeTimer(wte);
            wte = null;
        }
    }

    private void watchdogTimerExpired() {
        // Cleared first so a later removeWatchdogTimer does not try to remove a timer that has
        // already fired.
        wte = null;
        // In idle mode a watchdog that fires does nothing and is not restarted.
        if (!bIdle) {
            logErrorToCsv("Watchdog timer for cmd at " + cmd.getFileAndLine() + " expired after " + nWatchdogSeconds + " seconds.");
            sendButtonDND("Watchdog timer expired.");
            waitNextCmd();
        }
    }

    void startPingTimer() {
        pte = new PingTimerExpired();
        postSeconds(cPingSeconds, pte);
    }

    void removePingTimer() {
        if (pte != null) {
            timerQueue.removeTimer(pte);
            pte = null;
        }
    }

    /**
     * Posts the ping rather than sending it here, because sendSignal must run on the queue thread.
     */
    private void pingTimerExpired() {
        post(new PingTimerExpired());
    }

    private void untilCmdTimerExpired() {
        ucte = null;
        waitNextCmd(0);
    }

    /**
     * Moves to the next server, resets the badge and restarts pinging.
     */
    public void handleLinkFailed(String sMessage) {
        sMessage = "link Failed - " + sMessage;
        logErrorToCsv(sMessage);

        // The next server is chosen before the reset so the restarted pings go to it.
        clm.setNextServerIPAddr();
        resetBadge();

        if (cmd != null)
            log.debug("Current command is: {}", cmd.toString());

        startPingTimer();
    }

    public void handleAckSignal(BadgeSignal s) {
        switch (getBadgeState()) {
            case usFirstPing:
                HandleAckFirstPingSignal();
                break;
            default:
                break;
        }
    }

    private void HandleAckFirstPingSignal() {
        setState(usStandby);
        nFirstPings++;
        // Only the first acknowledged first ping starts command processing; later acks after a
        // link failure and reset only set the state back to Standby.
        if (nFirstPings == 1)
            postSeconds(2, new StartCmds());
    }


    // signals
    public void handleAPNameSignal(String sAPName) {
    }

    public void handlePlayPromptSignal(String sPrompt) {
        if (sPrompt.equals("new_party.wav") && !arguments.isIgnoreUnexpected()) {
            log.info("Call received from another Badge!");
            bDeclineYesnoHint = true;
        }
    }

    public void handleNameSignal(String sUserName, String sFullName) {
        this.sUserName = sUserName;
        this.sFullName = sFullName;
    }

    public void handleMessageStatusSignal(byte[] byMessageStatus) {
        this.byMessageStatus = byMessageStatus;
    }

    public void handleMessageSignal(int iSeqNo, int iSlot, String sHeader, String sBody, int iStatus) {
        CsvLog.logCsvNotificationLine(this, "Text Message -- " + sHeader + ": " + sBody.replace('\n', '!'));
    }

    public void handleVMessagesSignal(int cUndelivered, boolean bAlert) {
    }

    public void handleLogOutSignal() {
        sUserName = null;
        sFullName = null;
    }

    public void handleOptionsSignal(int iOptions) {
        this.iOptions = iOptions;
    }

    public void handleHoldSignal() {
    }

    public void handleDisplayName(String sName) {
    }

    public void handleCallerNameSignal(String sCallerName) {
    }


    //  HINTS
    public void handleHintSignal(String sHint) {
        this.sHint = sHint;

        // Only process hint messages if in an active state.
        if (getBadgeState() != usActive)
            return;

        // Notification hints are logged and need no further handling
        if (isHandleNotificationHint())
            return;

        // Directed Hints
        int iCmdType = getCmdType();

        switch (iCmdType) {
            case cCmdGenie:
            case cCmdPlay:
                handleHintVoiceCmd();
                break;

            case cCmdCall:
            case cCmdCallCall:
            case cCmdCallHold:
            case cCmdDND:
                break;

            case cCmdUntil:
                handleHintUntilCmd();
                break;
            default:
                break;
        }
    }

    private boolean isHandleNotificationHint() {
        if (sHint.equals("Prompt: you_had_a_message_from")) {
            CsvLog.logCsvNotificationLine(this, "you_had_a_message_from");
            return true;
        }

        if (sHint.equals("Prompt: you_had_a_call_from")) {
            CsvLog.logCsvNotificationLine(this, "you_had_a_call_from");
            return true;
        }
        return false;
    }

    private void handleHintVoiceCmd() {
        // only if recording a rec result
        if (rr != null)
            rr.analyzeHint(sHint);

        // Special Notification: these attempts to detect bad prompts
        if (sHint.equals("Prompt: forward_when"))
            sendButtonDND("Forward command cancelled -- Dialog too complex.");
        else if (sHint.equals("Prompt: record_message_at_beep") && getCmdType() == cCmdGenie)
            sendButtonDND("GENIE Command can not record a messages.  Command cancelled.");

        else if (sHint.equals("REJECTED"))
            sendButtonDND("REJECTED.  Cancel command.");
            // No speech was given after the call
        else if (sHint.equals("NO_SPEECH_TIMEOUT"))
            sendButtonDND("NO_SPEECH_TIMEOUT.  Cancel command.");

            // Ignore prompts
        else if (sHint.startsWith("Prompt") || sHint.indexOf("RecResult") != -1)
            ;

        // N Best Hint Received.  Will Answer YES to First RecResult
        else if (sHint.indexOf(';') != -1) {
            log.info("N Best Hint Received.  Will Answer YES to First RecResult");
            bNBestHintReceived = true;
        }

        else if (sHint.equals("YesOrNo")) {
            // A YesNo caused by an injected call is declined once; the flag is cleared so later
            // YesNo hints use the normal answer.
            if (bDeclineYesnoHint) {
                // Hint caused by inject "call" just hang up
                bDeclineYesnoHint = false;
                sendButtonDND("Answer no to UNEXPECTED YesNo hint (REPLY NO)");
            }

            // Check for N Best Hint Received.  Answer YES to First RecResult
            else if (bNBestHintReceived) {
                sendButtonCall("Anwser yes to first name in NBest Processing");
                bNBestHintReceived = false;
            }

            // Answer according to the command's REPLY
            else if (cmd.getReply() == cReplyYes)
                sendButtonCall("Answer yes to YesNo hint (REPLY YES)");
            else
                sendButtonDND("Answer no to YesNo hint (REPLY NO)");
        }
    }

    private void handleHintUntilCmd() {
        // substring(8) removes the "Prompt: " prefix, which is 8 characters long.
        if (sHint.startsWith("Prompt: ") && getCmdType() == cCmdUntil)
            checkUntilCmdCompleted(sHint.substring(8));
    }

    /**
     * Basic CmdBadge Completion Logic on EndCall
     */
    public void handleEndCallSignal() {
        setState(usStandby);

        // An EndCall that arrives while a GENIE command is already waiting for its next command,
        // and was not forced, is logged and ignored so the command does not advance twice.
        if (!bForceEndCall && bWaitingNextCmd && getCmdType() == cCmdGenie) {
            logErrorToCsv("Extra EndCall signal received!");
            return;
        }

        endPromptPlay();
        closeTCPConnection();    // always close if open
        finishRecResult();

        // A forced EndCall comes from a START or GENIE command pressing a button while Active; for
        // GENIE the genie is summoned again and the wait is left to the EndCall that follows.
        if (bForceEndCall) {
            bForceEndCall = false;
            if (getCmdType() == cCmdGenie)
                getTheGenie(); // in case genie but no need for an extra waitNextCmd
        }

        else if (getCmdType() == cCmdGenie && !bWaitingNextCmd) {
            waitNextCmd();
        } else if (getCmdType() == cCmdPlay && !bWaitingNextCmd) {
            logErrorToCsv("EndCall received playing .wav files during PLAY CmdBadge.  Moving to next command");
            waitNextCmd();
        }

        else if (getCmdType() == cCmdCallHold && !bWaitingNextCmd) {
            waitNextCmd();
        }
    }

    public void handleServerNamesSignal(String sServerNames, String sMaster, boolean bRedirect) {
        if (bRedirect) {
            log.info("Redirection request in ServerNamesSignal");
            handleLinkFailed("Redirection request in ServerNamesSignal");
        }
    }

    public void handleStartAudioSignal(AudioSettings as) {
        if (as.iBroadcastMode == 1)
            handleStartAudioUnicast(as);
        else
            handleStartAudioMulticast(as);
    }

    private void handleStartAudioMulticast(AudioSettings as) {
        this.as = as;

        // Broadcast audio while waiting is ignored, except for CALLCALL and CALLHOLD, which expect
        // it.
        if (bWaitingNextCmd && !(getCmdType() == cCmdCallCall || getCmdType() == cCmdCallHold)) {
            log.info("Unexpected StartAudio Signal for Broadcast waiting for next cmd.");
            return;
        }

        if (as.iBroadcastMode == 2) {
            setState(usActive);

            if (getCmdType() == cCmdCallHold)
                postMillis(300, new StartPlayWavFile());
        }
    }

    private void handleStartAudioUnicast(AudioSettings as) {
        closeTCPConnection();
        bTCPAudio = false;

        // Nothing more to do when receive 0-length StartAudio Signal.
        if (as.cOthers == 0) {
            return;
        }

        // save the most recent audio settings
        this.as = as;

        if (getCmdType() == cCmdCallHold) {
            // For CALLHOLD don't do anything on StartAudio
        }  // Not in a waiting for start audio command
        else if ((bWaitingNextCmd) && getCmdType() != cCmdCall) {
            if (getCmdType() == cCmdCallCall) {
            } // don't play other party greeting if next command is double press call

            else {
                log.info("Unexpected StartAudio waiting for next cmd.");
            }
        }

        // ActiveMode Bad Timing save data for next command
        else if (getBadgeState() == usActive) {
            log.info("StartAudio Signal received in Active mode.  IP:Port saved for next command.");
        } else {
            // support TCP conn; the first address in the list is the other party
            if (arguments.isTCPGenieEnabled() && as.cOthers == 1 && as.iPortOthers[0] >= iAudioTCPTransmitPortStart && as.iPortOthers[0] <= iAudioTCPTransmitPortEnd) {
                // Try a new TCP connection unless the current server is known not to support it
                if (!bTCPGenieServerSupport && as.ipOthers[0].equals(TCPGenieServerIPAddr)) {
                    log.info("TCP connection not known to be possible with current server. Using UDP");
                } else {
                    TCPGenieServerIPAddr = as.ipOthers[0];
                    String sDestIP = as.ipOthers[0].getHostAddress(); // First = other party

                    // Support is assumed false until both the connection and the silence play
                    // succeed.
                    bTCPGenieServerSupport = false;

                    if (BadgeAudioServer.get().establishTCPConnection(bc.getAudioChannel(), sDestIP, iAudioTCPTransmitPortStart)) {
                        bTCPConnEstablished = true;
                        if (BadgeAudioServer.get().startTCPSilencePlay(bc.getAudioChannel())) {
                            bTCPAudio = true;
                            bTCPGenieServerSupport = true;  // set to true if get here
                        } else {
                            log.info("Potential (unavoidable) deviation from badge behavior - Could not start TCP silence audio - closing TCP connection and failing over to UDP");
                            BadgeAudioServer.get().closeTCPConnection(bc.getAudioChannel());
                            bTCPConnEstablished = false;
                        }
                    } else {
                        log.info("Could not establish TCP connection to '" + sDestIP + "' port '" + iAudioTCPTransmitPortStart + "' - failing over to UDP");
                    }
                }
            }

            setState(usActive);
            if (getCmdType() == cCmdGenie) {
                // GENIE plays its file after the command's wait seconds, counted from when the
                // audio starts.
                postSeconds(cmd.getWaitSeconds(), new StartPlayWavFile());
            }
        }
    }

    public void closeTCPConnection() {
        if (bTCPConnEstablished) {
            BadgeAudioServer.get().endTCPSilencePlay(bc.getAudioChannel());
            BadgeAudioServer.get().closeTCPConnection(bc.getAudioChannel());
            bTCPConnEstablished = false;
        }
    }

    //  Misc logic
    // Hints may separate words with spaces; prompts use underscores
    private void checkUntilCmdCompleted(String sHintPrompt) {
        // Until prompts are compared with spaces turned into underscores, so "Prompt: call back"
        // matches "call_back".
        sHintPrompt = sHintPrompt.replace(' ', '_');
        if (sHintPrompt.equals(cmd.getUntilPrompt()))
            untilCmdCompleted("PROMPT " + sHintPrompt);
    }

    /**
     * @param sSignalName
     * @return true if matched and the signal needs no further handling
     */
    public boolean checkUntilSignalMatch(String sSignalName) {
        if (getCmdType() == cCmdUntil && cmd.getUntilSignal() != null) {
            if (sSignalName.equalsIgnoreCase(cmd.getUntilSignal())) {
                untilCmdCompleted("SIGNAL " + sSignalName);

                // Genie Side Effects
                if (sSignalName.equalsIgnoreCase("StartAudio") || sSignalName.equalsIgnoreCase("EndCall")) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void untilCmdCompleted(String sCsvText) {
        // The until timer is removed so it cannot end the next command a second time.
        if (ucte != null) {
            timerQueue.removeTimer(ucte);
            ucte = null;
        }
        log.info("Until prompt matched.");
        CsvLog.logCsvUntilLine(this, sCsvText);
        waitNextCmd(0);
    }


/////////////////////////AUDIO PLAYING//////////////////////////////////////

    // The wrapper methods
    private void startPlayWavFile() {
        if (checkAudioActive()) {
            startRecResult();
            playCmdWavFile();
        } else
            waitNextCmd();
    }

    private void playCmdWavFile() {
        boolean bEndCmdEarly = false;
        String sWavFile = null;

        // #1  Sanity Checks
        if (bPlayingWavFile) {
            logErrorToCsv("AB ERROR -- trying to play " + cmd.getWavFiles() + " while playing another .wav file");
            return;
        }

        // #2  Construct Wav File
        if (this.checkAudioActive()) {
            try {
                sWavFile = CWavFileMgr.get().getConstructedWavFile(cmd.getWavFiles());
            } catch (ABException e) {
                bEndCmdEarly = true;
                logErrorToCsv(e.getMessage());
            }
        } else
            bEndCmdEarly = true;

        // If audio is not active or the file cannot be built, the command moves on instead of
        // waiting for a play callback that will never come.
        if (bEndCmdEarly) {
            waitNextCmd();
        }

        // #3 The regular outside in
        else if (iMode == cModePhone || iMode == cModeComet) {
            // In phone or comet mode streaming is not tracked through promptPlayed, so the wait
            // starts at once.
            cm.StreamFile(sWavFile);
            waitNextCmd();
        } else if (!bTCPAudio) {
            // Only the first other party in the StartAudio list is used as the audio destination.
            String sDestIP = as.ipOthers[0].getHostAddress(); // use first always
            int iDestPort = as.iPortOthers[0];

            log.debug("Play {}  [{}]  to {}:{}", cmd.getWavFiles(), sWavFile, sDestIP, iDestPort);
            bPlayingWavFile = true;
            BadgeAudioServer.get().startPlay(bc.getAudioChannel(), sWavFile, sDestIP, iDestPort);
        } else {
            String sDestIP = as.ipOthers[0].getHostAddress(); // use first always

            log.debug("Play {}  [{}]  to {}:{}", cmd.getWavFiles(), sWavFile, sDestIP, iAudioTCPTransmitPortStart);
            bPlayingWavFile = true;
            // TCP audio always has silence running, so it is stopped before the file plays;
            // promptPlayedCallBack starts it again.
            BadgeAudioServer.get().endTCPSilencePlay(bc.getAudioChannel());  // if bTCPAudio is true has to be running!
            BadgeAudioServer.get().startTCPPlay(bc.getAudioChannel(), sWavFile);
        }
    }

    private boolean checkAudioActive() {
        if (getBadgeState() == usActive)
            return true;
        logErrorToCsv("Audio not active to play .wav files for " + getCmdName() + " command.");
        return false;
    }

    // Must post this since running in Audio Server context
    void promptPlayedCallBack() {
        log.info("Prompt played");
        bPlayingWavFile = false;

        // For bTCPAudio start silent clips right at PromptPlayed to make sure they get sent
        if (bTCPAudio)
            BadgeAudioServer.get().startTCPSilencePlay(bc.getAudioChannel());

        post(new PromptPlayed());
    }

    // Called from queue.
    void promptPlayed() {
        if (getCmdType() == cCmdPlay)
            waitNextCmd();
        if (getCmdType() == cCmdCallHold) {
            // For CALLHOLD the release touch is sent 50 ms after the prompt and the next command
            // starts a second later.
            postMillis(50, new SendTouchSignalEvent(tcCallRelease));  // immed next command in this case
            waitNextCmd(1);
        }
    }

    private void endPromptPlay() {
        BadgeAudioServer.get().endPlay(bc.getAudioChannel());
        bPlayingWavFile = false;
    }

//////////////////////////////HELPERS///////////////////////////////////////////

    private void resetBadge() {
        // Reset clears the watchdog, flushes pending signals and writes out any rec result before
        // going back to First Ping.
        removeWatchdogTimer();
        if (sm != null)
            sm.flush();
        finishRecResult();

        setState(usFirstPing);
        bDND = false;
    }

    // SETUP VOICECMDS

    private void startRecResult() {
        rr = RecResult.build(this, cmd);
    }

    private void finishRecResult() {
        // The n-best flag is cleared only when there is a rec result to finish.
        if (rr != null) {
            rr.writeCsv();
            rr = null;
            bNBestHintReceived = false;
        }
    }

    // Sending the Touch and DND Signals
    private void sendButtonCall(String s) {
        sendButtonCall(s, 0);
    }

    private void sendButtonCall(String s, int nMSDelay) {
        log.info("Call button pressed");
        if (iMode == cModeBadge) {
            postMillis(nMSDelay, new SendTouchSignalEvent(tcCallPress));
            // A call press is a touch 0 followed 100 ms later by touch 1; both are posted with the
            // same base delay, so their order is kept.
            postMillis(nMSDelay + 100, new SendTouchSignalEvent(tcCallRelease));
        } else //- comet or phone
        {
            cm.makeCall();
            // There are no server messages in phone or comet mode, so the state is set to Active
            // here directly.
            setState(usActive); // No server messages
        }
    }

    private void sendButtonCallCall(String s, int nMSDelay) {
        log.info("Call button double press: " + s + (nMSDelay > 0 ? " With " + nMSDelay + "ms delay" : ""));

        if (iMode == cModeBadge) {
            postMillis(nMSDelay, new SendTouchSignalEvent(tcCallPress));
            // A double press is spaced 150 ms apart: 0, 150, 300 and 450 ms after the base delay.
            postMillis(nMSDelay + 150, new SendTouchSignalEvent(tcCallRelease));
            postMillis(nMSDelay + 300, new SendTouchSignalEvent(tcCallDouble));
            postMillis(nMSDelay + 450, new SendTouchSignalEvent(tcCallRelease));
        } else //- comet or phone
        {
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    private void sendButtonCallHold(String s, int nMSDelay) {
        log.info("Call button hold press: " + s + (nMSDelay > 0 ? " With " + nMSDelay + "ms delay" : ""));

        if (iMode == cModeBadge) {
            postMillis(nMSDelay, new SendTouchSignalEvent(tcCallPress));
            // A hold press sends touch 2 300 ms after the first touch instead of a release.
            postMillis(nMSDelay + 300, new SendTouchSignalEvent(tcCallHeld));
        } else //- comet or phone
        {
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    private void sendButtonDND(String s) {
        sendButtonDND(s, 0);
    }

    private void sendButtonDND(String s, int nMSDelay) {
        log.info("DND button pressed: " + s + (nMSDelay > 0 ? " With " + nMSDelay + "ms delay" : ""));
        if (iMode == cModeBadge) {
            postMillis(nMSDelay, new SendTouchSignalEvent(tcDND));
        } else //- comet or phone
        {
            cm.sendDND();
        }
    }

    private void sendPingSignal() {
        sendSignal(new BadgeSignal.PingSignal(this));
    }

    public void sendSignal(BadgeSignal si) {
        // Signals may only be sent from the queue thread named "Q", so every send has to be posted
        // as a queue event rather than called directly from another thread.
        ShutdownManager.assertx(Thread.currentThread().getName().equals("Q"));

        if (si.getCode() == BadgeSignal.siPing)
            iPingSerialNo = si.getSerialNo();

        sm.sendSignal(si);
    }

    //!!!!!!!!!!!!!!!!!!GETTERS///////////////////


    public String getUserName() {
        // A logged-out user is shown as an empty name rather than null.
        return sUserName == null ? "" : sUserName;
    }

    public String getFullName() {
        return sFullName == null ? "" : sFullName;
    }

    public BadgeConfig getBadgeConfig() {
        return bc;
    }

    public MACAddr getMACAddrAP() {
        return bc.getMACAddrAP();
    }

    public InetAddress getInetAddrServer() {
        return clm.getServerIPAddress();
    }

    public void setState(int iState) {
        this.iState = iState;
        log.info("Badge state: " + getBadgeStateAsText());

        if (iState == usActive)
            bDND = false; // entering active mode turn off DND
        // Leaving Active drops the saved audio settings, so a later play finds no destination and
        // checks checkAudioActive first.
        if (iState != usActive)
            as = null; // clear audio data so no more Genie
    }

    private int getCmdType() {
        return cmd == null ? -1 : cmd.getCmdType();
    }

    private String getCmdName() {
        return cmd == null ? "" : cmd.getCmdName();
    }

    public int getBadgeState() {
        return iState;
    }

    public String getBadgeStateAsText() {
        // Only usFirstPing, usStandby and usActive have names; any other state returns null.
        return sStateNames[iState];
    }

    public int getOptions() {
        return iOptions;
    }

    public boolean getDND() {
        return bDND;
    }

    public byte[] getMessageStatus() {
        // Always returns the fixed status array; status from the server is stored but not returned
        // here.
        return byCannedMessageStatusArray;
    }

    public int getNumberFirstPings() {
        return nFirstPings;
    }

    //!!!!!!!!!!!!!!!!!!!! LOGGING///////////////

    public int getServerNamesHash() {
        return clm.getServerNamesHash();
    }

    private void logErrorToCsv(String s) {
        log.info("ERROR: " + s);
        CsvLog.logError(this, s);
    }

    //!!!!!!!!!!!!!!!!CLASSES///////////////

    class SendTouchSignalEvent extends Q.Event {
        private int iTouchCode;

        public SendTouchSignalEvent(int iTouchCode) {
            this.iTouchCode = iTouchCode;
        }

        @Override
        public void dispatch() {
            sendSignal(new BadgeSignal.TouchSignal(Badge.this, iTouchCode));
        }
    }

    class StartNextCmd extends Q.Event {
        @Override
        public void dispatch() {
            startNextCmd();
        }
    }

    class StartPlayWavFile extends Q.Event {
        @Override
        public void dispatch() {
            startPlayWavFile();
        }
    }

    class StartCmds extends Q.Event {
        @Override
        public void dispatch() {
            startCmds();
        }
    }

    class PromptPlayed extends Q.Event {
        // Called when wavefile(s) are done playing
        @Override
        public void dispatch() {
            promptPlayed();
        }
    }

    class WatchdogTimerExpired extends Q.Event {
        @Override
        public void dispatch() {
            watchdogTimerExpired();
        }
    }

    class PingTimerExpired extends Q.Event {
        @Override
        public void dispatch() {
            // The ping timer is cleared and started again on every ping, so an immediate ping from
            // pingTimerExpired also pushes the next periodic ping 30 seconds out.
            removePingTimer();
            sendPingSignal();
            startPingTimer();
        }
    }

    class UntilCmdTimerExpired extends Q.Event {
        @Override
        public void dispatch() {
            untilCmdTimerExpired();
        }
    }
}
