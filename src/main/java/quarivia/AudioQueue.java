/*
 * Runs a worker thread that passes queued packets, one at a time and in arrival order, to one of
 * five processing steps chosen by its type: decode-and-play or raw output on a Connection, or
 * preprocess, encode or send on a Stream. Producers call addPacket, which keeps a smoothed packet
 * size and a congestion score and drops packets from the head once the list grows past fractions
 * of the client's maxQueueSize. The run loop pulls with takePacket, which polls in 2 ms waits and
 * records when the list was last empty. clearAll and dropOne only set flags that the loop acts on,
 * and size reports fewer packets while a drop is pending. Timing statistics are gathered only at
 * log level 5 or above, and updateStats copies them into the client's per-type averages.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue extends Thread {

    public List /* of Packet */ packets = null;
    boolean stopped = false;
    Phone client = null;
    boolean running = false;
    Connection connection = null;
    Stream stream = null;
    /**
     * Static and shared by all instances, with no locking. Each constructor increments it and
     * copies the result into queueId, so ids start at 1.
     */
    static int queueCount = 0;
    int queueId = 0;

    // audioqueue types: play decode, play IO, rec preprocess, rec encode, rec send
    int type = 0;
    public static final int TYPE_PLAY_DECODE = 0;
    public static final int TYPE_PLAY_IO = 1;
    public static final int TYPE_REC_PREPROCESS = 2;
    public static final int TYPE_REC_ENCODE = 3;
    public static final int TYPE_REC_SEND = 4;
    /**
     * Number of types; sizes the client's queueAvgTimes array.
     */
    public static final int TYPE_COUNT = 5;

    /**
     * Set by clearAll. While it is set, size reports 0, and the next loop pass empties the list.
     */
    boolean clearing = false;
    /**
     * Set by dropOne, or by a clear that finds the list empty; the next loop pass discards packets
     * and resets it.
     */
    boolean dropping = false;
    /**
     * Read by recentlyDropped; 0 means no clear or drop has happened yet.
     */
    long lastDropTime = 0;

    // statistics gathered in sendPacket(): packet count, packet length, send time
    long statsCount = 0;
    long statsSizeSum = 0;
    long statsTimeSum = 0;
    long sendStartTime = 0;
    long sendDuration = 0;
    /**
     * Smoothed packet length kept by addPacket; packetSize falls back to it when no send
     * statistics exist.
     */
    int avgPacketSize = 64; // default packet size
    boolean sizeInitialized = false;

    /**
     * Last time takePacket found the list empty, 0 until then; a recent value softens overflow
     * handling in addPacket.
     */
    long emptySince = 0;
    /**
     * Counts overflows in addPacket; a higher level drops a larger share of the list.
     */
    int overflowLevel = 0;
    /**
     * Score raised in addPacket while the list holds more than a third of maxQueueSize; above 200
     * it triggers a single-packet drop.
     */
    int congestion = 0;
    public int warnLevel = 0;


    public AudioQueue(Connection connection, Stream stream, int type) {
        try {
            this.type = type;

            // The client comes from the connection when one is given, otherwise from the stream;
            // with both given, stream stays null.
            if (connection != null) {
                this.connection = connection;
                this.client = this.connection.phone;
            } else if (stream != null) {
                this.stream = stream;
                this.client = this.stream.phone;
            } else if (this.client.logLevel >= 5) {
                log(5, "WARNING, invalid AudioQueue ctor call");
            }

            // The list is synchronized, but the compound steps elsewhere still lock it explicitly
            // so that check and change happen together.
            packets = Collections.synchronizedList(new LinkedList());
            queueCount++;
            queueId = queueCount;

            if (this.client.logLevel >= 5) {
                log(5, "EVENT, create new audio queue " + Phone.intStr(queueId));
            }


        } catch (Throwable e) {
            Phone.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    // ctor to create test-queues
    public AudioQueue(Phone client, int type) {
        try {
            this.type = type;
            this.client = client;

            packets = Collections.synchronizedList(new LinkedList());
            queueCount++;
            queueId = queueCount;

            if (this.client.logLevel >= 5) {
                log(5, "EVENT, create new audio queue " + Phone.intStr(queueId));
            }
        } catch (Throwable e) {
            Phone.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    void log(int logLevel, String msg) {
        // verbosity: important
        if (client == null) {
            return;
        }
        // Levels 0 and 1 always pass; higher levels pass only if they do not exceed
        // client.logLevel.
        if (logLevel > 1 && logLevel > client.logLevel) {
            return; //return if not important and if above minloglevel
        }
        // verbosity: small enough
        if (logLevel >= 2 || client.logLevel > 5) {
            // above normal log level, stream adds second info (ID, queuesize, ...)
            if (client.logLevel >= 5) {
                // check if connection or stream are ready
                if (connection != null) {
                    // size and packetSize lock the list again; this is fine when called from
                    // inside addPacket's lock, because Java monitors are reentrant.
                    connection.log(logLevel, msg + " [audioqueue " + queueName() + " packetcount: " + Phone.intStr(size()) + " packetsize: " + Phone.intStr(packetSize()) + "]");
                } else if (stream != null) {
                    stream.log(logLevel, msg + " [audioqueue " + queueName() + " packetcount: " + Phone.intStr(size()) + " packetsize: " + Phone.intStr(packetSize()) + "]");
                } else {
                    client.log(logLevel, msg + " [audioqueue " + queueName() + " packetcount: " + Phone.intStr(size()) + " packetsize: " + Phone.intStr(packetSize()) + "]");
                }
                return;
            } else {
                client.log(logLevel, msg + " [audioqueue " + queueName() + " packetcount: " + Phone.intStr(size()) + " packetsize: " + Phone.intStr(packetSize()) + "]");
                return;
            }
        } else {
            client.log(logLevel, msg);
            return;
        }
    }

    public static String typeName(int type) {
        // audioqueue types: play decode, play IO, rec preprocess, rec encode, rec send
        switch (type) {
            case TYPE_PLAY_DECODE:
                return "PlayDecode";
            case TYPE_PLAY_IO:
                return "PlayIO";
            case TYPE_REC_PREPROCESS:
                return "RecPreprocess";
            case TYPE_REC_ENCODE:
                return "RecEncode";
            case TYPE_REC_SEND:
                return "RecSend";
            default:
                return "Unknown";
        }
    }

    String queueName() {
        return typeName(type);
    }

    public void updateStats() {
        try {
            // Send statistics are only gathered at log level 5 or above, so below that this does
            // nothing.
            if (client.logLevel >= 5) {
                if (statsCount > 0) {
                    // update statistics
                    if (client.queueAvgTimes == null) {
                        // Created lazily and shared by all queues of this client; -1 marks a type
                        // with no average yet.
                        client.queueAvgTimes = new int[TYPE_COUNT];
                        for (int i = 0; i < TYPE_COUNT; i++) {
                            client.queueAvgTimes[i] = -1;
                        }
                    }
                    // Mean send time in ms since the last reset; for example, three packets taking
                    // 2, 4 and 6 ms store 4.
                    client.queueAvgTimes[type] = (int)(statsTimeSum / statsCount);

                    if (client.logLevel >= 5) {
                        log(5, "EVENT, audio queue stats avglength: " + Phone.longStr(statsSizeSum / statsCount) + " avgtime: " + Phone.longStr(statsTimeSum / statsCount) + " allpackets: " + Phone.longStr(statsCount));
                    }

                    // reset statistic counters
                    statsCount = 0;
                    statsSizeSum = 0;
                    statsTimeSum = 0;
                }
            }
        } catch (Throwable e) { // ignore errors in statistics function
        }
    }

    public void stopQueue() {
        try {
            // Statistics are flushed only on the first stop call.
            if (!stopped) {
                updateStats();
            }
            stopped = true;
            wakeWaiters();
        } catch (Throwable e) {
        }
    }

    public void clearAll(int from) {
        try {
            if (client.logLevel >= 9) {
                log(9, "EVENT, audio queue clear all a from: " + Phone.intStr(from));
            }
            // Only sets flags; the run loop does the clearing, so packets stay in the list until
            // its next pass, while size already reports 0.
            clearing = true;
            lastDropTime = Phone.now();
            wakeWaiters();
        } catch (Throwable e) {
        }
    }

    public void dropOne(int from) {
        if (client.logLevel >= 9) {
            log(9, "EVENT, audio queue dropp a from: " + Phone.intStr(from));
        }
        // Removes nothing itself; the next loop pass discards the packet it takes, plus up to two
        // more.
        dropping = true;
        lastDropTime = Phone.now();
    }

    public boolean recentlyDropped() {
        if (lastDropTime == 0) {
            return false;
        }
        // True for 100 ms after a clear or drop. A negative difference, from a clock that went
        // backwards, counts as not recent.
        if (Phone.now() - lastDropTime < 100 && Phone.now() - lastDropTime >= 0) {
            return true;
        }
        return false;
    }

    public int size() {
        try {
            if (clearing) {
                return 0;
            }

            int i = packets.size();

            // Example while dropping: 5 packets report 3 (5 to 4 to 3, and 3 is not above 3), 8
            // report 5, and 1 reports 0.
            if (dropping && i > 0) {
                // report fewer packets while dropping
                i--;
                if (i > 0) {
                    i--;
                }
                if (i > 3) {
                    i--;
                }
            }
            return i;
        } catch (Throwable e) {
        }
        // Reports one packet if the size lookup throws.
        return 1;
    }

    public int bufferedBytes() {
        // Built on the reported size, so the estimate shrinks while a clear or drop is pending.
        return size() * packetSize();
    }

    public int packetSize() {
        // return avg packetsize
        try {
            int psize = 0;
            // Mean length of packets counted in sendPacket (10 bytes or more, at log level 5 or
            // above); otherwise the smoothed size from addPacket.
            if (statsCount > 0) {
                psize = (int)(statsSizeSum / statsCount);
            }

            if (psize < 1) {
                psize = avgPacketSize;
            }

            return psize;
        } catch (Throwable e) {
        }
        return avgPacketSize; // return default value
    }

    public void wakeWaiters() {
        try {
            if (packets == null) {
		return;
            }
            synchronized (packets) {
                packets.notifyAll();
            }
        } catch (Throwable e) {
            // last option, send a special packet, containing a stopped message
            try {
                Packet sp = new Packet();
                // Sentinel with no data; takePacket consumes it and returns null, which wakes the
                // loop without sending anything.
                sp.flag = 98222;
                addPacket(sp);
            } catch (Throwable ee) {
            }
        }
    }

    boolean sendPacket(Packet packet) {
        try {
            if (stopped) {
                return false;
            }

            sendStartTime = Phone.now();
            // Stays true for the types whose call returns nothing, and for an unknown type.
            boolean sent = true;

            // send data
            switch (type) {
                case TYPE_PLAY_DECODE:
                    if (connection == null) {
                        return false;
                    }
                    sent = connection.decodeAndPlay(packet.data, packet.length, packet.payloadType, packet.sequence, packet.timestamp, packet.flag);
                    break;

                case TYPE_PLAY_IO:
                    if (connection == null) {
                        return false;
                    }
                    connection.playOutput(packet.data, packet.length, packet.flag);
                    break;

                case TYPE_REC_PREPROCESS:
                    if (stream == null) {
                        return false;
                    }
                    stream.preprocess(packet.data, packet.length);
                    break;

                case TYPE_REC_ENCODE:
                    if (stream == null) {
                        return false;
                    }
                    stream.encode(packet.data, packet.length);
                    break;

                case TYPE_REC_SEND:
                    if (stream == null) {
                        return false;
                    }
                    stream.send(packet.data, packet.length);
                    break;

                default:
                    log(3, "WARNING, invalid audioqueue type " + Phone.intStr(type));
                    break;
            }

            if (client.logLevel >= 5) {
                // gather statistics, ignore small packets
                sendDuration = Phone.now() - sendStartTime;
                if (sendDuration > 800) {
                    log(3, "WARNING, AudioQueue send took " + Phone.longStr(sendDuration) + " msec for " + Phone.intStr(packet.length) + " bytes");
                }

                // Packets shorter than 10 bytes are kept out of the averages.
                if (packet.length >= 10) {
                    statsSizeSum += packet.length;
                    statsCount++;
                    statsTimeSum += sendDuration;
                }
            }

            return sent;
        } catch (Throwable e) {
            client.logError(3, "AudioQueueProcess", e);
        }
        return false;
    }

    public boolean addPacket(Packet packet) {
        try {
            if (packets == null) {
                return false;
            }
            if (packet == null) {
                return false;
            }

            // The first non-empty packet sets the average directly. After that each packet weighs
            // one fifth: with an average of 160, an 80-byte packet gives (640+80)/5 = 144. This
            // update runs outside the list lock.
            if (packet.length > 0) {
                // calc packetSize average
                if (!sizeInitialized) {
                    avgPacketSize = packet.length;
                    sizeInitialized = true;
                } else {
                    avgPacketSize = ((avgPacketSize * 4) + packet.length) / 5;
                }
            }

            synchronized (packets) {
                int psize = packets.size();

                // Example with maxQueueSize 30: 11 packets (33 > 30) add 1 to congestion; 16
                // packets (48 and 32, both > 30) add 3; 31 packets also overflow.
                if (psize * 3 > client.maxQueueSize) {
                    congestion++;
                    if (psize * 2 > client.maxQueueSize) {
                        // large congestion, more than 50%
                        congestion += 2;
                        // large congestion, more than 100%
                        if (psize > client.maxQueueSize) {
                            // we have an overflow
                            try {
                                // Recent emptiness lowers the level before it is raised: empty
                                // within 10 s resets it to 0; 10 to 30 s caps it at 3 and
                                // subtracts 1; 30 to 60 s subtracts 1. Example: level 5, empty 15
                                // s ago, gives 3, then 2, then 3 after the increment.
                                if (overflowLevel > 0 && emptySince != 0) {
                                    if (Phone.now() - emptySince < 10 * 1000) {
                                        // empty <10 sec, reset overflow level
                                        overflowLevel = 0;
                                    } else if (Phone.now() - emptySince < 30 * 1000) {
                                        if (overflowLevel > 3) {
                                            // empty 10-30 sec, limit overflow level
                                            overflowLevel = 3;
                                        }
                                        overflowLevel--;
                                    } else if (Phone.now() - emptySince < 60 * 1000) {
                                        overflowLevel--;
                                    }
                                }
                                overflowLevel++;

                                // 150 is below the 200 threshold checked just after, so an
                                // overflow does not also trigger the single-packet drop.
                                congestion = 150;

                                int drop = 1;
                                // Level above 2 with no empty list in over 40 s (or never) drops
                                // two thirds; level above 1 with over 20 s drops half; otherwise a
                                // third. Example: 31 packets at level 1 drop 10.
                                if (overflowLevel > 2 && (emptySince == 0 || Phone.now() - emptySince > 40 * 1000)) {
                                    // throw off 2/3 of the queue
                                    drop = (psize * 2) / 3;
                                } else if (overflowLevel > 1 && (emptySince == 0 || Phone.now() - emptySince > 20 * 1000)) {
                                    // throw off half
                                    drop = (psize / 2);
                                } else {
                                    // otherwise throw off a third
                                    drop = (psize / 3);
                                }

                                if (client.logLevel >= 3) {
                                    log(3, "WARNING," + queueName() + " queue size overflow " + Phone.intStr(packets.size()) + " (" + Phone.intStr(packetSize()) + "). dropp " + Phone.intStr(drop) + " packets");
                                }
                                // Removing index 0 drops the oldest packets. If the list did not
                                // shrink to the expected count, it is emptied entirely.
                                int remaining = packets.size() - drop;
                                for (int ii = 0; ii < drop; ii++) {
                                    packets.remove(0);
                                }

                                if (packets.size() > remaining) {
                                    if (client.logLevel >= 3) {
                                        log(3, "WARNING," + queueName() + " queue remove failed (" + Phone.intStr(packets.size()) + "/" + Phone.intStr(remaining) + ")");
                                    }
                                    packets.clear(); // cleanup queue
                                }

                            } catch (Throwable e) {
                                client.logError(3, "AudioQueueAddDataOverflow", e);
                                try {
                                    packets.clear();
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    } // if psize * 2 > maxqueuesize
                    // high congestion: drop one packet, at most once in 20 sec after the queue was last empty
                    if (congestion > 200 && (emptySince == 0 || Phone.now() - emptySince > 20 * 1000)) {
                        if (client.logLevel >= 5) {
                            log(5, "EVENT," + queueName() + " queue size is " + Phone.intStr(packets.size()) + " (" + Phone.intStr(packetSize()) + "). dropp one packet on subshigh " + Phone.intStr(congestion));
                        }
                        congestion = 150;
                        try {
                            packets.remove(0);
                        } catch (Throwable ee) {
                        }
                    }
                } else {
                    // size is good, lower congestion
                    if (congestion > 0) {
                        // An empty list resets the score. Under 4 packets it is capped at 100 and
                        // halved. Under a fifth of maxQueueSize it is capped at 160 and lowered by
                        // one. Between a fifth and a third it is left as is.
                        if (psize < 1) {
                            congestion = 0;
                        } else if (psize < 4) {
                            if (congestion > 100) {
                                congestion = 100;
                            }
                            congestion = congestion / 2;
                        } else if (psize < client.maxQueueSize / 5) {
                            if (congestion > 160) {
                                congestion = 160;
                            }
                            congestion--;
                        }
                    }
                }

                // add the packet
                packets.add(packet);
                // tell waiter there's a new packet
                packets.notifyAll();
                return true;
            }
        } catch (Throwable e) {
            client.logError(3, "AudioQueueAddData", e);
        }
        return false;
    }

    public Packet takePacket() {
        try {
            if (packets == null) {
		return null;
            }
            synchronized (packets) {
                // The 2 ms waits let the loop notice the stop flag without a notify; emptySince
                // keeps moving forward while the list stays empty.
                while (packets != null && packets.isEmpty() && !stopped) {

                    emptySince = Phone.now();
                    congestion = 0; // reset congestion while waiting for a packet

                    // no packets, wait for some
                    packets.wait(2);
                } // while
                Packet retval = null;
                if (packets != null && !packets.isEmpty()) {
                    retval = (Packet)packets.remove(0);
                    // The stop sentinel from wakeWaiters is reported as null, the same as an empty
                    // list.
                    if ((retval != null) && (retval.flag == 98222) && (retval.data == null)) {
                        retval = null;
                    }
                }
                return retval;
            }
        } catch (Throwable e) {
            if (!client.shuttingDown) {
                client.logError(3, "AudioQueueGetData", e);
            }
        }
        return null;
    }

    @Override
    public void run() {
        try {
            int stage = 0;
            // The type name is part of the thread name, so each queue type registers under its own
            // name.
            client.registerThread("AudioQueue_" + queueName());
            if (client.logLevel >= 5) {
                log(5, "EVENT, start audio queue");
            }
            ThreadSetup.prepare();
            warnLevel = 0;
            running = true;

            while (!stopped) {
                stage = 2;
                try {


                    stage = 17;
                    // A clear on an empty list becomes a drop, so the first packet to arrive is
                    // discarded.
                    if (clearing) {
                        clearing = false;
                        if (client.logLevel >= 9) {
                            log(9, "EVENT, audio queue clear all b");
                        }
                        stage = 101;
                        if (!packets.isEmpty()) {
                            // lock mutex before check/del packets queue
                            stage = 102;
                            synchronized (packets) {
                                packets.clear();
                            }
                        } else {
                            // clear called before even one packet in queue, drop first packet when it arrives
                            dropping = true;
                        }
                        lastDropTime = Phone.now();

                        // ok, now wait for new entries
                        if (stopped) {
			    break;
                        }
                    }

                    Packet send = takePacket();
                    stage = 18;
                    // Discards the packet just taken, then the head and, if more than 3 remain,
                    // the middle entry. Example: 6 waiting after the take, so the head goes
                    // leaving 5, then index 2 goes leaving 4. dropped counts these together with
                    // the taken packet.
                    if (dropping || clearing) {
                        // make recently dropped time be "now"
                        lastDropTime = Phone.now();
                        // drop queue entries
                        int dropped = 1;
                        send = null;
                        if (!packets.isEmpty()) {
                            // lock mutex before check/del packets queue
                            stage = 102;
                            synchronized (packets) {
				if (packets.size() > 0) {
                                    packets.remove(0);
                                    dropped++;
                                    if (packets.size() > 3) {
                                        packets.remove(packets.size() / 2);
                                        dropped++;
                                    }
                                }
                            }
                        }
                        dropping = false;

                        if (client.logLevel >= 9) {
                            log(9, "EVENT, audio queue dropp b " + Phone.intStr(dropped));
                        }
                    } // if dropping/clearing

                    // send the packet if we still have one
                    if (send != null) {
                        // if stopped, it's possible that connection is already gone
                        if (stopped) {
			    break;
                        }

                        // Latches at 3, so the state trace is taken at most once per thread: the
                        // first time a line state is at least 12 and below 15; the connection's
                        // line is checked before the stream's.
                        if (warnLevel < 3) {
                            if (connection != null && connection.line != null && connection.line.state >= 12 && connection.line.state < 15) {
                                warnLevel = 3;
                                stage = 104;
                                client.traceState("audioqueue2" + queueName());
                            } else if (stream != null && stream.line != null && stream.line.state >= 12 && stream.line.state < 15) {
                                warnLevel = 3;
                                stage = 104;
                                client.traceState("audioqueue3" + queueName());
                            }
                        }

                        stage = 19;
                        sendPacket(send);
                    }
                    stage = 20;
                } catch (Throwable e) {
                    client.logError(3, "AudioQueuethread " + Phone.intStr(stage), e);
                    if (!stopped) {
                        Phone.sleepMs(20);
                    }
                }
            }
            if (!client.shuttingDown) {
                if (client.logLevel >= 5) {
                    log(5, "EVENT, stop audio queue " + Phone.intStr(queueId));
                }
            }
            // The loop only exits once stopped is set; this call flushes statistics on a first
            // stop and wakes any other waiter.
            stopQueue();
        } catch (Throwable e) {
            Phone.logFatal("FATALCATCH: gh45fff");
        }
        // Cleared here even when the body ended in the fatal catch.
        running = false;
    }
}
