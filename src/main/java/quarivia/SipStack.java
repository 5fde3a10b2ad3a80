/*
 * Provides one shared entry object for a SIP calling stack and forwards each call to a lazily
 * created quarivia_api instance and its attached Common state object. init() or start() build the
 * stack and its Common and record the calling thread, and most other methods first check that
 * stack (and often stack.common) is non-null, then pass through. When the stack is missing, those
 * methods return a fixed fallback value such as false, "", -1, 0 or a short status text.
 * Exceptions are caught in many wrappers and sent to the Common logger through logError. Shutdown
 * methods clear the static singleton only when it points at the object being shut down.
 */
package quarivia;

import java.io.InputStream;

// Null-safe facade over the SIP stack API
public class SipStack 
{
        /**
         * Created by init(), start(), getStack() or on demand; it stays null until one of those
         * runs, and the null checks in the wrappers depend on that.
         */
        public quarivia_api stack = null;
        /**
         * Points at the Common object most recently attached to the stack, or at a standalone one
         * made by getCommon() when no stack exists; stop() resets it to null, and the
         * AsyncStackCommand shutdown calls receive whatever value it holds at that moment.
         */
        public Common activeCommon = null;

        /**
         * Holds the most recently constructed object, because the constructor overwrites it, not
         * only the one built by getInstance(); the shutdown methods clear it only when it still
         * refers to themselves.
         */
        private static SipStack instance = null;
        /**
         * Reused across getLogs() calls so that a new StringBuilder is allocated only on the first
         * call that finds queued logs.
         */
        StringBuilder logBuffer = null;

        /** Initialize static properties */
        public SipStack () 
        {
                // Any new SipStack becomes the static instance, replacing an earlier one without
                // shutting it down.
                instance = this;
                // Clears the static exiting flag that destroy() sets, so a SipStack created after
                // a destroy starts from a non-exiting state.
                Common.exiting = false;
        }

        /**
         * Builds the stack and its Common if they are missing, without starting the stack; returns
         * false and logs at level 1 if construction throws.
         */
        public boolean init()
        { 
		try
		{
	                // Repeated calls reuse the existing stack and Common, so init() can be called
	                // again to refresh apiThreadId and activeCommon.
	                if (stack == null) stack = new quarivia_api();
	                // Common is created and attached only when the stack has none, so a Common set
	                // up earlier through getStack() or getCommon() is kept.
	                if (stack.common == null)
	                {
	                        stack.common = new Common();
	                        stack.common.attach (stack);
	                }
	                // Records the thread that made this call as the API thread on every call, even
	                // when nothing new was created.
	                stack.common.apiThreadId = Thread.currentThread().getId();

	                // Keeps activeCommon in step with stack.common so the async shutdown commands
	                // act on the current Common.
	                activeCommon = stack.common;  
	                return true;
		}
		catch (Throwable e)
		{
			logError (1, "SIPStack Init", e);
			return false;
		}
        }  

	/**
	 * Runs the same setup as init() and then calls API_Start; a throw from either part is logged
	 * at level 1 and turns into false.
	 */
	public boolean start()
	{
		try
		{
        	        if (stack == null) stack = new quarivia_api();
                	if (stack.common == null)
                	{
                	        stack.common = new Common();
                	        stack.common.attach (stack);
                	}
	                stack.common.apiThreadId = Thread.currentThread().getId();

        	        activeCommon = stack.common;   
			// Reached only after stack and Common exist and activeCommon has been set, so the
			// started stack already has its Common attached.
			stack.API_Start ();
                	return true;
		}
		catch (Throwable e)
		{
			logError (1, "SIPStack Start", e);
			return false;
		}
	}

        /**
         * Unlike start(), this does not create the stack; it returns false unless init(), start()
         * or getStack() has already run.
         */
        public boolean startStack () 
        {
		if (stack == null) return false;
                return stack.API_StartStack();
        }

        /**
         * Returns the stack's Common and creates it when missing; with no stack it falls back to
         * activeCommon, or to a new Common that is not stored in any stack.
         */
        public Common getCommon()
        {
                // When a stack exists its Common is preferred even if activeCommon points
                // elsewhere, and activeCommon is not updated on this path.
                if (stack != null)
                {
                        if (stack.common != null) return stack.common;

                        stack.common = new Common();
                        stack.common.apiThreadId = Thread.currentThread().getId();
                        stack.common.attach (stack);
                        return stack.common;
                }
        		
                // This branch runs only while stack is null, so the new Common's attach call
                // receives that null stack reference.
                if (activeCommon != null) return activeCommon;
                activeCommon = new Common();
                activeCommon.apiThreadId = Thread.currentThread().getId();
                activeCommon.attach (stack);
                return activeCommon;
        }

        /**
         * Lazily creates the singleton on first use; it has no locking, so two threads racing here
         * could each construct an object, and the constructor of the later one wins.
         */
        public static SipStack getInstance()
        {
                if (instance != null) return instance;
                instance = new SipStack ();
                return instance;
        }

        /**
         * Static accessor that returns null when no SipStack instance exists yet or when setup
         * throws, and otherwise creates the instance's stack on first use.
         */
        public static quarivia_api getStack()
        {
		try
		{
        	        // Does not create the SipStack instance itself, so getInstance() or the
        	        // constructor has to run first.
        	        if (instance == null) return null;
                	// An existing stack is returned as it is, without changing apiThreadId or
                	// activeCommon.
                	if (instance.stack != null) return instance.stack;
                	instance.stack = new quarivia_api();

                	if (instance.stack.common == null)
                	{
                        	instance.stack.common = new Common();
                        	instance.stack.common.attach (instance.stack);
                	}
                	// Only a freshly created stack gets the caller's thread id and becomes the
                	// source of activeCommon.
                	instance.stack.common.apiThreadId = Thread.currentThread().getId();
                	instance.activeCommon = instance.stack.common;

                	return instance.stack;
		}
		catch (Throwable e)
		{
			return null;
		}
        }

        /**
         * Calls prepare() first, ignores its result, and then asks the stack to restart; returns
         * false when no stack exists.
         */
        public boolean restart () 
        {
                prepare();

		if (stack == null) return false;
                return stack.API_ReStart();
        }

        /**
         * Sets the global exiting flag before queuing async command 11 on activeCommon, so code
         * that checks Common.exiting sees the shutdown immediately.
         */
        public void destroy()
        {
		try
		{
                	Common.exiting = true;
			// The command object is constructed and not kept; the constructor is relied on to
			// carry out the work, and no result comes back to the caller.
			new AsyncStackCommand (activeCommon, 11);

	                // The singleton is cleared only when it still refers to this object, so
	                // destroying an older SipStack leaves a newer instance in place.
	                if (instance == this) instance = null;
		}
		catch (Throwable e)
		{
		}
        }

        /**
         * Queues async command 10 with a reference to this object and drops the singleton; unlike
         * destroy(), it does not set Common.exiting.
         */
        public void exit()
        {
		try
		{
                	// Passes this SipStack, unlike destroy(), so the command can refer back to
                	// this object.
                	new AsyncStackCommand (activeCommon, 10, this);

	                if (instance == this) instance = null;
		}
		catch (Throwable e)
		{
		}
	}

        /**
         * Stops the stack synchronously, passing mayReConnect through to API_Stop; any exception
         * is swallowed without logging.
         */
        public void stop(boolean mayReConnect)
        {
		try
		{
                	prepare();

	                if (stack == null) return;
        	        // If API_Stop throws, the lines after it are skipped, so activeCommon and the
        	        // singleton stay as they were.
        	        stack.API_Stop (mayReConnect);

                	// After a stop, activeCommon is null until init(), start() or getStack() sets
                	// it again, so later shutdown commands receive null.
                	activeCommon = null;

	                if (instance == this) instance = null;
		}
		catch (Throwable e)
		{
		}
        }

        /**
         * Queues async command 12 with this object and clears the singleton; errors are swallowed.
         */
        public void terminate()
        {
		try
		{
	                new AsyncStackCommand (activeCommon, 12, this);

        	        if (instance == this) instance = null;
		}
		catch (Throwable e)
		{
		}
        }

	/**
	 * Queues async command 13 with this object and clears the singleton in the same way as
	 * terminate().
	 */
	public void shutdownAsync()
	{
		try
		{
	                new AsyncStackCommand (activeCommon, 13, this);

        	        if (instance == this) instance = null;
		}
		catch (Throwable e)
		{
		}
	}

        /**
         * Blocks in API_WaitFor for as long as the stack makes it; returns immediately when no
         * stack exists, and a throw is logged at level 2.
         */
        public void waitForStack()
        {
		try
		{
			if (stack == null) return;
        	        stack.API_WaitFor ();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack WaitFor", e);
		}
        }

        /**
         * Persists settings through the stack; a null stack makes this a no-op, and a failure is
         * logged instead of being thrown.
         */
        public void saveSettings()
        {
		try
		{
			if (stack == null) return;
        	        stack.SaveSettings();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack SaveSettings", e);
		}
        }

        /**
         * Does nothing unless both the stack and its Common exist, because the flush is carried
         * out by Common.
         */
        public void flush()
        {
		if (stack == null) return;
		if (stack.common == null) return;
                stack.common.flush ();
        }

        /**
         * Returns the literal "Unknown" before the stack exists, so callers can show it without a
         * null check.
         */
        public String getVersion() 
        {
                if (stack == null) return "Unknown";
                return stack.API_GetVersion ();
        }

        /**
         * Returns "Not Initialized" when the stack is missing; otherwise the stack maps the code
         * to its text.
         */
        public String getStatusText (int code) 
        {
                if (stack == null) return "Not Initialized";
                return stack.API_GetStatus (code);
        }

        /**
         * Returns 0 with no stack, which cannot be told apart from a real id of 0 returned by the
         * stack.
         */
        public int getStatusId (int code) 
        {
                if (stack == null) return 0;
                return stack.API_GetStatusId (code);
        }

        public String getStatusTextFor (int lineId, int code) 
        {
                if (stack == null) return "Not Initialized";
                return stack.API_GetStatus (lineId, code);
        }

        /**
         * recordVoice and recordVoiceEx go to the same API_VoiceRecord; the Ex form also passes a
         * mode argument.
         */
        public boolean recordVoice (int lineId, int direction, String recordingFilename) 
        {
                if (stack == null) return false;
                return stack.API_VoiceRecord (lineId, direction, recordingFilename);
        }

        public boolean recordVoiceEx (int lineId, int direction, String recordingFilename, int mode) 
        {
                if (stack == null) return false;
                return stack.API_VoiceRecord (lineId, direction, recordingFilename, mode);
        }

        /**
         * Passes the four strings on in order to API_SetCredentialsMD5, and returns false with no
         * stack.
         */
        public boolean setCredentialsMd5 (String domain, String username, String authentication, String password) 
        {
                if (stack == null) return false;
                return stack.API_SetCredentialsMD5 (domain, username, authentication, password);
        }

        public boolean setCredentials (String domain, String username, String authentication) 
        {
                if (stack == null) return false;
                return stack.API_SetCredentials (domain, username, authentication);
        }

	public boolean setCredentialsEx (String domain, String id, String username, String authentication, String userid) 
	{
                if (stack == null) return false;
                return stack.API_SetCredentials (domain, id, username, authentication, userid);
        }

	/**
	 * Calls the argument-free API_SetCredentials overload, leaving the choice of credentials to
	 * the stack.
	 */
	public boolean setDefaultCredentials() 
	{
                if (stack == null) return false;
                return stack.API_SetCredentials ();
        }

        public boolean registerEx (String id)
        {
                if (stack == null) return false;
                return stack.API_RegisterEx (id);
        }

        /**
         * Registers with empty strings in place of the token and public URL taken by registerFull.
         */
        public boolean register(String domain, String authentication, String username, boolean isNow) 
	{
                if (stack == null) return false;
                return stack.API_Register (domain, authentication, username, "", "", isNow);
        }

        /**
         * Full form of register: all six values go to API_Register unchanged.
         */
        public boolean registerFull(String domain, String authentication, String username, String token, String publicUrl, boolean isNow) 
	{
                if (stack == null) return false;
                return stack.API_Register (domain, authentication, username, token, publicUrl, isNow);
        }

        public boolean register () 
	{
                if (stack == null) return false;
                return stack.API_Register ();
        }

        /**
         * Unregisters by passing 0 as the line argument; unregisterLine passes a caller-chosen
         * line instead.
         */
        public boolean unregister()
        {
		try
		{
                	if (stack == null) return false;
 	               	// A throw from API_Unregister is logged at level 2 and reported as false, just
 	               	// like a missing stack.
 	               	return stack.API_Unregister (0);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Unregister", e);
			return false;
		}
        }

	/**
	 * Same as unregister() but for a specific lineId, and it shares the "SIPStack Unregister" log
	 * tag.
	 */
	public boolean unregisterLine (int lineId)
	{
		try
		{
	                if (stack == null) return false;
        	        return stack.API_Unregister (lineId);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Unregister", e);
			return false;
		}
	}

        public void checkConnection()
        {
		try
		{
                	if (stack == null) return;
	                stack.API_CheckConnection ();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack API_CheckConnection", e);
		}
        }

	public boolean httpKeepAlive()
	{
		try
		{
        	        if (stack == null) return false;
                	return stack.API_HTTPKeepAlive ();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack HTTPKeepAlive", e);
			return false;
		}
	}

	public boolean stopRing (int lineId) 
	{
		if (stack == null) return false;
		return stack.API_StopRing (lineId);
	}
        
	public boolean startRing (int lineId) 
	{
		if (stack == null) return false;
		return stack.API_StartRing (lineId);
	}

	public boolean natKeepAlive(String target)
	{
		if (stack == null) return false;
		return stack.API_NATKeepAlive (target);
	}

	public boolean requestCapability (String target, String text)
	{
		if (stack == null) return false;
		return stack.API_CapabilityRequest (target, text);
	}

        /**
         * Returns "" both when there is no stack and when the lookup throws, so an empty string
         * means no call id was obtained.
         */
        public String lineToCallId(int lineId)
        { 
		try
		{
                	if (stack == null) return "";
                	return stack.LineToCallID (lineId);
		}
		catch (Throwable e)
		{
			logError (2, "API_LineToCallID", e);
			return "";
		}
        }

        /**
         * Returns -1 for a missing stack or a failed lookup, in the same way as the stack's own
         * result when no line is found.
         */
        public int callIdToLine (String callId)
        {
		try
		{
                	if (stack == null) return -1;

                	return stack.CallIDToLine (callId);
		}
		catch (Throwable e)
		{
			logError (2, "API_CallIDToLine", e);
			return -1;
		}
        }

        /**
         * Selects the current line in the stack; a throw is logged and returned as false.
         */
        public boolean setLine (int lineId)
        {
 		try
		{
        	        if (stack == null) return false;

                	return stack.API_SetLine (lineId);
		}
		catch (Throwable e) 
		{
			logError (2, "SIPStack SetLine", e);
			return false;
		}
        }

        public boolean setLineEx (String requestedLine)
        {
		try
		{
        	        if (stack == null) return false;

                	return stack.API_SetLineEx (requestedLine);
		}
		catch (Throwable e) 
		{
			logError (2, "SIPStack SetLineEx", e);
			return false;
		}
        }

	/**
	 * Requires both the stack and its Common before asking for the current line, and returns -1
	 * otherwise.
	 */
	public int getLine() 
	{
		if (stack == null) return -1;
		if (stack.common == null) return -1;
		return stack.API_GetLine ();
	}

	/**
	 * Places a call with the given httpsMode and target, and returns false on a missing stack or
	 * an exception.
	 */
	public boolean call (int httpsMode, String target)
	{ 
		try
		{
			if (stack == null) return false;
        	        return stack.API_Call (httpsMode, target);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Call", e);
			return false;
		}
	}

	/**
	 * Makes the same API_Call as call(); hasBusinessLine is not passed to the stack.
	 */
	public boolean callWithFlag (int httpsMode, String target, boolean hasBusinessLine) 
	{ 
		try
		{
			if (stack == null) return false;
        	        return stack.API_Call (httpsMode, target);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Call", e);
			return false;
		}
	}
        
	/**
	 * Places the call on the given lineId; unlike call(), exceptions are not caught here.
	 */
	public boolean callEx (int httpsMode, String target, int lineId)
	{
		if (stack == null) return false;
		return stack.API_CallEx (httpsMode, target, lineId);
	}

	private boolean isValidTarget(String target) 
	{
		return isValidTargetPair (target, "");
	}

	private boolean isValidTargetPair (String target, String technology) 
	{
		return false;
	}

	public boolean prepare() 
	{
		return false;
	}

	public boolean addVideo (int mode, int lineId)
	{
		if (stack == null) return false;
		return stack.API_AddVideo (mode, lineId);
	}
    
	private void setVideoAccept (int lineId, boolean allowVideo)
	{
		if (stack == null) return;
		stack.API_VideoAccept (lineId, allowVideo);
	}

	private boolean isVideoDisplayAccepted()
	{
		if (stack == null) return false;
		return stack.API_VideoDisplayAccept ();
	}

	private String getVideoCodec() 
	{
		if (stack == null) return "";
		return stack.API_VideoGetCodec ();
	}

	private String getVideoContainer() 
	{
		if (stack == null) return "";
		return stack.API_VideoGetContainer ();
	}

	/**
	 * Reads videoSetting straight from Common rather than through an API_ method, and returns 0
	 * when the stack or Common is missing.
	 */
	private int getVideoSetting() 
	{
		if (stack == null) return 0;
		if (stack.common == null) return 0;
		return stack.common.videoSetting;
	}

	/**
	 * Falls back to payload number 126 when no stack exists instead of the 0, -1 or "" used
	 * elsewhere.
	 */
	private int getVideoPayload() 
	{
		if (stack == null) return 126;
		return stack.API_VideoGetPayload ();
	}

	private boolean stopVideo (int lineId)
	{
		if (stack == null) return false;
		return stack.API_StopVideo (lineId);
	}

	private String getVideoRtpAddress()
	{
		if (stack == null) return "";
		return stack.API_GetVideoRTPAddrForPlayback ();
	}

	private boolean sendVideoRtp (byte[] videoData, int length) 
	{
		if (stack == null) return false;
		return stack.API_SendVideoRTP (videoData, length);
	}

	/**
	 * With isLimited left at 0, the result equals the API_Accept return value: false stays false
	 * and true becomes true.
	 */
	public boolean accept (int lineId) 
	{
		int isLimited = 0;
		if (stack == null) return false;
        
		boolean result = stack.API_Accept(lineId);

		// For isLimited other than 0 a failed accept would still return true; in this method it is
		// set to 0 above.
		if (isLimited == 0)
		{
			if (result == false) return false;
		}

		return true;
	}

	/**
	 * Same pattern as accept() but calls API_AcceptStrict; the result is whatever that call
	 * returns.
	 */
	public boolean acceptStrict (int lineId) 
	{
		int isLimited = 0;
                if (stack == null) return false;

                boolean result = stack.API_AcceptStrict(lineId);

                if (isLimited== 0)
                {
                        if (result == false) return false;
                }

                return true;
        }

	/**
	 * Rejects the call on lineId, using the same isLimited handling as accept().
	 */
	public boolean reject (int lineId)
	{
		int isLimited = 0;
		if (stack == null) return false;

		boolean result = stack.API_Reject(lineId);

		if (isLimited == 0)
		{
			if (result == false) return false;
		}

		return true;
	}

	/**
	 * Reject variant that also passes a caller-supplied code string to the stack.
	 */
	public boolean rejectEx (int lineId, String code)
	{
		int isLimited = 0;
		if (stack == null) return false;

		boolean result = stack.API_RejectEx (lineId, code);

		if (isLimited == 0)
		{
			if (result == false) return false;
		}

		return true;
	}

        /**
         * Hangs up through the argument-free API_Hangup; exceptions become false and are logged at
         * level 2.
         */
        public boolean hangup()
        {
		try
		{
	                if (stack == null) return false;

        	        return stack.API_Hangup();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Hangup", e);
			return false;
		}
        }

        /**
         * Hangs up only lineId, and shares the "SIPStack Hangup" log tag with the other hangup
         * variants.
         */
        public boolean hangupLine (int lineId)
        {
		try
		{
                	if (stack == null) return false;

                	return stack.API_Hangup(lineId);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Hangup", e);
			return false;
		}
        }

	/**
	 * Passes callFollow along with lineId to the three-argument API_Hangup overload.
	 */
	public boolean hangupEx (int lineId, String callFollow)
	{
		try
		{
			if (stack == null) return false;
			return stack.API_Hangup (lineId, callFollow);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack Hangup", e);
			return false;
		}
	}

	public boolean transfer (int lineId, String target)
	{
                if (stack == null) return false;
                return stack.API_Transfer (lineId, target);
	}

	public boolean conference (String target)
	{
                if (stack == null) return false;
                return stack.API_Conf (target);
	}

	/**
	 * Shorthand for conferenceEx with withCall set to true.
	 */
	public boolean conferenceLine (int lineId, String partnerLine) 
	{
                if (stack == null) return false;
                return stack.API_ConfEx (lineId, partnerLine, true);
	}

	/**
	 * Passes withCall through so the caller decides the third argument of API_ConfEx.
	 */
	public boolean conferenceEx (int lineId, String partnerLine, boolean withCall) 
	{
                if (stack == null) return false;
                return stack.API_ConfEx (lineId, partnerLine, withCall);
	}

	public boolean mute (int lineId, boolean enabled, int muteMode)
	{
                if (stack == null) return false;
                return stack.API_MuteEx (lineId, enabled, muteMode);
	}

	/**
	 * Calls the same API_MuteEx as mute(); both forms take identical arguments.
	 */
	public boolean muteEx (int lineId, boolean enabled, int muteMode)
	{   
                if (stack == null) return false;
                return stack.API_MuteEx(lineId, enabled, muteMode);
	}

	/**
	 * Returns -1 when there is no stack, so callers can tell "unknown" from the stack's own
	 * results.
	 */
	public int isMuted (int lineId)
	{
		if (stack == null) return -1;
		return stack.API_IsMuted (lineId);
	}

	public int isOnHold (int lineId)
	{
                if (stack == null) return -1;
                return stack.API_IsOnHold (lineId);
	}

	public boolean ignoreCall (int lineId)
	{
                if (stack == null) return false;
                return stack.API_Ignore (lineId);
	}
        
	public boolean forwardCall (int lineId, String target)
	{
                if (stack == null) return false;
                return stack.API_Forward (lineId, target);
	}
    
	public boolean hold (int lineId, boolean enabled)
	{
		if (stack == null) return false;
		return stack.API_Hold (lineId, enabled);
	}
        
	public boolean holdChange (int lineId)
	{
                if (stack == null) return false;
                return stack.API_HoldChange (lineId);
	}

	public boolean sendDtmf (int lineId, String dtmfString) 
	{
                if (stack == null) return false;
                return stack.API_Dtmf (lineId, dtmfString);
	}

	public boolean sendInfo (int lineId, String text)
	{
                if (stack == null) return false;
                return stack.API_Info (lineId, text);
	}

        /**
         * Clears lastChatTime and then sends only when Common.chatMode is neither 0 nor 2; in
         * those two modes nothing is sent and false is returned.
         */
        public boolean sendChat(int lineId, String message, String target)
        {
		if (stack == null) return false;
		// The timestamp is cleared even when the send below is skipped because of chatMode.
		if (stack.common != null) stack.common.lastChatTime = 0;
                // chatMode is a static field on Common, so this gate applies to all Common objects
                // together.
                if (Common.chatMode != 0 && Common.chatMode != 2) return stack.API_SendChat (lineId, message, target);
                return false;
        }

	public boolean sendChatEx (int type, String addrfrom, String addrto, String msg) 
	{
                if (stack == null) return false;
		if (stack.common != null) stack.common.lastChatTime = 0;
                if (Common.chatMode != 0 && Common.chatMode != 2) return stack.API_SendChat (type, addrfrom, addrto, msg);
                return false;
        }

	/**
	 * Stores the current time in lastChatTime, unlike sendChat which clears it, and then applies
	 * the same chatMode gate.
	 */
	public boolean sendChatTimed (int lineId, String message, String target)
	{
                if (stack == null) return false;
		if (stack.common != null) stack.common.lastChatTime = Common.currentTime();
                if (Common.chatMode != 0 && Common.chatMode != 2)
                {
                        // A chatMode of 6 is switched to -1 before sending; -1 still passes the
                        // gate, so later sends go through too. For example, mode 6 becomes -1 and
                        // the message is sent.
                        if (Common.chatMode == 6) Common.chatMode = -1;
                        return stack.API_SendChat (lineId, message, target);
                }
                return false;
	}

	public boolean sendChatComposing (int lineId, String target)
	{
		if (stack == null) return false;
		return stack.API_SendChatIsComposing (lineId, target);
	}

	public boolean setVolumeIn (int level) 
	{
		if (stack == null) return false;
		return stack.API_SetVolumeIn (level);
	}

	public boolean setVolumeOut (int level) 
	{
		if (stack == null) return false;
		return stack.API_SetVolumeOut (level);
	}

	public boolean setVolume (int lineId, int level) 
	{
		if (stack == null) return false;
		return stack.API_SetVolume (lineId, level);
	}

	public int getVolume (int lineId) 
	{
		if (stack == null) return -1;
		return stack.API_GetVolume (lineId);
	}

	/**
	 * Writes the level into Common and then calls applyLogLevel, so the new level takes effect
	 * only after both steps; always returns true once a stack exists.
	 */
	public boolean setLogLevel(int logLevel)
	{
		if (stack == null) return false;
		stack.common.logLevel = logLevel;
		stack.common.applyLogLevel ();
		return true;
	}

	/**
	 * Asks the stack's mainthread, which may still be null after the stack exists, so that case is
	 * checked separately and gives false.
	 */
	public boolean hasCallInProgress() 
	{
		try
		{
			if (stack == null) return false;
        	        if (stack.mainthread == null) return false;

                	return stack.mainthread.hasCallInProgress ();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack HasCallInProgress", e);
			return false;
		}
	}

	public boolean hasCallInSpeaking() 
	{
		try
		{
			if (stack == null) return false;
	        	if (stack.mainthread == null) return false;

                	return stack.mainthread.hasCallInSpeaking();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack HasCallInSpeaking", e);
			return false;
		}
	}

	/**
	 * Returns 0 when the stack, its mainthread or the query itself is not available.
	 */
	public int isInCall()
	{
		try
		{
			if (stack == null) return 0;
        	        if (stack.mainthread == null) return 0;

			return stack.mainthread.isInCall();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack IsInCall", e);
			return 0;
		}
	}

	/**
	 * Requires Common to exist before asking the stack whether speech is active.
	 */
	public boolean isSpeaking()
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_IsSpeaking ();
	}

	/**
	 * Counts connected calls through mainthread and returns 0 when it is absent or throws.
	 */
	public int getConnectedCallCount()
	{
		try
		{
			if (stack == null) return 0;
        	        if (stack.mainthread == null) return 0;

			return stack.mainthread.getConnectedCallCount();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack GetCurrentConnectedCallCount", e);
			return 0;
		}
	}

	/**
	 * Forwards to Common.setIdle with fixed extra arguments 10 and true; returns false when Common
	 * is missing.
	 */
	public boolean setIdle (boolean idleMode)
	{
		try
		{
	                if (stack == null) return false;
        	        if (stack.common == null) return false;

	                // The 10 and true are always passed here, so callers of this wrapper cannot
	                // change them.
	                return stack.common.setIdle (idleMode, 10, true);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack SetIdle", e);
			return false;
		}
	}

	public boolean isIdle()
	{
		try
		{
	                if (stack == null) return false;
        	        if (stack.common == null) return false;

	                return stack.common.isIdle();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack IsIdle", e);
			return false;
		}
	}

	/**
	 * Returns false when the stack or Common is missing, but true when the query throws.
	 */
	public boolean isOnline()
	{
		try
		{
			if (stack == null) return false;
	                if (stack.common == null) return false;

        	        return stack.API_IsOnline();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack IsOnline", e);
			// A thrown error is reported as online, the opposite of the false returned for a
			// missing stack.
			return true;
		}
	}

	/**
	 * Returns 1 as the fallback state when the stack or Common is missing or the query throws.
	 */
	public int getOnlineState()
	{
		try
		{
			if (stack == null) return 1;
			if (stack.common == null) return 1;
			return stack.common.getOnlineState();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack IsOnline", e);
			return 1;
		}
	}

	/**
	 * Returns true when no stack exists or when the query throws, so the fallback is to request a
	 * rating.
	 */
	public boolean needRatingRequest()
	{
		try
		{
			if (stack == null) return true;
        	        return stack.API_NeedRatingRequest();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack NeedRatingRequest", e);
			return true;
		}
	}

	public String getRegFailReason (boolean checkFailure) 
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetRegFailReason (checkFailure);
	}

	public int getAccountRegState (String domain, String lineId, String profileName, String quickCode, boolean detailed, boolean forceCheck)
	{
		if (stack == null) return -1;
		return stack.API_GetAccountRegState (domain, lineId, profileName, quickCode, detailed, forceCheck);
	}

	public String getAccountRegStateString (String domain, String lineId, String profileName, String quickCode, boolean detailed, boolean forceCheck)
	{
		if (stack == null) return "SIP stack not initialized";
		return stack.API_GetAccountRegStateString (domain, lineId, profileName, quickCode, detailed, forceCheck);
	}

	public String getGlobalStatus()
	{
		if (stack == null) return "SIP stack not initialized";
		return stack.API_GetGlobalStatus();
	}

	public boolean peerIsSameVendor (int lineId) 
	{
		if (stack == null) return false;
		return stack.API_PeerIsMizu (lineId);
	}

	public boolean serverIsSameVendor() 
	{
		if (stack == null) return false;
		return stack.API_ServerIsMizu ();
	}

	public String getDiscReasonText (String callId) 
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetDiscReasonText (callId);
	}

	/**
	 * Returns 0 when there is no stack or the query throws.
	 */
	public int shouldReset()
	{
		try
		{
			if (stack == null) return 0;
			return stack.API_ShouldReset ();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack ShouldReset", e);
			return 0;
		}
	}

	/**
	 * The two fallbacks differ: a missing stack gives true, while a thrown error gives false.
	 */
	public boolean shouldResetBeforeCall()
	{
		try
		{
        	        if (stack == null) return true;
                	return stack.API_ShouldResetBeforeCall();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack ShouldResetBeforeCall", e);
			return false;
		}
	}

	/**
	 * True only when Common.audioRoute is 8 or higher; setBluetooth sets it to 8 when enabled,
	 * which makes this true.
	 */
	public boolean isCallReady()
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		if (stack.common.audioRoute >= 8) return true;
		return false;
	}

	/**
	 * Uses the same audioRoute threshold of 8 as isCallReady, so both always agree.
	 */
	public boolean isAudioReady()
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		if (stack.common.audioRoute >= 8) return true;
		return false;
	}

	/**
	 * Fills in the remaining API_PlaySound arguments with fixed values: mode 0, false for the
	 * fourth flag, an empty header and hiddenMode false.
	 */
	public boolean playSound (int lineId, String fileName, boolean repeat, boolean autoDelete, int direction)
	{
		if (stack == null) return false;
                // These locals only supply the fixed values; nothing here lets a caller change
                // them.
                int mode = 0; String headerString = ""; boolean hiddenMode = false;
		return stack.API_PlaySound (lineId, fileName, mode, false, repeat, autoDelete, direction, headerString, hiddenMode);
	}

	public boolean streamSoundStream(int lineId, int direction, InputStream inputStream)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_StreamSoundStream (lineId, direction, inputStream);
	}

	public boolean streamSoundBuff (int lineId, int direction, byte[] buf, int length)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_StreamSoundBuff (lineId, direction, buf, length);
	}

	public boolean checkStreamSlot (int value1, int value2, int value3) 
	{
		if (stack == null) return false;
		return false;
	}

	public boolean isAvailable (String target) 
	{
		if (stack == null) return false;
		return false;
	}

	public boolean canApply (String target, boolean mode) 
	{
		if (stack == null) return false;
		return false;
	}

        /**
         * Changes Common.audioRoute directly instead of calling the stack; a missing stack or
         * Common makes this a no-op.
         */
        public void setBluetooth (boolean enable)
        {
		try
		{
			if (stack == null || stack.common == null) return;

        	        // The event is logged at level 5 before the route changes, so the log shows
        	        // the request even if the change has no effect.
        	        stack.common.log (5, "EVENT,apicall SetBluetooth " + (enable ? "true" : "false"));

	                if (enable == true)
        	        {
                	        // Enabling moves the route to 8 unless it is already 10, so a route of
                	        // 10 is kept. For example 4 becomes 8, while 10 stays 10.
                	        if (stack.common.audioRoute != 10) stack.common.audioRoute = 8;
	                }
        	        else
                	{
                        	// Disabling lowers the route to 4 only when it is 8 or more; lower
                        	// routes such as 2 are kept.
                        	if (stack.common.audioRoute >= 8) stack.common.audioRoute = 4;
	                }
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack SetBluetooth", e);
		}
        }

        /**
         * True only when Common.lineCount is greater than 1; zero or one line gives false.
         */
        public boolean isMultiLine()
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		if (stack.common.lineCount > 1) return true;
		return false;
	}

        public boolean setSpeakerMode(boolean isSpeakerModeActive)
        {
		try
		{
	                if (stack == null) return false;
        	        if (stack.common == null) return false;

	                return stack.API_SetSpeakerMode (isSpeakerModeActive);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack SetSpeakerMode", e);
			return false;
		}
        }

	public String getIncomingDisplay (int lineId) 
	{  
		try
		{
			if (stack == null) return "";
                	return stack.API_GetIncomingDisplay (lineId);
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack GetIncomingDisplay", e);
			return "";
		}
	}
        
	/**
	 * Joins all queued API log lines into one newline-separated string and empties the queue;
	 * returns "" when logging is off (apiLogMode below 1) or the queue is empty.
	 */
	public String getLogs()
	{
		try
		{
			if (stack == null) return "";
        	        if (stack.common == null) return "";
        	        // apiLogMode must be at least 1 for logs to be returned; with mode 0 the queue
        	        // is left as it is.
        	        if (stack.common.apiLogMode < 1) return "";
	                if (stack.common.apiLogs == null) return "";
        	        if (stack.common.apiLogs.size() <= 0) return "";

	                // The shared logBuffer is emptied rather than replaced, so the returned String
	                // is a copy and later calls do not change it.
	                if (logBuffer == null)
        	        {
                	        logBuffer = new StringBuilder();
	                }
        	        else
                	{
                        	logBuffer.setLength(0);
	                }

        	        // Reading and clearing happen under the list's lock, so entries added by other
        	        // threads are not lost between the copy and the clear.
        	        synchronized (stack.common.apiLogs)
                	{
                        	for (int count = 0; count < stack.common.apiLogs.size(); count++)
	                        {
        	                        String log = (String) stack.common.apiLogs.get (count);
                	                logBuffer.append (log);
                        	        logBuffer.append ('\n');
	                        }

        	                // The returned lines are removed from the queue, so each entry is
        	                // returned by at most one call.
        	                stack.common.apiLogs.clear();
                	}

	                return logBuffer.toString();
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack GetLogs", e);
			return "";
		}
        }

	/**
	 * Sends the exception to Common.logException at the given level; if the stack or Common is
	 * missing, or logging itself throws, the error is dropped.
	 */
	private void logError (int level, String message, Throwable e)
	{
		try
		{
			// Without this guard, logging an error during early init, before Common exists, would
			// throw again from inside the catch.
			if (stack == null || stack.common == null) return;
			stack.common.logException (level, message, e);
		}
		catch (Throwable e2)
		{
		}
	}

	/**
	 * poll and pollAsync both call API_Poll; pollSync calls API_PollSync instead.
	 */
	public String poll()
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_Poll ();
	}

	/**
	 * Same null checks as poll(), but uses the stack's synchronous poll.
	 */
	public String pollSync()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_PollSync ();
	}

	public String pollAsync()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_Poll ();
	}

	public String getAddress()
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetAddress ();
	}

	public String getLastRecFileName()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetLastRecFileName();
	}

	public boolean test()
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
		return stack.API_Test ();
	}

	public String testEcho (String text)
	{
                if (stack == null) return "Not started";
                if (stack.common == null) return "Not started";
                return stack.API_TestEcho (text);
	}

	public boolean setParameters (String parameters)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
		return stack.API_SetParameters (parameters);
	}

	/**
	 * The four setParameter wrappers pick the API_SetParameter overload by value type: String,
	 * int, long or boolean.
	 */
	public boolean setParameter (String id, String parameter)
	{
		if (stack == null) return false;
		return stack.API_SetParameter (id, parameter);
	}

	public boolean setParameterInt (String id, int parameter)
	{
                if (stack == null) return false;
		return stack.API_SetParameter (id, parameter);
	}
	      
	public boolean setParameterLong (String id, long parameter)
	{
		if (stack == null) return false;
		return stack.API_SetParameter (id, parameter);
	}
        
	public boolean setParameterBool (String id, boolean parameter) 
	{
		if (stack == null) return false;
		return stack.API_SetParameter (id, parameter);
	}
        
	public String getParameter (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetParameter (id);
	}
    
	public boolean setSsid (String value)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
		return stack.API_SetSSID (value);
	}

	public boolean deleteSettings (int mode)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
		return stack.API_DelSettings (mode);
	}

	public String getConfigHash()
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetConfigHash();
        }

	public int isEncrypted()
        {
                if (stack == null) return -1;
                if (stack.common == null) return -1;
                return stack.API_IsEncrypted();
        }

        public String getBindir()
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetBindir();
        }

        public String getWorkdir()
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetWorkdir();
        }

	public String getAltWorkdir()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetAltWorkdir();
	}

	public boolean deleteRecFiles()
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_RecFiles_Del();
	}

	public boolean clearRecFiles()
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_RecFiles_Clear();
	}

	public boolean uploadRecFiles()
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_RecFiles_Upload();
	}

        public String getVad()
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_VAD();
        }

	public String getRtpStat (int lineId)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_RTPStat (lineId);
	}

	/**
	 * isRegistered, isRegisteredNow and getRegisteredState call three different stack methods:
	 * API_IsRegistered, API_Registered and API_IsRegisteredEx.
	 */
	public boolean isRegistered()
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_IsRegistered();
        }
    
        /**
         * Calls API_Registered rather than API_IsRegistered, so its result can differ from
         * isRegistered().
         */
        public boolean isRegisteredNow()
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_Registered();
        }

	/**
	 * Returns an int registration state, with 0 when the stack or Common is missing.
	 */
	public int getRegisteredState()
	{
                if (stack == null) return 0;
                if (stack.common == null) return 0;
                return stack.API_IsRegisteredEx();
	}

        public boolean saveFile (String fileName, String text)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SaveFile (fileName, text);
        }

        public boolean saveFileRaw (String fileName, String text)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SaveFileRaw (fileName, text);
        }
    
	public boolean saveFileRemote (String fileName, String url)
	{
    		if (stack == null) return false;
             	if (stack.common == null) return false;
		return stack.API_SaveFileRemote (fileName, url);
	}

	public String loadFile (String fileName)
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_LoadFile (fileName);
        }

	public boolean loadFileRemote (String url)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_LoadFileRemote (url);
	}

	public String loadFileRemoteSync (String url)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_LoadFileRemoteSync (url);
	}

	public String httpGet (String cmd)
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_HTTPGet (cmd);
        }

	public boolean httpPost (String cmd, String content)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_HTTPPost (cmd, content);
        }
   
	public String httpRequest (String url, String jsonBody)
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_HTTPReq (url, jsonBody);
        }
 
	public boolean httpRequestAsync (String url, String body)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_HTTPReqAsync (url, body);
	}

        public boolean clearCredentials()
        {
                if (stack == null) return false;
                return stack.API_ClearCredentials();
        }

	public boolean sendSip (String message)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;

                return stack.API_SendSIP (message);
        }

	public String getSipHeader (int lineId, String headerName)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetSIPHeader (lineId, headerName);
	}

	public String getSipMessage (int direction, int lineId, int nth) 
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetSIPMessage (direction, lineId, nth);
	}

	public boolean setSipHeader (int type, String headerString) 
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetSIPHeader (type, headerString);
	}

	public int getLineStatus (int lineId)
	{
                if (stack == null) return -1;
                if (stack.common == null) return -1;
                return stack.API_GetLineStatus (lineId);
	}
                    
	public String getLineStatusText (int lineId)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetLineStatusText (lineId);
	}

	public String getLastCallDetails()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetLastCallDetails();
	}

	public String getMySipUri (boolean isIncoming)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetMySIPURI (isIncoming);
	}

	public String getProfileStatusText (String profileName) 
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetProfileStatusText (profileName);
	}

	public boolean isIncomingVideo() 
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_IsIncomingVideo ();
	}

	public String getLastRecInvite()
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetLastRecInvite();
	}

	public String getLastSentInvite()
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetLastSentInvite();
	}

	public String getLastRecSipMessage (String name)
	{
		if (stack == null) return "";
		if (stack.common == null) return "";
		return stack.API_GetLastRecSIPMessage (name);
	}

	public boolean addLog (String logEntry)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_AddLog (logEntry);
	}

	public boolean addLogEntry (int level, String logEntry)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_AddLog (level, logEntry);
	}

	public boolean pushContactList (String contactsJsonString)
	{
		if (stack == null) return false;
		if (stack.common == null) return false;
		return stack.API_PushContactlist (contactsJsonString);
	}

	public String getPresenceStatus()
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetPresenceStatus();
        }

	public boolean setPresenceStatus (String statusType)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetPresenceStatus (statusType);
        }

	public boolean checkPresence (String userName)
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_CheckPresence (userName);
        }

	public boolean checkBlf (String userName)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_CheckBLF (userName);
	}

        public boolean unsubscribe()
        {
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_Unsubscribe();
        }

	public boolean newUser (String userName) 
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_NewUser (userName);
	}

	public boolean setBlacklist (String blacklist)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetBlacklist (blacklist);
	}

	public boolean addToBlacklist (String numberToBlacklist)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_AddToBlacklist (numberToBlacklist);
	}

	public String getBlacklist()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetBlacklist();
	}

	public boolean numExists()
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_NumExists();
	}

	public boolean setContact (String id, String data)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContact (id, data);
	}

	public boolean setContactPhone (String id, String phoneNumber)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContactPhone (id, phoneNumber);
	}

	public boolean setContactSip (String id, String sipAddress)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContactSIP (id, sipAddress);
	}

	public boolean setContactName (String id, String name)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContactName (id, name);
	}

	public boolean setContactSpeedDial (String id, String speedDialString)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContactSpeedDial (id, speedDialString);
	}

	public boolean setContactStatus (String id, String statusString) 
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContactStatus (id, statusString);
	}

	public String getContactPhone (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactPhone (id);
	}

	public String getContactSip (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactSIP (id);
	}

	public String getContactName (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactName (id);
	}

	public String getContactSpeedDial (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactSpeedDial (id);
	}

	public boolean addContact (String id)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_AddContact (id);
	}

	public boolean delContact (String id)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_DelContact (id);
	}

	public String getContact (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContact (id);
	}

	public String getContactPresence (String id)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactPresence (id);
	}

        public String getContactPresenceStr (String id)
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContactPresenceStr (id);
        }

	public boolean setContacts (String contactsJsonString)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetContacts (contactsJsonString);
	}

	public String getContacts()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetContacts();
	}

	public boolean checkVoicemail (int lineId)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_CheckVoicemail (lineId);
	}

	public boolean record (int lineId)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_Record (lineId);
	}

	public String getMac()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetMAC();
	}

	public String getAudioDeviceList (int deviceType)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetAudioDeviceList (deviceType);
	}

	public boolean setAudioDevice (int deviceType, String deviceName)
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetAudioDevice (deviceType, deviceName);
	}

        public String getAudioDevice (int deviceType)
        {
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetAudioDevice (deviceType);
        }

	public boolean setAudioDeviceEx (int lineId, String deviceName, int deviceType) 
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_SetAudioDevice (lineId, deviceName, deviceType);
	}

	public String getCallerId()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetCallerID();
	}

	public String getCallerIdForLine (int lineId) 
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetCallerID (lineId);
	}

	public String getCallerIdEx (int lineId, int mode)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetCallerID (lineId, mode);
        }

	public String getLineDetails (int lineId)
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetLineDetails (lineId);
	}

	public int getHiddenLine()
	{
                if (stack == null) return -1;
                if (stack.common == null) return -1;
                return stack.API_HiddenLine();
	}

	public boolean credentialsChanged (String username, String password) 
	{
                if (stack == null) return false;
                if (stack.common == null) return false;
                return stack.API_CredentialsChanged (username, password);
	}

	public void noUnregister()
        {
                if (stack == null) return;
                if (stack.common == null) return;
                stack.API_NoUnregister();
        }

	public String getDeviceId()
	{
                if (stack == null) return "";
                if (stack.common == null) return "";
                return stack.API_GetDeviceID();
	}

	/**
	 * Turns the detailed push state into four coarse values: 0 stays 0, 23 becomes 3, 12 or 13
	 * become 2, and anything else, including errors, becomes 1.
	 */
	public int getPushNotifications()
	{
		try
		{
			if (stack == null) return 1;
	                if (stack.common == null) return 1;

        	        // Passes true to getPushState; getPushNotificationsEx lets the caller choose
        	        // this flag.
        	        int state = stack.common.getPushState(true);

                	if (stack.common.logLevel >= 5) stack.common.logEvent ("apireq2 " + Common.intToStr(state));

	                // Worked mapping: state 0 gives 0, 23 gives 3, 12 gives 2, and for example 7
	                // gives 1.
	                if (state == 0) return 0;
        	        if (state == 23) return 3;
	
        	        // States 12 and 13 both collapse to 2, so callers cannot tell them apart.
        	        if (state == 12 || state == 13) return 2;
	                return 1;
		}
		catch (Throwable e)
		{
			logError (2, "SIPStack API_GetPushNotifications", e);
			return 1;
		}
	}

	/**
	 * Returns the raw push state without the coarse mapping of getPushNotifications, and -1 when
	 * the stack or Common is missing or an error occurs.
	 */
	public int getPushNotificationsEx (boolean enabled) 
	{
		try
		{
	                if (stack == null) return -1;
        	        if (stack.common == null) return -1;

                	int state = stack.common.getPushState(enabled);
                
			if (stack.common.logLevel >= 5) stack.common.logEvent ("apireq1 " + Common.boolToStr(enabled) + " " + Common.intToStr(state));
			return state;
		}
		catch (Throwable e) 
		{
			logError (2, "SIPStack API_GetPushNotificationsEx", e);
			return -1;
		}
	}

	/**
	 * Checks and cleans the inputs, may raise state 1 to 3, stores a changed gateway, client id or
	 * package name as stack parameters, sets the push state, and can start registration; returns
	 * false when push cannot be used.
	 */
	public boolean setPushNotifications (int state, String clientId, String packageName, String gateway)
	{
            try
            {
		if (stack == null) return false;
		if (stack.common == null) return false;

		// A disabled push setting blocks every non-zero request, but state 0 still gets through,
		// so push can still be switched off.
		if (state != 0 && Common.pushDisabled == true) return false;
		if (stack.common.logLevel >= 5) stack.common.log (5, "EVENT,apicall API_SetPushNotifications " + Common.pushStateToStr(state) + " / " + clientId + " / " + packageName + " / " + gateway);

		// regState is read before any change, so the registration checks below compare the mode
		// before and after this call.
		int old = Common.pushState;
		int regState = stack.common.getRegMode();

		// A requested state outside 0..3, including -1, is replaced by the current global state.
		// For example, asking for 7 while pushState is 2 gives 2.
		if (state < 0 || state > 3) state = old;
		// After that replacement, only a current global state outside -1..3 can still fail this
		// check, and then the call is rejected without changes.
		if (state < -1 || state > 3)
		{
			if (stack.common.logLevel >= 5) stack.common.log (5, "WARNING,invalid push state " + Common.pushStateToStr(state));
			return false;
		}

		// Set after the state checks, so a call rejected above does not mark the push API as used.
		stack.common.pushApiUsed = true;

		// Null strings become empty so the length checks and equals calls below cannot throw.
		if (clientId == null) clientId = "";
		if (packageName == null) packageName = "";
		if (gateway == null) gateway = "";

		// Client ids of 1 to 3 characters are dropped as invalid; an empty one is accepted and
		// just leaves the stored id alone.
		if (clientId.length() > 0 && clientId.length() < 4) 
		{
			if (stack.common.logLevel >= 5) stack.common.log (5, "WARNING,invalid clientid / token: " + clientId);
			clientId = "";
		}

		// Package names of 1 or 2 characters are dropped; longer ones go on to the semicolon
		// check.
		if (packageName.length() > 0 && packageName.length() < 3) 
		{ 
			if (stack.common.logLevel >= 5) stack.common.log (5, "WARNING,invalid packagename: " + packageName);
			packageName = "";
		}

		// Removes a single trailing semicolon, so "com.app;" becomes "com.app"; only one is
		// removed.
		if (packageName.length() > 0 && packageName.charAt(packageName.length()-1) == ';') packageName = packageName.substring(0, packageName.length()-1);

		// State 1 is raised to 3 only when a gateway is given, a client id and a package name are
		// known from the arguments or from stored values, the global state is not 2, and neither
		// the current nor the last app state is 12 or 23.
		if (state == 1 && 
		gateway.length() > 0 &&
		(clientId.length() > 0 || Common.fcmClientId.length() > 0) &&
		(packageName.length() > 0 || stack.common.getPackageName().length() > 0) && 
		Common.pushState != 2 &&
		(stack.common.appState != 12 && stack.common.appState != 23) &&
		(stack.common.lastAppState != 12 && stack.common.lastAppState != 23))
		{
			state = 3;
		}

		// The gateway is stored only for states 1 and 3 and only when it changes, which avoids
		// writing the same parameter again.
		if (gateway.length() > 0 && state > 0 && state != 2 && !gateway.equals(Common.fcmGateway))
		{
			Common.fcmGateway = gateway;
			stack.API_SetParameter ("fcmgateway", gateway); 
		}

		// A valid client id is stored for any state, including 0, whenever it differs from the
		// stored one.
		if (clientId.length() > 0 && !clientId.equals(Common.fcmClientId)) 
		{
			Common.fcmClientId = clientId;
			stack.API_SetParameter ("fcmclientid", clientId);
		}

		// Compared with the static Common.packageName rather than getPackageName(), and written
		// only when it changes.
		if (packageName.length() > 0 && !packageName.equals(Common.packageName))
		{
			Common.packageName = packageName;
			stack.API_SetParameter ("packagename", packageName);
		}

		// Records a note only when the state really changes, with old state, new state and time.
		if (Common.pushState != state) stack.common.saveNote ("note_lastpushapiset", "from " + Common.pushStateToStr(Common.pushState) + " to " + Common.pushStateToStr(state) + "  " + Common.timeString());

		// The new state is applied whether or not it changed.
		stack.common.setPushState (state, 5);
		if (stack.common.logLevel >= 5) stack.common.log (5, "EVENT,push notification fcm state set to " + Common.intToStr(state) + " " + Common.intToStr (stack.common.getPushState(false)));

// init registration cycle
		if (state > 0 && stack.common.startTime != 0 && stack.mainthread != null && stack.common.appState < 10)
		{
			// The gateway path needs state 1 or 3, no registration mode before this call, gateway
			// mode (2) now, an active gateway and no init already pending; it then posts command
			// 34 to mainthread rather than registering directly.
			if ((state == 1 || state == 3) && regState == 0 && stack.common.getRegMode() == 2 && stack.common.isGatewayActive() && stack.mainthread.initPending == false)
			{
				if (stack.common.logLevel >= 5) stack.common.logEvent ("runtime init via gateway");
				stack.mainthread.postCommand (34, null, -1, "", "");
			}
			else if ((state == 1 || state == 2) && regState == 0 && stack.common.getRegMode() == 1)
			{
				if (stack.common.logLevel >= 5) stack.common.logEvent ("runtime init via direct");
				// Direct mode (1) with state 1 or 2 and no earlier registration mode registers at
				// once through the argument-free API_Register.
				stack.API_Register ();
			}
		}

		// Push stays applied even when this check fails; false here only tells the caller that no
		// registration mode is available.
		if (state > 0) 
		{
			if (stack.common.getRegMode() < 1) 
			{
				if (stack.common.logLevel >= 5) stack.common.log (5, "WARNING,unable to set push");
				return false;
			}
		}

		return true;
	    }
	    catch (Throwable e)
	    {
			// Errors from any step above are logged at level 2 and reported as false, so settings
			// made before the error stay in place.
			logError (2, "SIPStack API_SetPushNotifications", e);
			return false;
	    }
	}
}
