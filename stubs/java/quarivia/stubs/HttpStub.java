package quarivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stands in for the provider's web API, push gateway and upload target: POST/PUT store the body
// under the request path (with query), GET returns it (404 when nothing is stored there).
public class HttpStub
{
	private final HttpServer server;
	private final Map<String, byte[]> store = new ConcurrentHashMap<>();

	private HttpStub() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static HttpStub start()
	{
		try { return new HttpStub(); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	private void handle(HttpExchange ex) throws java.io.IOException
	{
		String path = ex.getRequestURI().toString();
		String m = ex.getRequestMethod();
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		if (m.equals("POST") || m.equals("PUT")) store.put(path, body);
		else
		{
			body = store.get(path);
			if (body == null) { code = 404; body = new byte[0]; }
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public int port() { return server.getAddress().getPort(); }

	public String get(String path)
	{
		byte[] b = store.get(path);
		return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	public void stop() { server.stop(0); }
}
