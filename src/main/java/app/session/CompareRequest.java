/*
 * Builds the 10-byte payload for command 0x0431: b2, then b1, then the first four bytes of key and
 * then of nonce, each of which must hold at least four bytes. The key is also set as the response
 * data.
 */
package app.session;

import app.packet.Packet;

public class CompareRequest extends Packet {
	private byte firstByte;
	private byte secondByte;
	private byte[] nonce = new byte[4];
	private byte[] sessionKey = new byte[4];
	
	public CompareRequest(byte b1, byte b2, byte[] key, byte[] nonce) {
		super((byte)0x5A , (0x04 << 8) | 0x31, null);
		sessionKey = key;
		this.nonce = nonce;
		secondByte = b2;
		firstByte = b1;
		byte[] playload = new byte[10];
		playload[0] = secondByte;
		playload[1] = firstByte;
		System.arraycopy(sessionKey, 0, playload, 2, 4);
		System.arraycopy(this.nonce, 0, playload, 6, 4);
		super.setPayload(playload);
		super.setResponseData(sessionKey);
	}
}
