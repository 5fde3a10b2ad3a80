package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Test helpers: stacks on free ports in their own work dirs, and waits on their events.
class Stacks
{
	/**
	 * Lines polled but not yet matched are kept per stack, so an event read while waiting for
	 * another is not lost.
	 */
	static Map<SipStack, List<String>> seen = new HashMap<>();

	static SipStack stack(String user, String server, String password) throws Exception
	{
		SipStack s = new SipStack();
		s.init();
		s.setParameter("workdir", Files.createTempDirectory("quarivia").toString());
		s.setParameterInt("localport", 0);
		if (user != null) s.setParameter("username", user);
		// The password is set only together with a server.
		if (server != null) s.setParameters("serveraddress=" + server + ";password=" + password);
		s.startStack();
		return s;
	}

	// A new stack on the work dir of an earlier one, not started.
	static SipStack reopen(String dir)
	{
		SipStack t = new SipStack();
		t.init();
		t.setParameter("workdir", dir);
		return t;
	}

	// Waits up to 5 s for an event line that starts with the prefix, and takes it.
	static String await(SipStack s, String prefix) throws Exception
	{
		List<String> lines = seen.computeIfAbsent(s, k -> new ArrayList<>());
		// 250 rounds of 20 ms gives 5 s.
		for (int i = 0; i < 250; i++)
		{
			for (String p : s.poll().split("\n")) if (!p.isEmpty()) lines.add(p);
			// It returns right after the removal, so the loop never continues over the changed
			// list.
			for (String l : lines) if (l.startsWith(prefix)) { lines.remove(l); return l; }
			Thread.sleep(20);
		}
		fail("no event " + prefix + " in " + lines);
		return null;
	}

	static void state(SipStack s, int line, int state) throws Exception
	{
		for (int i = 0; i < 250 && s.getLineStatus(line) != state; i++) Thread.sleep(20);
		assertEquals(state, s.getLineStatus(line));
	}

	// a calls b directly and b answers on line 1.
	static void connect(SipStack a, SipStack b) throws Exception
	{
		a.call(0, "sip:b@" + b.getAddress());
		state(b, 1, 3);
		b.accept(1);
		state(a, 1, 12);
	}
}
