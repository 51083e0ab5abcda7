/*
 * Holds process-wide mutable state as public static fields that other classes read and write, plus
 * a prefix lookup over the API list and a persisted install ID.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Objects;
import java.util.UUID;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.data.config.ResponseGetApi;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;

public class GlobalVar {

    public static GlobalVar instance = null;
    public static ResponseGetApi apis = new ResponseGetApi();
    public static String currentFacility = "";
    public static String currentSystemCode = "";
    /**
     * Host of the current facility's page; only https links to it carry the Bearer token.
     */
    public static String currentPageHost = "";
    public static Boolean isGetUrl = false; // 本部施設URLの取得判定（trueのとき)

    /**
     * The instance only carries getApiInfo; the state lives in static fields, so every instance
     * sees the same data.
     */
    public static GlobalVar getInstance () {
        if (instance == null) {
            instance = new GlobalVar();
        }
        return instance;
    }

    /**
     * Returns the first entry whose ID is a prefix of id, so list order decides between
     * overlapping prefixes. Example: entries "AB" then "A" resolve "ABC" to "AB". Returns null
     * when nothing matches.
     */
    public ResponseGetApiInfo getApiInfo(String id) {
        for (ResponseGetApiInfo a : apis.getApiInfo()) {
            if (id.startsWith(a.getId())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Creates an uppercase random UUID on the first call and stores it in the default shared
     * preferences. Later calls, including after a restart, return the same value.
     */
    public static String getInstallId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BConnectApplication.getContext());
        String install_id = pref.getString("install_id", "");
        if(Objects.equals(install_id,"")){
            install_id = UUID.randomUUID().toString().toUpperCase();
            pref.edit().putString("install_id",install_id).apply();
        }

        return install_id;
    }
}
