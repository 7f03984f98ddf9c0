/*
 * Builds command 0x0433 with the same 10-byte layout as CompareRequest: b2, b1, four key bytes and
 * four nonce bytes; the key is also set as the response data.
 */
package app.session;

import app.packet.Packet;

public class PartitionStatusCommand extends Packet {
	private byte firstByte;
	private byte secondByte;
	private byte[] sessionKey = new byte[4];
	private byte[] nonce = new byte[4];
	
	public PartitionStatusCommand(byte b1, byte b2, byte[] sessionKey, byte[] nonce) {
		super((byte)0x5A , (0x04 << 8) | 0x33);
		// firstByte holds b2 and secondByte holds b1, so payload[0] is b2, as in CompareRequest.
		this.firstByte = b2;
		this.sessionKey = sessionKey;
		this.nonce = nonce;
		this.secondByte = b1;
		byte[] playload = new byte[10];
		playload[0] = firstByte;
		playload[1] = secondByte;
		System.arraycopy(sessionKey, 0, playload, 2, 4);
		System.arraycopy(this.nonce, 0, playload, 6, 4);
		super.setPayload(playload);
		super.setResponseData(sessionKey);
	}
}
