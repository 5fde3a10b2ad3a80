package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// End to end media between two stacks in one JVM, each on its own stand-in sound card (stubs/).
public class MediaTest {
	static File dir;
	static SipStack a, b;
	static StringBuilder eventsB = new StringBuilder();
	static int lineB;

	static SipStack stack(String card) {
		SipStack s = new SipStack();
		s.init();
		s.setParameter("workdir", new File(dir, card).getPath());
		s.setParameterInt("localport", 0);
		assertTrue(s.startStack());
		s.setAudioDevice(0, card);
		s.setAudioDevice(1, card);
		return s;
	}

	/** Polls b until its events contain text; returns all events seen so far. */
	static String waitFor(String text) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !eventsB.toString().contains(text) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			String e = b.poll();
			if (e != null && e.length() > 0) {
				eventsB.append(e).append('\n');
			}
		}
		assertTrue("no " + text + " in " + eventsB, eventsB.toString().contains(text));
		return eventsB.toString();
	}

	/** RMS of what B's speaker gets in 600 ms, after the audio path settled for 300 ms. */
	static double heardAtB() throws Exception {
		File f = new File(dir, "B.speaker");
		Thread.sleep(300);
		int from = (int) f.length() & ~1;
		Thread.sleep(600);
		byte[] pcm = Files.readAllBytes(f.toPath());
		double sum = 0;
		for (int i = from; i + 1 < pcm.length; i += 2) {
			sum += Math.pow((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)), 2);
		}
		return pcm.length - from < 1600 ? 0 : Math.sqrt(sum / ((pcm.length - from) / 2));
	}

	@BeforeClass
	public static void connect() throws Exception {
		dir = Files.createTempDirectory("mediatest").toFile();
		System.setProperty("quarivia.soundcards", "A,B");
		for (String n : new String[] {"A", "B"}) {
			System.setProperty("quarivia.mic." + n, new File(dir, n + ".mic").getPath());
			System.setProperty("quarivia.speaker." + n, new File(dir, n + ".speaker").getPath());
		}
		byte[] tone = new byte[16000]; // 1 s of 1 kHz at amplitude 8000 (RMS about 5660) on A's microphone
		for (int i = 0; i < 8000; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		Files.write(new File(dir, "A.mic").toPath(), tone);
		a = stack("A");
		b = stack("B");
		assertTrue(a.call(0, "sip:b@" + b.getAddress()));
		for (String l : waitFor("INCOMING,").split("\n")) {
			if (l.startsWith("INCOMING,")) {
				lineB = Integer.parseInt(l.split(",")[1]);
			}
		}
		assertTrue(b.accept(lineB));
		for (long end = System.currentTimeMillis() + 5000; (a.getLineStatus(1) != 12 || b.getLineStatus(lineB) != 12) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertEquals(12, a.getLineStatus(1));
		assertEquals(12, b.getLineStatus(lineB));
	}

	@AfterClass
	public static void hangup() {
		if (a != null) {
			a.hangup();
			a.stop(false);
		}
		if (b != null) {
			b.stop(false);
		}
	}

	@Test
	public void toneArrivesAndFollowsVolumeAndMute() throws Exception {
		double full = heardAtB();
		assertTrue("tone RMS at B " + full, full > 4000 && full < 7000);
		a.setVolumeIn(25);
		double half = heardAtB();
		assertTrue("half volume RMS " + half + " of " + full, half > full * 0.4 && half < full * 0.6);
		a.mute(1, true, 1);
		double muted = heardAtB();
		assertTrue("muted RMS " + muted, muted < 50);
		a.mute(1, false, 1);
		a.setVolumeIn(50);
	}

	@Test
	public void dtmfDigitsArriveOnce() throws Exception {
		assertTrue(a.sendDtmf(1, "12#"));
		String prefix = "DTMF," + lineB + ",";
		waitFor(prefix + "#");
		Thread.sleep(200);
		String seen = waitFor(prefix + "1");
		for (String d : new String[] {"1", "2", "#"}) {
			assertEquals(d + " in " + seen, 1, Arrays.stream(seen.split("\n")).filter(l -> l.equals(prefix + d)).count());
		}
	}
}
