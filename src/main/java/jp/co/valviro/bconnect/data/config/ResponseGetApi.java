/*
 * Holds a config response whose fields Gson maps to last_modified, get_interval and api_info, the
 * last as a list of ResponseGetApiInfo entries.
 */
package jp.co.valviro.bconnect.data.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseGetApi implements Serializable {
    @SerializedName("last_modified")
    private String mLastModified;
    /**
     * This is a String, not a number, so any numeric use needs parsing first.
     */
    @SerializedName("get_interval")
    private String mGetInterval;
    @SerializedName("api_info")
    private ArrayList<ResponseGetApiInfo> mApiInfo;

    /**
     * This returns the stored list itself, not a copy, and gives null if api_info was absent.
     */
    public ArrayList<ResponseGetApiInfo> getApiInfo() {
        return mApiInfo;
    }

    public void setApiInfo(ArrayList<ResponseGetApiInfo> apiInfo) {
        mApiInfo = apiInfo;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setLastModified(String lastModified) {
        mLastModified = lastModified;
    }

    public String getGetInterval() {
        return mGetInterval;
    }

    public void setGetInterval(String getInterval) {
        mGetInterval = getInterval;
    }
}
