/*
 * Event describing either a loaded facility page or the absence of a facility; it has no setters,
 * so its values are fixed at creation. Instances come only from the two static factories:
 * createNoFacility leaves every string null with hasFacility false, while createFacility stores
 * the page URL, name, facility ID, system use code and tracking payload and sets hasFacility true.
 */
package jp.co.valviro.bconnect.event;

/**
 * MainActivity内の施設WebView読み込み後発火させるイベントです。
 * 施設選択変更等、トークン更新のトリガーに使用します。
 */
public class FacilityPageLoadEvent {

    /**
     * The flag that tells the two kinds of event apart; the string fields can be null in either
     * kind, so they cannot be used for this.
     */
    private boolean mHasFacility;

    private String mPageUrl;

    private String mName;

    private String mFacilityId;

    private String mSystemUseCode;

    private String mTrackingPayload;

    /**
     * 施設未選択のイベントを初期化するためのコンストラクタ
     */
    private FacilityPageLoadEvent() {
        mHasFacility = false;
    }

    private FacilityPageLoadEvent(String pageUrl, String name, String facilityId,
            String systemUseCode, String trackingPayload) {
        mPageUrl = pageUrl;
        mName = name;
        mFacilityId = facilityId;
        mSystemUseCode = systemUseCode;
        mHasFacility = true;
        mTrackingPayload = trackingPayload;
    }

    public String getTrackingPayload() {
        return mTrackingPayload;
    }

    public static FacilityPageLoadEvent createNoFacility() {
        return new FacilityPageLoadEvent();
    }

    public static FacilityPageLoadEvent createFacility(String pageUrl, String name,
            String facilityId, String systemUseCode, String trackingPayload) {
        return new FacilityPageLoadEvent(pageUrl, name, facilityId, systemUseCode, trackingPayload);
    }

    public String getName() {
        return mName;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public String getFacilityId() {
        return mFacilityId;
    }

    public String getSystemUseCode() {
        return mSystemUseCode;
    }

    public boolean hasFacility() {
        return mHasFacility;
    }
}
