/*
 * Shows the facility-settings tab, whose root screen is a FacilityListFragment. When the activity
 * is launched or re-delivered with a non-empty "facilityKey" extra, that key is passed to the list
 * fragment as an argument. On first creation the keyed fragment is built before super.onCreate, so
 * getContentTopFragment can return it. On a later intent, onNewIntent stores the key and onResume
 * consumes it, replacing the stack with a fresh keyed list.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityListFragment;
import jp.co.valviro.bconnect.view.AppTabKind;

/**
 * 施設設定TOP画面
 */
public class FacilitySettingsActivity extends AbsTabBaseActivity {
    /**
     * Keyed top fragment built in onCreate. It stays null when the launch intent had no key, and
     * getContentTopFragment then falls back to an unkeyed list.
     */
    FacilityListFragment mContentTopFragment = null;
    /**
     * Key from the latest onNewIntent, read and cleared by onResume. The local of the same name in
     * onCreate is a separate variable and does not set this field.
     */
    String facilityKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String facilityKey = intent.getStringExtra("facilityKey");

        // 施設キーが渡された場合、それを引数に持つ施設設定リスト画面をtopとして差し込む
        if (facilityKey != null && facilityKey.length() > 0) {
            FacilityListFragment facilityListFragment = FacilityListFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("facilityKey", facilityKey);
            facilityListFragment.setArguments(bundle);
            mContentTopFragment = facilityListFragment;
        }

        // Runs after mContentTopFragment is assigned, so the keyed fragment is ready whenever the
        // base class asks getContentTopFragment for it.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        facilityKey = intent.getStringExtra("facilityKey");
    }

    @Override
    public void onResume() {
        super.onResume();

        // onNewIntentで施設キーを受け取っていれば、施設設定リスト画面で置き換える
        if (facilityKey != null && facilityKey.length() > 0) {
            FacilityListFragment facilityListFragment = FacilityListFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("facilityKey", facilityKey);
            // Cleared before the replacement, so a later onResume without a new intent does not
            // rebuild the list again.
            facilityKey = null;
            facilityListFragment.setArguments(bundle);
            replaceFragmentClearStack(facilityListFragment, false);
        }
    }

    /**
     * この画面のタブコンテンツ
     *
     * @return タブコンテンツ
     */
    @Override
    public AppTabKind getMyTabContent() {
        return AppTabKind.FACILITY_SETTINGS;
    }

    /**
     * コンテンツのtopになるfragmentを返却
     *
     * @return コンテンツのtopとなるfragment
     */
    @Override
    public FacilityListFragment getContentTopFragment() {
        // With no launch key, each call creates a new unkeyed list fragment.
        return mContentTopFragment != null ? mContentTopFragment : FacilityListFragment.newInstance();
    }

    /**
     * コンテンツのtopになるfragment名を返却
     *
     * @return コンテンツのtopとなるfragment
     */
    @Override
    public String getContentTopFragmentName() {
        return FacilityListFragment.class.getName();
    }

    /**
     * 戻るボタン押下時
     *
     * @return 処理結果
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
