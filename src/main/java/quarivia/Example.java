package quarivia;

// Example app: registers, optionally calls a target, prints events for 10 s, then hangs up.
// Usage: Example server user password localport [target]
public class Example
{
	public static void main (String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.out.println ("usage: Example server user password localport [target]");
			return;
		}
		SipStack s = new SipStack();
		s.init();
		s.setParameter ("serveraddress", args[0]);
		s.setParameter ("username", args[1]);
		s.setParameter ("password", args[2]);
		s.setParameterInt ("localport", Integer.parseInt (args[3]));
		s.start();
		if (args.length > 4) s.call (0, args[4]);

		// Polls every 200 ms for 10 s on this thread and prints whatever events came in.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			String events = s.poll();
			if (events != null && events.length() > 0) System.out.println (events);
			Thread.sleep (200);
		}
		s.hangup();
		s.stop (false);
	}
}
