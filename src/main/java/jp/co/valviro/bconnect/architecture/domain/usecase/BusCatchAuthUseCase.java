/*
 * Returns a bearer access token for a facility key and system code. A stored token from
 * TokenUseCase is reused when one exists; otherwise a freshly signed ES256 JWT is exchanged for a
 * new token through AuthLoginAdaptor. The exchange runs on RxJava threads, while requestAuthLogin
 * blocks the caller on a one-count latch until the success or error callback releases it. A new
 * token is written back to TokenUseCase, so the next call for the same pair returns it without a
 * request.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.util.Base64;
import android.util.Log;

import io.jsonwebtoken.Jwts;
import io.reactivex.schedulers.Schedulers;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;
import jp.co.valviro.bconnect.network.request.AuthLoginAdaptor;
import jp.co.valviro.bconnect.utils.Config;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

/**
 * BusCatchのバスログイン情報取得処理クラス
 */
public class BusCatchAuthUseCase {

    /**
     * JWT署名用の秘密鍵（PKCS#8, EC P-256, Base64）と鍵ID
     */
    public static String mPrivateKey = "YOUR_EC_PRIVATE_KEY_BASE64";
    public static String mKeyId = "YOUR_KEY_ID";

    /**
     * Holds the token of the call in progress. The success callback writes it from another thread
     * and requestAuthLogin returns it, so it stays null after a failed request. requestAuthLogin
     * is synchronized, so only one call at a time uses it.
     */
    private String  token       = null;

    /**
     *  Singleインスタンス取得
     */
    public static BusCatchAuthUseCase getInstance() {
        // Lazily creates the shared instance on the first call; later calls return that same
        // object.
        if (instance == null) {
            instance = new BusCatchAuthUseCase();
        }
        return instance;
    }

    public static BusCatchAuthUseCase  instance    = null;

    /**
     * バスログイン情報取得処理
     *
     * @param facilityKey 施設コード
     * @param systemCode 施設系統コード
     * @return アクセストークン
     */
    public synchronized String requestAuthLogin(final String facilityKey, final String systemCode) {

        String  token = TokenUseCase.getInstance().getToken(facilityKey, systemCode);
        // Copies the cache result into the field, which is null on this path, so a failed request
        // below returns null rather than an earlier call's token.
        this.token = token;
        if (null != token) {
            return token;
        }

        // Stays empty when key building or signing throws below; the request is still sent with
        // the empty string.
        String          jwtToken    = "";
        CountDownLatch  latch       = new CountDownLatch(1);

        // 秘密鍵作成
        try {
            KeyFactory          keyFactory      = KeyFactory.getInstance("EC");
            // The Base64 text is decoded into PKCS#8 bytes and turned into an EC private key,
            // which signWith needs to produce an ES256 signature.
            PKCS8EncodedKeySpec keySpec         = new PKCS8EncodedKeySpec(Base64.decode(mPrivateKey, Base64.DEFAULT));
            PrivateKey          key             = keyFactory.generatePrivate(keySpec);

            // 情報を付加する際に必要なhashのMAPを生成
            HashMap<String, Object> header      = new HashMap<>();
            header.put("alg",       "ES256");
            header.put("typ",       "JWT");
            header.put("kid",       mKeyId);
            HashMap<String, Object> hashMap     = new HashMap<>();
            hashMap.put("iss",      "bconnect");
            hashMap.put("facility_key", facilityKey);
            hashMap.put("system_code",  systemCode);

            // The header carries alg, typ and kid, and the claims carry the issuer plus both
            // parameters; compact yields the dotted header.payload.signature string sent as the
            // login credential.
            jwtToken = Jwts.builder().setHeader(header).setClaims(hashMap).signWith(key).compact();
        } catch (Exception e) {
            Log.e("requestGetRoutes", "プライベートキー作成失敗" + e.toString());
        }

        AuthLoginAdaptor.getServiceSingle(jwtToken, facilityKey)
                .subscribeOn( Schedulers.newThread())
                .observeOn( Schedulers.io() )
                .doOnSuccess(response -> {
                    // Runs on an io thread; the waiting caller sees this write because countDown
                    // happens after it and await returns only after countDown.
                    this.token = response.getAccessToken();

                    // トークン情報を生成
                    TokenEntity tokenEntity = new TokenEntity();
                    // The lookup key is the plain concatenation, so facility key F1 with system
                    // code 22 is stored under F122.
                    tokenEntity.setFacilityKeySystemCode(facilityKey + systemCode);
                    tokenEntity.setFacilityKey(facilityKey);
                    tokenEntity.setSystemCode(systemCode);
                    tokenEntity.setBearerToken(this.token);
                    tokenEntity.setTokenExpiresIn(Config.getInstance().getAddDate(response.getExpiresIn()));
                    TokenUseCase.getInstance().add(tokenEntity);

                    // Released only after the token entity is stored, so the caller reads the
                    // field once the cache already holds it.
                    latch.countDown();
                })
                .doOnError(e ->
                {
                    FirebaseUtil.getInstance().setRecordError(e);
                    // Releasing the latch here keeps the caller from waiting forever; the field is
                    // still null, so null is returned.
                    latch.countDown();
                })
                // doOnError above has already handled the error, so it ends here and does not
                // reach the global error handler.
                .subscribe(response -> {}, e -> {});

        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked, so the caller gets neither a token
            // nor null.
            throw new RuntimeException(e);
        }
        return this.token;
    }
}
