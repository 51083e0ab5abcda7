package jp.co.valviro.bconnect.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.calretec.expert.android.commons.utils.LogEx;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class EncryptUtil
{
	private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-1";
	
	/**
	 * 平文を暗号、暗号を平文に変換する
	 */
	public static byte[] encrypt(byte[] src, String key) {
		// XORs src with the key repeated to cover it, so applying it twice with the same key gives
		// back the input.
		byte[] dest = new byte[src.length];
		int repeatCount = 1;
		// The key must not be empty when src is non-empty. Example: key "ab" with 5 bytes gives
		// repeatCount 3, key "ababab", and its first 5 bytes are used.
		while((repeatCount * key.getBytes().length) < src.length) {
			repeatCount++;
		}
		String repeatedKey = StringUtils.repeat(key, repeatCount);

		byte[] keyBytes = repeatedKey.getBytes();

		for (int i = 0; i < src.length; i++) {
			dest[i] = (byte) (src[i] ^ keyBytes[i]);
		}
		return dest;
	}

	/**
	 * ハッシュIDを求めるため、SHA-1に基づいてハッシュに変換する
	 * @param text 変換対象の文字列
	 * @return ハッシュ化された文字列
	 */
	public static String encodeHex(final String text) {
		try {
			// Returns 40 lowercase hex characters, since a SHA-1 digest is 20 bytes.
			return new String(Hex.encodeHex(MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM).digest(text.getBytes())));
		} catch (NoSuchAlgorithmException e) {
            LogEx.e("Error", e);
		}
		return null;
	}

	/**
	 * 暗号化されたパスワード接頭辞を復号化する
	 */
	public static String getDecryptionPasswordPrefix(final byte[] passwordPrefixByteArray, final String key){
		if(null == passwordPrefixByteArray) return null;

		// Reuses the XOR from encrypt, which undoes itself, with the same key.
		byte[] decryptedPrefixByteArray = encrypt(passwordPrefixByteArray, key);

		return new String(decryptedPrefixByteArray);

	}
}
