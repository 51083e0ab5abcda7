/*
 * Describes one entry of the api_info list, with fields Gson maps from JSON. They are an id and
 * name, a qr_url, four Boolean flags, ten string fields whose keys start with certifications_, and
 * auth_login and password_reset. Each getter and setter only reads or writes its field, and no
 * value is checked or converted here. The class is Serializable without a declared
 * serialVersionUID, so Java computes one from the class's members. Adding or removing members
 * therefore changes it and makes older serialized copies fail to load.
 */
package jp.co.valviro.bconnect.data.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseGetApiInfo implements Serializable {
    /**
     * The id is a String here as in the route entry, so matching ids needs equals, not ==.
     */
    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    /**
     * The qr_url value is held as a plain String; no URL parsing or checking takes place in this
     * class.
     */
    @SerializedName("qr_url")
    private String mQrUrl;
    /**
     * This key is camelCase, unlike the snake_case keys around it. Gson matches keys exactly, so
     * it must stay isDriving for the value to be read.
     */
    @SerializedName("isDriving")
    private Boolean mIsDriving;
    /**
     * The Boolean wrappers stay null when their key is absent. Using one directly in an if or with
     * ! unboxes it and throws NullPointerException, while a test such as
     * Boolean.TRUE.equals(value) treats null as false.
     */
    @SerializedName("qr_serial")
    private Boolean mQrSerial;
    @SerializedName("is_jwt")
    private Boolean mIsJwt;
    @SerializedName("is_plain_text_password")
    private Boolean mIsPlainTextPassword;
    /**
     * This field and the string fields after it, through password_reset, are stored exactly as
     * received, and this class builds or validates nothing from them.
     */
    @SerializedName("certifications_facility")
    private String mCertificationsFacility;
    @SerializedName("certifications_password")
    private String mCertificationsPassword;
    @SerializedName("certifications_type")
    private String mCertificationsType;
    /**
     * The key has a capital A in Android. Gson key matching is case-sensitive, so writing it in
     * lower case would leave this field null.
     */
    @SerializedName("certifications_save_Android_device_token")
    private String mCertificationsSaveAndroidDeviceToken;
    @SerializedName("certifications_remove")
    private String mCertificationsRemove;
    @SerializedName("certifications_info")
    private String mCertificationsInfo;
    @SerializedName("certifications_send_push_test")
    private String mCertificationsSendPushTest;
    @SerializedName("certifications_get_user")
    private String mCertificationsGetUser;
    @SerializedName("certifications_get_unopen_push_count")
    private String mCertificationsGetUnopenPushCount;
    @SerializedName("certifications_qr_password")
    private String mCertificationsQrPassword;
    @SerializedName("auth_login")
    private String mAuthLogin;
    @SerializedName("password_reset")
    private String mPasswordReset;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getQrUrl() {
        return mQrUrl;
    }

    public void setQrUrl(String qrUrl) {
        mQrUrl = qrUrl;
    }

    /**
     * This returns the Boolean as stored, so the result is null when isDriving was missing.
     */
    public Boolean getIsDriving() {
        return mIsDriving;
    }

    public void setIsDriving(Boolean isDriving) {
        mIsDriving = isDriving;
    }

    public Boolean getQrSerial() {
        return mQrSerial;
    }

    public void setQrSerial(Boolean qrSerial) {
        mQrSerial = qrSerial;
    }

    public Boolean getIsJwt() {
        return mIsJwt;
    }

    public void setIsJwt(Boolean is_jwt) {
        mIsJwt = is_jwt;
    }

    public Boolean getIsPlainTextPassword() {
        return mIsPlainTextPassword;
    }

    public void setIsPlainTextPassword(Boolean is_plain_text_password) {
        mIsPlainTextPassword = is_plain_text_password;
    }

    public String getCertificationsFacility() {
        return mCertificationsFacility;
    }

    public void setCertificationsFacility(String certifications_facility) {
        mCertificationsFacility = certifications_facility;
    }

    public String getCertificationsPassword() {
        return mCertificationsPassword;
    }

    public void setCertificationsPassword(String certifications_password) {
        mCertificationsPassword = certifications_password;
    }

    public String getCertificationsType() {
        return mCertificationsType;
    }

    public void setCertificationsType(String certifications_type) {
        mCertificationsType = certifications_type;
    }

    public String getCertificationsSaveAndroidDeviceToken() {
        return mCertificationsSaveAndroidDeviceToken;
    }

    public void setCertificationsSaveAndroidDeviceToken(String certifications_save_Android_device_token) {
        mCertificationsSaveAndroidDeviceToken = certifications_save_Android_device_token;
    }

    public String getCertificationsRemove() {
        return mCertificationsRemove;
    }

    public void setCertificationsRemove(String certifications_remove) {
        mCertificationsRemove = certifications_remove;
    }

    public String getCertificationsInfo() {
        return mCertificationsInfo;
    }

    public void setCertificationsInfo(String certifications_info) {
        mCertificationsInfo = certifications_info;
    }

    public String getCertificationsSendPushTest() {
        return mCertificationsSendPushTest;
    }

    public void setCertificationsSendPushTest(String certifications_send_push_test) {
        mCertificationsSendPushTest = certifications_send_push_test;
    }

    public String getCertificationsGetUser() {
        return mCertificationsGetUser;
    }

    public void setCertificationsGetUser(String certifications_get_user) {
        mCertificationsGetUser = certifications_get_user;
    }

    public String getCertificationsGetUnopenPushCount() {
        return mCertificationsGetUnopenPushCount;
    }

    public void setCertificationsGetUnopenPushCount(String certifications_get_unopen_push_count) {
        mCertificationsGetUnopenPushCount = certifications_get_unopen_push_count;
    }

    public String getCertificationsQrPassword() {
        return mCertificationsQrPassword;
    }

    public void setCertificationsQrPassword(String certifications_qr_password) {
        mCertificationsQrPassword = certifications_qr_password;
    }

    public String getAuthLogin() {
        return mAuthLogin;
    }

    public void setAuthLogin(String auth_login) {
        mAuthLogin = auth_login;
    }

    public String getPasswordReset() {
        return mPasswordReset;
    }

    public void setPasswordReset(String password_reset) {
        mPasswordReset = password_reset;
    }
}
