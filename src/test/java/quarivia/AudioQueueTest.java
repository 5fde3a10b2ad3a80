package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Congestion and overflow rules of AudioQueue (maxQueueSize 60), through its test constructor.
public class AudioQueueTest {
	static AudioQueue queue() {
		quarivia_api a = new quarivia_api();
		a.common = new Common();
		a.common.attach(a);
		return new AudioQueue(new Phone(a), AudioQueue.TYPE_PLAY_IO);
	}

	/**
	 * Each packet is 160 bytes, so five of them buffer 800 bytes.
	 */
	static void add(AudioQueue q, int n) {
		for (int i = 0; i < n; i++) {
			Packet p = new Packet();
			p.data = new byte[160];
			p.length = 160;
			q.addPacket(p);
		}
	}

	/**
	 * Sets the list size directly, without addPacket, so congestion and overflow state stay as
	 * they were.
	 */
	static void fill(AudioQueue q, int size) {
		while (q.packets.size() < size) {
			q.packets.add(new Packet());
		}
		while (q.packets.size() > size) {
			q.packets.remove(0);
		}
	}

	@Test
	public void congestionGrowsDecaysAndDropsOne() {
		AudioQueue q = queue();
		// Thresholds are checked against the size before each add: the 21st packet is added at 20,
		// a third of 60.
		add(q, 21);
		assertEquals(0, q.congestion); // up to a third full: nothing
		add(q, 10);
		assertEquals(10, q.congestion); // over a third: +1 per add
		add(q, 1);
		assertEquals(13, q.congestion); // over half: +3
		fill(q, 15);
		add(q, 1);
		assertEquals(13, q.congestion); // a fifth to a third: unchanged
		fill(q, 5);
		add(q, 1);
		assertEquals(12, q.congestion); // under a fifth: -1
		fill(q, 2);
		add(q, 1);
		assertEquals(6, q.congestion); // under 4: halved
		fill(q, 0);
		add(q, 1);
		assertEquals(0, q.congestion); // empty: reset
		// 25 packets plus the added one make 26; one dropped leaves 25, and congestion falls from
		// 200 to 150.
		fill(q, 25);
		q.congestion = 200;
		add(q, 1);
		assertEquals(25, q.packets.size()); // above 200, never empty: one dropped
		assertEquals(150, q.congestion);
		q.emptySince = Phone.now();
		q.congestion = 200;
		add(q, 1);
		assertEquals(26, q.packets.size()); // empty recently: no drop
	}

	@Test
	public void overflowDropsAGrowingShare() {
		AudioQueue q = queue();
		// Drops count from 62 packets, the 61 plus the new one: 62 − 20 = 42, 62 − 30 = 32, 62 −
		// 40 = 22.
		add(q, 61);
		assertEquals(61, q.packets.size());
		add(q, 1);
		assertEquals(42, q.packets.size()); // level 1: a third (20) dropped
		assertEquals(1, q.overflowLevel);
		assertEquals(150, q.congestion);
		fill(q, 61);
		add(q, 1);
		assertEquals(32, q.packets.size()); // level 2: half (30)
		fill(q, 61);
		add(q, 1);
		assertEquals(22, q.packets.size()); // level 3: two thirds (40)
		// Five seconds since the queue was last empty.
		q.emptySince = Phone.now() - 5000;
		fill(q, 61);
		add(q, 1);
		assertEquals(1, q.overflowLevel); // empty under 10 s ago: starts again
		assertEquals(42, q.packets.size());
		q.overflowLevel = 5;
		q.emptySince = Phone.now() - 25000;
		fill(q, 61);
		add(q, 1);
		assertEquals(3, q.overflowLevel); // 10-30 s: capped at 3, lowered, raised
		assertEquals(32, q.packets.size()); // over 20 s but not 40 s: half
	}

	@Test
	public void clearAndDropShrinkTheReportedSize() {
		AudioQueue q = queue();
		add(q, 5);
		assertEquals(800, q.bufferedBytes());
		assertFalse(q.recentlyDropped());
		// From five packets the reported size falls to 3, and 3 × 160 = 480 bytes.
		q.dropOne(1);
		assertTrue(q.recentlyDropped());
		assertEquals(3, q.size());
		assertEquals(480, q.bufferedBytes());
		// With only one or two packets left, the reported size is 0.
		fill(q, 2);
		assertEquals(0, q.size());
		fill(q, 1);
		assertEquals(0, q.size());
		// Clears the drop flag and moves the last drop 200 ms back, so only clearAll can make
		// recentlyDropped true again.
		q.dropping = false;
		q.lastDropTime = Phone.now() - 200;
		assertFalse(q.recentlyDropped());
		// The list keeps one packet, but size() reports 0.
		q.clearAll(1);
		assertTrue(q.recentlyDropped());
		assertEquals(0, q.size());
		assertEquals(1, q.packets.size());
	}
}
