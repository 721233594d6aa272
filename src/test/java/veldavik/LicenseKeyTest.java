/*
 * Round-trips text and bytes through Crypto, and checks that parseLicenseKey refuses input that is
 * not a key.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseKeyTest {

	@Test
	public void decryptGivesBackWhatEncryptWasGiven() {
		String hex = Crypto.encrypt("passphrase", "Plain text, \u00e9 and 123");
		assertEquals("Plain text, \u00e9 and 123", Crypto.decrypt("passphrase", hex));
		byte[] bytes = new byte[3];
		// decryptBytes fills the array passed to it, so the array is sized to the three input
		// bytes.
		Crypto.decryptBytes("k", Crypto.encryptBytes("k", new byte[] {1, -2, 127}), bytes);
		assertEquals("[1, -2, 127]", java.util.Arrays.toString(bytes));
	}

	@Test
	public void parseLicenseKeyRefusesTextThatIsNoKey() {
		LicenseKey licenseKey = new LicenseKey();
		assertFalse(licenseKey.parseLicenseKey("not a key"));
		assertFalse(licenseKey.parseLicenseKey(""));
		// Hex text of key-like length is refused, just as non-hex and empty text are.
		assertFalse(licenseKey.parseLicenseKey("00112233445566778899aabbccddeeff"));
	}
}
