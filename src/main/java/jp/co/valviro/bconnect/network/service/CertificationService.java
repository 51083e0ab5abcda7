/*
 * Retrofit declarations for form-encoded POSTs to URLs the caller passes in. Each call returns an
 * RxJava Single that sends nothing until it is subscribed, then emits one parsed response or an
 * error. Callers build the HashMap arguments from the key and value constants below, while
 * install_id and some other fields are fixed by name on the parameters. Retrofit rejects a null
 * FieldMap or HeaderMap, and a null key or value in one. A null @Field value is left out of the
 * body. The remove call takes two field maps, so String and Integer values are encoded into the
 * same form.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import java.util.HashMap;

import jp.co.valviro.bconnect.data.vish.CertificationCheckType;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.data.vish.CertificationGetUser;
import jp.co.valviro.bconnect.data.vish.CertificationInfo;
import jp.co.valviro.bconnect.data.vish.CertificationPassword;
import jp.co.valviro.bconnect.data.vish.VishResponse;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface CertificationService
{
    /**
     * Same text as the fixed field name in createSaveDeviceToken, so a map built with this key and
     * that parameter both send "android_deviceid".
     */
    String FIELD_KEY_DEVICE_ID = "android_deviceid";
    /**
     * Matches the fixed facility_key fields in checkSystemCodeType, getInformation and
     * createSaveDeviceToken; use it only for map-based calls so the field is not sent twice.
     */
    String FIELD_KEY_FACILITY_KEY = "facility_key";
    String FIELD_KEY_SERIAL_KEY = "serial_key";
    String FIELD_KEY_UKETSUKE_SERIAL_KEY = "uketsuke_serial_key";
    String FIELD_KEY_SYSTEM_CODE = "system_code";
    String FIELD_KEY_PASSWORD = "password";
    String FIELD_KEY_REASON = "reason";
    /**
     * Value paired with FIELD_KEY_ACCEPT in a header map to ask for a JSON reply.
     */
    String FIELD_VALUE_JSON = "application/json";
    String FIELD_KEY_ACCEPT = "Accept";
    String FIELD_KEY_AUTHORIZATION = "Authorization";
    /**
     * The trailing space lets the token be appended directly: "Bearer " + "abc" gives the header
     * value "Bearer abc".
     */
    String FIELD_VALUE_BEARER = "Bearer ";
    String HEADER_KEY_PHPSESSID = "PHPSESSID";

    /**
     * Header-carrying overload of the facility call; the overload without headerMap sends the same
     * install_id and field map without extra headers.
     */
    @FormUrlEncoded
    @POST
    Single<CertificationFacility> certifyFacility(@Url String url,
                                                  @HeaderMap HashMap<String, String> headerMap,
                                                  @Field("install_id") final String installId,
                                                  @FieldMap HashMap<String, String> fieldMap);

    /**
     * Sends only facility_key, with no headers or install_id, so it can run before any session
     * values exist.
     */
    @FormUrlEncoded
    @POST
    Single<CertificationCheckType> checkSystemCodeType(@Url String url,
                                                       @Field("facility_key") final String facilityKey);

    /**
     * 削除
     */
    @FormUrlEncoded
    @POST
    Single<VishResponse> remove(@Url String url,
                                @HeaderMap HashMap<String, String> headerMap,
                                @Field("install_id") final String installId,
                                @FieldMap final HashMap<String, String> fieldMap,
                                @FieldMap final HashMap<String, Integer> integerFieldMap);

    /**
     * 設備を登録
     */
    @FormUrlEncoded
    @POST
    Single<CertificationFacility> certifyFacility(@Url String url,
                                                  @Field("install_id") final String installId,
                                                  @FieldMap HashMap<String, String> fieldMap);

    /**
     * Same shape as the header-carrying certifyFacility, but the response is parsed as
     * CertificationPassword.
     */
    @FormUrlEncoded
    @POST
    Single<CertificationPassword> certifyPassword(@Url String url,
                                                  @HeaderMap HashMap<String, String> headerMap,
                                                  @Field("install_id") final String installId,
                                                  @FieldMap final HashMap<String, String> fieldMap);


    /**
     * QR専用パスワード取得API
     */
    @FormUrlEncoded
    @POST
    Single<CertificationPassword> qrPassword(@Url String url,
                                             @FieldMap final HashMap<String, String> fieldMap);

    /**
     * Sends facility_key and system_code as fixed fields alongside the given headers, with no
     * install_id.
     */
    @FormUrlEncoded
    @POST
    Single<CertificationInfo> getInformation(@Url String url,
                                             @HeaderMap HashMap<String, String> headerMap,
                                             @Field("facility_key")final String facilityKey,
                                             @Field("system_code")final String systemCode);


    /**
     * デバイストークンを保存
     */
    @FormUrlEncoded
    @POST
    Single<VishResponse> createSaveDeviceToken(@Url String url,
                                               @HeaderMap HashMap<String, String> headerMap,
                                               @Field("install_id") final String installId,
                                               @Field("facility_key") final String facilityKey,
                                               @Field("system_code") final String systemCode,
                                               @Field("android_deviceid") final String deviceId);

    /**
     * ユーザ情報を取得
     *
     * @return 返却するユーザ情報
     */
    @FormUrlEncoded
    @POST
    Single<CertificationGetUser> getUser(@Url String url,
                                         @FieldMap final HashMap<String, String> fieldMap);

    /**
     * テスト送信を行う
     */
    @FormUrlEncoded
    @POST
    Single<VishResponse> certifySendPushTest(@Url String url,
                                             @HeaderMap HashMap<String, String> headerMap,
                                             @Field("install_id") final String installId,
                                             @FieldMap HashMap<String, String> fieldMap);
}
