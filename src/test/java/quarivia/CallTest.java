/*
 * Runs live SipStack instances against each other through the Stacks helpers: one stack calls
 * another's address, and each step waits for a polled event string or a line status number before
 * the next action. The order of the await and state calls keeps the two sides in step. Line
 * numbers start at 1, and the status numbers checked here include 1 calling, 2 ringing, 3
 * incoming, 12 speaking, 13 held, 14 conference, 15 ended and 16 rejected or busy. Each test stops
 * every stack it started.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class CallTest
{
	@Test
	public void callStatusAndSipAccess() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null);
		a.setParameter("displayname", "Alice A");
		assertTrue(a.setSipHeader(0, "X-Tenant: blue"));
		assertTrue(a.call(0, "sip:bob@" + b.getAddress()));
		assertEquals("STATUS,1,1,Calling,bob", Stacks.await(a, "STATUS,1,1"));
		assertEquals("INCOMING,1,alice,Alice A", Stacks.await(b, "INCOMING,1"));
		assertEquals("Alice A", b.getCallerIdEx(1, 1));
		assertEquals("blue", b.getSipHeader(1, "X-Tenant"));
		assertTrue(b.getLastRecInvite().startsWith("INVITE sip:bob@"));
		assertEquals(1, b.isInCall());
		// The callee accepts only after the caller has seen Ringing, so the caller receives a
		// provisional response before the final one.
		Stacks.await(a, "STATUS,1,2,Ringing");
		assertTrue(b.acceptStrict(1));
		Stacks.await(a, "STATUS,1,12,Speaking,bob");
		assertTrue(a.peerIsSameVendor(1) && b.hasCallInSpeaking());
		// isInCall reports 2 once the call is speaking, where the ringing callee reported 1.
		assertEquals(2, a.isInCall());
		String callId = a.lineToCallId(1);
		assertEquals(1, b.callIdToLine(callId));
		assertTrue(a.getSipMessage(1, 1, 0).startsWith("ACK"));
		assertEquals("Speaking bob", a.getStatusTextFor(1, 12));
		// Maps SIP response codes to status ids: 180 to 2, 183 to 4, 200 to 12, 486 to 16 and 404
		// to 17.
		assertArrayEquals(new int[] { 2, 4, 12, 16, 17 }, java.util.stream.IntStream.of(180, 183, 200, 486, 404).map(a::getStatusId).toArray());
		a.sendInfo(1, "hello");
		assertEquals("INFO,1,hello", Stacks.await(b, "INFO"));
		b.setParameterInt("dtmfmode", 1);
		b.sendDtmf(1, "5");
		assertEquals("DTMF,1,5", Stacks.await(a, "DTMF"));
		assertTrue(a.hangup());
		// The disconnect reason and call details are read only after bob's line reports 15, the
		// ended status.
		Stacks.state(b, 1, 15);
		assertTrue(b.getLastCallDetails().startsWith("alice,in,"));
		assertEquals("BYE", b.getDiscReasonText(callId));
		a.stop(false);
		b.stop(false);
	}

	@Test
	public void cancelRejectBusy() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack(null, null, null);
		// Bob is restarted with a single line so that a second incoming call finds no free line.
		b.stop(false);
		b.setParameterInt("linecount", 1);
		b.startStack();
		a.call(0, "sip:b@" + b.getAddress());
		Stacks.state(b, 1, 3);
		a.hangup();
		Stacks.state(b, 1, 15);
		assertEquals("Cancelled", b.getDiscReasonText(b.lineToCallId(1)));
		assertFalse(a.call(0, ""));
		assertEquals(15, a.getLineStatus(1));

		a.callEx(0, "sip:b@" + b.getAddress(), 2);
		Stacks.state(b, 1, 3);
		assertTrue(b.reject(1));
		Stacks.state(a, 2, 16);

		Stacks.connect(a, b);
		assertTrue(a.callEx(0, "sip:b@" + b.getAddress(), 2));
		Stacks.state(a, 2, 16);
		assertTrue(a.getLineDetails(2).contains("486 Busy Here"));
		a.stop(false);
		b.stop(false);
	}

	@Test
	public void forwardedCallIsFollowed() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null), c = Stacks.stack("carol", null, null);
		a.call(0, "sip:bob@" + b.getAddress());
		Stacks.state(b, 1, 3);
		assertTrue(b.forwardCall(1, "sip:carol@" + c.getAddress()));
		Stacks.await(c, "INCOMING,1,alice");
		c.accept(1);
		Stacks.state(a, 1, 12);
		a.stop(false);
		b.stop(false);
		c.stop(false);
	}

	@Test
	public void holdTransferConference() throws Exception
	{
		SipStack a = Stacks.stack("alice", null, null), b = Stacks.stack("bob", null, null), c = Stacks.stack("carol", null, null);
		Stacks.connect(a, b);
		assertTrue(a.hold(1, true));
		Stacks.state(a, 1, 13);
		assertEquals(1, a.isOnHold(1));
		// holdChange toggles the held line back to speaking.
		assertTrue(a.holdChange(1));
		Stacks.state(a, 1, 12);

		assertTrue(a.transfer(1, "sip:carol@" + c.getAddress()));
		assertTrue(Stacks.await(b, "TRANSFER,1,sip:carol@").length() > 0);
		Stacks.await(c, "INCOMING,1,bob");
		c.accept(1);
		Stacks.state(b, 2, 12);
		Stacks.state(a, 1, 15);
		Stacks.state(b, 1, 15);

		Stacks.connect(a, b);
		assertTrue(a.conferenceEx(1, "sip:carol@" + c.getAddress(), true));
		Stacks.await(c, "INCOMING,2");
		c.accept(2);
		Stacks.state(a, 2, 14);
		Stacks.state(a, 1, 14);
		a.stop(false);
		b.stop(false);
		c.stop(false);
	}

	@Test
	public void targets() throws Exception
	{
		SipStack a = Stacks.stack("alice", "127.0.0.1:9", "x");
		a.call(0, "bob");
		assertTrue(a.getLastSentInvite().startsWith("INVITE sip:bob@127.0.0.1:9 SIP/2.0"));
		a.callEx(0, "carol@localhost:7", 2);
		assertTrue(a.getLastSentInvite().startsWith("INVITE sip:carol@localhost:7 SIP/2.0"));
		// callEx refuses this bare name, and checkVoicemail fails until voicemailnum is set.
		assertFalse(a.callEx(0, "dave", 2));
		assertFalse(a.checkVoicemail(3));
		a.setParameter("voicemailnum", "*97");
		assertTrue(a.checkVoicemail(3));
		assertTrue(a.getLastSentInvite().startsWith("INVITE sip:*97@127.0.0.1:9 SIP/2.0"));
		a.stop(false);
	}
}
