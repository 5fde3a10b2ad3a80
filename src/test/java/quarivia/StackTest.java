/*
 * Tests the SipStack lifecycle, settings persistence, the log buffer and echo, each on a stack
 * started on a free port in its own temp work dir. lifecycle checks that every shutdown method
 * releases the UDP port, by rebinding that port afterwards.
 */
package quarivia;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import org.junit.Test;

public class StackTest
{
	static boolean portFree(int port) throws Exception
	{
		// Retries the bind up to 100 times at 20 ms apart, about 2 s, because the port may be
		// released a little after the call returns; only BindException is retried.
		for (int i = 0; i < 100; i++, Thread.sleep(20))
			try (DatagramSocket d = new DatagramSocket(port)) { return true; } catch (java.net.BindException e) { }
		return false;
	}

	/**
	 * Takes the port as the digits after the last colon of the stack's address.
	 */
	static int port(SipStack s) { return Integer.parseInt(s.getAddress().replaceAll(".*:", "")); }

	@Test
	public void lifecycle() throws Exception
	{
		SipStack s = Stacks.stack(null, null, null);
		assertSame(s, SipStack.getInstance());
		assertSame(s.stack, SipStack.getStack());
		assertSame(s.stack.common, s.getCommon());
		assertEquals("1.0", s.getVersion());
		int p = port(s);
		assertTrue(s.restart());
		assertTrue(s.test());
		s.stop(false);
		assertNull(SipStack.getStack());
		assertTrue(portFree(p));
		for (int cmd = 0; cmd < 4; cmd++)
		{
			s = Stacks.stack(null, null, null);
			p = port(s);
			// Each of the four shutdown calls gets its own fresh stack, and each must free the
			// port.
			if (cmd == 0) s.exit(); else if (cmd == 1) s.destroy(); else if (cmd == 2) s.terminate(); else s.shutdownAsync();
			assertTrue(portFree(p));
		}
	}

	@Test
	public void settings() throws Exception
	{
		SipStack s = Stacks.stack(null, null, null);
		String dir = s.getWorkdir();
		s.setParameterInt("linecount", 2);
		s.setParameterBool("video", true);
		// Pairs may be split by semicolons or newlines, and the lookup below uses different case
		// from the stored key.
		s.setParameters("displayname=Al;chatmode=3\nvoicemailnum=99");
		assertEquals("99", s.getParameter("VoiceMailNum"));
		assertTrue(s.isMultiLine());
		String hash = s.getConfigHash();
		s.setParameterLong("registerinterval", 60);
		assertNotEquals(hash, s.getConfigHash());
		s.setSsid("home");
		assertEquals(0, s.shouldReset());
		s.setSsid("cafe");
		// shouldReset gives 0 after the first SSID and 1 once it changes.
		assertEquals(1, s.shouldReset());
		s.saveSettings();
		s.stop(false);

		// The reopened stack is never started and must read back the settings saved by the first
		// one.
		SipStack t = Stacks.reopen(dir);
		assertEquals("Al", t.getParameter("displayname"));
		assertEquals("60", t.getParameter("registerinterval"));
		assertTrue(t.deleteSettings(0));
		assertEquals("", t.getParameter("displayname"));
		assertEquals(dir, t.getWorkdir());
	}

	@Test
	public void logs() throws Exception
	{
		SipStack s = Stacks.stack(null, null, null);
		s.setParameterInt("apilog", 1);
		s.setLogLevel(2);
		assertEquals(2, s.stack.mainthread.logLevel);
		s.addLog("first");
		s.addLogEntry(3, "hidden");
		s.addLogEntry(2, "second");
		String logs = s.getLogs();
		assertTrue(logs.contains("first") && logs.contains("second") && !logs.contains("hidden"));
		// getLogs hands over the buffered text and empties it, so a second call gives "".
		assertEquals("", s.getLogs());
		s.flush();
		s.stop(false);
	}

	@Test
	public void echo() throws Exception
	{
		SipStack s = Stacks.stack(null, null, null);
		assertEquals("hello there", s.testEcho("hello there"));
		s.stop(false);
		// Once stopped, the stack's echo returns an empty string.
		assertEquals("", s.testEcho("x"));
	}
}
