/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS7 padding through the BC provider,
 * using an IV and key cut from one byte array given to the constructor. encrypt turns the string's
 * default-charset bytes into Base64 ciphertext, and decrypt reverses it. Each call builds a fresh
 * cipher through createCipher, and both return null when the cipher cannot be set up or the
 * operation fails.
 */
package com.velvoza.ltsb.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  private static final String CLASS_NAME = "com.velvoza.ltsb.e.a";
  private byte[] iv;
  private byte[] key;

  public AesCipher(byte[] keyBytes)
  {
    this.iv = new byte[16];
    this.key = new byte[32];
    // At least 48 bytes are needed, and any bytes after the 48th are ignored.
    if (keyBytes.length < 48)
      throw new RuntimeException("Invalid keyBytes size!");
    // the first 16 bytes are the IV, the next 32 bytes the AES key
    System.arraycopy(keyBytes, 0, this.iv, 0, 16);
    System.arraycopy(keyBytes, 16, this.key, 0, 32);
  }

  private Cipher createCipher(int mode)
  {
    Cipher cipher;
    try
    {
      cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
      cipher.init(mode, new SecretKeySpec(this.key, "AES"), new IvParameterSpec(this.iv));
      return cipher;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public String decrypt(String encoded)
  {
    // Mode 2 is Cipher.DECRYPT_MODE; mode 1 in encrypt is ENCRYPT_MODE.
    Cipher cipher = createCipher(2);
    if (cipher == null)
      return null;
    byte[] input = Base64.decode(encoded, 0);
    byte[] output = new byte[cipher.getOutputSize(input.length)];
    int updated;
    try
    {
      updated = cipher.update(input, 0, input.length, output, 0);
      int finished = cipher.doFinal(output, updated);
      // getOutputSize only bounds the plaintext length, so the string is built from the counts
      // actually written by update and doFinal, which leaves out the padding slack.
      String str = new String(output, 0, finished + updated);
      return str;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public String encrypt(String plain)
  {
    Cipher cipher = createCipher(1);
    if (cipher == null)
      return null;
    byte[] input = plain.getBytes();
    byte[] output = new byte[cipher.getOutputSize(input.length)];
    try
    {
      cipher.doFinal(output, cipher.update(input, 0, input.length, output, 0));
      String str = Base64.encodeToString(output, 0);
      return str;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
}
