/*
 * Exercises messaging between live stacks: chats both ways, a callee chatting inside a call,
 * presence and BLF subscriptions, a capability query, and contacts and blacklist kept across a
 * restart from the same work directory. Each check waits for an event string through Stacks.await,
 * so events must arrive in the order asserted.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChatTest
{
	@Test
	public void chatBothWays() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null);
		assertTrue(a.sendChat(0, "héllo bob", "sip:bob@" + b.getAddress()));
		// The event reads CHAT, line, sender name, text, and the accented text arrives unchanged.
		assertEquals("CHAT,0,alice,héllo bob", Stacks.await(b, "CHAT"));
		// With an empty second argument, the text sent is taken from the fourth argument.
		assertTrue(b.sendChatEx(0, "", "sip:alice@" + a.getAddress(), "hi alice"));
		assertEquals("CHAT,0,bob,hi alice", Stacks.await(a, "CHAT"));
		assertTrue(a.sendChatComposing(0, "sip:bob@" + b.getAddress()));
		assertEquals("COMPOSING,alice", Stacks.await(b, "COMPOSING"));
		a.stop(false);
		b.stop(false);
	}

	@Test
	public void calleeChatsInDirectCall() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null);
		Stacks.connect(a, b);
		// An empty target on a line in a call sends the chat to that call's peer.
		assertTrue(b.sendChat(1, "hi", ""));
		assertTrue(Stacks.await(a, "CHAT").endsWith(",bob,hi"));
		a.stop(false);
		b.stop(false);
	}

	@Test
	public void presenceBlfCapability() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null), c = Stacks.stack("carol", null, null);
		a.addContact("b");
		a.setContactSip("b", "sip:bob@" + b.getAddress());
		assertTrue(a.checkPresence("sip:bob@" + b.getAddress()));
		// Subscribing reports online first; a later presence change by bob arrives as a second
		// event.
		assertEquals("PRESENCE,bob,online", Stacks.await(a, "PRESENCE"));
		b.setPresenceStatus("away");
		assertEquals("PRESENCE,bob,away", Stacks.await(a, "PRESENCE"));
		assertEquals("away", a.getContactPresence("b"));
		assertTrue(a.checkBlf("sip:bob@" + b.getAddress()));
		// BLF shows terminated while bob is idle, then early and confirmed as carol's call rings
		// and connects.
		assertEquals("BLF,bob,terminated", Stacks.await(a, "BLF"));
		Stacks.connect(c, b);
		assertEquals("BLF,bob,early", Stacks.await(a, "BLF"));
		assertEquals("BLF,bob,confirmed", Stacks.await(a, "BLF"));
		assertTrue(a.unsubscribe());
		assertTrue(a.requestCapability("sip:bob@" + b.getAddress(), ""));
		// The capability answer carries status 200 and a method list that includes SUBSCRIBE.
		assertTrue(Stacks.await(a, "CAPABILITY").matches("CAPABILITY,sip:bob@.*,200,.*SUBSCRIBE.*"));
		a.stop(false);
		b.stop(false);
		c.stop(false);
	}

	@Test
	public void contactsSurviveRestartAndBlacklist() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null);
		String dir = a.getWorkdir();
		a.setContacts("[{\"id\":\"1\",\"name\":\"Bob\"}]");
		a.setContactPhone("1", "555");
		a.setContact("2", "{\"name\":\"Carol\"}");
		assertTrue(a.delContact("2"));
		a.setBlacklist("mallory");
		a.addToBlacklist("bob");
		// Alice is stopped before the reopen so the new stack reads only what was saved in the
		// work directory.
		a.stop(false);
		SipStack t = Stacks.reopen(dir);
		assertEquals("555", t.getContactPhone("1"));
		assertEquals("Bob", t.getContactName("1"));
		// A deleted contact reads back as an empty string.
		assertEquals("", t.getContact("2"));
		assertEquals("mallory,bob", t.getBlacklist());
		t.startStack();
		b.call(0, "sip:alice@" + t.getAddress());
		// Bob is on the blacklist, so his call ends with status 16, and his chat raises no event
		// within the 300 ms wait.
		Stacks.state(b, 1, 16);
		b.sendChat(0, "spam", "sip:alice@" + t.getAddress());
		Thread.sleep(300);
		assertEquals("", t.poll());
		// newUser starts a fresh user whose contact list is the empty JSON array.
		assertTrue(t.newUser("zed"));
		assertEquals("[]", t.getContacts());
		t.stop(false);
		b.stop(false);
	}
}
