package veldavik;

/**
 * A class that is used to encrypt a string and decrypt same in hex. Both the encrypt and decrypt methods use
 * the given passphrase to encyrpt/decrypt the original strings to/from their hex strings. If the decrypt
 * fails, the method returns an empty string.
 */
public class Crypto {

	/**
	 * Package-private; all methods are static.
	 */
	Crypto() {

	}

	/**
	 * Encrypt the given encryptString using the given passphrase
	 * @param encryptionKey - the passphrase to use for encryption
	 * @param encryptString - the string to encrypt
	 * @return String - the encrypted hex representation
	 */
	public static String encrypt(String encryptionKey, String encryptString) {
		StringBuffer buf = new StringBuffer();

		
		try {
			// ISO-8859-1 gives one byte per character, so result has the same length as the
			// string; characters above 255 are not kept as they were.
			byte[] b = encryptString.getBytes("ISO-8859-1");
			byte[] key = encryptionKey.getBytes("ISO-8859-1");
	
			byte[] result = new byte[b.length];

			encrypt(key, b, result);

			for (int i = 0; i < result.length; i++) {
				byte b2 = result[i];
				toHex(b2, buf);
			}
		} 
		catch (Exception e) {
			// Any exception while encoding or encrypting gives an empty string.
			return "";
		}
		
		

		String en = buf.toString();
		String plain = decrypt(encryptionKey, en);

		for (int i = 0; i < encryptString.length(); i++) {
			char c1 = plain.charAt(i);
			char c2 = encryptString.charAt(i);

			if (c1 != c2) {
				return buf.toString();
			}
		}

		return buf.toString();
	}

	/**
	 * Encrypt the given byte array using the given encryptionKey
	 * @param encryptionKey - the key to use for the encryption
	 * @param b - the byte array to encrypt
	 * @return String - the hex representation of the encrypted byte array
	 */
	public static String encryptBytes (String encryptionKey, byte[] b) {
		StringBuffer buf = new StringBuffer();

		
		try {
			byte[] key = encryptionKey.getBytes("ISO-8859-1");
	
			byte[] result = new byte[b.length];

			encrypt(key, b, result);

			for (int i = 0; i < result.length; i++) {
				byte b2 = result[i];
				toHex(b2, buf);
			}
		} 
		catch (Exception e) {
			return "";
		}
		
		return buf.toString();
	}
	
	/**
	 * Encrypt the given data array with the given encrytion key and return the encrypted res
	 * @param encryptionKey - the key to use for the encryption
	 * @param data - the data to encrypt
	 * @param destData - the byte array to copy the encrypted data to
	 */
	public static void encrypt(byte[] encryptionKey, byte[] data, byte[] destData) {
		// The key repeats over the data: with a 3-byte key, data byte 4 uses key byte 1 again.
		// Applying the same call twice gives back the input, which is how decrypt works. destData
		// needs at least data.length bytes and may be data itself.
		int encryptIndex = 0;

		for (int i = 0; i < data.length; i++) {
			/*
			 * For byte1 and byte2, byte1 ^ byte2 = byte3, in other words, 1 ^ 0 = 1, 1 ^ 1 = 0, 0 ^ 0 = 0, 0 ^ 1 = 1. So byte3 ^ byte2 =
			 * byte1 should be assertable.
			 */
			destData[i] = (byte) (data[i] ^ encryptionKey[encryptIndex]);

			encryptIndex++;
			if (encryptIndex > encryptionKey.length - 1) {
				encryptIndex = 0;
			}
		}

	}

	/**
	 * Decrypt the given hex string using the given passphrase and return the decrypted String, so on input hex, only the decrypted string is returned
	 * without any additional information
	 * @param decryptionKey the passphrase to use
	 * @param hex the hex representation of the hex String
	 * @return String - the decrypted hex
	 */
	public static String decrypt(String decryptionKey, String hex) {
		byte[] hexBytes;
		byte[] key;
	
		try {
			// An odd trailing hex digit is dropped by the integer division; a pair that is not hex
			// throws and gives an empty string.
			hexBytes = new byte[hex.length() / 2];
			key = decryptionKey.getBytes("ISO-8859-1");

			for (int i = 0; i < hexBytes.length; i++) {
				String on = hex.substring(i * 2, (i * 2) + 2);
				int result = Integer.parseInt(on, 16);
				// Undoes the + 128 from toHex: "80" gives 0, "00" gives -128.
				hexBytes[i] = (byte) (result - 128);
			}
		}
		catch (Exception e) {
			return "";
		}
		

		byte[] res = new byte[hexBytes.length];

		encrypt(key, hexBytes, res);

		try {
			String result = new String(res, "ISO-8859-1");

			return result;
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Decrypt the given hex string and copy the decrypted result into destination byte array.
	 * @param decryptionKey the passphrase to use
	 * @param hex the hex representation of the hex String
	 * @param destination - the byte array to copy the results to
	 * @return boolean - true if all is fine, false on decrypt error
	 */	
	public static boolean decryptBytes(String decryptionKey, String hex, byte[] destination) {
		// Writes hex.length() / 2 bytes into destination, which must be at least that long; the
		// destination is left untouched when false is returned.
		byte[] hexBytes = new byte[0];
		byte[] key = new byte[0];

		
		try {
			hexBytes = new byte[hex.length() / 2];
			key = decryptionKey.getBytes("ISO-8859-1");

			for (int i = 0; i < hexBytes.length; i++) {
				String on = hex.substring(i * 2, (i * 2) + 2);
				int result = Integer.parseInt(on, 16);
				hexBytes[i] = (byte) (result - 128);
			}
		}
		catch (Exception e) {
			return false;
		}
		
		encrypt(key, hexBytes, destination);	

		return true;
	}

	/**
	 * Convert the given byte to a hex string and append the result to the given StringBuffer
	 * @param b - byte
	 * @param buf - StringBuffer
	 */
	private static void toHex(byte b, StringBuffer buf) {
		// Add 128 to b, so that the value is in the range 0 to 255 (instead of -128 to 127)
		int unsignedByte = b + 128;

		// Example: b = -128 gives "00", b = 0 gives "80", b = 127 gives "ff". This is an offset,
		// not the usual two's-complement hex, so decoders must subtract 128 again.
		byte b1 = (byte) (unsignedByte / 0x10);
		byte b2 = (byte) (unsignedByte % 0x10);

		buf.append(byteToHexChar(b1));
		buf.append(byteToHexChar(b2));
	}

	/**
	 * Byte to hex char
	 * @param b - byte
	 * @return char - hex char
	 */
	private static char byteToHexChar(byte b) {
		// b is always 0..15 here, coming from toHex; letters are lower case.
		if (b < 0xa) {
			return (char) ('0' + b);
		}
		else {
			return (char) ('a' + (b - 0xa));
		}
	}


}
