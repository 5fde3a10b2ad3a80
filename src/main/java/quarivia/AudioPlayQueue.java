/*
 * Runs a worker thread that passes queued packets, in arrival order, to the connection's
 * decodeAndPlay. Producers call addPacket, which appends under the list's monitor and notifies.
 * The run loop blocks in take until a packet arrives or the queue is stopped. requestClear and
 * skipNextPacket only set flags: the loop checks them each pass, so a clear empties the list and a
 * pending skip or clear discards the packet just taken. stopQueue sets the stopped flag and wakes
 * any waiter so the loop can exit.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {

    /**
     * Shared by producer threads and the run loop; every wait and notify uses this list as the
     * monitor.
     */
    public List /* of Packet */ packets = null;
    /**
     * Set by stopQueue. It ends the run loop, makes take return instead of waiting, and makes
     * playPacket refuse further packets.
     */
    boolean stopped = false;
    Phone client = null;
    boolean running = false;
    Connection connection = null;
    int queueId = 0;
    /**
     * Read at the top of each loop pass. If it is still set after take returns, the packet that
     * take returned is also discarded.
     */
    boolean clearRequested = false;
    /**
     * One-shot: the next packet the loop takes is discarded and the flag cleared.
     */
    boolean skipNext = false;

    public AudioPlayQueue(Connection connection) {
        this.connection = connection;
        client = this.connection.phone;
        packets = Collections.synchronizedList(new LinkedList());
        queueId++;
        client.log(5, "EVENT, create new audio queue " + Phone.intStr(queueId));
    }

    public void stopQueue() {
        try {
            stopped = true;
            // take waits with no timeout, so this notify is what lets a blocked loop see the stop
            // flag.
            wakeWaiters();
        } catch (Throwable e) {}
    }

    public void requestClear() {
        try {
            clearRequested = true;
            wakeWaiters();
        } catch (Throwable e) {}
    }

    public void skipNextPacket() {
        skipNext = true;
    }

    public int size() {
        try {
            return packets.size();
        } catch (Throwable e) {}
        // Reports one packet if the size lookup throws.
        return 1;
    }

    public void wakeWaiters() {
        try {
            if (packets == null) {
		return;
            }
            synchronized (packets) {
                packets.notifyAll();
            }
        } catch (Throwable e) {}
    }

    boolean playPacket(Packet packet) {
        try {
            if (connection == null || stopped) {
                return false;
            }
            long sendStartTime = Phone.now();
            boolean sent = connection.decodeAndPlay(packet.data, packet.length, packet.payloadType, packet.sequence, packet.timestamp, packet.flag);
            // The slow-call warning is only checked above log level 3, and only fires for calls
            // over 800 ms.
            if (client.logLevel > 3) {
                if (Phone.now() - sendStartTime > 800) {
                    client.log(4, "WARNING, AudioPlayQueue send took " + Phone.longStr(Phone.now() - sendStartTime) + " msec for " + Phone.intStr(packet.length) + " bytes");
                }
            }
            return sent;
        } catch (Throwable e) {
            client.logError(3, "AudioPlayQueuePlay", e);
        }
        return false;
    }

    public boolean addPacket(Packet packet) {
        if (packets == null) {
	    return false;
        }
        synchronized (packets) {
            packets.add(packet);
            packets.notifyAll();
        }
        return true;
    }

    public Packet take() {
        try {
            if (packets == null) {
		return null;
            }
            synchronized (packets) {
                // Rechecks after each wake-up, so a notify with nothing added and no stop just
                // waits again; returns null when stopped with the list empty.
                while (packets != null && packets.isEmpty() && !stopped) {
                    // no packets, wait for some
                    packets.wait();
                } // while
                Packet retval = null;
                if (packets != null && !packets.isEmpty()) {
                    retval = (Packet)packets.remove(0);
                }
                return retval;
            }
        } catch (Throwable e) {
            if (!client.shuttingDown) {
                client.logError(3, "AudioPlayQueueGetData", e);
            }
        }
        return null;
    }

    @Override
    public void run() {
        try {
            int stage = 0;
            client.registerThread("AudioPlayQueue");
            client.log(5, "EVENT, start audio playback queue");
            ThreadSetup.prepare();
            int warnlevel = 0;
            client.trace("playerqueue1");
            running = true;

            while (!stopped) {
                stage = 2;
                try {
                    stage = 17;
                    if (clearRequested) {
                        // clear queue requested
                        clearRequested = false;
                        stage = 101;
                        if (!packets.isEmpty()) {
                            // lock mutex before check/del packets queue
                            stage = 102;
                            synchronized (packets) {
                                packets.clear();
                            }
                        }
                        // ok, now wait for new entries
                        if (stopped) {
			    break;
                        }
                    }
                    // thread has a packet to send
                    Packet send = take();
                    stage = 18;
                    // A clear requested while take was blocked also discards the packet that take
                    // returned.
                    if (skipNext || clearRequested) {
                        // drop next packet
                        send = null;
                        skipNext = false;
                    }

                    // send the packet if we still have one
                    if (send != null) {
                        // if stopped, it's possible that connection is already gone
                        if (stopped) {
			    break;
                        }

                        // warnlevel latches at 3, so the state trace is taken at most once per
                        // thread: the first time a packet goes out while the line state is at
                        // least 12 and below 15.
                        if (warnlevel < 3) {
                            if (connection != null && connection.line != null && connection.line.state >= 12 && connection.line.state < 15) {
                                warnlevel = 3;
                                stage = 104;
                                client.traceState("playerqueue2");
                            }
                        }
                        stage = 19;
                        playPacket(send);
                    }
                    stage = 20;
                } catch (Throwable e) {
                    client.logError(3, "AudioPlayQueuethread " + Phone.intStr(stage), e);
                    if (!stopped) {
                        Phone.sleepMs(20);
                    }
                }
            }
            if (!client.shuttingDown) {
                client.log(5, "EVENT, stop audio playback queue " + Phone.intStr(queueId));
            }
            // The loop only exits once stopped is set; this call wakes any other thread still
            // waiting in take.
            stopQueue();
        } catch (Throwable e) {
            Phone.logFatal("FATALCATCH: gh45fff");
        }
        // Cleared here even when the body ended in the fatal catch.
        running = false;
    }
}
