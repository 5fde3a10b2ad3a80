package quarivia;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One call on one line number: its dialog, state and media.
 */
public class Line {
	public Phone phone = null;
	/**
	 * 1 to lineCount for call lines; 0 for subscription and out-of-dialog dialogs.
	 */
	public int id = 0;
	// 0 Idle, 1 Calling, 2 Ringing, 3 Incoming, 4 Early media, 12 Speaking, 13 Hold, 14 Conference, 15 Finished, 16 Rejected, 17 Failed
	public int state = 0;

	// dialog
	public String callId = "";
	public String localTag = "";
	public String remoteTag = "";
	/**
	 * Raised before each in-dialog request. dial resets it to 0, so the INVITE gets 1.
	 */
	public int localCseq = 1;
	public String localUri = "";
	public String remoteUri = "";
	public String remoteTarget = "";
	public List<String> routes = new ArrayList<String>();
	public boolean incoming = false;
	public SipMessage invite = null;
	public SipMessage ack = null;
	public SipMessage ok = null;
	/**
	 * The schedule of retransmitting the 200 in ok until ACK.
	 */
	public long okNext = 0;
	public long okStart = 0;
	public InetSocketAddress source = null;
	public String peer = "";
	public String display = "";
	public String reason = "";
	public long startTime = 0;
	public long connectTime = 0;
	/**
	 * Every message of the call is kept as long as the line.
	 */
	public List<String> received = new ArrayList<String>();
	public List<String> sent = new ArrayList<String>();
	/**
	 * The line whose REFER started this call; it is hung up once this one connects.
	 */
	public Line transferOf = null;
	public boolean ignored = false;
	public boolean conf = false;
	// a subscription dialog (presence or dialog) instead of a call
	public String event = "";
	public int expires = 0;

	// media, used by Connection and Stream
	public DatagramSocket rtpSocket = null;
	public InetSocketAddress remoteRtp = null;
	public int payload = 0;
	/**
	 * Matches the 101 telephone-event offered in the SDP.
	 */
	public int dtmfPayload = 101;
	public Connection connection = null;
	public Stream stream = null;
	public boolean muteIn = false;
	public boolean muteOut = false;
	/**
	 * 50 is unity gain.
	 */
	public int volume = 50;
	public boolean hold = false;
	// the direction attribute of the peer's last SDP
	public String remoteDir = "sendrecv";

	// video, signalling and relay only
	public boolean videoAccept = true;
	public int videoMode = 0;
	public DatagramSocket videoSocket = null;
	public InetSocketAddress remoteVideo = null;
	public int videoPayload = -1;
	public String videoCodec = "";
	public String videoTransport = "";

	public Line(Phone phone, int id) {
		this.phone = phone;
		this.id = id;
	}

	/**
	 * Connected: speaking, on hold or in a conference.
	 */
	public boolean inCall() {
		return state >= 12 && state < 15;
	}

	/**
	 * On hold from either side: no audio is sent or played.
	 */
	public boolean held() {
		// A peer that is sendonly or inactive does not take our audio.
		return hold || remoteDir.equals("sendonly") || remoteDir.equals("inactive");
	}

	/**
	 * Idle or ended, so a new call may take the line.
	 */
	public boolean free() {
		// Ended lines (15 to 17) count as free. freeLine replaces them with a fresh Line.
		return state == 0 || state >= 15;
	}
}
