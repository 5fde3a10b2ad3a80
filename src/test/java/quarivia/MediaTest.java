/*
 * Tests media end to end between two SipStack instances in one JVM, on sound cards A and B whose
 * microphone and speaker are files in a temp directory. connect sets the card properties, writes a
 * 1 kHz tone into A's microphone file, and starts both stacks. A then calls B, and B accepts on
 * the line named in its INCOMING event, so all tests share that one call. Each check measures what
 * lands in B's speaker file. Tests that change volume, mute or hold undo it before returning, so
 * the next test starts from the full tone.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.sound.sampled.AudioSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// End to end media between two stacks in one JVM, each on its own stand-in sound card (stubs/).
public class MediaTest {
	/**
	 * Temp directory holding the card files, each stack's work dir and the wav files the tests
	 * write.
	 */
	static File dir;
	static SipStack a, b;
	/**
	 * Every event polled from b is kept here and never cleared, so waitFor can match text left
	 * over from an earlier test.
	 */
	static StringBuilder eventsB = new StringBuilder();
	/**
	 * B's line for the call, parsed from the second field of its INCOMING event.
	 */
	static int lineB;

	/**
	 * Builds a started stack whose work dir is named after the card, on any free local port, with
	 * both audio device slots 0 and 1 set to that card.
	 */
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
		// Polls every 50 ms for up to 5 s and skips empty polls; the assert below fails the test
		// if the text never shows up.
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
		// Clearing the low bit rounds the start down to a sample boundary, so 4801 bytes gives
		// 4800, and the 16-bit pairs stay aligned.
		int from = (int) f.length() & ~1;
		Thread.sleep(600);
		byte[] pcm = Files.readAllBytes(f.toPath());
		double sum = 0;
		for (int i = from; i + 1 < pcm.length; i += 2) {
			// Little-endian samples: the low byte is masked to unsigned, and the high byte keeps
			// its sign, so the short cast yields the signed value.
			sum += Math.pow((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)), 2);
		}
		// Fewer than 1600 new bytes (800 samples, 100 ms at 8 kHz) counts as silence and gives 0;
		// a full 600 ms is about 9600 bytes.
		return pcm.length - from < 1600 ? 0 : Math.sqrt(sum / ((pcm.length - from) / 2));
	}

	static byte[] tone(int hz, int samples) {
		byte[] tone = new byte[2 * samples];
		for (int i = 0; i < samples; i++) {
			// Samples are at 8000 Hz, so 1000 Hz gives 8 samples per cycle; each is stored low
			// byte first.
			int v = (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		return tone;
	}

	@BeforeClass
	public static void connect() throws Exception {
		dir = Files.createTempDirectory("mediatest").toFile();
		// These must be set before the stacks open any audio, because the sound card provider
		// reads them when it lists cards and opens lines.
		System.setProperty("quarivia.soundcards", "A,B");
		for (String n : new String[] {"A", "B"}) {
			System.setProperty("quarivia.mic." + n, new File(dir, n + ".mic").getPath());
			System.setProperty("quarivia.speaker." + n, new File(dir, n + ".speaker").getPath());
		}
		Files.write(new File(dir, "A.mic").toPath(), tone(1000, 8000)); // 1 s at amplitude 8000 (RMS about 5660)
		a = stack("A");
		b = stack("B");
		assertTrue(a.call(0, "sip:b@" + b.getAddress()));
		// If several INCOMING lines were seen, the last one sets lineB.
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
		// A sine of amplitude 8000 has an RMS of about 5660, and this range allows for codec loss.
		assertTrue("tone RMS at B " + full, full > 4000 && full < 7000);
		a.setVolumeIn(25);
		double half = heardAtB();
		// Halving volume from 50 to 25 should roughly halve the RMS, so about 2830 out of 5660
		// passes.
		assertTrue("half volume RMS " + half + " of " + full, half > full * 0.4 && half < full * 0.6);
		a.mute(1, true, 1);
		double muted = heardAtB();
		assertTrue("muted RMS " + muted, muted < 50);
		a.mute(1, false, 1);
		// Restores mute and volume so later tests hear the full tone.
		a.setVolumeIn(50);
	}

	@Test
	public void holdStopsAudioBothWays() throws Exception {
		assertTrue(a.hold(1, true));
		assertTrue(heardAtB() < 50);
		// While A holds, the 200 answer A received must offer a=recvonly.
		assertTrue(a.getLastRecSipMessage("200").contains("a=recvonly"));
		assertTrue(a.hold(1, false));
		assertTrue(heardAtB() > 4000);
		assertTrue(b.hold(lineB, true));
		assertTrue(heardAtB() < 50);
		assertTrue(b.hold(lineB, false));
		assertTrue(heardAtB() > 4000);
	}

	@Test
	public void localSoundIsMixedIntoPeerAudio() throws Exception {
		File wav = new File(dir, "local.wav"), speaker = new File(dir, "B.speaker");
		Connection.writeWav(wav.getPath(), tone(500, 16000));
		assertTrue(b.playSound(lineB, wav.getPath(), false, false, 1));
		long from = speaker.length();
		double rms = heardAtB();
		// from is taken before heardAtB's two sleeps, so about 900 ms gives about 7200 samples.
		// Under 8500 means the local sound does not add extra samples. An RMS over 7000 is above
		// the tone alone (about 5660), so the two sounds are summed.
		long samples = (speaker.length() - from) / 2;
		assertTrue(b.streamSoundBuff(lineB, 0, new byte[0], 0));
		assertTrue("samples " + samples + ", RMS " + rms, samples < 8500 && rms > 7000);
	}

	@Test
	public void dtmfDigitsArriveOnce() throws Exception {
		assertTrue(a.sendDtmf(1, "12#"));
		String prefix = "DTMF," + lineB + ",";
		// Waits for the last digit first, then waits 200 ms more so any duplicate arrives before
		// the counting.
		waitFor(prefix + "#");
		Thread.sleep(200);
		String seen = waitFor(prefix + "1");
		for (String d : new String[] {"1", "2", "#"}) {
			// Each digit must appear exactly once as a DTMF event line for B's line.
			assertEquals(d + " in " + seen, 1, Arrays.stream(seen.split("\n")).filter(l -> l.equals(prefix + d)).count());
		}
	}

	@Test
	public void soundPlayedToPeerIsRecordedThere() throws Exception {
		File wav = new File(dir, "tone.wav"), rec = new File(dir, "rec.wav");
		Connection.writeWav(wav.getPath(), tone(500, 16000));
		assertTrue(a.playSound(1, wav.getPath(), false, true, 2));
		Thread.sleep(300);
		assertTrue(b.recordVoice(lineB, 1, rec.getPath()));
		Thread.sleep(1000);
		assertTrue(b.recordVoice(lineB, 1, ""));
		// The played wav file must be gone once playback and recording have run.
		assertFalse(wav.exists());
		byte[] pcm = Connection.readWav(rec.getPath());
		int crossings = 0;
		// Counts sign changes between neighbouring samples by comparing their high bytes. At 16000
		// bytes per second, 1 s of 500 Hz gives about 1000 crossings, which the next line divides
		// into 500 Hz.
		for (int i = 2; i + 1 < pcm.length; i += 2) {
			crossings += (pcm[i + 1] < 0) != (pcm[i - 1] < 0) ? 1 : 0;
		}
		double hz = crossings / 2.0 / (pcm.length / 16000.0);
		assertTrue("recorded " + hz + " Hz", hz > 450 && hz < 550);

		assertTrue(a.record(1));
		Thread.sleep(300);
		// record is called twice 300 ms apart, and the file named by getLastRecFileName must be 8
		// kHz.
		assertTrue(a.record(1));
		File f = new File(a.getLastRecFileName());
		assertEquals(8000f, AudioSystem.getAudioFileFormat(f).getFormat().getSampleRate(), 0);
		assertTrue(a.deleteRecFiles());
		assertFalse(f.exists());
	}

	@Test
	public void addVideoOffersVideo() throws Exception {
		assertTrue(a.addVideo(0, 1));
		// Waits up to 5 s for A's latest 200 to carry an m=video line.
		for (long end = System.currentTimeMillis() + 5000; !a.getLastRecSipMessage("200").contains("m=video") && System.currentTimeMillis() < end; Thread.sleep(50)) { }
		// The port is what follows the last colon of A's video RTP address, and it must be the
		// m=video port in the INVITE that B received.
		assertTrue(b.getLastRecInvite().contains("m=video " + a.stack.API_GetVideoRTPAddrForPlayback().replaceAll(".*:", "")));
		assertTrue(a.getLastRecSipMessage("200").matches("(?s).*m=video [1-9].*"));
	}
}
