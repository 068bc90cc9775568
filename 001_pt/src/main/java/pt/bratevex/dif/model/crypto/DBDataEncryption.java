/*
 * Encrypts and decrypts strings with AES, exchanging ciphertext as hex text. The key is not the
 * passphrase itself: encodeKey hashes it with MD5 and writes the digest as hex, and the
 * constructor folds that hex text into a 16-byte AES key. encrypt and decrypt each build a fresh
 * Cipher from the shared secretKey, so one instance can serve many calls. main runs a round trip
 * and prints a MySQL query that passes the same hex key to aes_decrypt.
 */
package pt.bratevex.dif.model.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DBDataEncryption {

	private final static String ALGORITHM = "AES";
	private final static String ENCODING = "UTF-8";

	private SecretKeySpec secretKey;

	public DBDataEncryption() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Delegates to the one-argument constructor with a fixed passphrase constant.
		this("ENCRYPTION_KEY_PLACEHOLDER");
	}

	/**
	 * The 32 hex characters from encodeKey are folded by XOR into 16 bytes: byte j of the key is
	 * hex[j] XOR hex[j+16]. The same passphrase therefore always gives the same key.
	 */
	public DBDataEncryption(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] keyBytes = encodeKey(key).getBytes();
		// A 16-byte key selects AES-128.
		byte[] finalKey = new byte[16];

		int i = 0;

		// Fold the hex digest bytes into a 16 byte AES key
		for (byte b : keyBytes)
			finalKey[i++%16] ^= b;

		this.secretKey = new SecretKeySpec(finalKey, ALGORITHM);
	}

	/**
	 * Round trip: encrypt, decrypt and print both, so the output can be compared with the input.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, DecoderException {
		String testString = "Isto é um teste de dados para encriptar";
		String key = "ENCRYPTION_KEY_PLACEHOLDER";

		System.out.println("Value: " + testString);

		DBDataEncryption encriptor = new DBDataEncryption(key);
		String encodedKey = encriptor.encodeKey(key);

		System.out.println("Key: " + key);
		System.out.println("Encoded key: " + encodedKey);

		String encryptedString = encriptor.encrypt(testString);
		System.out.println("Encrypted: " + encryptedString);

		String decryptedString = encriptor.decrypt(encryptedString);
		System.out.println("Decrypted: " + decryptedString);

		// mysql test syntax
		System.out.println("mySQL test Syntax: " + String.format("Select cast(aes_decrypt(unhex('%s'),\n       '" + encodedKey + "') as char(1000));", encryptedString));
	}

	public String decrypt(String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, DecoderException {
		// Only the algorithm name is given, so the provider's default mode and padding apply;
		// encrypt uses the same default.
		Cipher decryptCipher = Cipher.getInstance(ALGORITHM);
	    decryptCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
	    // The input must be hex text like encrypt's output; Hex.decodeHex throws DecoderException
	    // on odd length or non-hex characters.
	    byte[] valueAsBytes = Hex.decodeHex(value.toCharArray());

	    byte[] decryptedValue = decryptCipher.doFinal(valueAsBytes);

	    return new String(decryptedValue, ENCODING);
	}

	/**
	 * MD5 gives 16 bytes, and Hex.encodeHex renders them as 32 lowercase hex characters.
	 */
	public String encodeKey(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] bytesOfMessage = key.getBytes(ENCODING);
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] keyBytes = md.digest(bytesOfMessage);

		return new String(Hex.encodeHex(keyBytes));
	}

	public String encrypt(String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher encryptCipher = Cipher.getInstance(ALGORITHM);
	    encryptCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);

	    byte[] valueAsBytes = value.getBytes(ENCODING);

	    byte[] result = encryptCipher.doFinal(valueAsBytes);

		// The hex output is twice as long as the ciphertext in bytes.
		return new String(Hex.encodeHex(result));
	}
}
