/*
 * Checks parsing of a 180 response that uses compact header names, a quoted display name
 * containing a comma, a two-entry Record-Route, a folded Subject and a body. It also checks the
 * static host, user and URI helpers and that non-SIP text parses to null.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SipMessageTest
{
	@Test
	public void parsesWhatPeersSend()
	{
		SipMessage m = SipMessage.parse("SIP/2.0 180 Ringing\r\nv: SIP/2.0/UDP h;branch=z9hG4bK1\r\nf: \"A, B\" <sip:a@h>;tag=9\r\n"
			+ "Record-Route: <sip:p1;lr>, <sip:p2;lr>\r\nSubject: one\r\n two\r\ni: c1\r\nCSeq: 7 INVITE\r\nl: 2\r\n\r\nok");
		assertEquals(180, m.code);
		assertEquals("z9hG4bK1", m.branch());
		assertEquals("9", m.tag("From"));
		assertEquals("A, B", SipMessage.displayOf(m.get("From")));
		assertEquals(java.util.Arrays.asList("<sip:p1;lr>", "<sip:p2;lr>"), m.getAll("Record-Route"));
		// The lowercase name still finds Subject, and the continuation line is joined with one
		// space.
		assertEquals("one two", m.get("subject"));
		assertEquals("INVITE", m.cseqMethod());
		assertEquals("ok", m.body);
		assertTrue(m.toString().contains("Content-Length: 2\r\n\r\nok"));
		assertNull(SipMessage.parse("hello world"));
		assertEquals("h.example:5060", SipMessage.hostOf("sip:bob@h.example;transport=udp"));
		assertEquals("bob", SipMessage.userOf(SipMessage.uriOf("Bob <sips:bob@h:5061>;tag=1")));
	}
}
