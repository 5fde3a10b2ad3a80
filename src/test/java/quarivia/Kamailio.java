/*
 * Starts a kamailio process with stubs/kamailio.cfg listening on a loopback UDP port, and returns
 * it only once it answers SIP. start takes a port number by briefly binding an ephemeral socket,
 * launches the process with all output sent to a log under target, then sends OPTIONS probes until
 * a reply arrives. If the process exits or no reply comes, stop kills the process and its
 * children, and the exception names the log file.
 */
package quarivia;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// Runs the real Kamailio with stubs/kamailio.cfg on a free loopback UDP port.
class Kamailio
{
	int port;
	Process proc;

	static Kamailio start() throws Exception
	{
		Kamailio k = new Kamailio();
		// The port is released before kamailio binds it, so it is free only as long as nothing
		// else grabs it in between.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { k.port = s.getLocalPort(); }
		new File("target").mkdirs();
		k.proc = new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-l", "udp:127.0.0.1:" + k.port, "-DD", "-E")
			.redirectErrorStream(true).redirectOutput(new File("target/kamailio-" + k.port + ".log")).start();
		// The placeholders take the probe socket's port, then the attempt index twice, so each
		// probe is its own transaction; attempt 3 sends branch z9hG4bKk3 and Call-ID k3.
		String opt = "OPTIONS sip:127.0.0.1:" + k.port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:%d;branch=z9hG4bKk%d\r\n"
			+ "From: <sip:t@127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: k%d\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 5\r\nContent-Length: 0\r\n\r\n";
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			s.setSoTimeout(200);
			// At most 50 probes with a 200 ms wait each, so about 10 s, and the loop ends early
			// once the process has exited.
			for (int i = 0; i < 50 && k.proc.isAlive(); i++)
			{
				byte[] b = String.format(opt, s.getLocalPort(), i, i).getBytes();
				s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), k.port));
				// Any reply means kamailio is ready; its content is not checked.
				try { s.receive(new DatagramPacket(new byte[4096], 4096)); return k; }
				catch (java.net.SocketTimeoutException e) { }
			}
		}
		k.stop();
		throw new IllegalStateException("kamailio did not start, see target/kamailio-" + k.port + ".log");
	}

	void stop()
	{
		if (proc == null) return;
		// Destroying the Process handle stops only that process, so its child processes are
		// destroyed first.
		proc.descendants().forEach(ProcessHandle::destroy);
		proc.destroy();
		try { proc.waitFor(); } catch (InterruptedException e) { }
	}
}
