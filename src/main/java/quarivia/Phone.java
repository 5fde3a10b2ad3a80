/*
 * Runs a SIP user agent over one UDP socket on a single loop thread. The loop waits up to 20 ms
 * for a datagram, then, holding the Phone's lock, dispatches it, runs every queued command and
 * runs the timers for retransmission, 200 resends and registration refresh. Incoming requests go
 * through onRequest, which answers a repeated request from a cache of sent responses. Responses
 * are matched to the client transactions in txs and handled in finalResponse. Calls are Line
 * objects in lines, indexed from 1, and subscription dialogs are Lines in subs (sent) and watchers
 * (received). The public synchronized actions share the lock with the loop and report changes as
 * text events in Common's event list.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The engine: SIP over UDP, lines, registration, subscriptions, command queue and events.
 */
public class Phone extends Thread {
	public static final String VERSION = "1.0";
	/**
	 * Indexed by line state code, so codes 5 to 11 have empty names.
	 */
	static final String[] STATES = {"Idle", "Calling", "Ringing", "Incoming", "Early media", "", "", "", "", "", "", "",
		"Speaking", "Hold", "Conference", "Finished", "Rejected", "Failed"};

	public quarivia_api api = null;
	public Common common = null;
	public int logLevel = 1;
	public int maxQueueSize = 60;
	public int[] queueAvgTimes = null;
	public volatile boolean shuttingDown = false;
	public boolean initPending = false;
	public DatagramSocket sock = null;
	public Line[] lines = null;
	public List<Line> subs = new ArrayList<Line>();
	public List<Line> watchers = new ArrayList<Line>();
	public String presence = "online";
	public String extraHeader = "";
	/**
	 * The text of the last message received per method or response code.
	 */
	public Map<String, String> lastRec = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public String lastSentInvite = "";
	public String lastCall = "";
	/**
	 * The end reason of each ended call, keyed by Call-ID.
	 */
	public Map<String, String> discReasons = new LinkedHashMap<String, String>();
	/**
	 * Bodies of MESSAGE requests whose Call-ID starts with "echo-", keyed by that Call-ID; they
	 * raise no CHAT event.
	 */
	public Map<String, String> echoes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/**
	 * Read and changed under the Phone's lock, by the loop and by the synchronized actions.
	 */
	List<Tx> txs = new ArrayList<Tx>();
	/**
	 * Each entry is {cmd, obj, line, s1, s2}. Other threads add entries, and only the loop removes
	 * them.
	 */
	List<Object[]> commands = Collections.synchronizedList(new LinkedList<Object[]>());
	/**
	 * Maps Call-ID + CSeq + branch to the last response sent for that request, or to null while
	 * none is sent yet. Past 300 entries the oldest is dropped, so a very late repeat is handled
	 * as new.
	 */
	Map<String, SipMessage> responded = new LinkedHashMap<String, SipMessage>() {
		protected boolean removeEldestEntry(Map.Entry e) {
			return size() > 300;
		}
	};
	/**
	 * The dialog-info version, raised by one with each dialog NOTIFY.
	 */
	int notifyVersion = 0;

	/**
	 * One client transaction, retransmitted from 500 ms doubling until a final answer or 32 s.
	 */
	static class Tx {
		SipMessage req;
		InetSocketAddress to;
		long start = now();
		long next;
		/**
		 * Doubles after each resend, capped at 16 s for INVITE and 4 s otherwise.
		 */
		int interval = 500;
		/**
		 * Set by any 1xx response; from then on the request is no longer resent.
		 */
		boolean provisional = false;
		/**
		 * The number of challenge retries made so far; onResponse allows at most two.
		 */
		int auth = 0;
		Line line;
		Common.Account acc;
	}

	public Phone(quarivia_api api) {
		this.api = api;
		this.common = api.common;
		this.logLevel = common.logLevel;
		// Slot 0 is left empty, so line numbers run from 1 to lineCount.
		lines = new Line[common.lineCount + 1];
		for (int i = 1; i < lines.length; i++) {
			lines[i] = new Line(this, i);
		}
	}

	/**
	 * Binds the SIP socket on parameter localport (0 = any free port) and starts the thread.
	 */
	public void startEngine() throws Exception {
		sock = new DatagramSocket(common.paramInt("localport", 0));
		// The short receive timeout keeps the loop turning about every 20 ms, even with no
		// traffic, so commands and timers run.
		sock.setSoTimeout(20);
		common.networkChanged = false;
		start();
	}

	// ---- helpers the queues and the API use ----

	public static String intStr(int i) {
		return Integer.toString(i);
	}

	public static String longStr(long l) {
		return Long.toString(l);
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void logFatal(String msg) {
		System.err.println(msg);
	}

	public void log(int level, String msg) {
		if (level <= logLevel) {
			common.log(level, msg);
		}
	}

	public void logError(int level, String where, Throwable e) {
		log(level, "ERROR," + where + ": " + e);
	}

	public void registerThread(String name) {
		Thread.currentThread().setName(name);
	}

	public void trace(String where) {
		log(9, "EVENT,trace " + where);
	}

	public void traceState(String where) {
		log(5, "EVENT,trace state " + where);
	}

	public void event(String line) {
		synchronized (common.events) {
			common.events.add(line);
			common.events.notifyAll();
		}
		log(5, "EVENT,poll " + line);
	}

	public void postCommand(int cmd, Object obj, int line, String s1, String s2) {
		commands.add(new Object[] {cmd, obj, line, s1, s2});
	}

	public static String rand() {
		// A new 12-character random hex string, used for tags, branches and cnonces.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	public static InetSocketAddress addr(String uri) {
		String h = SipMessage.hostOf(SipMessage.uriOf(uri));
		// The host part must end in ":port"; the split is at the last colon.
		int c = h.lastIndexOf(':');
		return new InetSocketAddress(h.substring(0, c), Integer.parseInt(h.substring(c + 1)));
	}

	/**
	 * The local address the system uses to reach the destination.
	 */
	public String localIp(InetSocketAddress to) {
		try (DatagramSocket s = new DatagramSocket()) {
			// Connecting a UDP socket sends nothing; it only makes the system pick the route and
			// so the local address. On any error the loopback address is used.
			s.connect(to);
			return s.getLocalAddress().getHostAddress();
		} catch (Throwable e) {
			return "127.0.0.1";
		}
	}

	public String user() {
		String u = common.param("username");
		return u.isEmpty() ? "quarivia" : u;
	}

	public String contact(InetSocketAddress to) {
		return "sip:" + user() + "@" + localIp(to) + ":" + sock.getLocalPort();
	}

	/**
	 * The own address of record: the user at the server, or at the local address and port without one.
	 */
	String localUri(InetSocketAddress to) {
		String server = common.param("serveraddress");
		return "sip:" + user() + "@" + (server.isEmpty() ? localIp(to) + ":" + sock.getLocalPort() : server);
	}

	public String targetUri(String t) {
		t = t.trim();
		if (t.startsWith("sip:") || t.startsWith("sips:")) {
			return t;
		}
		return "sip:" + (t.contains("@") ? t : t + "@" + common.param("serveraddress"));
	}

	// ---- line states ----

	public static String statusText(int s) {
		return s >= 0 && s < STATES.length ? STATES[s] : "Unknown";
	}

	/**
	 * The line state a SIP response code leads to.
	 */
	public static int statusId(int code) {
		// For example, 100 gives 1 (Calling), 180 to 182 give 2 (Ringing), 183 gives 4 (Early
		// media) and 200 gives 12. 486 gives 16 (Rejected), while 404 gives 17 (Failed).
		if (code < 180) {
			return 1;
		}
		if (code < 183) {
			return 2;
		}
		if (code < 200) {
			return 4;
		}
		if (code < 300) {
			return 12;
		}
		return code == 486 || code == 600 || code == 603 || code == 480 ? 16 : 17;
	}

	void setState(Line l, int s) {
		// Setting the same state again sends no event and no dialog NOTIFY.
		if (l.state == s) {
			return;
		}
		l.state = s;
		event("STATUS," + l.id + "," + s + "," + statusText(s) + "," + l.peer);
		// connectTime is set only once, so the connectedcalls counter goes up once per call, not
		// on each hold or conference change.
		if (s >= 12 && s < 15 && l.connectTime == 0) {
			l.connectTime = now();
			common.params.put("connectedcalls", intStr(common.paramInt("connectedcalls", 0) + 1));
		}
		// A copy of watchers is iterated, so the list may change during the notifications without
		// breaking the loop.
		for (Line w : new ArrayList<Line>(watchers)) {
			if (w.event.equals("dialog")) {
				notifyWatcher(w);
			}
		}
	}

	synchronized void endLine(Line l, int s, String reason) {
		l.reason = reason;
		// Clearing ok stops the retransmission of an unanswered 200.
		l.ok = null;
		closeMedia(l);
		long d = l.connectTime > 0 ? (now() - l.connectTime) / 1000 : 0;
		// For example, an outgoing call to 100, connected 95 s and hung up here, gives
		// "100,out,95,Hangup".
		lastCall = l.peer + "," + (l.incoming ? "in" : "out") + "," + d + "," + reason;
		discReasons.put(l.callId, reason);
		setState(l, s);
	}

	public Line freeLine(int want) {
		// A requested line number gives a fresh Line in that slot only when it is free. If it is
		// busy, the loop below is skipped and the result is null.
		if (want > 0 && want < lines.length && lines[want].free()) {
			return lines[want] = new Line(this, want);
		}
		// Each slot gets a new Line object, so references to the old one keep the ended call's
		// data.
		for (int i = 1; i < lines.length && want <= 0; i++) {
			if (lines[i].free()) {
				return lines[i] = new Line(this, i);
			}
		}
		return null;
	}

	public Line line(int id) {
		return id > 0 && id < lines.length ? lines[id] : null;
	}

	Line byCallId(String callId) {
		for (int i = 1; i < lines.length; i++) {
			// Idle lines are skipped, so their empty Call-ID never matches. Calls are searched
			// before sent subscriptions and watchers.
			if (lines[i].callId.equals(callId) && lines[i].state != 0) {
				return lines[i];
			}
		}
		for (Line l : subs) {
			if (l.callId.equals(callId)) {
				return l;
			}
		}
		for (Line l : watchers) {
			if (l.callId.equals(callId)) {
				return l;
			}
		}
		return null;
	}

	public boolean hasCallInProgress() {
		return isInCall() > 0;
	}

	public boolean hasCallInSpeaking() {
		return getConnectedCallCount() > 0;
	}

	/**
	 * 0 no call, 1 a call being set up, 2 a call connected.
	 */
	public int isInCall() {
		int r = 0;
		for (int i = 1; i < lines.length; i++) {
			int s = lines[i].state;
			// A connected line sets 2, and 2 is never lowered, since a later setting-up line only
			// sets 1 while r is 0. States 1 then 12 give 2, and so do 12 then 3.
			r = s >= 12 && s < 15 ? 2 : s > 0 && s < 12 && r == 0 ? 1 : r;
		}
		return r;
	}

	public int getConnectedCallCount() {
		int n = 0;
		for (int i = 1; i < lines.length; i++) {
			n += lines[i].inCall() ? 1 : 0;
		}
		return n;
	}

	// ---- media ----

	void openMedia(Line l) throws Exception {
		// Media is opened once per line. The RTP socket is bound to any free port before
		// Connection.open, which reads it.
		if (l.rtpSocket == null) {
			l.rtpSocket = new DatagramSocket(0);
			l.connection = new Connection(this, l);
			l.stream = new Stream(this, l);
			l.connection.open();
			l.stream.open();
		}
	}

	void closeMedia(Line l) {
		try {
			if (l.connection != null) {
				l.connection.close();
			}
			if (l.stream != null) {
				l.stream.close();
			}
			// Closing the RTP socket also makes a blocked RTP receive return.
			if (l.rtpSocket != null) {
				l.rtpSocket.close();
			}
			if (l.videoSocket != null) {
				l.videoSocket.close();
			}
		} catch (Throwable e) {
			logError(3, "closeMedia", e);
		}
	}

	String sdp(Line l, InetSocketAddress to) {
		String ip = localIp(to);
		// Before the peer's media is known both G.711 types are offered, afterwards only the
		// chosen one, with telephone-event 101 always added.
		String pt = l.remoteRtp != null ? intStr(l.payload) : "0 8";
		// The direction follows the line: on own hold it is sendonly, against a sendonly peer
		// recvonly, against an inactive peer inactive, and otherwise sendrecv.
		String s = "v=0\r\no=quarivia " + rand().hashCode() + " 1 IN IP4 " + ip + "\r\ns=quarivia\r\nc=IN IP4 " + ip
			+ "\r\nt=0 0\r\nm=audio " + l.rtpSocket.getLocalPort() + " RTP/AVP " + pt + " 101\r\na=rtpmap:0 PCMU/8000\r\n"
			+ "a=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\n"
			+ "a=" + (l.hold ? "sendonly" : l.remoteDir.equals("sendonly") ? "recvonly" : l.remoteDir.equals("inactive") ? "inactive" : "sendrecv") + "\r\n";
		if (l.videoSocket != null) {
			int vp = l.videoPayload >= 0 ? l.videoPayload : api.API_VideoGetPayload();
			// Port 0 declines the video stream while videoMode is 0; H264 is named when no codec
			// was received.
			s += "m=video " + (l.videoMode == 0 ? 0 : l.videoSocket.getLocalPort()) + " RTP/AVP " + vp + "\r\na=rtpmap:" + vp + " "
				+ (l.videoCodec.isEmpty() ? "H264" : l.videoCodec) + "/90000\r\n";
		}
		return s;
	}

	void sdpIn(Line l, String body) {
		String ip = "";
		String dir = "sendrecv";
		boolean video = false;
		for (String s : body.split("\r?\n")) {
			// Only a c= line seen before an m= line gives that stream its address.
			if (s.startsWith("c=IN IP4 ")) {
				ip = s.substring(9).trim();
			} else if (video && s.startsWith("a=rtpmap:" + l.videoPayload + " ")) {
				// In "a=rtpmap:96 H264/90000" the codec read is "H264".
				l.videoCodec = s.split(" ")[1].split("/")[0];
			} else if (!video && s.trim().matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
				// Direction attributes are read only outside a video section; with none present
				// the peer is taken as sendrecv.
				dir = s.trim().substring(2);
			} else if (s.startsWith("m=")) {
				String[] m = s.split(" ");
				video = m[0].equals("m=video");
				l.videoTransport = video ? m[2] : l.videoTransport;
				int port = Integer.parseInt(m[1]);
				if (!video) {
					l.remoteRtp = new InetSocketAddress(ip, port);
					// The first of 0 or 8 in the format list is chosen; a list with neither leaves
					// payload unchanged.
					for (int i = 3; i < m.length; i++) {
						if (m[i].equals("0") || m[i].equals("8")) {
							l.payload = Integer.parseInt(m[i]);
							break;
						}
					}
				} else {
					l.remoteVideo = port == 0 ? null : new InetSocketAddress(ip, port);
					try {
						l.videoPayload = Integer.parseInt(m[3]);
						// A video socket is opened only for a nonzero port when video is accepted,
						// and that sets videoMode to 1.
						if (l.videoSocket == null && port != 0 && l.videoAccept) {
							l.videoSocket = new DatagramSocket(0);
							l.videoMode = 1;
						}
					} catch (Throwable e) {
						logError(3, "video", e);
					}
				}
			}
		}
		l.remoteDir = dir;
	}

	// ---- sending ----

	void send(SipMessage m, InetSocketAddress to, Line l) {
		try {
			String text = m.toString();
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			sock.send(new DatagramPacket(b, b.length, to));
			// The log text is built only at level 6 and above.
			if (logLevel >= 6) {
				log(6, "EVENT,sent to " + to + "\r\n" + text);
			}
			if (l != null) {
				l.sent.add(text);
			}
			if (m.method.equals("INVITE")) {
				lastSentInvite = text;
			}
		} catch (Throwable e) {
			logError(3, "send", e);
		}
	}

	/**
	 * Sends a request as a client transaction; a Via with a new branch is added unless it has one.
	 */
	synchronized Tx request(SipMessage m, InetSocketAddress to, Line l, Common.Account a) {
		// A request that already has a Via keeps its branch; a challenge retry removes the Via
		// first to get a new branch.
		if (m.get("Via").isEmpty()) {
			m.headers.add(0, new String[] {"Via", "SIP/2.0/UDP " + localIp(to) + ":" + sock.getLocalPort() + ";rport;branch=z9hG4bK" + rand()});
		}
		m.set("Max-Forwards", "70");
		m.set("User-Agent", "quarivia " + VERSION);
		// extraHeader is "Name: value", split at its first colon; it is not added to ACK or
		// CANCEL.
		if (extraHeader.length() > 0 && !m.method.equals("ACK") && !m.method.equals("CANCEL")) {
			int c = extraHeader.indexOf(':');
			m.set(extraHeader.substring(0, c).trim(), extraHeader.substring(c + 1).trim());
		}
		Tx t = new Tx();
		t.req = m;
		t.to = to;
		t.line = l;
		t.acc = a;
		t.next = now() + t.interval;
		// ACK gets no response, so it is sent once and never tracked. CANCEL is tracked like other
		// requests.
		if (!m.method.equals("ACK")) {
			txs.add(t);
		}
		send(m, to, l);
		return t;
	}

	/**
	 * A new request within the dialog of the line; ACK reuses the INVITE's CSeq number.
	 */
	SipMessage inDialog(Line l, String method) {
		SipMessage m = SipMessage.request(method, l.remoteTarget);
		for (String r : l.routes) {
			m.add("Route", r);
		}
		String disp = common.param("displayname");
		// A display name is sent only on outgoing calls.
		m.add("From", (disp.isEmpty() || l.incoming ? "" : "\"" + disp + "\" ") + "<" + l.localUri + ">;tag=" + l.localTag);
		m.add("To", "<" + l.remoteUri + ">" + (l.remoteTag.isEmpty() ? "" : ";tag=" + l.remoteTag));
		m.add("Call-ID", l.callId);
		// Any other method takes the next localCseq. Since dial sets it to 0, the first INVITE has
		// CSeq 1.
		m.add("CSeq", (method.equals("ACK") ? l.invite.cseq() : ++l.localCseq) + " " + method);
		m.add("Contact", "<" + contact(dest(l)) + ">");
		return m;
	}

	InetSocketAddress dest(Line l) {
		// The first route wins over the remote target, so in-dialog requests go through the
		// recorded proxy.
		return addr(l.routes.isEmpty() ? l.remoteTarget : l.routes.get(0));
	}

	SipMessage response(SipMessage req, int code, String reason, Line l) {
		SipMessage r = new SipMessage();
		r.code = code;
		r.reason = reason;
		for (String[] h : req.headers) {
			// Via and Record-Route are copied in their order so the response follows the request's
			// path back.
			if (h[0].equalsIgnoreCase("Via") || h[0].equalsIgnoreCase("Record-Route")) {
				r.add(h[0], h[1]);
			}
		}
		String to = req.get("To");
		// A local tag is added to To only for codes above 100 with a line, so 100 Trying carries
		// none.
		if (l != null && code > 100 && req.tag("To").isEmpty()) {
			to += ";tag=" + l.localTag;
		}
		r.add("From", req.get("From")).add("To", to).add("Call-ID", req.get("Call-ID")).add("CSeq", req.get("CSeq"));
		r.add("Server", "quarivia " + VERSION);
		return r;
	}

	SipMessage respond(SipMessage req, InetSocketAddress src, int code, String reason, Line l) {
		SipMessage r = response(req, code, reason, l);
		// Contact is added only to 101 to 299 responses that belong to a line.
		if (l != null && code > 100 && code < 300) {
			r.add("Contact", "<" + contact(src) + ">");
		}
		return reply(req, r, src, l);
	}

	SipMessage reply(SipMessage req, SipMessage r, InetSocketAddress src, Line l) {
		// Stored under the same key that onRequest checks, so a repeated request gets this
		// response again.
		responded.put(req.get("Call-ID") + req.get("CSeq") + req.branch(), r);
		send(r, src, l);
		return r;
	}

	/**
	 * Answers the stored INVITE of the line with 200 and SDP; it is retransmitted until ACK.
	 */
	SipMessage answer(Line l, SipMessage req) {
		SipMessage r = response(req, 200, "OK", l);
		r.add("Contact", "<" + contact(l.source) + ">").add("Content-Type", "application/sdp");
		r.body = sdp(l, l.source);
		// The 200 is kept in ok for the timers to resend; an ACK clears it, or it stops after 32
		// s.
		l.ok = r;
		l.okStart = now();
		l.okNext = now() + 500;
		return reply(req, r, l.source, l);
	}

	// ---- the loop ----

	@Override
	public void run() {
		registerThread("Phone");
		// 64 KiB is the largest UDP datagram, so a message is never cut short.
		byte[] buf = new byte[65536];
		while (!shuttingDown) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					// A timeout leaves p null, so only the commands and timers run in this turn.
					sock.receive(p);
				} catch (SocketTimeoutException e) {
					p = null;
				}
				// Holding the lock here keeps the synchronized API actions from changing lines or
				// txs during message handling.
				synchronized (this) {
					if (p != null) {
						receive(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), (InetSocketAddress) p.getSocketAddress());
					}
					while (!commands.isEmpty()) {
						runCommand(commands.remove(0));
					}
					timers();
				}
			} catch (Throwable e) {
				if (!shuttingDown) {
					logError(3, "Phone", e);
					sleepMs(20);
				}
			}
		}
	}

	void runCommand(Object[] c) {
		int cmd = (Integer) c[0];
		if (cmd == 1) {
			register((Common.Account) c[1], common.paramInt("registerinterval", 3600));
		} else if (cmd == 34 && !initPending) {
			// initPending allows only one gateway request at a time; a command 34 sent during one
			// is dropped.
			initPending = true;
			new Thread(() -> {
				String body = "user=" + common.param("username") + "\nserver=" + common.param("serveraddress")
					+ "\ntoken=" + Common.fcmClientId + "\npackage=" + Common.packageName + "\n";
				// A null HTTP result marks the gateway as failed, and the event carries 3.
				common.gatewayDone = api.http("POST", Common.fcmGateway, body) != null;
				initPending = false;
				event("REGISTER,gateway," + (common.gatewayDone ? 2 : 3) + "," + (common.gatewayDone ? "Registered" : "Failed"));
			}).start();
		}
	}

	void timers() {
		long now = now();
		for (Tx t : new ArrayList<Tx>(txs)) {
			// After 32 s a 408 is built on the request's own header list. finalResponse sees the
			// shared list and sends no ACK for it.
			if (now - t.start > 32000) {
				txs.remove(t);
				SipMessage r = new SipMessage();
				r.code = 408;
				r.reason = "Request Timeout";
				r.headers = t.req.headers;
				finalResponse(t, r);
			} else if (!t.provisional && now >= t.next) {
				// A non-INVITE request is sent at 0 and then after 1, 2, 4, 4... s. The first
				// interval is 500 ms, and it doubles before each resend.
				t.interval = Math.min(t.interval * 2, t.req.method.equals("INVITE") ? 16000 : 4000);
				t.next = now + t.interval;
				send(t.req, t.to, null);
			}
		}
		for (int i = 1; i < lines.length; i++) {
			Line l = lines[i];
			if (l.ok != null && now >= l.okNext) {
				// The 200 is first resent at about +500 ms. The next wait is then 2 × 501 = 1002
				// ms, then about 3004 ms, then at most 4000 ms.
				l.okNext = now + Math.min(4000, 2 * (l.okNext - l.okStart + 1));
				send(l.ok, l.source, null);
				if (now - l.okStart > 32000) {
					l.ok = null;
				}
			}
		}
		for (Common.Account a : new ArrayList<Common.Account>(common.accounts.values())) {
			if (a.state == 2 && a.refreshAt > 0 && now >= a.refreshAt) {
				// Cleared before re-registering, so the refresh fires once; a new success sets the
				// next time.
				a.refreshAt = 0;
				register(a, common.paramInt("registerinterval", 3600));
			}
		}
	}

	void receive(String text, InetSocketAddress src) {
		if (text.trim().isEmpty()) {
			return;
		}
		SipMessage m = SipMessage.parse(text);
		if (m == null) {
			return;
		}
		if (logLevel >= 6) {
			log(6, "EVENT,received from " + src + "\r\n" + text);
		}
		// Removing first puts the key at the end of the LinkedHashMap's insertion order.
		lastRec.remove(m.isRequest() ? m.method : intStr(m.code));
		lastRec.put(m.isRequest() ? m.method : intStr(m.code), text);
		// The message is logged on its line only when an existing dialog has its Call-ID.
		Line l = byCallId(m.get("Call-ID"));
		if (l != null) {
			l.received.add(text);
		}
		if (m.isRequest()) {
			onRequest(m, src, l);
		} else {
			onResponse(m);
		}
	}

	// ---- requests ----

	void onRequest(SipMessage m, InetSocketAddress src, Line l) {
		// This key is the same one reply stores under.
		String key = m.get("Call-ID") + m.get("CSeq") + m.branch();
		if (!m.method.equals("ACK")) {
			if (responded.containsKey(key)) {
				if (responded.get(key) != null) {
					send(responded.get(key), src, null);
				}
				return;
			}
			// The null marker makes a repeat that arrives before any response is sent get dropped
			// rather than handled twice.
			responded.put(key, null);
		}
		String from = SipMessage.userOf(SipMessage.uriOf(m.get("From")));
		switch (m.method) {
			case "INVITE":
				if (l == null) {
					incoming(m, src, from);
				} else {
					// A re-INVITE on a known line updates its media from the new offer and is
					// answered with 200 at once.
					l.invite = m;
					l.source = src;
					sdpIn(l, m.body);
					answer(l, m);
				}
				break;
			case "ACK":
				if (l != null) {
					// The ACK stops the 200 resends.
					l.ok = null;
				}
				break;
			case "BYE":
				respond(m, src, l == null ? 481 : 200, l == null ? "Call Does Not Exist" : "OK", null);
				if (l != null) {
					// The 200 is sent before the line ends.
					endLine(l, 15, "BYE");
				}
				break;
			case "CANCEL":
				respond(m, src, 200, "OK", null);
				// CANCEL ends only a ringing incoming call: the INVITE gets 487, then the line
				// ends.
				if (l != null && l.state == 3) {
					respond(l.invite, src, 487, "Request Terminated", l);
					endLine(l, 15, "Cancelled");
				}
				break;
			case "INFO":
				respond(m, src, 200, "OK", null);
				if (l != null) {
					// The dtmf body's lines are joined with ';', so "Signal=5\r\nDuration=160"
					// becomes "Signal=5;Duration=160" for SipMessage.param.
					String sig = m.get("Content-Type").contains("dtmf") ? SipMessage.param(m.body.replace("\r", "").replace('\n', ';'), "Signal") : "";
					event(sig.isEmpty() ? "INFO," + l.id + "," + m.body : "DTMF," + l.id + "," + sig);
				}
				break;
			case "REFER":
				respond(m, src, l == null ? 481 : 202, l == null ? "Call Does Not Exist" : "Accepted", null);
				if (l != null) {
					String target = SipMessage.uriOf(m.get("Refer-To"));
					event("TRANSFER," + l.id + "," + target);
					// The new call takes any free line; transferOf lets finalResponse hang up the
					// transferred call once the new one connects.
					Line n = call(target, 0);
					if (n != null) {
						n.transferOf = l;
					}
				}
				break;
			case "MESSAGE":
				if (common.isBlacklisted(from)) {
					respond(m, src, 603, "Decline", null);
					break;
				}
				respond(m, src, 200, "OK", null);
				if (m.get("Call-ID").startsWith("echo-")) {
					echoes.put(m.get("Call-ID"), m.body);
				} else if (m.get("Content-Type").contains("im-iscomposing")) {
					event("COMPOSING," + from);
				} else {
					int id = 0;
					for (int i = 1; i < lines.length && id == 0; i++) {
						id = lines[i].state > 0 && lines[i].state < 15 && lines[i].peer.equals(from) ? i : 0;
					}
					event("CHAT," + id + "," + from + "," + m.body);
				}
				break;
			case "SUBSCRIBE":
				subscribed(m, src, l);
				break;
			case "NOTIFY":
				respond(m, src, 200, "OK", null);
				notified(m, from);
				break;
			case "OPTIONS":
				SipMessage r = response(m, 200, "OK", null);
				r.add("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, MESSAGE, SUBSCRIBE, NOTIFY");
				reply(m, r, src, null);
				break;
			default:
				respond(m, src, 501, "Not Implemented", null);
		}
	}

	/**
	 * Fills a new line or subscription dialog from a request that starts it.
	 */
	void uas(Line l, SipMessage m, InetSocketAddress src) {
		l.incoming = true;
		l.callId = m.get("Call-ID");
		l.localTag = rand();
		l.remoteTag = m.tag("From");
		l.remoteUri = SipMessage.uriOf(m.get("From"));
		l.localUri = SipMessage.uriOf(m.get("To"));
		l.remoteTarget = SipMessage.uriOf(m.get("Contact"));
		// Record-Route is kept in received order here. The caller side reverses it in
		// finalResponse.
		l.routes = m.getAll("Record-Route");
		l.invite = m;
		l.source = src;
		l.peer = SipMessage.userOf(l.remoteUri);
		l.display = SipMessage.displayOf(m.get("From"));
		l.startTime = now();
	}

	void incoming(SipMessage m, InetSocketAddress src, String from) {
		// Blacklisted callers get 603 and no line; with every line busy the answer is 486.
		if (common.isBlacklisted(from)) {
			respond(m, src, 603, "Decline", null);
			return;
		}
		Line l = freeLine(0);
		if (l == null) {
			respond(m, src, 486, "Busy Here", null);
			return;
		}
		uas(l, m, src);
		l.received.add(m.toString());
		respond(m, src, 100, "Trying", null);
		try {
			// A media failure is only logged. The call still rings, but without a connection there
			// is no ring tone.
			openMedia(l);
		} catch (Throwable e) {
			logError(2, "media", e);
		}
		sdpIn(l, m.body);
		// 180 is sent with the line, so it carries the new To tag.
		respond(m, src, 180, "Ringing", l);
		setState(l, 3);
		event("INCOMING," + l.id + "," + l.peer + "," + l.display);
		if (l.connection != null) {
			l.connection.ring(true);
		}
	}

	void subscribed(SipMessage m, InetSocketAddress src, Line w) {
		// Without an Expires header, 3600 s is used.
		int exp = m.get("Expires").isEmpty() ? 3600 : Integer.parseInt(m.get("Expires").trim());
		if (w == null) {
			// A watcher is a Line with id 0, outside the lines array.
			w = new Line(this, 0);
			uas(w, m, src);
			w.event = m.get("Event").split(";")[0].trim();
			watchers.add(w);
		}
		w.expires = exp;
		SipMessage r = response(m, 200, "OK", w);
		r.add("Contact", "<" + contact(src) + ">").add("Expires", intStr(exp));
		reply(m, r, src, null);
		notifyWatcher(w);
		// Expires 0 still gets a final NOTIFY, marked terminated, before the watcher is removed.
		if (exp == 0) {
			watchers.remove(w);
		}
	}

	void notifyWatcher(Line w) {
		SipMessage n = inDialog(w, "NOTIFY");
		n.add("Event", w.event).add("Subscription-State", w.expires == 0 ? "terminated" : "active;expires=" + w.expires);
		String me = "sip:" + user() + "@" + localIp(dest(w));
		if (w.event.equals("presence")) {
			n.add("Content-Type", "application/pidf+xml");
			n.body = "<?xml version=\"1.0\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + me + "\"><tuple id=\"q\"><status><basic>"
				+ (presence.equalsIgnoreCase("offline") ? "closed" : "open") + "</basic></status><note>" + presence + "</note></tuple></presence>\r\n";
		} else {
			// The dialog state comes from every line together: connected gives confirmed, setting
			// up gives early, none gives terminated.
			int c = isInCall();
			n.add("Content-Type", "application/dialog-info+xml");
			n.body = "<?xml version=\"1.0\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + (notifyVersion++)
				+ "\" state=\"full\" entity=\"" + me + "\"><dialog id=\"q\"><state>" + (c == 2 ? "confirmed" : c == 1 ? "early" : "terminated")
				+ "</state></dialog></dialog-info>\r\n";
		}
		request(n, dest(w), null, null);
	}

	static String xml(String body, String tag) {
		// Only the first element with that tag is read. For example, "<note>Busy</note>" gives
		// "Busy", and a missing or empty tag gives "".
		int a = body.indexOf("<" + tag);
		if (a < 0) {
			return "";
		}
		a = body.indexOf('>', a) + 1;
		int b = body.indexOf("</" + tag, a);
		return b > a ? body.substring(a, b).trim() : "";
	}

	void notified(SipMessage m, String from) {
		String ev = m.get("Event").split(";")[0].trim();
		if (ev.equals("presence")) {
			// The note text is preferred; basic (open or closed) is used only when there is no
			// note.
			String st = xml(m.body, "note");
			st = st.isEmpty() ? xml(m.body, "basic") : st;
			api.setPresence(from, st);
			event("PRESENCE," + from + "," + st);
		} else if (ev.equals("dialog")) {
			String st = xml(m.body, "state");
			event("BLF," + from + "," + (st.isEmpty() ? "terminated" : st));
		} else if (ev.equals("message-summary")) {
			String w = "no";
			String count = "0";
			for (String s : m.body.split("\r?\n")) {
				if (s.toLowerCase().startsWith("messages-waiting:")) {
					w = s.substring(17).trim();
				} else if (s.toLowerCase().startsWith("voice-message:")) {
					// "Voice-Message: 2/8" gives count "2", the part before the slash.
					count = s.substring(14).trim().split("/")[0].trim();
				}
			}
			event("VOICEMAIL," + w + "," + count);
		}
	}

	// ---- responses ----

	void onResponse(SipMessage m) {
		Tx t = null;
		for (Tx x : txs) {
			// Matching needs both the branch and the CSeq method, so a CANCEL's response is not
			// taken as the INVITE's.
			if (x.req.branch().equals(m.branch()) && x.req.method.equals(m.cseqMethod())) {
				t = x;
			}
		}
		if (t == null) {
			Line l = byCallId(m.get("Call-ID"));
			// A 2xx with no transaction is a resent answer to an INVITE, so the stored ACK is sent
			// again.
			if (l != null && l.ack != null && m.code >= 200 && m.code < 300 && m.cseqMethod().equals("INVITE")) {
				send(l.ack, dest(l), l);
			}
			return;
		}
		if (m.code < 200) {
			t.provisional = true;
			// A 180 or 183 before connect moves the line on; an early SDP body sets up early
			// media.
			if (t.line != null && t.req.method.equals("INVITE") && m.code >= 180 && t.line.state < 12) {
				if (m.body.length() > 0) {
					sdpIn(t.line, m.body);
				}
				setState(t.line, statusId(m.code));
			}
			return;
		}
		txs.remove(t);
		Common.Account a = t.acc != null ? t.acc : common.defaultAccount();
		// At most two challenge retries are made (auth 0 and 1); a third 401 or 407 ends as a
		// final response.
		if ((m.code == 401 || m.code == 407) && t.auth < 2 && a.user.length() > 0) {
			if (t.req.method.equals("INVITE")) {
				// A challenged INVITE is a failed transaction and must be ACKed.
				ackFailure(t, m);
			}
			// The retry is a parsed copy of the request, so the old transaction's message stays
			// unchanged.
			SipMessage r = SipMessage.parse(t.req.toString());
			r.remove("Via");
			// The CSeq comes from the account's counter for REGISTER, from the line's counter in a
			// dialog, or is one above the old value.
			int cseq = t.acc != null ? ++t.acc.cseq : t.line != null ? ++t.line.localCseq : r.cseq() + 1;
			r.set("CSeq", cseq + " " + r.method);
			r.set(m.code == 401 ? "Authorization" : "Proxy-Authorization", digest(a, m, r.method, r.uri));
			// The retried INVITE becomes the line's INVITE, so a later CANCEL or ACK uses its
			// branch and CSeq.
			if (t.line != null && r.method.equals("INVITE")) {
				t.line.invite = r;
			}
			request(r, t.to, t.line, t.acc).auth = t.auth + 1;
			return;
		}
		finalResponse(t, m);
	}

	void ackFailure(Tx t, SipMessage m) {
		request(sameBranch(t.req, "ACK", m.get("To")), t.to, t.line, null);
	}

	/**
	 * ACK for a failure, or CANCEL: the INVITE's branch, route, From, Call-ID and CSeq number.
	 */
	static SipMessage sameBranch(SipMessage invite, String method, String to) {
		SipMessage m = SipMessage.request(method, invite.uri);
		m.add("Via", invite.get("Via"));
		for (String r : invite.getAll("Route")) {
			m.add("Route", r);
		}
		return m.add("From", invite.get("From")).add("To", to).add("Call-ID", invite.get("Call-ID")).add("CSeq", invite.cseq() + " " + method);
	}

	void finalResponse(Tx t, SipMessage m) {
		Line l = t.line;
		boolean ok = m.code < 300;
		switch (t.req.method) {
			case "INVITE":
				if (!ok) {
					// The 408 from the timers shares the request's headers and gets no ACK.
					if (m.headers != t.req.headers) {
						ackFailure(t, m);
					}
					// A 3xx with a Contact sends a new INVITE, with a new Call-ID, to that address
					// on the same line.
					if (m.code < 400 && l.state < 12 && !m.get("Contact").isEmpty()) {
						dial(l, SipMessage.uriOf(m.get("Contact")));
						return;
					}
					// A failed re-INVITE on a connected call leaves the call up.
					if (l.state < 12) {
						endLine(l, statusId(m.code), m.code + " " + m.reason);
					}
					return;
				}
				boolean initial = l.remoteTag.isEmpty();
				l.remoteTag = m.tag("To");
				l.remoteTarget = SipMessage.uriOf(m.get("Contact"));
				if (initial) {
					l.routes = m.getAll("Record-Route");
					// The caller uses the 200's Record-Route in reverse order as its route set; it
					// is kept only from the first answer.
					Collections.reverse(l.routes);
				}
				sdpIn(l, m.body);
				// The ACK is stored so a resent 200 can be answered from onResponse.
				l.ack = inDialog(l, "ACK");
				request(l.ack, dest(l), l, null);
				// The line was ended locally while the INVITE was pending, so the now set-up
				// dialog is ended with BYE.
				if (l.state >= 15) {
					request(inDialog(l, "BYE"), dest(l), l, null);
					return;
				}
				// When a conference line connects, every connected conference line is set to state
				// 14.
				if (l.conf) {
					for (int i = 1; i < lines.length; i++) {
						if (lines[i].conf && lines[i].inCall()) {
							setState(lines[i], 14);
						}
					}
				}
				setState(l, l.hold ? 13 : l.conf ? 14 : 12);
				if (l.transferOf != null && l.transferOf.state < 15) {
					hangup(l.transferOf);
				}
				break;
			case "REGISTER":
				Common.Account a = t.acc;
				// A successful REGISTER with Expires 0 is an unregister, so the state goes to 0.
				if (ok && t.req.get("Expires").trim().equals("0")) {
					a.state = 0;
					a.reason = "";
				} else if (ok) {
					a.state = 2;
					a.reason = "";
					common.failedRegs = 0;
					int exp = common.paramInt("registerinterval", 3600);
					// The expiry given in our own Contact wins over registerinterval.
					for (String c : m.getAll("Contact")) {
						if (c.contains(a.contact) && !SipMessage.param(c, "expires").isEmpty()) {
							exp = Integer.parseInt(SipMessage.param(c, "expires"));
						}
					}
					// The refresh is due at 80% of the expiry: 3600 s gives 2,880,000 ms, 48
					// minutes.
					a.refreshAt = now() + exp * 800L;
					a.serverAgent = m.get("Server") + " " + m.get("User-Agent");
				} else {
					a.state = 3;
					a.reason = m.code + " " + m.reason;
					common.failedRegs++;
				}
				event("REGISTER," + a.id + "," + a.state + "," + (a.state == 2 ? "Registered" : a.state == 0 ? "Unregistered" : a.reason));
				break;
			case "NOTIFY":
				if (!ok) {
					// A failed NOTIFY drops the watcher with that Call-ID.
					watchers.removeIf(w -> w.callId.equals(t.req.get("Call-ID")));
				}
				break;
			case "OPTIONS":
				event("CAPABILITY," + t.req.uri + "," + m.code + "," + m.get("Allow"));
				break;
			case "SUBSCRIBE":
				if (l != null) {
					l.remoteTag = m.tag("To");
					l.remoteTarget = ok ? SipMessage.uriOf(m.get("Contact")) : l.remoteTarget;
					// A failed subscription, or one sent with expires 0, leaves subs.
					if (!ok || l.expires == 0) {
						subs.remove(l);
					}
				}
				break;
			default:
				break;
		}
	}

	String digest(Common.Account a, SipMessage ch, String method, String uri) {
		// The prefix "Digest" is removed and commas become semicolons, so realm, nonce, qop and
		// opaque read as parameters.
		String h = ch.get(ch.code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate").replaceFirst("(?i)^digest\\s+", "").replace(",", ";");
		String realm = SipMessage.param(h, "realm");
		String nonce = SipMessage.param(h, "nonce");
		String qop = SipMessage.param(h, "qop");
		String opaque = SipMessage.param(h, "opaque");
		String name = a.authName.isEmpty() ? a.user : a.authName;
		// A stored ha1 is used as is; otherwise it is MD5 of name:realm:password.
		String ha1 = a.ha1.isEmpty() ? Common.md5(name + ":" + realm + ":" + a.password) : a.ha1;
		String ha2 = Common.md5(method + ":" + uri);
		String cnonce = rand();
		// With qop auth the response also hashes the fixed nonce count 00000001, the cnonce and
		// "auth"; without it, only ha1:nonce:ha2.
		String resp = qop.contains("auth") ? Common.md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : Common.md5(ha1 + ":" + nonce + ":" + ha2);
		return "Digest username=\"" + name + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + resp
			+ "\", algorithm=MD5" + (opaque.isEmpty() ? "" : ", opaque=\"" + opaque + "\"") + (qop.contains("auth") ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "");
	}

	// ---- actions ----

	/**
	 * Sends REGISTER for the account; expires 0 unregisters.
	 */
	public synchronized void register(Common.Account a, int expires) {
		if (a.server.isEmpty() || a.user.isEmpty()) {
			return;
		}
		// serveraddress must carry a port for addr to read.
		InetSocketAddress to = addr("sip:" + a.server);
		String aor = "<sip:" + a.user + "@" + a.server + ">";
		a.contact = contact(to);
		// Push parameters go into the Contact only while push is on and a client id is set.
		String push = Common.pushState > 0 && Common.fcmClientId.length() > 0
			? ";pn-provider=fcm;pn-prid=" + Common.fcmClientId + ";pn-param=" + Common.packageName : "";
		SipMessage m = SipMessage.request("REGISTER", "sip:" + a.server);
		// The registration keeps the account's Call-ID and raises its CSeq on each REGISTER; the
		// From tag is new each time.
		m.add("From", aor + ";tag=" + rand()).add("To", aor).add("Call-ID", a.callId).add("CSeq", (++a.cseq) + " REGISTER");
		m.add("Contact", "<" + a.contact + push + ">").add("Expires", intStr(expires));
		// An unregister sends no Registering event and leaves the state as it is until the answer.
		if (expires > 0) {
			a.state = 1;
			event("REGISTER," + a.id + ",1,Registering");
		}
		request(m, to, null, a);
	}

	/**
	 * Starts an outgoing call on the given line, or the first free one when 0.
	 */
	public synchronized Line call(String target, int lineId) {
		if (target == null || target.trim().isEmpty()) {
			return null;
		}
		Line l = freeLine(lineId);
		return l == null ? null : dial(l, targetUri(target));
	}

	/**
	 * Sends a new INVITE on the line: a new call, or the one a redirect (3xx) names.
	 */
	Line dial(Line l, String uri) {
		// Each dial, the first or one after a redirect, starts a new dialog with a new Call-ID and
		// tag.
		l.callId = UUID.randomUUID().toString();
		l.localTag = rand();
		l.remoteUri = uri;
		l.remoteTarget = uri;
		l.localCseq = 0;
		l.source = addr(uri);
		l.localUri = localUri(l.source);
		l.peer = SipMessage.userOf(uri);
		l.startTime = now();
		try {
			openMedia(l);
		} catch (Throwable e) {
			logError(2, "media", e);
			// On a media failure no INVITE is sent and the line state is left unchanged.
			return null;
		}
		SipMessage m = inDialog(l, "INVITE");
		m.add("Content-Type", "application/sdp");
		m.body = sdp(l, l.source);
		l.invite = m;
		setState(l, 1);
		request(m, l.source, l, null);
		return l;
	}

	/**
	 * Ends the line: CANCEL while ringing out, 603 while ringing in, BYE when connected.
	 */
	public synchronized boolean hangup(Line l) {
		if (l == null || l.free()) {
			return false;
		}
		// A ringing incoming call gets 603, one still being set up out gets CANCEL on the INVITE's
		// branch, and a connected call gets BYE.
		if (l.state == 3) {
			respond(l.invite, l.source, 603, "Decline", l);
		} else if (l.state < 12) {
			request(sameBranch(l.invite, "CANCEL", l.invite.get("To")), l.source, l, null);
		} else {
			request(inDialog(l, "BYE"), dest(l), l, null);
		}
		endLine(l, 15, "Hangup");
		return true;
	}

	public synchronized boolean accept(Line l) {
		if (l == null || l.state != 3) {
			return false;
		}
		// The ring tone stops before the 200 goes out.
		l.connection.ring(false);
		answer(l, l.invite);
		setState(l, 12);
		return true;
	}

	public synchronized boolean reject(Line l, int code, String reason) {
		if (l == null || l.state != 3) {
			return false;
		}
		respond(l.invite, l.source, code, reason, l);
		// The line ends as Rejected (16) with the given code and reason.
		endLine(l, 16, code + " " + reason);
		return true;
	}

	/**
	 * Sends a new offer in the dialog: hold, resume, video.
	 */
	public synchronized boolean reinvite(Line l) {
		if (l == null || !l.inCall()) {
			return false;
		}
		SipMessage m = inDialog(l, "INVITE");
		m.add("Content-Type", "application/sdp");
		// The offer is built from the line's current hold flag and video fields.
		m.body = sdp(l, dest(l));
		l.invite = m;
		request(m, dest(l), l, null);
		return true;
	}

	/**
	 * A request within the call's dialog, such as INFO or REFER.
	 */
	public synchronized boolean sendInDialog(Line l, String method, String type, String body, String header, String value) {
		if (l == null || !l.inCall()) {
			return false;
		}
		SipMessage m = inDialog(l, method);
		if (header != null) {
			m.add(header, value);
		}
		if (type != null) {
			m.add("Content-Type", type);
			m.body = body;
		}
		request(m, dest(l), l, null);
		return true;
	}

	/**
	 * An out-of-dialog request (MESSAGE, OPTIONS, SUBSCRIBE); SUBSCRIBE keeps its dialog in subs.
	 */
	public synchronized Line outOfDialog(String method, String target, String callId, String type, String body, String event, int expires) {
		Line l = new Line(this, 0);
		l.remoteUri = targetUri(target);
		l.remoteTarget = l.remoteUri;
		l.peer = SipMessage.userOf(l.remoteUri);
		// A given Call-ID is reused, such as "echo-..." for MESSAGE; otherwise a new one is made.
		l.callId = callId == null ? UUID.randomUUID().toString() : callId;
		l.localTag = rand();
		l.localCseq = 0;
		l.localUri = localUri(dest(l));
		l.event = event == null ? "" : event;
		l.expires = expires;
		SipMessage m = inDialog(l, method);
		// Only a request with an event keeps its Line in subs; MESSAGE and OPTIONS are not kept.
		if (event != null) {
			m.add("Event", event).add("Expires", intStr(expires)).add("Accept", event.equals("presence") ? "application/pidf+xml" : "application/dialog-info+xml");
			subs.add(l);
		}
		if (type != null) {
			m.add("Content-Type", type);
			m.body = body;
		}
		// Only a subscription passes its Line to the transaction, so its final response reaches
		// the SUBSCRIBE case.
		request(m, dest(l), l.event.isEmpty() ? null : l, null);
		return l;
	}

	/**
	 * Ends the calls, unregisters unless told not to, then stops the thread and closes the socket.
	 */
	public void shutdown(boolean unregister) {
		// Hangups and unregisters are sent under the lock. The lock is then released, so the loop
		// can take in the answers while this method waits.
		synchronized (this) {
			for (int i = 1; i < lines.length; i++) {
				hangup(lines[i]);
			}
			if (unregister) {
				for (Common.Account a : common.accounts.values()) {
					if (a.state == 2) {
						register(a, 0);
					}
				}
			}
		}
		// The wait for REGISTER answers lasts at most 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && registering(); i++) {
			sleepMs(20);
		}
		close();
	}

	/**
	 * A REGISTER still waits for its answer; locked, so a challenged one is seen with its retry.
	 */
	synchronized boolean registering() {
		return txs.stream().anyMatch(t -> t.req.method.equals("REGISTER"));
	}

	public void close() {
		// The flag is set first, so the loop ends instead of logging the error from the closed
		// socket.
		shuttingDown = true;
		for (int i = 1; i < lines.length; i++) {
			closeMedia(lines[i]);
		}
		if (sock != null) {
			sock.close();
		}
		// The loop thread calling close cannot join itself; other callers wait for it at most 2 s.
		if (Thread.currentThread() != this) {
			try {
				join(2000);
			} catch (InterruptedException e) {
			}
		}
	}
}
