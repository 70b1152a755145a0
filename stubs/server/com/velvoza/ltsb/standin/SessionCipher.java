// Stand-in for the video-surveillance server's half of the command encryption: Diffie-Hellman over the
// RFC 3526 group 14 and the AES text cipher keyed by SHA-384 of the shared secret.
package com.velvoza.ltsb.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SessionCipher {
	static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
			+ "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9"
			+ "A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A"
			+ "69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E46"
			+ "2E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
			+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
	static final BigInteger G = BigInteger.TWO;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final BigInteger privateKey = new BigInteger(256, RANDOM);
	private byte[] iv, key;

	/** Our public key, Base64 of the unsigned big-endian value. */
	String publicKey() {
		return Base64.getEncoder().encodeToString(unsigned(G.modPow(privateKey, P)));
	}

	/** Derives the AES key from the client's public key; false when the key is not a valid group element. */
	boolean agree(String clientKey) {
		try {
			BigInteger y = new BigInteger(1, Base64.getMimeDecoder().decode(clientKey.trim()));
			if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0)
				return false;
			byte[] h = MessageDigest.getInstance("SHA-384").digest(unsigned(y.modPow(privateKey, P)));
			iv = Arrays.copyOfRange(h, 0, 16);
			key = Arrays.copyOfRange(h, 16, 48);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	boolean ready() {
		return key != null;
	}

	String encrypt(String text) {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The plain text, or null when the input does not decrypt with this session's key. */
	String decrypt(String base64) {
		try {
			return new String(run(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private byte[] run(int mode, byte[] input) {
		if (key == null)
			throw new IllegalStateException("no key agreed");
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c.doFinal(input);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
	}
}
