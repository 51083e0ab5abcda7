/*
 * Builds the RxJava requests for the routes, bus stops and bus location of a facility, leaving
 * subscription and threading to the caller. The three facility requests share two helpers.
 * getBaseUrl picks the production, staging or contact-app endpoint from the service kind that
 * VishServiceKind derives from the facility key. getDecryptionFacilityKey turns the key into the
 * value sent to that endpoint. The public bus location request skips both helpers and passes
 * mPublicBusUrl with the key unchanged.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.util.Log;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;
import jp.co.valviro.bconnect.network.request.GetBusStopsAdaptor;
import jp.co.valviro.bconnect.network.request.GetLocationAdaptor;
import jp.co.valviro.bconnect.network.request.GetPublicBusLocationAdaptor;
import jp.co.valviro.bconnect.network.request.GetRoutesAdaptor;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

/**
 * BusCatchのCommon処理クラス
 */
public class BusCatchCommonUseCase {

    public static BusCatchCommonUseCase instance = null;
    /**
     * These URLs are public static and can be reassigned; each request reads them at call time.
     */
    public static String mBusLocationUrl = "https://bus-location.example/pc/common/bus_location/";
    public static String mStagingBusLocationUrl = "https://staging.bus-location.example/pc/common/bus_location/";
    public static String mContactAppUrl = "https://contact-app.example/pc/common/bus_location/";
    public static String mStagingContactAppUrl = "https://staging.contact-app.example/pc/common/bus_location/";
    public static String mPublicBusUrl = "https://bus-public.example/rt3_api/";

    /**
     *  Singleインスタンス取得
     */
    public static BusCatchCommonUseCase getInstance() {
        if (instance == null) {
            instance = new BusCatchCommonUseCase();
        }
        return instance;
    }

    /**
     * 共通処理（運行系統）
     *
     * @param facilityKey 施設コード
     * @param systemCode 施設系統コード
     * @return 共通処理（運行系統）
     */
    public Single<ArrayList<ResponseGetRoutes>> requestGetRoutes(final String facilityKey, final String systemCode) {

        // 施設コードよりBaseUrl取得
        String baseUrl = getBaseUrl(facilityKey);

        // Both the base URL and this value come from the raw facility key, so they always describe
        // the same facility.
        String decryptionFacilityKey = getDecryptionFacilityKey(facilityKey);

        return GetRoutesAdaptor.getServiceSingle(baseUrl, decryptionFacilityKey , systemCode);
    }

    /**
     * 共通処理（バス停情報）
     *
     * @param facilityKey 施設コード
     * @param routeId 運行系統ID
     * @param systemCode 施設系統コード
     * @return 共通処理（バス停情報）
     */
    public Single<ArrayList<ResponseGetBusStops>> requestGetBusStops(final String facilityKey, final String routeId, final String systemCode) {

        return GetBusStopsAdaptor.getServiceSingle(getBaseUrl(facilityKey), getDecryptionFacilityKey(facilityKey), routeId, systemCode);
    }

    /**
     * 共通処理（バス位置情報）
     *
     * @param facilityKey 施設コード
     * @param locatorId 位置情報端末ID
     * @param routeId 運行系統ID
     * @return 共通処理（バス位置情報）
     */
    public Single<ResponseGetLocation> requestGetLocation(final String facilityKey, final String locatorId, final String routeId) {

        return GetLocationAdaptor.getServiceSingle(getBaseUrl(facilityKey), getDecryptionFacilityKey(facilityKey), locatorId, routeId);
    }

    /**
     * 共通処理（パブリックバス位置情報）
     *
     * @param facilityKey 施設コード
     * @param locatorId 位置情報端末ID
     * @return 共通処理（バス位置情報）
     */
    public Single<ResponseGetLocation> requestGetPublicBusLocation(final String facilityKey, final String locatorId) {
        // Unlike the other requests, the facility key is passed as given, with no base URL lookup
        // or key transformation.
        return GetPublicBusLocationAdaptor.getServiceSingle(mPublicBusUrl, facilityKey, locatorId);
    }

    /**
     * 施設コードよりBaseUrl取得
     *
     * @param facilityKey 施設コード
     * @return 施設コードよりBaseUrl取得
     */
    private String getBaseUrl(String facilityKey) {

        String ret;
        try {
            // 本番用BaseURL
            ret = mBusLocationUrl;
            // If getByFacilityKey returns null, requireNonNull throws and the catch below falls
            // back to the production URL; KINDERGARTEN and any kind not listed also keep the
            // production URL.
            switch (Objects.requireNonNull(VishServiceKind.getByFacilityKey(facilityKey))) {
                case KINDERGARTEN:
                    break;

                case KINDERGARTEN_TEST:
                    ret = mStagingBusLocationUrl;
                    break;

                case EDU:
                    ret = mContactAppUrl;
                    break;

                case EDU_TEST:
                    ret = mStagingContactAppUrl;
                    break;

                default:
                    // 本番用BaseURL
                    ret = mBusLocationUrl;
                    break;
            }
        } catch (Throwable e) {
            // Any failure in the lookup is logged at debug level and answered with the production
            // URL.
            Log.d("エラー発生", String.valueOf(e));
            // 本番用BaseURL
            ret = mBusLocationUrl;
        }
        return ret;
    }

    /**
     * 復号化したキーを取得
     *
     * @param facilityKey 施設コード
     * @return 復号化したキー
     */
    private String getDecryptionFacilityKey(String facilityKey) {

        // 復号化
        String key;
        try {
            // The key is reversed and the last two characters of the reversed text are dropped,
            // which removes the original's first two: ab12345 becomes 54321ba, then 54321.
            key = new StringBuilder(facilityKey).reverse().toString();
            key = key.substring(0,facilityKey.length() - 2);
        } catch (Throwable ignored) {
            // A null key (the StringBuilder constructor throws) or a one-character key (negative
            // substring end) yields an empty string; a two-character key also ends up empty
            // through substring.
            return "";
        }
        return key;
    }
}
