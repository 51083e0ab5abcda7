/*
 * Encrypts and decrypts strings with AES-GCM using one 128-bit key kept in SharedPreferences. The
 * constructor loads the stored key or, on first use, generates one and saves it Base64-encoded.
 * Every instance built on the same preferences therefore shares the key. encrypt prepends a random
 * 12-byte IV to the ciphertext and Base64-encodes the result, and decrypt reads the IV back from
 * those first 12 bytes. Null or empty input gives null in both directions, and crypto failures are
 * rethrown as RuntimeException.
 */
package jp.co.calretec.expert.android.commons.utils.secure;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 文字列Encrypt/Decrypt Utillity
 *
 * プライマリーキーストアなどの非対象キーを保存して他人の共有箇所にデータを保存・復号するようなユースケース
 * では利用しない．SecretKeyの外部流出があった時にEncryptしたデータも平文にできてしまう可能性が存在するため。
 */
public class SimpleEncrypt
{
  /**
   * Set once in the constructor, either freshly generated or rebuilt from the stored bytes, and
   * used for both directions.
   */
  private final Key key;

  private static final String ALGORITHM = "SHA1PRNG";

  private static final String TRANSFORMATION = "AES";

  /**
   * 暗号化方式(暗号文の先頭にIVを付ける)
   */
  private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

  /**
   * IVのバイト数
   */
  private static final int GCM_IV_LENGTH = 12;

  /**
   * 認証タグのビット数
   */
  private static final int GCM_TAG_LENGTH = 128;

  /**
   * 暗号化キーサイズ
   */
  private static final int ENCRYPT_KEY_LENGTH = 128;

  public SimpleEncrypt(final SharedPreferences sharedPreferences)
  {
    // 保存済みのsecretKeyがあるか確認する
    final String keyStr = sharedPreferences.getString(Constants.KEY_SECRET_KEY, null);
    if (keyStr == null)
    {
      key = generateKey();
      // generate and save key
      String secretKey = Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
      // apply() writes to disk asynchronously, but the in-memory preferences hold the value at
      // once, so an instance created right after reads the same key.
      sharedPreferences.edit().putString(Constants.KEY_SECRET_KEY, secretKey).apply();
    }
    else
    {
      byte[] key = Base64.decode(keyStr, Base64.URL_SAFE | Base64.NO_WRAP);
      this.key = new SecretKeySpec(key, TRANSFORMATION);
    }
  }

  /**
   * 暗号化に利用するキーを生成する
   */
  private static Key generateKey()
  {
    final KeyGenerator keyGenerator;
    try
    {
      keyGenerator = KeyGenerator.getInstance(TRANSFORMATION);
      SecureRandom sr = SecureRandom.getInstance(ALGORITHM);
      keyGenerator.init(ENCRYPT_KEY_LENGTH,sr);
      return keyGenerator.generateKey();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public String decrypt(String encryptedData)
  {
    if (StringUtils.isEmpty(encryptedData))
    {
      return null;
    }
    try
    {
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

      final byte[] bytes = Base64.decode(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
      // The tag length is 128 bits, or 16 bytes, which GCM appends to the ciphertext; a 5-byte
      // plaintext yields 12 + 5 + 16 = 33 bytes, so valid input has at least 28.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, bytes, 0, GCM_IV_LENGTH));
      // A wrong key or altered data fails the tag check with AEADBadTagException, a
      // GeneralSecurityException, which surfaces as RuntimeException.
      final byte[] decrypted = cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.length - GCM_IV_LENGTH);

      // Uses the platform default charset, matching data.getBytes() in encrypt.
      return new String(decrypted);
    }
    catch (GeneralSecurityException e)
    {
      throw new RuntimeException(e);
    }
  }

  public String encrypt(String data)
  {
    if (StringUtils.isEmpty(data))
    {
      return null;
    }
    try
    {
      byte[] iv = new byte[GCM_IV_LENGTH];
      // A fresh random IV on each call makes equal plaintexts encrypt differently; GCM requires
      // that an IV is not reused with the same key.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));

      // The output layout is IV followed by ciphertext and tag, which decrypt splits at
      // GCM_IV_LENGTH.
      byte[] encryptedData = ArrayUtils.addAll(iv, cipher.doFinal(data.getBytes()));

      return Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
    }
    catch (GeneralSecurityException e)
    {
      throw new RuntimeException(e);
    }
  }
}
