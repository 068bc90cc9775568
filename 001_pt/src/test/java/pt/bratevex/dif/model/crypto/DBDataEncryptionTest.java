/*
 * Encrypts a text with a key and checks that the result differs from the input, decrypts back to
 * it and repeats for the same key, and that another key fails.
 */
package pt.bratevex.dif.model.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.BadPaddingException;

import org.junit.Test;

/**
 * Values encrypted into hex come back with the same key and fail with another.
 */
public class DBDataEncryptionTest {

	@Test
	public void decryptGivesBackWhatWasEncrypted() throws Exception {
		DBDataEncryption encryption = new DBDataEncryption("k1");
		String encrypted = encryption.encrypt("Isto é um teste");

		assertNotEquals("Isto é um teste", encrypted);
		assertEquals("Isto é um teste", encryption.decrypt(encrypted));
		// A new instance with the same key gives the same hex, so encrypting is repeatable per
		// key.
		assertEquals(encrypted, new DBDataEncryption("k1").encrypt("Isto é um teste"));
	}

	@Test(expected = BadPaddingException.class)
	public void aWrongKeyFails() throws Exception {
		String encrypted = new DBDataEncryption("k1").encrypt("abc");

		new DBDataEncryption("another key").decrypt(encrypted);
	}
}
