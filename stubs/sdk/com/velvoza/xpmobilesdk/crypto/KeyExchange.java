// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.crypto;

import android.util.Base64;

import com.velvoza.ltsb.crypto.AesCipher;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Diffie-Hellman over the RFC 3526 2048-bit MODP group (generator 2) with a 256-bit private exponent. Public keys
 * travel as Base64 of the unsigned big-endian value. The shared secret's SHA-384 (48 bytes) keys the app's
 * AesCipher (IV = bytes 0-15, key = bytes 16-47), which encrypts and decrypts the command text.
 */
public class KeyExchange {
	private static final BigInteger P = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
			+ "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
			+ "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
			+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger G = BigInteger.valueOf(2);

	private final BigInteger privateKey;
	private final BigInteger publicKey;
	private volatile AesCipher cipher = null;

	public KeyExchange() {
		privateKey = new BigInteger(256, new SecureRandom()).setBit(255);
		publicKey = G.modPow(privateKey, P);
	}

	/** This side's public key, Base64. */
	public String getPublicKey() {
		return Base64.encodeToString(unsigned(publicKey), Base64.NO_WRAP);
	}

	/** Takes the other side's public key (Base64) and derives the shared cipher from it. */
	public void setPublicKey(String serverKey) {
		BigInteger other = new BigInteger(1, Base64.decode(serverKey.trim(), Base64.DEFAULT));
		if (other.compareTo(BigInteger.ONE) <= 0 || other.compareTo(P.subtract(BigInteger.ONE)) >= 0)
			throw new IllegalArgumentException("Invalid public key");
		byte[] secret = unsigned(other.modPow(privateKey, P));
		try {
			cipher = new AesCipher(MessageDigest.getInstance("SHA-384").digest(secret));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean hasKey() {
		return cipher != null;
	}

	public String encrypt(String text) {
		return cipher().encrypt(text);
	}

	public String decrypt(String text) {
		return cipher().decrypt(text);
	}

	private AesCipher cipher() {
		AesCipher c = cipher;
		if (c == null) throw new IllegalStateException("No key has been exchanged");
		return c;
	}

	private static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}
}
