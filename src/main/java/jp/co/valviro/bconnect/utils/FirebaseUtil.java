/*
 * Lazily created singleton that holds the FirebaseCrashlytics instance, sets custom keys on it and
 * records exceptions. Each setter calls setInit itself while isInit is false, so callers need no
 * separate setup call. getInstance creates the instance on first use without any locking.
 */
package jp.co.valviro.bconnect.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseUtil {

    private Boolean isInit;
    private static FirebaseUtil instance;
    private FirebaseCrashlytics crashlytics;

    private FirebaseUtil() {
        // Starts false so the first setter call triggers setInit; the Boolean is never null
        // because it is set here.
        this.isInit = false;
    }

    public static FirebaseUtil getInstance() {
        if (instance == null)
        {
            instance = new FirebaseUtil();
        }
        return instance;
    }

    //初期化
    public void setInit() {
        // If getInstance throws, the error is only logged and isInit stays false, so the next
        // setter call tries again.
        try{
            crashlytics = FirebaseCrashlytics.getInstance();
            isInit = true;
        }catch (Exception e){
            Log.d("Error", "FirebaseCrashlyticsGetInstanceError: " + e.toString());
        }
    }

    //設備情報
    public void setFacilityInfo(String facilityName, String facilityKey, String systemCode){
        if(!isInit){
            setInit();
        }
        crashlytics.setCustomKey("FacilityName", facilityName);
        crashlytics.setCustomKey("FacilityKey", facilityKey);
        crashlytics.setCustomKey("SystemCode", systemCode);
    }

    //フラグメント名
    public void setFragmentName(String fragmentName){
        if(!isInit){
            setInit();
        }
        crashlytics.setCustomKey("CurrentFragmentName", fragmentName);
    }

    public void setRecordError(Throwable exception){
        if(!isInit){
            setInit();
        }
        crashlytics.recordException(exception);
    }
}
