package quarivia;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import javax.sound.sampled.TargetDataLine;

/**
 * Send side of one call's media: a 20 ms capture thread (sound source, microphone or silence),
 * mute, volume, level, recorder and conference mix, G.711, RTP out, and RFC 2833 DTMF.
 */
public class Stream {
	public Phone phone = null;
	public Line line = null;
	public long sent = 0;
	public int level = 0;
	/** Sound played to the peer instead of the microphone (set by Connection.play). */
	public byte[] source = null;
	int sourcePos = 0;
	boolean sourceRepeat = false;
	volatile boolean stopped = false;
	volatile boolean dtmfBusy = false;
	AudioQueue preprocessQueue = null, encodeQueue = null, sendQueue = null;
	TargetDataLine mic = null;
	volatile int generation = 0;
	final Object dtmfLock = new Object();
	final Random random = new Random();
	/**
	 * RTP wants a random SSRC and random starting sequence and timestamp; the timestamp is kept as
	 * an unsigned 32-bit value.
	 */
	final int ssrc = random.nextInt();
	int sequence = random.nextInt(65536);
	long timestamp = random.nextInt() & 0xffffffffL;

	public Stream(Phone phone, Line line) {
		this.phone = phone;
		this.line = line;
	}

	void log(int level, String msg) {
		phone.log(level, "[" + Phone.intStr(line.id) + "] " + msg);
	}

	public void open() {
		try {
			stopped = false;
			preprocessQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_PREPROCESS);
			encodeQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_ENCODE);
			sendQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_SEND);
			preprocessQueue.start();
			encodeQueue.start();
			sendQueue.start();
			mic = (TargetDataLine) Connection.openDevice(phone, true, phone.common.micDevice);
			if (mic == null) log(2, "WARNING, no microphone could be opened, sending silence");
			// Each open raises the generation, so the capture thread of an earlier open sees the
			// change and ends.
			int gen = ++generation;
			Connection.start(() -> capture(gen), "Capture" + line.id);
		} catch (Throwable e) {
			phone.logError(3, "StreamOpen", e);
		}
	}

	public void close() {
		stopped = true;
		try {
			for (AudioQueue q : new AudioQueue[] {preprocessQueue, encodeQueue, sendQueue}) {
				if (q != null) q.stopQueue();
			}
			if (mic != null) mic.close();
		} catch (Throwable e) {
			phone.logError(3, "StreamClose", e);
		}
	}

	/** One 20 ms frame at a time, paced by the microphone or the clock; queued in states 12 to 14 unless on hold. */
	void capture(int gen) {
		phone.registerThread("Capture" + line.id);
		ThreadSetup.prepare();
		long next = Phone.now();
		while (!stopped && gen == generation) {
			try {
				byte[] f = new byte[320];
				// No microphone or a short read gives a silent 320-byte frame.
				if (mic == null || mic.read(f, 0, 320) < 320) Arrays.fill(f, (byte) 0);
				// One frame per 20 ms; when more than 200 ms behind, the schedule restarts from
				// now instead of sending a burst to catch up.
				long wait = (next += 20) - Phone.now();
				if (wait > 0) Phone.sleepMs((int) wait);
				else if (wait < -200) next = Phone.now();
				// Outside a call or on hold the frame is still read and then dropped, so the pace
				// is kept.
				if (!line.inCall() || line.held()) continue;
				synchronized (this) {
					if (source != null) {
						// Clamped to 0..320, so a position past the end copies nothing. A
						// 1000-byte source gives 320, 320, 320, then 40 plus silence.
						int n = Math.max(0, Math.min(320, source.length - sourcePos));
						System.arraycopy(source, sourcePos, f, 0, n);
						Arrays.fill(f, n, 320, (byte) 0);
						sourcePos += n;
						if (sourcePos >= source.length) {
							sourcePos = 0;
							// A repeating source wraps to the start; otherwise playback ends.
							source = sourceRepeat ? source : null;
						}
					}
				}
				Packet p = new Packet();
				p.data = f;
				p.length = f.length;
				preprocessQueue.addPacket(p);
			} catch (Throwable e) {
				phone.logError(3, "StreamCapture", e);
				Phone.sleepMs(20);
			}
		}
	}

	/** Microphone mute and volume, level, recorder (what we send), conference mix. */
	void preprocess(byte[] pcm, int len) {
		try {
			// volumeIn is 0..100, so the factor runs from 0 to 2; 50 leaves the sound unchanged.
			if (line.muteIn) Arrays.fill(pcm, 0, len, (byte) 0);
			else Connection.gain(pcm, len, phone.common.volumeIn / 50.0);
			level = Connection.level(pcm, len);
			Connection c = line.connection;
			if (c != null) c.recordSent(pcm, len);
			if (line.state == 14 && phone.lines != null) {
				// conference: the peers of the other conference lines hear this line's peer too
				for (Line l : phone.lines) {
					byte[] h = l != null && l != line && l.state == 14 && l.connection != null ? l.connection.heard() : null;
					if (h != null) Connection.mix(pcm, h, Math.min(len, h.length));
				}
			}
			Packet p = new Packet();
			p.data = pcm;
			p.length = len;
			encodeQueue.addPacket(p);
		} catch (Throwable e) {
			phone.logError(3, "StreamPreprocess", e);
		}
	}

	void encode(byte[] pcm, int len) {
		Packet p = new Packet();
		p.data = Connection.encode(pcm, len, line.payload == 8);
		p.length = p.data.length;
		sendQueue.addPacket(p);
	}

	/** One G.711 frame; the timestamp runs on while DTMF is sent instead. */
	synchronized void send(byte[] data, int len) {
		long t = timestamp;
		// The timestamp advances even while DTMF replaces the media, so media resumes on the right
		// clock.
		timestamp += len;
		if (!dtmfBusy) rtp(line.payload, sent == 0, t, data, len);
	}

	/**
	 * Synchronized with send, so media and DTMF packets get distinct, ordered sequence numbers.
	 */
	synchronized void rtp(int type, boolean marker, long time, byte[] data, int len) {
		try {
			InetSocketAddress to = line.remoteRtp;
			if (to == null || line.rtpSocket == null) return;
			byte[] b = new byte[12 + len];
			// Version 2, no padding, extension or CSRC.
			b[0] = (byte) 0x80;
			b[1] = (byte) (type | (marker ? 0x80 : 0));
			// Only the low 16 bits go out, so 65535 is followed by 0.
			sequence++;
			b[2] = (byte) (sequence >> 8);
			b[3] = (byte) sequence;
			for (int i = 0; i < 4; i++) {
				b[4 + i] = (byte) (time >> (24 - 8 * i));
				b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			System.arraycopy(data, 0, b, 12, len);
			line.rtpSocket.send(new DatagramPacket(b, b.length, to));
			sent++;
		} catch (Throwable e) {
			phone.logError(4, "StreamSend", e);
		}
	}

	/** RFC 2833 telephone-events for 0-9 * # A-D, sent on their own thread; false when not connected. */
	public boolean dtmf(String digits) {
		if (digits == null || !line.inCall() || line.remoteRtp == null) return false;
		Connection.start(() -> {
			// One digit string at a time, so digits from two calls never interleave.
			synchronized (dtmfLock) {
				for (char c : digits.toUpperCase().toCharArray()) {
					int ev = "0123456789*#ABCD".indexOf(c);
					if (ev < 0 || stopped) continue;
					long t;
					// All packets of one event share this timestamp; media after it starts 160
					// later.
					synchronized (this) {
						dtmfBusy = true;
						t = timestamp;
						timestamp += 160;
					}
					// 5 packets of growing duration, marker on the first, then 3 with the end bit
					for (int i = 0; i < 8; i++) {
						// Durations 160, 320, 480, 640, 800, then 800 three more times; 0x8a is
						// the end bit over volume 10.
						int d = Math.min(i + 1, 5) * 160;
						rtp(line.dtmfPayload, i == 0, t, new byte[] {(byte) ev, (byte) (i < 5 ? 10 : 0x8a), (byte) (d >> 8), (byte) d}, 4);
						Phone.sleepMs(20);
					}
					dtmfBusy = false;
					Phone.sleepMs(60);
				}
			}
		}, "Dtmf" + line.id);
		return true;
	}
}
