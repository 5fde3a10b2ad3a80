/*
 * Tests registration against one real kamailio started for the whole class. Stacks pointed at it
 * log in, and the tests wait for REGISTER events of the form account, state and text. Between them
 * the tests cover a successful login and a call routed through the server, a wrong password, MD5
 * and named accounts, and whether a restarted then stopped stack can still be reached.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterTest
{
	static Kamailio k;
	static String server;

	@BeforeClass public static void up() throws Exception { k = Kamailio.start(); server = "127.0.0.1:" + k.port; }
	@AfterClass public static void down() { k.stop(); }

	@Test
	public void registerCallUnregister() throws Exception
	{
		SipStack a = Stacks.stack("alice", server, "secret"), b = Stacks.stack("bob", server, "secret");
		assertTrue(a.registerFull(server, "secret", "alice", "", "", true));
		// State 2 comes with the text Registered for the default account.
		assertEquals("REGISTER,default,2,Registered", Stacks.await(a, "REGISTER,default,2"));
		assertTrue(a.isRegistered() && a.isOnline());
		assertEquals(2, a.getOnlineState());
		assertEquals(2, a.getAccountRegState("", "alice", "", "", false, false));
		assertTrue(b.register());
		Stacks.await(b, "REGISTER,default,2");

		assertTrue(a.call(0, "bob"));
		assertTrue(Stacks.await(b, "INCOMING,1").startsWith("INCOMING,1,alice"));
		b.accept(1);
		Stacks.state(a, 1, 12);
		a.hangup();
		// After A hangs up, B's line must reach status 15 within about 5 s.
		Stacks.state(b, 1, 15);

		assertTrue(a.unregister());
		assertEquals(0, a.getRegisteredState());
		a.stop(false);
		b.stop(false);
	}

	@Test
	public void wrongPasswordFails() throws Exception
	{
		SipStack c = Stacks.stack("carol", server, "wrong");
		assertTrue(c.register());
		Stacks.await(c, "REGISTER,default,3");
		assertEquals(3, c.getRegisteredState());
		assertEquals("401 Unauthorized", c.getRegFailReason(true));
		assertEquals(0, c.getOnlineState());
		c.stop(false);
	}

	@Test
	public void md5AndNamedAccounts() throws Exception
	{
		SipStack d = Stacks.stack("dave", server, "");
		assertTrue(d.setCredentialsMd5(server, "dave", "dave", Common.md5("dave:127.0.0.1:secret")));
		assertTrue(d.register());
		Stacks.await(d, "REGISTER,default,2");
		assertTrue(d.setCredentialsEx(server, "work", "erin", "secret", ""));
		// erin's account is configured but not yet registered, so its state is 0.
		assertEquals(0, d.getAccountRegState(server, "erin", "", "", false, false));
		assertEquals("Not registered", d.getAccountRegStateString(server, "", "work", "", false, false));
		assertTrue(d.registerEx("work"));
		Stacks.await(d, "REGISTER,work,2");
		assertEquals("Registered", d.getAccountRegStateString("", "", "work", "", false, true));
		Stacks.await(d, "REGISTER,work,2");
		d.stop(false);
	}

	@Test
	public void restartAndStopLeaveNoBinding() throws Exception
	{
		SipStack f = Stacks.stack("frank", server, "secret"), g = Stacks.stack("gina", null, null);
		assertTrue(f.register());
		Stacks.await(f, "REGISTER,default,2");
		// A restart must register again, giving a fresh REGISTER event.
		assertTrue(f.restart());
		Stacks.await(f, "REGISTER,default,2");
		f.stop(false);
		// Frank has stopped, so the call through the server must leave gina's line at status 17.
		g.call(0, "sip:frank@" + server);
		Stacks.state(g, 1, 17);
		g.stop(false);
	}
}
