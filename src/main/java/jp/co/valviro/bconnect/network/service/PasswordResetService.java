/*
 * Retrofit GET calls that send password-reset parameters as URL query values to a URL given by the
 * caller. Each returns a Single emitting a VishResponse, and a null query argument is left out of
 * the URL.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import java.util.HashMap;

import jp.co.valviro.bconnect.data.vish.VishResponse;

import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface PasswordResetService
{
    String FIELD_KEY_FACILITY_KEY = "facility_key";
    String FIELD_KEY_SYSTEM_CODE = "system_code";
    /**
     * Query key for the preset flag; FIELD_VALUE_PRESET is the value sent with it.
     */
    String FIELD_KEY_PRESET = "preset";
    String FIELD_VALUE_PRESET = "1";

    /**
     * Adds a fixed User-Agent header on every call, then appends install_id, facility_key,
     * system_code and preset as query parameters.
     */
    @GET
    @Headers("User-Agent: WebKit")
    Single<VishResponse> resetPassword(@Url final String url,
                                       @Query("install_id") final String installId,
                                       @Query("facility_key") final String facilityKey,
                                       @Query("system_code") final String systemCode,
                                       @Query("preset") final String preset);

    /**
     * Takes its headers from the caller's map instead of a fixed User-Agent, and also sends
     * qr_facility_key and qr_system_code next to the plain facility_key and system_code.
     */
    @GET
    Single<VishResponse> resetPasswordUsePasswordResetUrl(@HeaderMap HashMap<String, String> headerMap,
                                                          @Url final String url,
                                                          @Query("install_id") final String installId,
                                                          @Query("qr_facility_key") String qrFacilityKey,
                                                          @Query("qr_system_code") String qrSystemCode,
                                                          @Query("facility_key") final String facilityKey,
                                                          @Query("system_code") final String systemCode,
                                                          @Query("preset") final String preset);

}
