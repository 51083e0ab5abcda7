/*
 * Verifies a facility password. After the API config loads, it requires a non-empty facility key,
 * system code and password, and it rejects a system code equal to the facility key as unsupported.
 * It then resolves the password endpoint and, when the entry needs it, a JWT bearer header. The
 * body holds the key, the system code and the password, sent either as typed or, when the entry
 * does not take plain text, as a hex hash of a prefix plus the password. The prefix is decrypted
 * from an embedded byte array using a key from the app's string resources, and errors go through
 * onHttpRequestError.
 */
package jp.co.valviro.bconnect.network.request.vish;

import android.content.Context;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.vish.CertificationPassword;
import jp.co.valviro.bconnect.network.service.CertificationService;
import jp.co.valviro.bconnect.utils.EncryptUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationPasswordApiAdapter extends AbsVishApiBaseAdapter<CertificationService, CertificationPassword>
{
    private String mSystemCode;
    private String mPassword;

    /**
     * Prepends the decrypted prefix to the password and hex-encodes the result with EncryptUtil.
     * Neither the prefix nor the key changes between calls, so the same password always gives the
     * same hash.
     */
    private static String getHash(final String actualPassword)
    {
        String passwordPrefix = EncryptUtil.getDecryptionPasswordPrefix(getEncryptedPasswordPrefix(), getEncodeKey());
        return EncryptUtil.encodeHex(passwordPrefix + actualPassword);
    }

    private static byte[] getEncryptedPasswordPrefix()
    {
        // Stays null if the hex text cannot be decoded. The error is only logged, so null is then
        // passed on to the decryption step.
        byte[] byteArray = null;
        try
        {
            byteArray = Hex.decodeHex(
                "041212375144160010107e092e135649095f433a58210c0430441708012506204227080431500a08".toCharArray());
        }
        catch(DecoderException e)
        {
            LogEx.e("Error", e);
        }
        return byteArray;
    }

    private static String getEncodeKey()
    {
        // Reads the key through the application context, so the application must be initialised
        // first.
        Context context = BConnectApplication.getContext();
        return context.getString(R.string.word_key);
    }

    public static Single<CertificationPassword> getServiceSingle(VishServiceKind kind, String facilityKey,
                                                                 String systemCode, String password)
    {
        return new CertificationPasswordApiAdapter(kind, facilityKey, systemCode, password).getServiceSingle();
    }

    public CertificationPasswordApiAdapter(VishServiceKind kind, String facilityKey, String systemCode, String password)
    {
        super(CertificationService.class, kind, facilityKey);
        mSystemCode = systemCode;
        mPassword = password;
    }

    @Override
    protected Single<CertificationPassword> getServiceSingle()
    {
        if(!ConfigUseCase.getInstance().requestGetApi())
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        if(StringUtils.isEmpty(mFacilityKey) || StringUtils.isEmpty(mSystemCode) || StringUtils.isEmpty(mPassword))
        {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }
        // A system code equal to the facility key fails with VishApiNotSupportedException, before
        // any endpoint lookup or login.
        if(StringUtils.equals(mFacilityKey, mSystemCode))
        {
            return Single.error(new VishApiNotSupportedException(mServiceKind, mFacilityKey, mSystemCode));
        }

        String setUrl = getSetUrl(mFacilityKey, ApiType.password);

        HashMap<String, String> authMap = new HashMap<>();
        if(mApiInfo.getIsJwt())
        {
            String jwt = BusCatchAuthUseCase.getInstance().requestAuthLogin(mFacilityKey, mSystemCode);

            // Only an empty token is checked here, and any other value becomes the bearer header.
            if(Objects.equals(jwt, ""))
            {
                return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
            }
            authMap = createHeader(jwt);
        }
        // LinkedHashMap keeps the fields in insertion order: facility_key, system_code, password.
        HashMap<String, String> bodyContent = new LinkedHashMap<>();
        bodyContent.put("facility_key", mFacilityKey);
        bodyContent.put("system_code", mSystemCode);

        // The entry's flag decides whether the password is sent as entered or as getHash's result.
        if(mApiInfo.getIsPlainTextPassword())
        {
            bodyContent.put("password", mPassword);
        }
        else
        {
            bodyContent.put("password", getHash(mPassword));
        }
        String installId = GlobalVar.getInstallId();

        Retrofit retrofit = createRetrofitBuilder().build();
        return createRetrofitService(retrofit).certifyPassword(setUrl, authMap, installId, bodyContent)
                .onErrorResumeNext(throwable -> onHttpRequestError(throwable));
    }
}
