package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;
import quarivia.stubs.HttpStub;

public class WebTest
{
	@Test
	public void files() throws Exception
	{
		SipStack s = Stacks.stack(null, null, null);
		assertTrue(s.saveFile("notes/a.txt", "grüße"));
		assertEquals("grüße", s.loadFile("notes/a.txt"));
		assertTrue(s.saveFileRaw("raw.bin", "\u00ff\u0001"));
		assertArrayEquals(new byte[] { -1, 1 }, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(s.getWorkdir(), "raw.bin")));
		assertEquals("", s.loadFile("missing.txt"));
		assertTrue(s.getAltWorkdir().endsWith("quarivia"));
		assertTrue(new java.io.File(s.getBindir()).exists());
		s.stop(false);
	}

	@Test
	public void httpThroughWebApi() throws Exception
	{
		HttpStub web = HttpStub.start();
		SipStack s = Stacks.stack(null, null, null);
		s.setParameter("httpapi", "http://127.0.0.1:" + web.port());
		assertTrue(s.httpPost("/api/item", "{\"a\":1}"));
		assertEquals("{\"a\":1}", s.httpGet("/api/item"));
		assertEquals("", s.httpGet("/api/none"));
		assertFalse(s.httpKeepAlive());
		s.httpPost("/", "up");
		assertTrue(s.httpKeepAlive());
		assertEquals("{\"a\":1}", s.httpRequest("/api/item", ""));
		assertTrue(s.saveFileRemote("copy.json", "http://127.0.0.1:" + web.port() + "/api/item"));
		assertEquals("{\"a\":1}", s.loadFile("copy.json"));
		assertTrue(s.loadFileRemote("/api/item"));
		assertEquals("HTTP,/api/item,{\"a\":1}", Stacks.await(s, "HTTP"));
		s.stop(false);
		web.stop();
	}

	@Test
	public void nonAsciiRoundTrip() throws Exception
	{
		HttpStub web = HttpStub.start();
		SipStack s = Stacks.stack(null, null, null);
		s.setParameter("httpapi", "http://127.0.0.1:" + web.port());
		String json = "{\"name\":\"Zoë Ñúñez\"}";
		assertTrue(s.httpPost("/api/p", json));
		assertEquals(json, web.get("/api/p"));
		assertEquals(json, s.httpGet("/api/p"));
		assertEquals(json, s.loadFileRemoteSync("/api/p"));
		assertTrue(s.saveFileRemote("p.json", "/api/p"));
		assertEquals(json, s.loadFile("p.json"));
		s.stop(false);
		web.stop();
	}

	@Test
	public void pushTokenAndGateway() throws Exception
	{
		Kamailio k = Kamailio.start();
		HttpStub gw = HttpStub.start();
		String server = "127.0.0.1:" + k.port;
		try
		{
			SipStack s = Stacks.stack("pia", server, "secret");
			assertTrue(s.setPushNotifications(2, "tok-123", "org.example.app;", ""));
			assertEquals(2, s.getPushNotificationsEx(false));
			Stacks.await(s, "REGISTER,default,2");
			assertTrue(s.getLastRecSipMessage("200").contains("pn-prid=tok-123;pn-param=org.example.app"));
			assertEquals(2, s.getPushNotifications());

			assertTrue(s.setPushNotifications(0, "", "", ""));
			assertTrue(s.setPushNotifications(1, "", "", "http://127.0.0.1:" + gw.port() + "/push"));
			assertEquals(2, s.stack.common.getRegMode());
			Stacks.await(s, "REGISTER,gateway,2");
			assertTrue(gw.get("/push").contains("token=tok-123"));
			assertEquals(3, s.getPushNotifications());
			s.setPushNotifications(0, "", "", "");
			s.stop(false);
			assertTrue(s.setPushNotifications(2, "tok-456", "", ""));
			assertEquals(2, s.getPushNotificationsEx(false));
			s.setPushNotifications(0, "", "", "");
		}
		finally
		{
			Common.fcmClientId = Common.fcmGateway = Common.packageName = "";
			k.stop();
			gw.stop();
		}
	}

	@Test
	public void deviceAndRating() throws Exception
	{
		SipStack a = Stacks.stack(null, null, null), b = Stacks.stack(null, null, null);
		String id = a.getDeviceId();
		assertEquals(36, id.length());
		assertEquals(id, a.getDeviceId());
		assertTrue(a.getMac().matches("|([0-9a-f]{2}:)+[0-9a-f]{2}"));
		a.setParameterInt("ratingcalls", 1);
		assertFalse(a.needRatingRequest());
		Stacks.connect(a, b);
		assertTrue(a.needRatingRequest());
		assertFalse(a.needRatingRequest());
		a.stop(false);
		b.stop(false);
	}
}
