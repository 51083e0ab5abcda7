/*
 * Holds the fields of one push-notification payload and turns them into what a notification needs:
 * a sound Uri resolved against the app's raw resources, the channel id from string resources, an
 * LED color, and a way to pass the payload on. Subclasses pass the payload strings to the
 * constructor and supply getActionIntent, typically by building an Intent and calling importing so
 * the whole object travels as a Serializable extra. Every field is a String or an enum, which
 * keeps the object serializable, and a new field must keep that. mMinAppVer is not set by the
 * constructor and stays null until setMinAppVer is called.
 */
package jp.co.valviro.bconnect.fcm.data;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * アプリ用のFcmから送付されるデータのペイロードを表すデータソースの基底クラス
 *
 */
public abstract class AbsFcmDataPayLoad implements IFcmDataPayLoad {

    protected DataPayloadType mDataPayloadType = DataPayloadType.Default;

    protected String mTitle;

    protected String mMessage;

    protected String mPageTitle;

    protected String mUrl;

    protected String mFacilityId;

    protected String mSystemUseCode;

    protected String mSound;

    /**
     * null means no minimum app version is stated, as the interface's getMinAppVer contract
     * describes.
     */
    protected String mMinAppVer = null;

    /**
     * コンストラクタ
     *
     * @param title 通知のタイトル
     * @param message 通知のメッセージ部
     * @param pageTitle 通知で表示させるページタイトル。通知から遷移するブラウザ画面の最初に表示させる名称
     * @param url 通知から遷移をさせるURL
     * @param facilityId 施設ID
     * @param systemUseCode システムユースコード
     * @param sound サウンドファイル名
     */
    protected AbsFcmDataPayLoad(String title, String message, String pageTitle, String url, String facilityId, String systemUseCode, String sound) {
        mTitle = title;
        mMessage = message;
        mPageTitle = pageTitle;
        mUrl = url;
        mFacilityId = facilityId;
        mSystemUseCode = systemUseCode;
        mSound = sound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataPayloadType getDataPayloadType() {
        return mDataPayloadType;
    }

    @Override
    public String getMinAppVer() {
        return mMinAppVer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPageTitle() {
        return mPageTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFacilityId() {
        return mFacilityId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSystemUseCode() {
        return mSystemUseCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getSoundDataUri() {
        Uri uri;
        //ペイロードにサウンドのデータが指定されているか
        if (mSound == null || StringUtils.equals(mSound, "default")) {
            //無いなら
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            String cutFileExt;

            //拡張子を切り捨てたファイル名を組み立てる
            int lastPos = mSound.lastIndexOf('.');
            if (lastPos != -1) {
                cutFileExt = mSound.substring(0, lastPos);
            } else {
                cutFileExt = mSound;
            }

            //ファイル名をもとにres配下のサウンドデータへのアクセステストをする
            uri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://"
                            + BConnectApplication.getContext().getPackageName()
                            + "/raw/"
                            + cutFileExt);

            //同名のファイルが存在するか
            try (InputStream stream = BConnectApplication.getContext().getContentResolver().openInputStream(uri)) {
                // Opening the stream only checks that the raw resource exists, and it is closed
                // again at once; a FileNotFoundException falls back to the system default sound.
                //処理なし
            } catch (FileNotFoundException e) {
                //存在しない場合はデフォルトを指定する
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } catch (IOException e) {
                //閉じる際のエラーは無視する（ファイルは存在する）
            }
        }

        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChannelId() {
        // Every payload uses the same channel, read from string resources on each call.
        return BConnectApplication.getContext().getString(R.string.default_notification_channel_id);
    }

    /**
     * MinAppVerを設定する
     * @param minAppVer 利用の必要な最低アプリバージョン
     */
    public void setMinAppVer(String minAppVer) {
        this.mMinAppVer = minAppVer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLedLightColor() {
        // An Android ARGB color int with alpha and green at 0xff and red and blue at 0.
        return 0xff00ff00;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importing(Intent intent) {
        // The payload goes under a fixed key so the receiving component can read it back with that
        // same key; both importing overloads use it, so a change to the key must be made in both
        // and in the reader.
        intent.putExtra("KEY_TYPE_SAFE_DATA_CONTAINER", this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importing(Bundle bundle) {
        bundle.putSerializable("KEY_TYPE_SAFE_DATA_CONTAINER", this);
    }
}
