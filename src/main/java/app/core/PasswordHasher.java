/*
 * MD5 helpers for the password checks. md5Hex gives a 32-character uppercase hex digest of the
 * string's default-charset bytes. derivePassword rehashes that digest a number of times set by its
 * own seventh character. safeSubstring clamps the bounds of a substring.
 */
package app.core;

import java.security.MessageDigest;

public class PasswordHasher {
	public static final String derivePassword(String input) {
		String hash = md5Hex(input);
		char n = hash.toCharArray()[6];
		// The rehash count is the character code mod 8, from 0 to 7; for 'A' (65) it is 1.
		for(int i = 0;i < n % 8;i++) {
			hash = md5Hex(hash);
		}
		return hash.substring(3, 11);
	}
	public static final String md5Hex(String input) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
				'C', 'D', 'E', 'F' };
		try {
			byte[] btInput = input.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Masking with 0xf after the shift drops sign-extended bits, so byte 0xA5 yields
				// 'A' then '5'.
				str[k++] = hexDigits[byte0 >> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
	public static String safeSubstring(String input, int offset, int len) {
		// An offset past the end gives ""; a length running past the end is cut to what remains,
		// so ("ab", 1, 5) gives "b".
		if(offset > input.length())
			return "";
		if(len + offset > input.length())
			len = input.length() - offset;
		StringBuilder sb = new StringBuilder(input);
		return sb.substring(offset, offset + len);
	}
}
