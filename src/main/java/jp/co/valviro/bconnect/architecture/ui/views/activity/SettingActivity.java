/*
 * Describes the settings screen to its tab-based base activity by supplying its tab kind and the
 * fragment shown at the top of its content, along with that fragment's class name. The up button
 * in the action bar is handled as a back press.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import jp.co.valviro.bconnect.architecture.ui.views.fragment.setting.SettingTopFragment;
import jp.co.valviro.bconnect.view.AppTabKind;

/**
 * 設定TOP画面
 */
public class SettingActivity extends AbsTabBaseActivity {

    /**
     * この画面のタブコンテンツ
     *
     * @return タブコンテンツ
     */
    @Override
    public AppTabKind getMyTabContent() {
        return AppTabKind.SETTING;
    }

    /**
     * コンテンツのtopになるfragmentを返却
     *
     * @return コンテンツのtopとなるfragment
     */
    @Override
    public SettingTopFragment getContentTopFragment() {
        // Each call returns a new fragment instance.
        return SettingTopFragment.newInstance();
    }

    /**
     * コンテンツのtopになるfragment名を返却
     *
     * @return コンテンツのtopとなるfragment
     */
    @Override
    public String getContentTopFragmentName() {
        // The fully qualified class name, the value getName returns.
        return SettingTopFragment.class.getName();
    }

    /**
     * 戻るボタン押下時
     *
     * @return 処理結果
     */
    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed runs first, and the base class's result is then returned as this method's
        // result.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
