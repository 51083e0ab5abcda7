/*
 * Event naming which settings screen to start from, carrying one FragmentType; isNetworkErrorType
 * reports whether that is the NETWORK_ERROR_HELP screen.
 */
package jp.co.valviro.bconnect.event;

/**
 * 通知設定Fragmentの初期画面を示すイベントです。
 * 通知設定完了後、親画面(SettingsFragment)の表示を戻すとき等に使用します。
 */
public class SettingStartFragmentEvent {
    private FragmentType mFragmentType;

    public SettingStartFragmentEvent(FragmentType fragmentType) {
        mFragmentType = fragmentType;
    }

    public FragmentType getFragmentType() {
        return mFragmentType;
    }

    /**
     * Returns a boxed Boolean but never null; a null fragment type yields false.
     */
    public Boolean isNetworkErrorType() {
        if (mFragmentType == FragmentType.NETWORK_ERROR_HELP) {
            return  true;
        }
        return false;
    }

    public enum FragmentType {
        //通常時
        TOP,
        //Google Play無効時にヘルプを表示するための画面
        NETWORK_ERROR_HELP
    }
}
