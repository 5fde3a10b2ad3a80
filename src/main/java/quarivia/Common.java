/*
 * Holds the settings and runtime state that the API, the Phone engine and the media threads read
 * and write. Parameters are a case-insensitive map of trimmed strings. setParam copies some of
 * them into typed fields or static fields, and load and save move the map to and from settings.txt
 * under the work directory. Accounts, the event list, the cached contacts array and the push state
 * are kept here too. Phone adds events and updates account states, and getPushState and getRegMode
 * derive their codes from the static push fields and the parameters.
 */
package quarivia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.json.JSONArray;

/**
 * One per stack: settings, logs, accounts, events, contacts, blacklist and push state.
 */
public class Common {
	/**
	 * These fields are static, so every Common instance sees the same values; setParam writes
	 * several of them.
	 */
	public static boolean exiting = false;
	public static int chatMode = 1;
	public static boolean pushDisabled = false;
	public static int pushState = 0;
	public static String fcmClientId = "";
	public static String fcmGateway = "";
	public static String packageName = "";

	public quarivia_api api = null;
	public long apiThreadId = 0;
	public int logLevel = 1;
	public int apiLogMode = 0;
	/**
	 * Log lines are added here only while apiLogMode is 1 or more.
	 */
	public List apiLogs = Collections.synchronizedList(new ArrayList());
	public int audioRoute = 0;
	public int lineCount = 4;
	public int videoSetting = 0;
	public long lastChatTime = 0;
	public int appState = 0;
	public int lastAppState = 0;
	public long startTime = 0;
	public boolean pushApiUsed = false;
	public int volumeIn = 50;
	public int volumeOut = 50;
	public String micDevice = "";
	public String speakerDevice = "";
	public boolean idle = false;
	public boolean networkChanged = false;
	public int failedRegs = 0;
	public boolean gatewayDone = false;
	/**
	 * Phone.event adds to this list and calls notifyAll while holding the list's own lock.
	 */
	public final LinkedList<String> events = new LinkedList<String>();
	public Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/**
	 * CASE_INSENSITIVE_ORDER makes "LogLevel" and "loglevel" the same key, so one setting can
	 * never be stored twice under different case.
	 */
	Map<String, String> params = Collections.synchronizedMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
	/**
	 * Cached parse of the "contacts" parameter; null means it must be parsed again on the next
	 * contacts() call.
	 */
	JSONArray contacts = null;

	/**
	 * One SIP account and its registration state: 0 not registered, 1 registering, 2 registered, 3 failed.
	 */
	public static class Account {
		public String id = "";
		public String server = "";
		public String user = "";
		public String authName = "";
		public String password = "";
		public String ha1 = "";
		public String display = "";
		public int state = 0;
		public String reason = "";
		public String serverAgent = "";
		/**
		 * The random Call-ID and the CSeq counter stay with the Account object, so each REGISTER
		 * for the account continues the same registration dialog.
		 */
		public String callId = UUID.randomUUID().toString();
		public int cseq = 1;
		/**
		 * The time in ms at which Phone's timers re-register; 0 means no refresh is pending.
		 */
		public long refreshAt = 0;
		public String contact = "";
	}

	public void attach(quarivia_api api) {
		this.api = api;
	}

	public String param(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	public int paramInt(String key, int def) {
		try {
			// A missing key gives "", which fails to parse, so the default is returned; " 7 "
			// gives 7 after the trim.
			return Integer.parseInt(param(key).trim());
		} catch (Throwable e) {
			return def;
		}
	}

	/**
	 * Stores one parameter and applies the ones that have a field of their own.
	 */
	public void setParam(String key, String value) {
		key = key.trim();
		value = value == null ? "" : value.trim();
		// The value is trimmed and null becomes "", so param() never returns null.
		params.put(key, value);
		switch (key.toLowerCase()) {
			// On a value that does not parse, the old logLevel is kept, and applyLogLevel writes
			// that number back, so "loglevel=abc" is stored as the old value.
			case "loglevel": logLevel = paramInt(key, logLevel); applyLogLevel(); break;
			case "apilog": apiLogMode = paramInt(key, 0); break;
			case "linecount": lineCount = Math.max(1, paramInt(key, 4)); break;
			case "chatmode": chatMode = paramInt(key, 1); break;
			case "video": videoSetting = paramInt(key, 0); break;
			case "fcmgateway": fcmGateway = value; break;
			case "fcmclientid": fcmClientId = value; break;
			case "packagename": packageName = value; break;
			// When load() is reached from here, "workdir" is already in the map, so a workdir line
			// in the file is skipped and load is not entered again.
			case "workdir": load(); break;
			// Dropping the cache makes the next contacts() call parse the new value.
			case "contacts": contacts = null; break;
			default: break;
		}
	}

	public String workdir() {
		String w = param("workdir");
		// An empty workdir falls back to a "quarivia" folder in the user's home directory.
		return w.length() > 0 ? w : System.getProperty("user.home") + File.separator + "quarivia";
	}

	String settingsText() {
		StringBuilder b = new StringBuilder();
		// Iteration over a synchronizedMap must hold the map's lock, or a concurrent setParam
		// could break the loop.
		synchronized (params) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
		return b.toString();
	}

	public boolean save() {
		try {
			File f = new File(workdir(), "settings.txt");
			// The work directory is created first, so the first save also works on a fresh
			// install.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), settingsText().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Throwable e) {
			logException(2, "save settings", e);
			return false;
		}
	}

	/**
	 * Reads the saved settings; values already set in memory are kept.
	 */
	public void load() {
		try {
			File f = new File(workdir(), "settings.txt");
			if (!f.exists()) {
				return;
			}
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int e = l.indexOf('=');
				// Keys already in memory win over the file, and the check is case-insensitive
				// through the map's order. Lines without '=', or starting with it, are ignored.
				if (e > 0 && !params.containsKey(l.substring(0, e))) {
					setParam(l.substring(0, e), l.substring(e + 1));
				}
			}
		} catch (Throwable e) {
			logException(2, "load settings", e);
		}
	}

	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving 32 characters.
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public String configHash() {
		return md5(settingsText());
	}

	/**
	 * The contacts, each a JSON object with id, phone, sip, name, speeddial, status and presence.
	 */
	public JSONArray contacts() {
		if (contacts == null) {
			// An empty parameter parses as an empty array.
			contacts = new JSONArray(param("contacts").isEmpty() ? "[]" : param("contacts"));
		}
		return contacts;
	}

	public void saveContacts() {
		// It writes to the map directly, not through setParam, so the cached array stays in use
		// and is not parsed again.
		params.put("contacts", contacts().toString());
		save();
	}

	public boolean isBlacklisted(String user) {
		// The blacklist is comma-separated and compared case-insensitively. Blank entries are
		// skipped, so an empty list blocks no one.
		for (String b : param("blacklist").split(",")) {
			if (b.trim().length() > 0 && b.trim().equalsIgnoreCase(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The account built from the parameters, kept under id "default".
	 */
	public Account defaultAccount() {
		// The same object is returned on every call, keeping its Call-ID, CSeq and state, while
		// its server and credentials are refreshed from the parameters each time.
		Account a = accounts.get("default");
		if (a == null) {
			a = new Account();
			a.id = "default";
			accounts.put("default", a);
		}
		a.server = param("serveraddress");
		a.user = param("username");
		a.password = param("password");
		a.authName = param("authname");
		a.display = param("displayname");
		return a;
	}

	public void log(int level, String msg) {
		// Higher numbers are more detailed; a message is dropped when its level is above logLevel.
		if (level > logLevel) {
			return;
		}
		String line = timeString() + " " + msg;
		System.out.println(line);
		if (apiLogMode >= 1) {
			synchronized (apiLogs) {
				apiLogs.add(line);
			}
		}
	}

	public void logEvent(String msg) {
		log(5, "EVENT," + msg);
	}

	public void logException(int level, String msg, Throwable e) {
		log(level, "ERROR," + msg + ": " + e);
	}

	public void applyLogLevel() {
		// The current level is written back as the stored parameter and copied to the running main
		// thread, if there is one.
		params.put("loglevel", intToStr(logLevel));
		if (api != null && api.mainthread != null) {
			api.mainthread.logLevel = logLevel;
		}
	}

	public void flush() {
		System.out.flush();
	}

	public boolean setIdle(boolean idle, int delay, boolean notify) {
		this.idle = idle;
		if (notify) {
			log(5, "EVENT,idle " + boolToStr(idle));
		}
		return true;
	}

	public boolean isIdle() {
		return idle;
	}

	/**
	 * 0 offline (registration failed), 1 unknown, 2 online (an account is registered).
	 */
	public int getOnlineState() {
		// An empty account map gives 1. A registered account returns 2 at once, even when an
		// account seen before it had failed.
		int s = 1;
		for (Account a : accounts.values()) {
			if (a.state == 2) {
				return 2;
			}
			if (a.state == 3) {
				s = 0;
			}
		}
		return s;
	}

	/**
	 * Without details the requested state 0..3; with details 10 times the registration mode is
	 * added while push is in effect (12, 13 direct, 23 through the gateway once it accepted).
	 */
	public int getPushState(boolean detailed) {
		int mode = getRegMode();
		// For example, pushState 3 with gateway fields set and the gateway accepted gives mode 2
		// and 23. With gatewayDone still false it gives plain 3, and without username or
		// serveraddress the mode is 0 and it gives 3 as well.
		if (!detailed || pushState <= 0 || mode == 0 || (mode == 2 && !gatewayDone)) {
			return pushState;
		}
		return mode * 10 + pushState;
	}

	public void setPushState(int state, int from) {
		if (state != pushState) {
			// A change of state clears gatewayDone, so the detailed code falls back to the plain
			// state until the gateway accepts again.
			gatewayDone = false;
		}
		pushState = state;
		log(5, "EVENT,push state " + pushStateToStr(state) + " from " + intToStr(from));
	}

	/**
	 * 0 when push is off or no account is configured, 2 when the gateway carries it, else 1 direct.
	 */
	public int getRegMode() {
		// Push requires both username and serveraddress to be set; without either, the mode is 0.
		if (pushState <= 0 || param("username").isEmpty() || param("serveraddress").isEmpty()) {
			return 0;
		}
		return isGatewayActive() ? 2 : 1;
	}

	public boolean isGatewayActive() {
		return pushState == 3 && fcmGateway.length() > 0 && fcmClientId.length() > 0;
	}

	public String getPackageName() {
		return packageName;
	}

	public void saveNote(String key, String value) {
		params.put(key, value);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static String timeString() {
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static String intToStr(int i) {
		return Integer.toString(i);
	}

	public static String boolToStr(boolean b) {
		return b ? "true" : "false";
	}

	public static String pushStateToStr(int state) {
		switch (state) {
			case 0: return "off";
			case 1: return "on";
			case 2: return "direct";
			case 3: return "gateway";
			default: return intToStr(state);
		}
	}
}
