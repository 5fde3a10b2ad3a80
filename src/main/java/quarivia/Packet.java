package quarivia;

/**
 * One audio or RTP packet as it moves through the audio queues.
 */
public class Packet {
	public byte[] data = null;
	public int length = 0;
	/**
	 * -1 marks a local sound rather than RTP.
	 */
	public int payloadType = 0;
	public int sequence = 0;
	public long timestamp = 0;
	/**
	 * Passed through unchanged to the play queue.
	 */
	public int flag = 0;
}
