// Stands in for a sound card (these machines have none): a Java Sound MixerProvider, registered in
// stubs/META-INF/services, offering one mixer per name in system property quarivia.soundcards
// (comma-separated). Mixer NAME's microphone reads 8 kHz 16-bit mono signed little-endian PCM from
// the file in quarivia.mic.NAME at real-time pace (looping; silence without a file); its speaker
// appends the PCM it gets to the file in quarivia.speaker.NAME. On the test classpath only.
package quarivia.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
	static final Line.Info MIC = new DataLine.Info(TargetDataLine.class, FORMAT);
	static final Line.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMAT);
	// Java Sound finds a mixer by its Info object's identity, so each name keeps one
	static final Map<String, Mixer.Info> CARDS = new ConcurrentHashMap<>();

	@Override
	public Mixer.Info[] getMixerInfo() {
		List<Mixer.Info> list = new ArrayList<>();
		for (String n : System.getProperty("quarivia.soundcards", "").split(",")) {
			if (!n.trim().isEmpty()) list.add(CARDS.computeIfAbsent(n.trim(), k -> new Mixer.Info(k, "quarivia", "stand-in sound card", "1") { }));
		}
		return list.toArray(new Mixer.Info[0]);
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || CARDS.get(info.getName()) != info) throw new IllegalArgumentException("not a stand-in sound card");
		return (Mixer) new Device(info, null).proxy;
	}

	/** A mixer (line null) or one of its lines; a proxy answers every interface method. */
	static class Device implements InvocationHandler {
		final Mixer.Info card;
		final Line.Info line;
		final Object proxy;
		volatile boolean open = false, running = false;
		byte[] mic = new byte[0];
		long pos = 0, start = 0;
		OutputStream out = null;

		Device(Mixer.Info card, Line.Info line) {
			this.card = card;
			this.line = line;
			Class<?> c = line == null ? Mixer.class : line.getLineClass();
			proxy = Proxy.newProxyInstance(SoundCard.class.getClassLoader(), new Class<?>[] {c}, this);
		}

		@Override
		public Object invoke(Object p, Method m, Object[] a) throws Exception {
			switch (m.getName()) {
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				case "toString": return card.getName() + (line == null ? "" : " " + line);
				case "getMixerInfo": return card;
				case "getLineInfo": return line == null ? new Line.Info(Mixer.class) : line;
				case "getSourceLineInfo": return new Line.Info[] {SPEAKER};
				case "getTargetLineInfo": return new Line.Info[] {MIC};
				case "getSourceLines": case "getTargetLines": return new Line[0];
				case "getControls": return new Control[0];
				case "getControl": throw new IllegalArgumentException("no controls");
				case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
				case "isLineSupported": return ((Line.Info) a[0]).matches(MIC) || ((Line.Info) a[0]).matches(SPEAKER);
				case "getLine":
					for (Line.Info i : new Line.Info[] {MIC, SPEAKER}) {
						if (((Line.Info) a[0]).matches(i)) return new Device(card, i).proxy;
					}
					throw new IllegalArgumentException("unsupported line " + a[0]);
				case "open": open(a); return null;
				case "close": close(); return null;
				case "isOpen": return open;
				case "start": running = open; return null;
				case "stop": running = false; return null;
				case "isRunning": case "isActive": return running;
				case "getFormat": return FORMAT;
				case "getBufferSize": return 3200;
				case "read": return read((byte[]) a[0], (int) a[1], (int) a[2]);
				case "write": return write((byte[]) a[0], (int) a[1], (int) a[2]);
				default:
					Class<?> r = m.getReturnType();
					// Methods not listed, such as available, give false, 0 or null here. A real
					// DataLine reports the bytes it can read or write.
					return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
			}
		}

		synchronized void open(Object[] a) throws Exception {
			// The buffer size passed to open is ignored, and getBufferSize is always 3200.
			if (a != null && a.length > 0 && !((AudioFormat) a[0]).matches(FORMAT)) throw new LineUnavailableException("only " + FORMAT);
			if (line == MIC) {
				File f = new File(System.getProperty("quarivia.mic." + card.getName(), ""));
				mic = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			} else if (line == SPEAKER && System.getProperty("quarivia.speaker." + card.getName()) != null) {
				out = new FileOutputStream(System.getProperty("quarivia.speaker." + card.getName()), true);
			}
			start = System.currentTimeMillis();
			open = true;
		}

		synchronized void close() throws Exception {
			open = running = false;
			if (out != null) out.close();
			out = null;
		}

		/** Blocks until the asked bytes are due at 16 bytes a millisecond. */
		int read(byte[] b, int off, int len) {
			len -= len % 2;
			long now = System.currentTimeMillis();
			if (now - (start + pos / 16) > 200) start = now - pos / 16; // a real microphone drops what is not read in time
			try {
				Thread.sleep(Math.max(0, start + (pos + len) / 16 - now));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
			if (!open) return 0;
			for (int i = 0; i < len; i++) b[off + i] = mic.length < 2 ? 0 : mic[(int) ((pos + i) % mic.length)];
			pos += len;
			return len;
		}

		synchronized int write(byte[] b, int off, int len) throws Exception {
			if (out != null) out.write(b, off, len);
			return len;
		}
	}
}
