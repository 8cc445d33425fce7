package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.KeyBuilder;

import java.security.SecureRandom;
import java.util.Random;

public abstract class SignalingCipher {
	public static final Random random = new SecureRandom();

	/**
	 * Decrypts an incoming packet in-place, dropping the leading round key.
	 * Returns the end offset of the plain data, or -1 on bad input.
	 */
	static public int decryptInPlace(int offset, int len, int seedLength, final byte[] buf, byte[] seed) {
		if (buf == null || seed == null || offset < 0 || len <= 0 || seedLength <= 0 || offset >= len || seedLength >= len || offset + len > buf.length)
			return -1;
		try {
			byte[] roundKey = new byte[seedLength];
			System.arraycopy(buf, offset, roundKey, 0, seedLength);
			int i = 0;
			for (; i < len - seedLength; i++) {
				int offsetIdx = offset + i;
				byte decrypted = (byte)((buf[offset + seedLength + i] ^ roundKey[i % roundKey.length]) - seed[i % seed.length]);
				buf[offsetIdx] = decrypted;
			}
		} catch (Exception e) {
			return -1;
		}
		return offset + len - seedLength;
	}

	/**
	 * Encrypts an outgoing packet and prepends key header.
	 */
	static public int encryptInPlace(byte[] buf, int offset, int len, byte[] seed, byte[] roundKey, int roundKeyLength) {
		if (buf == null || seed == null || roundKey == null || roundKeyLength > roundKey.length || offset < 0 || len <= 0 || roundKeyLength <= 0 || offset + len + roundKeyLength > buf.length)
			return -1;
		for (int i = len - 1; i >= 0; i--) {
			int offsetIdx = i + roundKeyLength + offset;
			byte encrypted = (byte)(buf[i + offset] + seed[i % seed.length]);
			encrypted = (byte)(encrypted & 0xFF);
			encrypted = (byte)(encrypted ^ roundKey[i % roundKeyLength]);
			buf[offsetIdx] = encrypted;
		}
		for (int i = 0; i < roundKeyLength; i++) {
			buf[i + offset] = roundKey[i];
		}
		return offset + roundKeyLength + len;
	}

	/**
	 * Encrypts the packet with a fresh round key and hides the key length
	 * at two random positions of the header.
	 */
	static public int wrapPacket(byte[] packet, int offset, int len, byte[] seed) {
		int keyGenSeed = random.nextInt(250) + 5;
		byte[] roundKey = KeyBuilder.generateKey(keyGenSeed);
		int encryptedLength = encryptInPlace(packet, offset, len, seed, roundKey, keyGenSeed);
		if (encryptedLength <= 0)
			return -1;

		byte index1 = (byte)(random.nextInt(keyGenSeed - 2) + 2 & 0xFF);
		byte index2 = index1;
		int swapCount = 0;
		while (index1 == index2 && swapCount < 100) {
			index2 = (byte)(random.nextInt(keyGenSeed - 2) + 2 & 0xFF);
			++swapCount;
		}
		if (index1 == index2) {
			return -1;
		}

		// keep the header bytes that get overwritten after the encrypted data
		packet[encryptedLength] = packet[offset];
		packet[encryptedLength + 1] = packet[offset + 1];
		packet[encryptedLength + 2] = packet[offset + (index1 & 0xFF)];
		packet[encryptedLength + 3] = packet[offset + (index2 & 0xFF)];

		packet[offset + 0] = index1;
		packet[offset + 1] = index2;

		// place the crypto seed in the expected indices
		packet[offset + (index1 & 0xFF)] = (byte)((keyGenSeed >> 8) & 0xFF);
		packet[offset + (index2 & 0xFF)] = (byte)(keyGenSeed & 0xFF);

		// mask the two index bytes with the bytes that follow them
		packet[offset + 0] ^= packet[offset + 2];
		packet[offset + 1] ^= packet[offset + 3];

		encryptedLength += 4;
		return encryptedLength;
	}
}
