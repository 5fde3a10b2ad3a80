package quarivia;

import java.io.*;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import javax.sound.sampled.*;

/**
 * Receive side of one call's media: RTP in, G.711 and DTMF decode, speaker, local sounds (ring,
 * play), recorder, last heard frame for conference mixing; plus the PCM, G.711 and device helpers
 * Stream shares.
 */
public class Connection {
	/** 8 kHz, 16-bit, mono, signed, little-endian: the one format of the audio path. */
	public static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
	public Phone phone = null;
	public Line line = null;
	public long received = 0, lost = 0;
	public int jitter = 0, level = 0;
	public String recordFile = "";
	volatile boolean stopped = false;
	/**
	 * FORMAT is 16000 bytes a second: 320 bytes is a 20 ms frame and 3200 bytes is 200 ms.
	 */
	volatile int generation = 0; // a reopen ends the older RTP thread
	AudioQueue decodeQueue = null, playQueue = null;
	AudioPlayQueue localQueue = null;
	SourceDataLine speaker = null;
	Thread ringer = null, player = null;
	ByteArrayOutputStream recHeard = null, recSent = null;
	int recordDirection = 0;
	long dtmfTimestamp = -1;
	volatile byte[] lastFrame = null;
	volatile long lastFrameTime = 0;
	/** Local sound frames waiting to be mixed into the peer's next frames. */
	final ArrayDeque<byte[]> sounds = new ArrayDeque<byte[]>();
	/**
	 * Shared by all connections, built once on the first ring.
	 */
	static byte[] ringTone = null;

	public Connection(Phone phone, Line line) {
		this.phone = phone;
		this.line = line;
	}

	void log(int level, String msg) {
		phone.log(level, "[" + Phone.intStr(line.id) + "] " + msg);
	}

	public void open() {
		try {
			stopped = false;
			decodeQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_DECODE);
			playQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_IO);
			localQueue = new AudioPlayQueue(this);
			decodeQueue.start();
			playQueue.start();
			localQueue.start();
			speaker = (SourceDataLine) openDevice(phone, false, phone.common.speakerDevice);
			// With no speaker, received audio still goes through the queues and the recorder.
			if (speaker == null) log(2, "WARNING, no speaker could be opened, audio is not played");
			if (line.rtpSocket != null) {
				// The 500 ms timeout lets the RTP thread recheck stopped and generation even
				// without traffic.
				line.rtpSocket.setSoTimeout(500);
				// Raised before the new thread starts; an older thread sees the mismatch at its
				// next timeout and exits.
				int gen = ++generation;
				start(() -> receive(gen), "Rtp" + line.id);
			}
		} catch (Throwable e) {
			phone.logError(3, "ConnectionOpen", e);
		}
	}

	public void close() {
		// Set first so the RTP and playing threads stop at their next check.
		stopped = true;
		try {
			ringer = halt(ringer);
			player = halt(player);
			// Writes the WAV file before the queues stop.
			if (recordFile.length() > 0) record(null, 0);
			if (decodeQueue != null) decodeQueue.stopQueue();
			if (playQueue != null) playQueue.stopQueue();
			if (localQueue != null) localQueue.stopQueue();
			if (speaker != null) speaker.close();
		} catch (Throwable e) {
			phone.logError(3, "ConnectionClose", e);
		}
	}

	/** RTP thread: parses each packet, keeps the stats, queues it for decoding (states 12 to 14, not on hold). */
	void receive(int gen) {
		phone.registerThread("Rtp" + line.id);
		ThreadSetup.prepare();
		// Datagrams over 2048 bytes are truncated.
		byte[] b = new byte[2048];
		DatagramPacket dp = new DatagramPacket(b, b.length);
		int lastSeq = -1;
		long lastTs = 0, lastArrival = 0;
		double jit = 0;
		while (!stopped && gen == generation) {
			try {
				dp.setLength(b.length);
				line.rtpSocket.receive(dp);
				// 12-byte fixed header plus 4 bytes a CSRC, counted by the low 4 bits. Example:
				// first byte 0x82 gives offset 20.
				int n = dp.getLength(), off = 12 + (b[0] & 0x0f) * 4;
				// The top two bits must be 10 (version 2). Packets outside a connected, not-held
				// call are dropped.
				if (n < 12 || (b[0] & 0xc0) != 0x80 || !line.inCall() || line.held()) continue;
				// Extension: a 4-byte header plus its length in 32-bit words. A length of 2 adds
				// 12.
				if ((b[0] & 0x10) != 0 && n >= off + 4) off += 4 + (((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff)) * 4;
				// With padding set, the last byte is the count of padding bytes to cut.
				if ((b[0] & 0x20) != 0) n -= b[n - 1] & 0xff;
				// Skips packets with no payload left after headers and padding.
				if (off >= n) continue;
				Packet p = new Packet();
				p.payloadType = b[1] & 0x7f;
				p.sequence = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
				// 0xffL keeps the 32-bit timestamp positive in the long.
				p.timestamp = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
				p.data = Arrays.copyOfRange(b, off, n);
				p.length = n - off;
				received++;
				// Modulo 65536 keeps wrap-around counting forward: sequence 65535 then 0 gives a
				// gap of 1.
				int gap = (p.sequence - lastSeq) & 0xffff;
				if (lastSeq < 0 || gap < 3000) { // late or repeated packets count neither as lost nor as progress
					lost += lastSeq < 0 ? 0 : Math.max(0, gap - 1);
					lastSeq = p.sequence;
				}
				if (p.payloadType != line.dtmfPayload) { // RFC 3550 interarrival jitter, in ms
					long now = Phone.now();
					// Timestamps run at 8 kHz, so /8 gives ms. Arriving 30 ms apart for 20 ms of
					// audio moves jitter 10/16 of the way from its old value toward 10.
					if (lastArrival > 0) jitter = (int) (jit += (Math.abs((now - lastArrival) - (int) (p.timestamp - lastTs) / 8.0) - jit) / 16);
					lastArrival = now;
					lastTs = p.timestamp;
				}
				decodeQueue.addPacket(p);
			} catch (SocketTimeoutException e) {
			} catch (Throwable e) {
				// close() closes the socket, which makes receive throw; that ends the thread.
				if (stopped || line.rtpSocket.isClosed()) break;
				phone.logError(3, "ConnectionReceive", e);
				// The pause stops a tight loop on repeated errors.
				Phone.sleepMs(20);
			}
		}
	}

	/**
	 * G.711 (0, 8) to PCM, telephone-event to one DTMF event per digit, -1 (local sound) as PCM;
	 * while the peer's audio arrives a local sound is mixed into it instead of played between its frames.
	 */
	synchronized boolean decodeAndPlay(byte[] data, int length, int payloadType, int sequence, long timestamp, int flag) {
		try {
			if (payloadType == line.dtmfPayload) {
				// Only end packets count, once for each timestamp, for events 0 to 15 mapped to
				// the digit string.
				if (length >= 4 && (data[1] & 0x80) != 0 && timestamp != dtmfTimestamp && (data[0] & 0xff) < 16) {
					dtmfTimestamp = timestamp; // the end packet comes 3 times
					phone.event("DTMF," + Phone.intStr(line.id) + "," + "0123456789*#ABCD".charAt(data[0]));
				}
				return true;
			}
			if (payloadType == 0 || payloadType == 8) {
				data = decode(data, length, payloadType == 8);
				// G.711 is one byte a sample, PCM two.
				length *= 2;
				level = level(data, length);
				// A copy, taken before local sounds are mixed in and before the volume changes it
				// in place.
				lastFrame = data.clone();
				lastFrameTime = Phone.now();
				byte[] s = sounds.poll();
				if (s != null) mix(data, s, Math.min(length, s.length));
			} else if (payloadType == -1 && heard() != null) {
				// A local sound waits to be mixed into the peer's frames. At most 5 wait; more are
				// dropped.
				if (sounds.size() < 5) sounds.add(data);
				return true;
			} else if (payloadType != -1) {
				// Other payload types are refused.
				return false;
			}
			Packet p = new Packet();
			p.data = data;
			p.length = length;
			p.flag = flag;
			return playQueue.addPacket(p);
		} catch (Throwable e) {
			phone.logError(3, "ConnectionDecode", e);
		}
		return false;
	}

	/** Speaker mute and volumes, recorder (what we hear), speaker; drops when over 200 ms wait. */
	void playOutput(byte[] pcm, int length, int flag) {
		try {
			if (line.muteOut) Arrays.fill(pcm, 0, length, (byte) 0);
			else gain(pcm, length, line.volume / 50.0 * phone.common.volumeOut / 50.0);
			synchronized (this) {
				// Direction 2 records only what is sent.
				if (recHeard != null && recordDirection != 2) recHeard.write(pcm, 0, length);
			}
			if (speaker != null) speaker.write(pcm, 0, length);
			// Over 3200 bytes (200 ms) waiting, one packet is dropped, unless one was dropped
			// recently.
			if (playQueue.bufferedBytes() > 3200 && !playQueue.recentlyDropped()) playQueue.dropOne(1);
		} catch (Throwable e) {
			phone.logError(3, "ConnectionPlay", e);
		}
	}

	/** The remote frame heard in the last 60 ms, else null: what conference mixing adds. */
	byte[] heard() {
		byte[] f = lastFrame;
		// 60 ms is three 20 ms frames.
		return Phone.now() - lastFrameTime < 60 ? f : null;
	}

	synchronized void recordSent(byte[] pcm, int len) {
		if (recSent != null && recordDirection != 1) recSent.write(pcm, 0, len);
	}

	/** Records to a WAV file: 0 both mixed, 1 what we hear, 2 what we send; null or "" stops and writes. */
	public synchronized boolean record(String file, int direction) {
		try {
			if (recordFile.length() > 0) {
				// The shorter recording is mixed into the longer, so the file keeps the full
				// length. A one-sided recording mixes with nothing.
				byte[] a = recHeard.toByteArray(), b = recSent.toByteArray(), out = a.length >= b.length ? a : b;
				mix(out, out == a ? b : a, Math.min(a.length, b.length));
				String f = recordFile;
				recordFile = "";
				recHeard = recSent = null;
				writeWav(f, out);
			}
			if (file == null || file.length() == 0) return true;
			// Creates or truncates the file now, so a bad path fails at start rather than when
			// writing.
			new FileOutputStream(file).close();
			recHeard = new ByteArrayOutputStream();
			recSent = new ByteArrayOutputStream();
			recordDirection = direction;
			recordFile = file;
			return true;
		} catch (Throwable e) {
			phone.logError(3, "ConnectionRecord", e);
		}
		return false;
	}

	/** Ring tone (425 Hz, 1 s on, 4 s off) on the local speaker until ring(false) or the call connects. */
	public boolean ring(boolean on) {
		try {
			ringer = halt(ringer);
			if (!on) {
				localQueue.requestClear();
				return true;
			}
			if (ringTone == null) {
				// 80000 bytes is 5 s. Only the first 8000 samples (1 s) get the 425 Hz tone; the
				// rest stays silent.
				byte[] t = new byte[80000];
				for (int i = 0; i < 8000; i++) put(t, 2 * i, (int) (8000 * Math.sin(2 * Math.PI * 425 * i / 8000)));
				ringTone = t;
			}
			ringer = playLocal(ringTone, true, true);
			return true;
		} catch (Throwable e) {
			phone.logError(3, "ConnectionRing", e);
		}
		return false;
	}

	/** Plays PCM: direction 1 local speaker, 2 to the peer, 0 both; null stops any sound. */
	public boolean play(byte[] pcm, int direction, boolean repeat) {
		try {
			player = halt(player);
			// A buffer below one sample counts as null and stops the sound.
			pcm = pcm != null && pcm.length < 2 ? null : pcm;
			Stream s = line.stream;
			if (s != null) {
				synchronized (s) {
					// Stream sends the source for directions 0 and 2; null stops sending to the
					// peer.
					s.source = direction != 1 ? pcm : null;
					s.sourcePos = 0;
					s.sourceRepeat = repeat;
				}
			}
			if (pcm == null) localQueue.requestClear();
			else if (direction != 2) player = playLocal(pcm, repeat, false);
			return true;
		} catch (Throwable e) {
			phone.logError(3, "ConnectionPlaySound", e);
		}
		return false;
	}

	/** Feeds pcm to the local play queue in 20 ms packets at real-time pace. */
	Thread playLocal(byte[] pcm, boolean repeat, boolean ring) {
		return start(() -> {
			long next = Phone.now();
			// 320 bytes is one 20 ms frame. The ring ends once the line reaches state 12 or later.
			for (int pos = 0; !stopped && !Thread.currentThread().isInterrupted() && !(ring && line.state >= 12); pos += 320) {
				if (pos >= pcm.length && !repeat) break;
				pos = pos >= pcm.length ? 0 : pos;
				Packet p = new Packet();
				// The last chunk may be shorter than 320 bytes.
				p.data = Arrays.copyOfRange(pcm, pos, Math.min(pos + 320, pcm.length));
				p.length = p.data.length;
				p.payloadType = -1;
				localQueue.addPacket(p);
				try {
					// Sleeps to an absolute schedule, so late wake-ups do not add up.
					Thread.sleep(Math.max(0, (next += 20) - Phone.now()));
				} catch (InterruptedException e) {
					break;
				}
			}
		}, (ring ? "Ring" : "Play") + line.id);
	}

	static Thread halt(Thread t) {
		// Only interrupts; the thread ends at its next check or sleep, not before this returns.
		if (t != null) t.interrupt();
		return null;
	}

	static Thread start(Runnable r, String name) {
		Thread t = new Thread(r, name);
		// Daemon threads do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ---- PCM and G.711 ----

	static int sample(byte[] b, int i) {
		// Little-endian, signed: the high byte carries the sign.
		return (b[i] & 0xff) | (b[i + 1] << 8);
	}

	static void put(byte[] b, int i, int v) {
		// Clamped to 16 bits, so gain and mix saturate instead of wrapping.
		v = Math.max(-32768, Math.min(32767, v));
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
	}

	static void gain(byte[] pcm, int len, double g) {
		// A gain of exactly 1 skips the loop.
		for (int i = 0; g != 1 && i + 1 < len; i += 2) put(pcm, i, (int) (sample(pcm, i) * g));
	}

	static void mix(byte[] dst, byte[] src, int len) {
		for (int i = 0; i + 1 < len; i += 2) put(dst, i, sample(dst, i) + sample(src, i));
	}

	/** RMS level 0..100 (100 from RMS 8200 up). */
	static int level(byte[] pcm, int len) {
		double sum = 0;
		for (int i = 0; i + 1 < len; i += 2) sum += (double) sample(pcm, i) * sample(pcm, i);
		// 82 * 100 = 8200. Example: RMS 4100 gives 50.
		return len < 2 ? 0 : (int) Math.min(100, Math.sqrt(sum / (len / 2)) / 82);
	}

	/** G.711 µ-law or A-law to PCM. */
	static byte[] decode(byte[] g, int len, boolean alaw) {
		byte[] pcm = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			// & binds tighter than ^, so the byte is masked and then inverted: every bit for
			// µ-law, the alternate bits for A-law.
			int u = g[i] & 0xff ^ (alaw ? 0x55 : 0xff), seg = (u & 0x70) >> 4, t;
			if (alaw) {
				t = seg == 0 ? ((u & 0x0f) << 4) + 8 : (((u & 0x0f) << 4) + 0x108) << (seg - 1);
				put(pcm, 2 * i, (u & 0x80) != 0 ? t : -t);
			} else {
				// 0x84 is the µ-law bias. Byte 0xff gives u = 0, t = 132 and sample 0.
				t = (((u & 0x0f) << 3) + 0x84) << seg;
				put(pcm, 2 * i, (u & 0x80) != 0 ? 0x84 - t : t - 0x84);
			}
		}
		return pcm;
	}

	/** PCM to G.711 µ-law or A-law. */
	static byte[] encode(byte[] pcm, int len, boolean alaw) {
		byte[] g = new byte[len / 2];
		for (int i = 0; i < g.length; i++) {
			int s = sample(pcm, 2 * i), seg;
			if (alaw) {
				int mask = s < 0 ? 0x55 : 0xd5;
				// A-law works on the magnitude shifted right by 3. Negatives use the one's
				// complement, so -1 maps to 0.
				s = s < 0 ? -(s >> 3) - 1 : s >> 3;
				for (seg = 0; seg < 8 && s >= (0x20 << seg); seg++) { }
				g[i] = (byte) ((seg >= 8 ? 0x7f : (seg << 4) | ((s >> (seg < 2 ? 1 : seg)) & 0x0f)) ^ mask);
			} else {
				int sign = s < 0 ? 0x80 : 0;
				// The clip to 32635 keeps the magnitude plus the 0x84 bias within 32767.
				s = Math.min(Math.abs(s), 32635) + 0x84;
				for (seg = 7; seg > 0 && (s & (0x80 << seg)) == 0; seg--) { }
				// µ-law bytes are sent inverted.
				g[i] = (byte) ~(sign | (seg << 4) | ((s >> (seg + 3)) & 0x0f));
			}
		}
		return g;
	}

	// ---- Java Sound devices and WAV files ----

	/** Opens and starts a microphone or speaker in FORMAT on the named mixer ("" = first that works). */
	static DataLine openDevice(Phone phone, boolean mic, String name) {
		DataLine.Info info = new DataLine.Info(mic ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		for (Mixer.Info m : AudioSystem.getMixerInfo()) {
			try {
				// "" or null takes the first mixer that works. A mixer that fails is logged and
				// the next one is tried.
				if ((name == null || name.length() == 0 || name.equals(m.getName())) && AudioSystem.getMixer(m).isLineSupported(info)) {
					DataLine l = (DataLine) AudioSystem.getMixer(m).getLine(info);
					// A 3200-byte buffer holds 200 ms.
					if (mic) ((TargetDataLine) l).open(FORMAT, 3200);
					else ((SourceDataLine) l).open(FORMAT, 3200);
					l.start();
					return l;
				}
			} catch (Throwable e) {
				phone.logError(4, "AudioDevice " + m.getName(), e);
			}
		}
		return null;
	}

	/** Names of the mixers with a microphone (type 0) or a speaker (type 1), one a line. */
	public static String devices(int type) {
		DataLine.Info info = new DataLine.Info(type == 0 ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		StringBuilder b = new StringBuilder();
		for (Mixer.Info m : AudioSystem.getMixerInfo()) {
			try {
				if (AudioSystem.getMixer(m).isLineSupported(info)) b.append(b.length() > 0 ? "\n" : "").append(m.getName());
			} catch (Throwable e) {
			}
		}
		return b.toString();
	}

	/** A WAV file as FORMAT PCM, converted by Java Sound (via 16-bit PCM) when needed; null on error. */
	public static byte[] readWav(String file) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			AudioFormat f = in.getFormat(), pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			// Two steps: first to 16-bit signed little-endian at the file's rate and channels,
			// then to FORMAT.
			return (f.matches(FORMAT) ? in : AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(pcm, in))).readAllBytes();
		} catch (Throwable e) {
			return null;
		}
	}

	public static void writeWav(String file, byte[] pcm) {
		try {
			// Frame count: two bytes a frame.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, pcm.length / 2), AudioFileFormat.Type.WAVE, new File(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
