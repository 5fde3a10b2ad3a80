/*
 * Exposes the SIP engine to callers as public API_* methods. The engine is a Phone held in
 * mainthread; settings, accounts, contacts and events live in the shared Common. API_Start calls
 * API_StartStack, which loads the settings and starts a Phone, and then asks for registration when
 * both a server and a username are set. Most call methods pick a Line through line() or active()
 * and hand it to the engine, returning false, "" or -1 when there is no engine or no matching
 * line. Settings are saved through common.save(), contacts as a JSON array through
 * common.saveContacts(), and the remote helpers go through http().
 */
package quarivia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API behind SipStack: each API_* method does its work with the engine, its lines and Common.
 */
public class quarivia_api {
	/**
	 * Starts null and is used without a null check by most methods, so it must be assigned before
	 * any other call.
	 */
	public Common common = null;
	/**
	 * Null before the first start and after API_Stop; API_StartStack replaces a Phone whose
	 * shuttingDown flag is set.
	 */
	public Phone mainthread = null;
	/**
	 * When true, API_Stop and API_ReStart pass false to Phone.shutdown.
	 */
	public boolean noUnregister = false;
	/**
	 * Set only through API_SetLine and 0 until then; active() falls back to it, and API_CallEx
	 * dials on it while it is free.
	 */
	public int currentLine = 0;
	/**
	 * Synchronized list of the paths that API_VoiceRecord started. API_RecFiles_Upload walks a
	 * copy of it, because it removes entries as it goes.
	 */
	public List<String> recFiles = Collections.synchronizedList(new ArrayList<String>());
	public String lastRecFile = "";

	// ---- lifecycle ----

	public boolean API_Start() {
		// A failed start returns false before any registration is tried.
		if (!API_StartStack()) {
			return false;
		}
		// Registration is posted to the engine thread (now is false), so its outcome does not
		// change the returned true.
		if (common.param("serveraddress").length() > 0 && common.param("username").length() > 0) {
			API_Register();
		}
		return true;
	}

	/**
	 * Synchronized with API_Stop, so two concurrent starts cannot each build a Phone.
	 */
	public synchronized boolean API_StartStack() {
		// A running engine is kept as it is; settings are not reloaded in that case.
		if (mainthread != null && !mainthread.shuttingDown) {
			return true;
		}
		try {
			// Settings are read from disk again on each real start, before the Phone that uses
			// them is built.
			common.load();
			common.startTime = Common.currentTime();
			mainthread = new Phone(this);
			mainthread.startEngine();
			// Reads the port of mainthread.sock, so startEngine must already have bound that
			// socket.
			common.log(1, "EVENT,quarivia " + Phone.VERSION + " started on port " + mainthread.sock.getLocalPort());
			return true;
		} catch (Throwable e) {
			common.logException(1, "API_StartStack", e);
			// Clearing the reference after a failure lets the next call try a full start again.
			mainthread = null;
			return false;
		}
	}

	public boolean API_ReStart() {
		if (mainthread != null) {
			// Shuts the old engine down before dropping it, then starts again through API_Start,
			// which may register.
			mainthread.shutdown(!noUnregister);
			mainthread = null;
		}
		return API_Start();
	}

	public synchronized void API_Stop(boolean mayReConnect) {
		if (mainthread != null) {
			mainthread.shutdown(!noUnregister);
			mainthread = null;
		}
		if (!mayReConnect) {
			// Without reconnect the accounts are removed from memory, so registering again needs
			// credentials set again.
			common.accounts.clear();
		}
		common.log(1, "EVENT,quarivia stopped");
	}

	public void API_WaitFor() throws InterruptedException {
		// Reads the field once into a local, so a concurrent API_Stop that nulls mainthread cannot
		// cause a null dereference between the check and join().
		Phone p = mainthread;
		if (p != null) {
			p.join();
		}
	}

	public String API_GetVersion() {
		return Phone.VERSION;
	}

	public boolean SaveSettings() {
		return common.save();
	}

	// ---- settings ----

	public boolean API_SetParameter(String id, String value) {
		// Blank or null ids are refused; the value is stored as given.
		if (id == null || id.trim().isEmpty()) {
			return false;
		}
		common.setParam(id, value);
		return true;
	}

	public boolean API_SetParameter(String id, int value) {
		return API_SetParameter(id, String.valueOf(value));
	}

	public boolean API_SetParameter(String id, long value) {
		return API_SetParameter(id, String.valueOf(value));
	}

	public boolean API_SetParameter(String id, boolean value) {
		return API_SetParameter(id, String.valueOf(value));
	}

	/**
	 * key=value pairs separated by newlines or semicolons.
	 */
	public boolean API_SetParameters(String parameters) {
		boolean ok = false;
		// Splits on runs of CR, LF and ';' and cuts each piece at its first '='. Example:
		// "a=1;b=x=y\n\nc" sets a to 1 and b to "x=y", and skips "c" because it has no '='. ok
		// goes last in the expression, so pieces after the first success are still set. The result
		// is true when at least one was set; parameters must not be null.
		for (String p : parameters.split("[\r\n;]+")) {
			int e = p.indexOf('=');
			ok = e > 0 && API_SetParameter(p.substring(0, e), p.substring(e + 1)) || ok;
		}
		return ok;
	}

	public String API_GetParameter(String id) {
		return common.param(id);
	}

	/**
	 * Deletes the settings file; mode 0 also forgets the parameters in memory, keeping the work dir.
	 */
	public boolean API_DelSettings(int mode) {
		// The work dir is read before the clear, so mode 0 can put it back.
		String wd = common.param("workdir");
		// Returns the delete result, false when there was no settings file. A mode other than 0
		// leaves the in-memory parameters untouched.
		boolean ok = new File(common.workdir(), "settings.txt").delete();
		if (mode == 0) {
			common.params.clear();
			common.contacts = null;
			if (wd.length() > 0) {
				common.params.put("workdir", wd);
			}
		}
		return ok;
	}

	public String API_GetConfigHash() {
		return common.configHash();
	}

	public boolean API_SetSSID(String value) {
		String old = common.param("ssid");
		// Only a change away from an earlier non-empty SSID counts. API_ShouldReset then reports
		// 1.
		if (old.length() > 0 && !old.equals(value)) {
			common.networkChanged = true;
		}
		common.setParam("ssid", value);
		return true;
	}

	// ---- logs and self test ----

	public boolean API_AddLog(String entry) {
		return API_AddLog(1, entry);
	}

	public boolean API_AddLog(int level, String entry) {
		common.log(level, entry);
		return true;
	}

	/**
	 * Sends a SIP MESSAGE to the stack's own address and returns the body that arrived.
	 */
	public String API_TestEcho(String text) {
		if (mainthread == null) {
			return "";
		}
		// A fresh Call-ID lets the answer be picked out of mainthread.echoes.
		String callId = "echo-" + UUID.randomUUID();
		mainthread.outOfDialog("MESSAGE", "sip:echo@" + API_GetAddress(), callId, "text/plain", text, null, 0);
		// Polls up to 150 times 20 ms, about 3 s, for the message to come back.
		for (int i = 0; i < 150 && !mainthread.echoes.containsKey(callId); i++) {
			Phone.sleepMs(20);
		}
		// Removing the entry keeps echoes from growing; a timeout gives "".
		String r = mainthread.echoes.remove(callId);
		return r == null ? "" : r;
	}

	public boolean API_Test() {
		// A random text means an echo left over from an earlier test cannot match.
		String text = "test " + Phone.rand();
		return text.equals(API_TestEcho(text));
	}

	// ---- accounts and registration ----

	public boolean API_SetCredentials() {
		// This overload changes nothing; it only reports whether the default account has a user.
		return common.defaultAccount().user.length() > 0;
	}

	public boolean API_SetCredentials(String domain, String username, String password) {
		common.setParam("serveraddress", domain);
		common.setParam("username", username);
		common.setParam("password", password);
		// Clears any HA1 set by API_SetCredentialsMD5, so the new password is what counts.
		common.defaultAccount().ha1 = "";
		return true;
	}

	public boolean API_SetCredentials(String domain, String id, String username, String password, String authUserId) {
		// An unknown id creates and stores a new account; a known one has its fields overwritten.
		// A null authUserId becomes "".
		Common.Account a = common.accounts.get(id);
		if (a == null) {
			a = new Common.Account();
			a.id = id;
			common.accounts.put(id, a);
		}
		a.server = domain;
		a.user = username;
		a.password = password;
		a.authName = authUserId == null ? "" : authUserId;
		return true;
	}

	/**
	 * The password is the digest HA1, MD5 of user:realm:password.
	 */
	public boolean API_SetCredentialsMD5(String domain, String username, String authName, String ha1) {
		// Must run before the HA1 is stored, since API_SetCredentials clears ha1 and sets an empty
		// password.
		API_SetCredentials(domain, username, "");
		common.setParam("authname", authName);
		common.defaultAccount().ha1 = ha1;
		return true;
	}

	public boolean API_ClearCredentials() {
		for (String k : new String[] {"username", "password", "authname"}) {
			common.params.remove(k);
		}
		common.accounts.clear();
		return true;
	}

	public boolean API_CredentialsChanged(String username, String password) {
		return !username.equals(common.param("username")) || !password.equals(common.param("password"));
	}

	/**
	 * A user other than the current one clears the per-user data: contacts, blacklist and notes.
	 */
	public boolean API_NewUser(String userName) {
		// The same user returns false and changes nothing.
		if (userName.equals(common.param("username"))) {
			return false;
		}
		// Drops every note_ key plus contacts and blacklist before the new user is saved.
		common.params.keySet().removeIf(k -> k.startsWith("note_") || k.equals("contacts") || k.equals("blacklist"));
		common.contacts = null;
		common.setParam("username", userName);
		return common.save();
	}

	public boolean API_NumExists() {
		return common.param("username").length() > 0;
	}

	/**
	 * Needs an account with a user and a server, and starts the stack if it is not running.
	 * Account states are 0 not registered, 1 registering, 2 registered and 3 failed, as regText
	 * shows.
	 */
	boolean register(Common.Account a, boolean now) {
		if (a == null || a.user.isEmpty() || a.server.isEmpty() || !API_StartStack()) {
			return false;
		}
		if (!now) {
			// Asynchronous path: posts command 1 to the engine and returns true without waiting
			// for the result.
			mainthread.postCommand(1, a, -1, "", "");
			return true;
		}
		mainthread.register(a, common.paramInt("registerinterval", 3600));
		// Synchronous path: waits up to 250 times 20 ms, about 5 s, while the account is still
		// registering, and succeeds only in state 2.
		for (int i = 0; i < 250 && a.state == 1; i++) {
			Phone.sleepMs(20);
		}
		return a.state == 2;
	}

	public boolean API_Register() {
		return register(common.defaultAccount(), false);
	}

	public boolean API_Register(String domain, String password, String username, String token, String publicUrl, boolean isNow) {
		API_SetCredentials(domain, username, password);
		// A token of 4 or more characters replaces Common.fcmClientId; shorter ones keep the old
		// value.
		if (token != null && token.length() > 3) {
			Common.fcmClientId = token;
		}
		return register(common.defaultAccount(), isNow);
	}

	public boolean API_RegisterEx(String id) {
		return register(common.accounts.get(id), false);
	}

	/**
	 * 0 unregisters every account, n the n-th account; waits up to 2 s for the answers.
	 */
	public boolean API_Unregister(int n) {
		if (mainthread == null) {
			return false;
		}
		List<Common.Account> list = new ArrayList<Common.Account>(common.accounts.values());
		if (n > 0) {
			// n counts from 1 in the iteration order of the accounts map; a larger n gives an
			// empty list, and the method returns false.
			list = n <= list.size() ? list.subList(n - 1, n) : new ArrayList<Common.Account>();
		}
		for (Common.Account a : list) {
			// An interval of 0 asks the engine to unregister the account.
			mainthread.register(a, 0);
		}
		// Waits up to 100 times 20 ms while any account is still registered; the result does not
		// tell whether they unregistered.
		for (int i = 0; i < 100 && list.stream().anyMatch(a -> a.state == 2); i++) {
			Phone.sleepMs(20);
		}
		return !list.isEmpty();
	}

	public void API_NoUnregister() {
		noUnregister = true;
	}

	public boolean API_IsRegistered() {
		// Uses Common's online state, while API_Registered reads the default account, so the two
		// can differ.
		return common.getOnlineState() == 2;
	}

	public boolean API_Registered() {
		return API_IsRegisteredEx() == 2;
	}

	public int API_IsRegisteredEx() {
		Common.Account a = common.accounts.get("default");
		return a == null ? 0 : a.state;
	}

	public String API_GetRegFailReason(boolean checkFailure) {
		Common.Account a = common.accounts.get("default");
		// With checkFailure the reason is returned only in the failed state 3.
		return a == null || (checkFailure && a.state != 3) ? "" : a.reason;
	}

	Common.Account account(String domain, String user, String profile) {
		for (Common.Account a : common.accounts.values()) {
			// Returns the first account in map order that matches every non-empty criterion; with
			// all three empty that is simply the first account.
			if (matches(profile, a.id) && matches(user, a.user) && matches(domain, a.server)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * True when the criterion is left out (null or empty) or equals the value.
	 */
	static boolean matches(String want, String value) {
		return want == null || want.isEmpty() || want.equals(value);
	}

	/**
	 * The state of the account matching every given domain, user and profile name; forceCheck registers it again.
	 */
	public int API_GetAccountRegState(String domain, String user, String profile, String quickCode, boolean detailed, boolean forceCheck) {
		Common.Account a = account(domain, user, profile);
		if (a != null && forceCheck) {
			register(a, false);
		}
		// -1 means no account matched; otherwise it is the state 0 to 3 as it stands, since
		// forceCheck only posts the registration.
		return a == null ? -1 : a.state;
	}

	public String API_GetAccountRegStateString(String domain, String user, String profile, String quickCode, boolean detailed, boolean forceCheck) {
		API_GetAccountRegState(domain, user, profile, quickCode, detailed, forceCheck);
		// Looks the account up again after the optional re-registration to build the text.
		return regText(account(domain, user, profile));
	}

	String regText(Common.Account a) {
		if (a == null) {
			return "Account not found";
		}
		// Indexes the array by state, so a state outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		return new String[] {"Not registered", "Registering", "Registered", "Failed: " + a.reason}[a.state];
	}

	public String API_GetProfileStatusText(String profileName) {
		return regText(common.accounts.get(profileName));
	}

	public String API_GetGlobalStatus() {
		if (mainthread == null) {
			return "Not started";
		}
		int n = mainthread.getConnectedCallCount();
		// Example: a registered default account with one connected call gives "Registered, 1
		// call"; with no default account and two calls it gives "Account not found, 2 calls".
		return regText(common.accounts.get("default")) + ", " + n + " call" + (n == 1 ? "" : "s");
	}

	public boolean API_ServerIsMizu() {
		Common.Account a = common.accounts.get("default");
		// Only the default account is checked, through the server agent recorded for it.
		return a != null && a.serverAgent.contains("quarivia");
	}

	public String API_GetMySIPURI(boolean isIncoming) {
		if (isIncoming && mainthread != null) {
			// Incoming form uses the engine's user and local address; otherwise the configured
			// username and server address.
			return "sip:" + mainthread.user() + "@" + API_GetAddress();
		}
		return "sip:" + common.param("username") + "@" + common.param("serveraddress");
	}

	public boolean API_IsOnline() {
		return mainthread != null && common.getOnlineState() != 0;
	}

	/**
	 * Registers again each account whose local contact address has changed.
	 */
	public boolean API_CheckConnection() {
		if (mainthread == null) {
			return false;
		}
		for (Common.Account a : common.accounts.values()) {
			// Only registered accounts are checked; a stored Contact that differs from the one the
			// engine would build now means the local address moved, so it registers again.
			if (a.state == 2 && !a.contact.equals(mainthread.contact(Phone.addr("sip:" + a.server)))) {
				mainthread.register(a, common.paramInt("registerinterval", 3600));
			}
		}
		return true;
	}

	public boolean API_NATKeepAlive(String target) {
		try {
			// An empty target means the configured server. Four bytes, CRLF twice, go out on the
			// SIP socket; no engine makes the send throw, and that is returned as false.
			String t = target == null || target.isEmpty() ? "sip:" + common.param("serveraddress") : mainthread.targetUri(target);
			mainthread.sock.send(new DatagramPacket("\r\n\r\n".getBytes(), 4, Phone.addr(t)));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// ---- lines and calls ----

	Line line(int id) {
		return mainthread == null ? null : mainthread.line(id);
	}

	/**
	 * The given line, else a ringing line, else the current line, else the first line in use.
	 */
	Line active(int id) {
		if (mainthread == null) {
			return null;
		}
		// A positive id returns that line as it is, even when it is idle. Index 0 is skipped in
		// the loops below.
		if (id > 0) {
			return mainthread.line(id);
		}
		Line[] ls = mainthread.lines;
		for (int i = 1; i < ls.length; i++) {
			// A ringing line (state 3) that was not ignored comes first.
			if (ls[i].state == 3 && !ls[i].ignored) {
				return ls[i];
			}
		}
		Line c = mainthread.line(currentLine);
		// Runs only while the current line is missing or idle, and then takes the first line in a
		// state from 1 to 14; state 15 is the ended state that endLine sets.
		for (int i = 1; i < ls.length && (c == null || c.state == 0); i++) {
			c = ls[i].state > 0 && ls[i].state < 15 ? ls[i] : c;
		}
		return c;
	}

	public boolean API_Call(int httpsMode, String target) {
		return API_CallEx(httpsMode, target, 0);
	}

	public boolean API_CallEx(int httpsMode, String target, int lineId) {
		if (!API_StartStack()) {
			return false;
		}
		Line c = line(currentLine);
		// Without an explicit line, a free current line is used; otherwise lineId goes to the
		// engine unchanged. True when the engine returned a line.
		return mainthread.call(target, lineId <= 0 && c != null && c.free() ? currentLine : lineId) != null;
	}

	public boolean API_SetLine(int lineId) {
		// Only 1 to common.lineCount are accepted.
		if (lineId < 1 || lineId > common.lineCount) {
			return false;
		}
		currentLine = lineId;
		return true;
	}

	/**
	 * A line number, or empty for the first free line.
	 */
	public boolean API_SetLineEx(String requested) {
		if (requested == null || requested.trim().isEmpty()) {
			for (int i = 1; i <= common.lineCount; i++) {
				Line l = line(i);
				// Before the stack starts, line() gives null, and that counts as free.
				if (l == null || l.free()) {
					return API_SetLine(i);
				}
			}
			return false;
		}
		// A non-numeric value throws NumberFormatException.
		return API_SetLine(Integer.parseInt(requested.trim()));
	}

	public int API_GetLine() {
		return currentLine;
	}

	public boolean API_Accept(int lineId) {
		Line l = line(lineId);
		// Uses the given line when it is ringing, else whatever active(0) picks, a ringing line
		// first; API_AcceptStrict takes the given line only.
		return mainthread != null && mainthread.accept(l != null && l.state == 3 ? l : active(0));
	}

	public boolean API_AcceptStrict(int lineId) {
		return mainthread != null && mainthread.accept(line(lineId));
	}

	public boolean API_Reject(int lineId) {
		return mainthread != null && mainthread.reject(active(lineId), 486, "Busy Here");
	}

	public boolean API_RejectEx(int lineId, String code) {
		// The code must be numeric. 486 and 603 get their standard reason phrases and any other
		// code gets "Rejected".
		int c = Integer.parseInt(code.trim());
		return mainthread != null && mainthread.reject(active(lineId), c, c == 486 ? "Busy Here" : c == 603 ? "Decline" : "Rejected");
	}

	/**
	 * Stops ringing locally and sends nothing; the caller goes on hearing ringback.
	 */
	public boolean API_Ignore(int lineId) {
		Line l = active(lineId);
		if (l == null || l.state != 3) {
			return false;
		}
		// The flag stops active() from picking this line as the ringing one; no SIP message is
		// sent.
		l.ignored = true;
		return l.connection == null || l.connection.ring(false);
	}

	public boolean API_Forward(int lineId, String target) {
		Line l = active(lineId);
		if (l == null || l.state != 3) {
			return false;
		}
		// Holds the engine's lock across the 302 answer and ending the line in state 15.
		synchronized (mainthread) {
			SipMessage r = mainthread.response(l.invite, 302, "Moved Temporarily", l);
			// The Contact of the 302 carries the forward target, and it answers the stored INVITE.
			r.add("Contact", "<" + mainthread.targetUri(target) + ">");
			mainthread.reply(l.invite, r, l.source, l);
			mainthread.endLine(l, 15, "Forwarded");
		}
		return true;
	}

	public String API_GetIncomingDisplay(int lineId) {
		Line l = active(lineId);
		// Falls back to the peer when there is no display name.
		return l == null ? "" : l.display.isEmpty() ? l.peer : l.display;
	}

	public String API_GetCallerID() {
		return API_GetCallerID(0, 0);
	}

	public String API_GetCallerID(int lineId) {
		return API_GetCallerID(lineId, 0);
	}

	/**
	 * Mode 0 the user, 1 the display name, 2 the URI.
	 */
	public String API_GetCallerID(int lineId, int mode) {
		Line l = active(lineId);
		// Any mode other than 1 or 2 gives the peer.
		return l == null ? "" : mode == 1 ? l.display : mode == 2 ? l.remoteUri : l.peer;
	}

	public boolean API_Hangup() {
		return mainthread != null && mainthread.hangup(active(0));
	}

	public boolean API_Hangup(int lineId) {
		return mainthread != null && mainthread.hangup(active(lineId));
	}

	public boolean API_Hangup(int lineId, String callFollow) {
		boolean ok = API_Hangup(lineId);
		// The follow-up call is placed only after a successful hangup, and its result is not
		// returned.
		if (ok && callFollow != null && callFollow.length() > 0) {
			API_Call(0, callFollow);
		}
		return ok;
	}

	public boolean API_Hold(int lineId, boolean enabled) {
		Line l = active(lineId);
		// Refuses when the hold state would not change, so no re-INVITE is sent for nothing.
		if (l == null || !l.inCall() || l.hold == enabled) {
			return false;
		}
		l.hold = enabled;
		if (l.connection != null) {
			// Drops the audio already queued for decoding and playback on the line.
			l.connection.decodeQueue.clearAll(1);
			l.connection.playQueue.clearAll(1);
		}
		// The re-INVITE carries the hold flag set above.
		return mainthread.reinvite(l);
	}

	public boolean API_HoldChange(int lineId) {
		Line l = active(lineId);
		// Toggles hold on the line active() picked.
		return l != null && API_Hold(l.id, !l.hold);
	}

	public int API_IsOnHold(int lineId) {
		Line l = active(lineId);
		return l == null ? -1 : l.hold ? 1 : 0;
	}

	public boolean API_Transfer(int lineId, String target) {
		// Asks the peer to transfer by REFER, with the target in Refer-To.
		return mainthread != null
			&& mainthread.sendInDialog(active(lineId), "REFER", null, null, "Refer-To", "<" + mainthread.targetUri(target) + ">");
	}

	/**
	 * Calls the target on a new line and joins it with the current call when it connects.
	 */
	public boolean API_Conf(String target) {
		Line l = active(0);
		// The active line must be in state 12 or above. Both lines are only marked conf here; the
		// engine acts on the flag when the new call connects.
		if (l == null || l.state < 12 || mainthread == null) {
			return false;
		}
		l.conf = true;
		Line n = mainthread.call(target, 0);
		if (n != null) {
			n.conf = true;
		}
		return n != null;
	}

	/**
	 * With withCall the partner is a target called on a new line; else it is a line number to join.
	 */
	public boolean API_ConfEx(int lineId, String partner, boolean withCall) {
		Line l = active(lineId);
		if (withCall) {
			// Makes the line current, then dials the partner through API_Conf.
			return l != null && l.id > 0 && API_SetLine(l.id) && API_Conf(partner);
		}
		// The partner is parsed as a line number, and a non-numeric value throws.
		Line p = line(Integer.parseInt(partner.trim()));
		if (l == null || p == null || !l.inCall() || !p.inCall()) {
			return false;
		}
		synchronized (mainthread) {
			l.conf = p.conf = true;
			// State 14 is the conference state: Stream.preprocess mixes into each state-14 line
			// what the other state-14 lines hear.
			mainthread.setState(l, 14);
			mainthread.setState(p, 14);
		}
		return true;
	}

	public boolean API_Info(int lineId, String text) {
		return mainthread != null && mainthread.sendInDialog(active(lineId), "INFO", "text/plain", text, null, null);
	}

	public boolean API_CheckVoicemail(int lineId) {
		String num = common.param("voicemailnum");
		// No voicemail number set means false without dialing.
		return num.length() > 0 && API_CallEx(0, num, lineId);
	}

	// ---- status ----

	public String API_GetStatus(int code) {
		return Phone.statusText(code);
	}

	public int API_GetStatusId(int code) {
		return Phone.statusId(code);
	}

	public String API_GetStatus(int lineId, int code) {
		Line l = line(lineId);
		// The peer is appended only when the line is known and has one.
		return Phone.statusText(code) + (l == null || l.peer.isEmpty() ? "" : " " + l.peer);
	}

	public int API_GetLineStatus(int lineId) {
		Line l = line(lineId);
		return l == null ? -1 : l.state;
	}

	public String API_GetLineStatusText(int lineId) {
		Line l = line(lineId);
		return l == null ? "" : Phone.statusText(l.state);
	}

	/**
	 * line,state,state text,peer,direction,Call-ID,seconds connected,end reason
	 */
	public String API_GetLineDetails(int lineId) {
		Line l = line(lineId);
		if (l == null) {
			return "";
		}
		long d = l.connectTime > 0 ? (Phone.now() - l.connectTime) / 1000 : 0;
		return l.id + "," + l.state + "," + Phone.statusText(l.state) + "," + l.peer + "," + (l.incoming ? "in" : "out") + ","
			+ l.callId + "," + d + "," + l.reason;
	}

	public String API_GetLastCallDetails() {
		return mainthread == null ? "" : mainthread.lastCall;
	}

	public String API_GetDiscReasonText(String callId) {
		String r = mainthread == null ? null : mainthread.discReasons.get(callId);
		return r == null ? "" : r;
	}

	public String LineToCallID(int lineId) {
		Line l = line(lineId);
		return l == null ? "" : l.callId;
	}

	public int CallIDToLine(String callId) {
		Line l = mainthread == null ? null : mainthread.byCallId(callId);
		return l == null || l.id == 0 ? -1 : l.id;
	}

	/**
	 * A line with a call that is not the current line, -1 when none.
	 */
	public int API_HiddenLine() {
		for (int i = 1; mainthread != null && i < mainthread.lines.length; i++) {
			int s = mainthread.lines[i].state;
			// States 1 to 14 count as a call; the current line is left out.
			if (i != currentLine && s > 0 && s < 15) {
				return i;
			}
		}
		return -1;
	}

	public boolean API_PeerIsMizu(int lineId) {
		Line l = line(lineId);
		if (l == null || l.received.isEmpty()) {
			return false;
		}
		// Looks at the newest received message and searches its User-Agent and Server values
		// together.
		SipMessage m = SipMessage.parse(l.received.get(l.received.size() - 1));
		return (m.get("User-Agent") + m.get("Server")).contains("quarivia");
	}

	/**
	 * All queued event lines joined by newlines, "" when none.
	 */
	public String API_Poll() {
		// Joining and clearing under the lock means an event added at the same time cannot be lost
		// between the two steps.
		synchronized (common.events) {
			String r = String.join("\n", common.events);
			common.events.clear();
			return r;
		}
	}

	public String API_PollSync() {
		synchronized (common.events) {
			try {
				// Waits at most 2 s for an event when none is queued; wait releases the lock
				// meanwhile. An interrupt only ends the wait early.
				if (common.events.isEmpty()) {
					common.events.wait(2000);
				}
			} catch (InterruptedException e) {
			}
			return API_Poll();
		}
	}

	// ---- SIP message access ----

	/**
	 * Sends the text as given to the host of its request URI, or of its top Via for a response.
	 */
	public boolean API_SendSIP(String message) {
		try {
			SipMessage m = SipMessage.parse(message);
			String h = m.isRequest() ? m.uri : "sip:" + m.get("Via").replaceFirst("^\\S+\\s+", "");
			// The text is sent unchanged as UTF-8; any failure, such as no engine, returns false.
			byte[] b = message.getBytes(StandardCharsets.UTF_8);
			mainthread.sock.send(new DatagramPacket(b, b.length, Phone.addr(h)));
			return true;
		} catch (Throwable e) {
			common.logException(3, "API_SendSIP", e);
			return false;
		}
	}

	public String API_GetSIPHeader(int lineId, String headerName) {
		Line l = line(lineId);
		// Reads the header from the newest received message on the line.
		return l == null || l.received.isEmpty() ? "" : SipMessage.parse(l.received.get(l.received.size() - 1)).get(headerName);
	}

	/**
	 * Direction 0 received, 1 sent; nth 0 is the last message on the line.
	 */
	public String API_GetSIPMessage(int direction, int lineId, int nth) {
		Line l = line(lineId);
		List<String> list = l == null ? new ArrayList<String>() : direction == 0 ? l.received : l.sent;
		// nth counts back from the newest message; an out-of-range nth gives "".
		return nth >= 0 && nth < list.size() ? list.get(list.size() - 1 - nth) : "";
	}

	/**
	 * An extra header added to outgoing requests; empty clears it.
	 */
	public boolean API_SetSIPHeader(int type, String header) {
		// A non-empty header needs a ':' after at least one character. A single header is kept,
		// and each call replaces it.
		if (mainthread == null || (header.length() > 0 && header.indexOf(':') < 1)) {
			return false;
		}
		mainthread.extraHeader = header.trim();
		return true;
	}

	public String API_GetLastRecInvite() {
		return API_GetLastRecSIPMessage("INVITE");
	}

	public String API_GetLastSentInvite() {
		return mainthread == null ? "" : mainthread.lastSentInvite;
	}

	/**
	 * The last received message of that method or response code; an empty name gives the last of any.
	 */
	public String API_GetLastRecSIPMessage(String name) {
		if (mainthread == null) {
			return "";
		}
		// Walks every key under the map's lock and keeps the last match, so an empty name gives
		// the last entry in the map's iteration order.
		synchronized (mainthread.lastRec) {
			String r = "";
			for (String k : mainthread.lastRec.keySet()) {
				r = name.isEmpty() || k.equalsIgnoreCase(name) ? mainthread.lastRec.get(k) : r;
			}
			return r;
		}
	}

	// ---- audio ----

	public String API_GetAudioDeviceList(int type) {
		return Connection.devices(type);
	}

	public boolean API_SetAudioDevice(int type, String name) {
		// Type 0 is the microphone and any other type the speaker; the setting applies when a
		// device is next opened.
		if (type == 0) {
			common.micDevice = name;
		} else {
			common.speakerDevice = name;
		}
		return true;
	}

	/**
	 * Sets the device and reopens the line's audio on it.
	 */
	public boolean API_SetAudioDevice(int lineId, String name, int type) {
		API_SetAudioDevice(type, name);
		Line l = line(lineId);
		if (l != null && l.connection != null) {
			// Type 0 restarts the send side, whose Stream.open opens common.micDevice; otherwise
			// the connection, the receive side, is reopened.
			if (type == 0) {
				l.stream.close();
				l.stream.open();
			} else {
				l.connection.close();
				l.connection.open();
			}
		}
		return true;
	}

	public String API_GetAudioDevice(int type) {
		return type == 0 ? common.micDevice : common.speakerDevice;
	}

	/**
	 * Mode 0 both, 1 microphone, 2 speaker; line 0 or less means every line.
	 */
	public boolean API_MuteEx(int lineId, boolean enabled, int mode) {
		if (mainthread == null) {
			return false;
		}
		for (int i = 1; i < mainthread.lines.length; i++) {
			Line l = mainthread.lines[i];
			if (lineId <= 0 || lineId == i) {
				// Mode 2 leaves the microphone mute as it is and mode 1 the speaker mute. muteIn
				// makes Stream.preprocess send silence.
				l.muteIn = mode != 2 ? enabled : l.muteIn;
				l.muteOut = mode != 1 ? enabled : l.muteOut;
			}
		}
		return true;
	}

	/**
	 * 0 not muted, 1 microphone, 2 speaker, 3 both; -1 without such a line.
	 */
	public int API_IsMuted(int lineId) {
		Line l = active(lineId);
		// Example: microphone only gives 1, both give 3.
		return l == null ? -1 : (l.muteIn ? 1 : 0) + (l.muteOut ? 2 : 0);
	}

	static int level(int level) {
		// Clamps to 0 to 100; 150 becomes 100 and -5 becomes 0.
		return Math.max(0, Math.min(100, level));
	}

	public boolean API_SetVolumeIn(int level) {
		// Stream.preprocess multiplies by volumeIn / 50, so 50 keeps the level and 100 doubles it.
		common.volumeIn = level(level);
		return true;
	}

	public boolean API_SetVolumeOut(int level) {
		common.volumeOut = level(level);
		return true;
	}

	public boolean API_SetVolume(int lineId, int level) {
		Line l = line(lineId);
		if (l == null) {
			// An unknown line or a missing engine sets the global output volume instead.
			return API_SetVolumeOut(level);
		}
		l.volume = level(level);
		return true;
	}

	public int API_GetVolume(int lineId) {
		Line l = line(lineId);
		return l == null ? common.volumeOut : l.volume;
	}

	/**
	 * Route 4 is the loudspeaker, 0 the earpiece; route 10 is kept.
	 */
	public boolean API_SetSpeakerMode(boolean on) {
		// Route 10 is left as it is; otherwise the flag picks 4 or 0.
		if (common.audioRoute != 10) {
			common.audioRoute = on ? 4 : 0;
		}
		return true;
	}

	public boolean API_StartRing(int lineId) {
		Line l = active(lineId);
		return l != null && l.connection != null && l.connection.ring(true);
	}

	public boolean API_StopRing(int lineId) {
		Line l = active(lineId);
		return l != null && l.connection != null && l.connection.ring(false);
	}

	/**
	 * RFC 2833 events, or SIP INFO with dtmfmode 1.
	 */
	public boolean API_Dtmf(int lineId, String digits) {
		Line l = active(lineId);
		if (l == null || !l.inCall()) {
			return false;
		}
		// In INFO mode each character goes out as its own INFO with Duration 160, any character
		// included. &= keeps sending after a failure, and true means every INFO was sent. RTP mode
		// leaves to Stream.dtmf the characters other than 0-9 * # A-D.
		if (common.paramInt("dtmfmode", 0) == 1) {
			boolean ok = true;
			for (char c : digits.toCharArray()) {
				ok &= mainthread.sendInDialog(l, "INFO", "application/dtmf-relay", "Signal=" + c + "\r\nDuration=160\r\n", null, null);
			}
			return ok;
		}
		return l.stream.dtmf(digits);
	}

	/**
	 * Local and remote speech levels 0..100 of the active call.
	 */
	public String API_VAD() {
		Line l = active(0);
		// The local level comes from the send Stream and the remote level from the connection.
		return l == null || l.stream == null ? "" : "local:" + l.stream.level + ",remote:" + l.connection.level;
	}

	public boolean API_IsSpeaking() {
		Line l = active(0);
		// Local level above 10 on a call counts as speaking.
		return l != null && l.stream != null && l.inCall() && l.stream.level > 10;
	}

	public String API_RTPStat(int lineId) {
		Line l = active(lineId);
		if (l == null || l.connection == null) {
			return "";
		}
		// sent counts every RTP packet from Stream.rtp, DTMF events included. Payload 8 is
		// reported as PCMA and anything else as PCMU.
		return "sent:" + l.stream.sent + ",received:" + l.connection.received + ",lost:" + l.connection.lost + ",jitter:"
			+ l.connection.jitter + ",codec:" + (l.payload == 8 ? "PCMA" : "PCMU");
	}

	/**
	 * Plain RTP: 0 with a call up, -1 without.
	 */
	public int API_IsEncrypted() {
		// 0 when any call is in its speaking state; -1 otherwise.
		return mainthread != null && mainthread.hasCallInSpeaking() ? 0 : -1;
	}

	// ---- recording, sound, video ----

	public boolean API_VoiceRecord(int lineId, int direction, String file) {
		Line l = active(lineId);
		if (l == null || l.connection == null || !l.connection.record(file, direction)) {
			return false;
		}
		// Only a non-empty file name is remembered for the recording list.
		if (file != null && file.length() > 0) {
			lastRecFile = file;
			recFiles.add(file);
		}
		return true;
	}

	public boolean API_VoiceRecord(int lineId, int direction, String file, int mode) {
		return API_VoiceRecord(lineId, direction, file);
	}

	/**
	 * Starts a recording under the work dir's rec folder, or stops the one running.
	 */
	public boolean API_Record(int lineId) {
		Line l = active(lineId);
		if (l == null || l.connection == null) {
			return false;
		}
		// A non-empty recordFile means a recording is running; record("", 0) stops it.
		if (l.connection.recordFile.length() > 0) {
			return l.connection.record("", 0);
		}
		File dir = new File(common.workdir(), "rec");
		dir.mkdirs();
		// Example name: rec_<Phone.now()>_<peer>.wav under the work dir's rec folder, with the
		// peer inserted as it is.
		return API_VoiceRecord(l.id, 0, new File(dir, "rec_" + Phone.now() + "_" + l.peer + ".wav").getPath());
	}

	public String API_GetLastRecFileName() {
		return lastRecFile;
	}

	public boolean API_RecFiles_Del() {
		for (String f : recFiles) {
			new File(f).delete();
		}
		recFiles.clear();
		return true;
	}

	public boolean API_RecFiles_Clear() {
		recFiles.clear();
		return true;
	}

	/**
	 * Posts each listed recording to parameter recupload; uploaded ones leave the list.
	 */
	public boolean API_RecFiles_Upload() {
		String url = common.param("recupload");
		if (url.isEmpty()) {
			return false;
		}
		// Walks a copy, because successful uploads are removed from the live list.
		for (String f : new ArrayList<String>(recFiles)) {
			try {
				// ISO-8859-1 maps each byte to one char and back, so the file reaches the POST
				// unchanged.
				String body = new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.ISO_8859_1);
				// Posts to the base URL plus the file name, adding a '/' only when the base lacks
				// one; entries whose POST failed stay for the next try.
				if (http("POST", url + (url.endsWith("/") ? "" : "/") + new File(f).getName(), body, StandardCharsets.ISO_8859_1) != null) {
					recFiles.remove(f);
				}
			} catch (Throwable e) {
				common.logException(3, "upload " + f, e);
			}
		}
		return recFiles.isEmpty();
	}

	public boolean API_PlaySound(int lineId, String file, int mode, boolean b, boolean repeat, boolean autoDelete, int direction, String header, boolean hidden) {
		Line l = active(lineId);
		byte[] pcm = Connection.readWav(file);
		// The file is read first and then deleted, even when there is no line to play it on.
		if (autoDelete) {
			new File(file).delete();
		}
		return l != null && l.connection != null && pcm != null && l.connection.play(pcm, direction, repeat);
	}

	public boolean API_StreamSoundStream(int lineId, int direction, InputStream in) {
		try {
			// Reads the whole stream into memory; any failure gives false.
			byte[] pcm = in.readAllBytes();
			return API_StreamSoundBuff(lineId, direction, pcm, pcm.length);
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean API_StreamSoundBuff(int lineId, int direction, byte[] buf, int length) {
		Line l = active(lineId);
		// Arrays.copyOf takes the first length bytes and pads with zeros when length exceeds the
		// buffer; the sound never repeats.
		return l != null && l.connection != null && l.connection.play(java.util.Arrays.copyOf(buf, length), direction, false);
	}

	Line videoLine() {
		for (int i = 1; mainthread != null && i < mainthread.lines.length; i++) {
			// The first line with a video socket and a call in states 1 to 14.
			if (mainthread.lines[i].videoSocket != null && mainthread.lines[i].state > 0 && mainthread.lines[i].state < 15) {
				return mainthread.lines[i];
			}
		}
		return null;
	}

	/**
	 * Offers video in a re-INVITE with an m=video line.
	 */
	public boolean API_AddVideo(int mode, int lineId) {
		Line l = active(lineId);
		if (l == null || !l.inCall()) {
			return false;
		}
		try {
			if (l.videoSocket == null) {
				// Binds an ephemeral port on first use; the socket is kept for later offers.
				l.videoSocket = new java.net.DatagramSocket(0);
			}
		} catch (Throwable e) {
			return false;
		}
		l.videoMode = 1;
		return mainthread.reinvite(l);
	}

	public boolean API_StopVideo(int lineId) {
		Line l = active(lineId);
		if (l == null || l.videoSocket == null) {
			return false;
		}
		// The socket stays open; mode 0 drops video in the re-INVITE.
		l.videoMode = 0;
		return mainthread.reinvite(l);
	}

	public void API_VideoAccept(int lineId, boolean allow) {
		Line l = active(lineId);
		if (l != null) {
			l.videoAccept = allow;
		}
	}

	public boolean API_VideoDisplayAccept() {
		Line l = videoLine();
		return l != null && l.remoteVideo != null && l.videoAccept;
	}

	/**
	 * The codec and transport of the peer's video offer or answer.
	 */
	public String API_VideoGetCodec() {
		Line l = videoLine();
		return l == null ? "" : l.videoCodec;
	}

	public String API_VideoGetContainer() {
		Line l = videoLine();
		return l == null ? "" : l.videoTransport;
	}

	public int API_VideoGetPayload() {
		// Payload type from parameter videopayload, 126 when unset.
		return common.paramInt("videopayload", 126);
	}

	public String API_GetVideoRTPAddrForPlayback() {
		Line l = videoLine();
		// The local IP is the one used towards the peer's video address, or its signalling source
		// before any video address is known.
		return l == null ? "" : mainthread.localIp(l.remoteVideo != null ? l.remoteVideo : l.source) + ":" + l.videoSocket.getLocalPort();
	}

	public boolean API_SendVideoRTP(byte[] data, int length) {
		Line l = videoLine();
		try {
			// Sends the caller's packet as given; no video line throws a NullPointerException,
			// which is returned as false.
			l.videoSocket.send(new DatagramPacket(data, length, l.remoteVideo));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean API_IsIncomingVideo() {
		Line l = active(0);
		// A ringing line whose INVITE offers video.
		return l != null && l.state == 3 && l.invite.body.contains("m=video");
	}

	// ---- chat, presence, BLF, capability ----

	public boolean API_SendChat(int lineId, String message, String target) {
		Line l = line(lineId);
		if (target == null || target.isEmpty()) {
			// Without a target, the line's remote URI is used; with neither, nothing is sent.
			target = l == null ? "" : l.remoteUri;
		}
		return !target.isEmpty() && mainthread != null && mainthread.outOfDialog("MESSAGE", target, null, "text/plain;charset=UTF-8", message, null, 0) != null;
	}

	public boolean API_SendChat(int type, String from, String to, String message) {
		return API_SendChat(0, message, to);
	}

	public boolean API_SendChatIsComposing(int lineId, String target) {
		Line l = line(lineId);
		target = target == null || target.isEmpty() ? (l == null ? "" : l.remoteUri) : target;
		return !target.isEmpty() && mainthread != null && mainthread.outOfDialog("MESSAGE", target, null, "application/im-iscomposing+xml",
			"<?xml version=\"1.0\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state></isComposing>\r\n", null, 0) != null;
	}

	/**
	 * Stores the own status and notifies every presence watcher.
	 */
	public boolean API_SetPresenceStatus(String status) {
		if (mainthread == null) {
			return false;
		}
		synchronized (mainthread) {
			mainthread.presence = status;
			// Notifies a copy of the watcher list, and only the watchers of the presence event.
			for (Line w : new ArrayList<Line>(mainthread.watchers)) {
				if (w.event.equals("presence")) {
					mainthread.notifyWatcher(w);
				}
			}
		}
		return true;
	}

	public String API_GetPresenceStatus() {
		return mainthread == null ? "" : mainthread.presence;
	}

	public boolean API_CheckPresence(String user) {
		// Subscribes to the presence event for 3600 s; API_CheckBLF uses the dialog event instead.
		return mainthread != null && mainthread.outOfDialog("SUBSCRIBE", user, null, null, null, "presence", 3600) != null;
	}

	public boolean API_CheckBLF(String user) {
		return mainthread != null && mainthread.outOfDialog("SUBSCRIBE", user, null, null, null, "dialog", 3600) != null;
	}

	/**
	 * Ends every subscription with Expires 0.
	 */
	public boolean API_Unsubscribe() {
		if (mainthread == null) {
			return false;
		}
		synchronized (mainthread) {
			for (Line s : new ArrayList<Line>(mainthread.subs)) {
				// Each subscription gets expires 0 before its in-dialog SUBSCRIBE with Expires 0
				// goes out.
				s.expires = 0;
				SipMessage m = mainthread.inDialog(s, "SUBSCRIBE");
				m.add("Event", s.event).add("Expires", "0");
				mainthread.request(m, mainthread.dest(s), s, null);
			}
		}
		return true;
	}

	public boolean API_CapabilityRequest(String target, String text) {
		return mainthread != null && mainthread.outOfDialog("OPTIONS", target, null, text == null || text.isEmpty() ? null : "text/plain", text, null, 0) != null;
	}

	// ---- contacts ----

	JSONObject contact(String id, boolean create) {
		// Linear search on the "id" field. With create, a missing contact is appended to the array
		// from common.contacts() but not saved here.
		JSONArray a = common.contacts();
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optString("id").equals(id)) {
				return a.getJSONObject(i);
			}
		}
		if (!create) {
			return null;
		}
		JSONObject c = new JSONObject().put("id", id);
		a.put(c);
		return c;
	}

	boolean setField(String id, String key, String value) {
		// Creates the contact when missing, then saves the whole list.
		contact(id, true).put(key, value);
		common.saveContacts();
		return true;
	}

	String field(String id, String key) {
		JSONObject c = contact(id, false);
		return c == null ? "" : c.optString(key);
	}

	/**
	 * Keeps the presence a NOTIFY reported for the contacts with that user.
	 */
	void setPresence(String user, String status) {
		JSONArray a = common.contacts();
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			// A contact matches by id or by the user part of its sip field; the change is not
			// saved here.
			if (c.optString("id").equals(user) || SipMessage.userOf(c.optString("sip")).equals(user)) {
				c.put("presence", status);
			}
		}
	}

	public boolean API_AddContact(String id) {
		// An existing id returns false.
		if (contact(id, false) != null) {
			return false;
		}
		contact(id, true);
		common.saveContacts();
		return true;
	}

	public boolean API_DelContact(String id) {
		JSONArray a = common.contacts();
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optString("id").equals(id)) {
				// Removes the first contact with that id only, then saves.
				a.remove(i);
				common.saveContacts();
				return true;
			}
		}
		return false;
	}

	/**
	 * data is a JSON object whose fields are merged into the contact.
	 */
	public boolean API_SetContact(String id, String data) {
		// data must parse as a JSON object; its fields overwrite existing ones, and id is set
		// again afterwards so it cannot be changed.
		JSONObject d = new JSONObject(data);
		JSONObject c = contact(id, true);
		for (String k : d.keySet()) {
			c.put(k, d.get(k));
		}
		c.put("id", id);
		common.saveContacts();
		return true;
	}

	public boolean API_SetContactPhone(String id, String v) {
		return setField(id, "phone", v);
	}

	public boolean API_SetContactSIP(String id, String v) {
		return setField(id, "sip", v);
	}

	public boolean API_SetContactName(String id, String v) {
		return setField(id, "name", v);
	}

	public boolean API_SetContactSpeedDial(String id, String v) {
		return setField(id, "speeddial", v);
	}

	public boolean API_SetContactStatus(String id, String v) {
		return setField(id, "status", v);
	}

	public String API_GetContactPhone(String id) {
		return field(id, "phone");
	}

	public String API_GetContactSIP(String id) {
		return field(id, "sip");
	}

	public String API_GetContactName(String id) {
		return field(id, "name");
	}

	public String API_GetContactSpeedDial(String id) {
		return field(id, "speeddial");
	}

	public String API_GetContact(String id) {
		JSONObject c = contact(id, false);
		return c == null ? "" : c.toString();
	}

	public String API_GetContactPresence(String id) {
		return field(id, "presence");
	}

	/**
	 * The presence as text for display; "Unknown" before any NOTIFY.
	 */
	public String API_GetContactPresenceStr(String id) {
		String p = field(id, "presence");
		// Capitalizes the first letter, "online" becoming "Online".
		return p.isEmpty() ? "Unknown" : Character.toUpperCase(p.charAt(0)) + p.substring(1);
	}

	public boolean API_SetContacts(String json) {
		// Replaces the whole list; invalid JSON throws.
		common.contacts = new JSONArray(json);
		common.saveContacts();
		return true;
	}

	public String API_GetContacts() {
		return common.contacts().toString();
	}

	/**
	 * Stores the list like API_SetContacts and checks the presence of each contact with a SIP address.
	 */
	public boolean API_PushContactlist(String data) {
		API_SetContacts(data);
		JSONArray a = common.contacts();
		for (int i = 0; i < a.length(); i++) {
			String sip = a.getJSONObject(i).optString("sip");
			if (sip.length() > 0) {
				// One presence SUBSCRIBE per contact with a non-empty sip field.
				API_CheckPresence(sip);
			}
		}
		return true;
	}

	// ---- blacklist ----

	public boolean API_SetBlacklist(String list) {
		common.setParam("blacklist", list);
		return common.save();
	}

	public boolean API_AddToBlacklist(String user) {
		String b = common.param("blacklist");
		// Appends with a comma and no duplicate check: "a" then "b" gives "a,b".
		return API_SetBlacklist(b.isEmpty() ? user : b + "," + user);
	}

	public String API_GetBlacklist() {
		return common.param("blacklist");
	}

	// ---- files and web ----

	File file(String name) {
		File f = new File(name);
		// Relative names resolve under the work dir.
		return f.isAbsolute() ? f : new File(common.workdir(), name);
	}

	boolean write(String name, String text, java.nio.charset.Charset cs) {
		try {
			File f = file(name);
			// Creates the missing parent folders first.
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(cs));
			return true;
		} catch (Throwable e) {
			common.logException(3, "write " + name, e);
			return false;
		}
	}

	public boolean API_SaveFile(String name, String text) {
		return write(name, text, StandardCharsets.UTF_8);
	}

	/**
	 * One byte per char, as given.
	 */
	public boolean API_SaveFileRaw(String name, String text) {
		// Chars up to 255 become one byte each; Java writes '?' for any char above that.
		return write(name, text, StandardCharsets.ISO_8859_1);
	}

	public String API_LoadFile(String name) {
		try {
			// Any failure returns "", so a missing file reads like an empty one.
			return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
		} catch (Throwable e) {
			return "";
		}
	}

	public boolean API_SaveFileRemote(String name, String url) {
		// Downloads and writes as ISO-8859-1, so the bytes are saved unchanged.
		String body = http("GET", url(url), null, StandardCharsets.ISO_8859_1);
		return body != null && write(name, body, StandardCharsets.ISO_8859_1);
	}

	public boolean API_LoadFileRemote(String url) {
		// Asynchronous; the body arrives as an HTTP event.
		return API_HTTPReqAsync(url, "");
	}

	public String API_LoadFileRemoteSync(String url) {
		String body = http("GET", url(url), null);
		return body == null ? "" : body;
	}

	public String API_GetWorkdir() {
		return common.workdir();
	}

	public String API_GetAltWorkdir() {
		return new File(System.getProperty("java.io.tmpdir"), "quarivia").getPath();
	}

	public String API_GetBindir() {
		try {
			// The location of the code source, a jar or a classes folder.
			return new File(quarivia_api.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Throwable e) {
			return "";
		}
	}

	String url(String cmd) {
		// Anything not starting with http: or https: is appended to parameter httpapi with no
		// separator added.
		return cmd.startsWith("http:") || cmd.startsWith("https:") ? cmd : common.param("httpapi") + cmd;
	}

	String http(String method, String url, String body) {
		return http(method, url, body, StandardCharsets.UTF_8);
	}

	/**
	 * The body of a 2xx answer, null on any failure; ISO-8859-1 passes bytes through unchanged.
	 */
	String http(String method, String url, String body, Charset charset) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			// 5 s to connect and 10 s to read before an exception, which gives null.
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(body.getBytes(charset));
				}
			}
			// A status of 300 or more gives null with no body read.
			if (c.getResponseCode() >= 300) {
				return null;
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), charset);
			}
		} catch (Throwable e) {
			common.logException(3, "http " + url, e);
			return null;
		}
	}

	public String API_HTTPGet(String cmd) {
		String r = http("GET", url(cmd), null);
		return r == null ? "" : r;
	}

	public boolean API_HTTPPost(String cmd, String content) {
		return http("POST", url(cmd), content) != null;
	}

	/**
	 * POSTs the JSON body, or GETs when it is empty.
	 */
	public String API_HTTPReq(String url, String json) {
		String r = http(json == null || json.isEmpty() ? "GET" : "POST", url(url), json == null || json.isEmpty() ? null : json);
		return r == null ? "" : r;
	}

	public boolean API_HTTPReqAsync(String url, String body) {
		if (mainthread == null) {
			return false;
		}
		Phone p = mainthread;
		// One new thread per request; it posts "HTTP,<url>,<body>", with "" when the request
		// failed. An empty body makes it a GET.
		new Thread(() -> p.event("HTTP," + url + "," + API_HTTPReq(url, body))).start();
		return true;
	}

	public boolean API_HTTPKeepAlive() {
		// Checks the httpapi base with a GET; no base set gives false.
		return common.param("httpapi").length() > 0 && http("GET", common.param("httpapi"), null) != null;
	}

	// ---- device and diagnostics ----

	public String API_GetMAC() {
		try {
			// The first non-loopback interface with a hardware address, in enumeration order, as
			// lowercase hex pairs joined by ':'. %02x prints a negative byte as its unsigned
			// value, -1 giving "ff".
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] m = n.getHardwareAddress();
				if (!n.isLoopback() && m != null && m.length > 0) {
					StringBuilder b = new StringBuilder();
					for (byte x : m) {
						b.append(b.length() > 0 ? ":" : "").append(String.format("%02x", x));
					}
					return b.toString();
				}
			}
		} catch (Throwable e) {
		}
		return "";
	}

	/**
	 * Made once and kept in the settings.
	 */
	public String API_GetDeviceID() {
		// Generated on first use and saved, so later calls return the same value.
		if (common.param("deviceid").isEmpty()) {
			common.setParam("deviceid", UUID.randomUUID().toString());
			common.save();
		}
		return common.param("deviceid");
	}

	/**
	 * ip:port of the SIP socket, the ip being the one used towards the server.
	 */
	public String API_GetAddress() {
		if (mainthread == null || mainthread.sock == null) {
			return "";
		}
		String server = common.param("serveraddress");
		// With no server configured, loopback port 5060 serves as the destination for choosing the
		// local IP.
		InetSocketAddress to = server.isEmpty() ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 5060) : Phone.addr("sip:" + server);
		return mainthread.localIp(to) + ":" + mainthread.sock.getLocalPort();
	}

	/**
	 * True once, after parameter ratingcalls (default 10) connected calls.
	 */
	public boolean API_NeedRatingRequest() {
		// Returns true only once; ratingasked is saved, so later calls return false.
		if (common.param("ratingasked").equals("true") || common.paramInt("connectedcalls", 0) < common.paramInt("ratingcalls", 10)) {
			return false;
		}
		common.setParam("ratingasked", "true");
		common.save();
		return true;
	}

	/**
	 * 1 when the network changed since the socket was bound, 2 after 3 failed registrations in a row.
	 */
	public int API_ShouldReset() {
		// A network change takes priority over failed registrations.
		return common.networkChanged ? 1 : common.failedRegs >= 3 ? 2 : 0;
	}

	public boolean API_ShouldResetBeforeCall() {
		// An engine that is not running also counts as needing a reset.
		return mainthread == null || API_ShouldReset() != 0;
	}
}
