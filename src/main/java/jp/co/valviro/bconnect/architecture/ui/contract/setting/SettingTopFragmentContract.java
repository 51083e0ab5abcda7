package jp.co.valviro.bconnect.architecture.ui.contract.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jakewharton.rxrelay2.Relay;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.setting.SettingTopFragment;

/**
 * 【共通】SettingTopFragment
 *
 */
public interface SettingTopFragmentContract {
    /**
     * The per-row calls take a SettingsListItemDefinition, so only that row's icon or progress bar
     * changes. Each transit method opens a different screen.
     */
    interface ISettingTopFragmentView extends IBaseView {
        /**
         * 対象のリストアイテムを解析アイコンから、通常のアイコンにする
         *
         * @param item 対象のリストアイテム
         */
        void hideListItemIconView(final SettingTopFragment.SettingsListItemDefinition item);

        /**
         * 対象のリストアイテムを解析アイコンからプログレスに変更する
         *
         * @param item 対象のリストアイテム
         */
        void showListItemProgressBar(final SettingTopFragment.SettingsListItemDefinition item);

        /**
         * 対象のリストアイテムをプログレスから解析アイコンに変更する
         *
         * @param item 対象のリストアイテム
         */
        void hideListItemProgressBar(final SettingTopFragment.SettingsListItemDefinition item);

        /**
         * 対象のリストアイテムのアイコンを変更する
         *
         * @param item 対象のリストアイテム
         * @param icon 表示するアイコン
         */
        void showListItemIconView(final SettingTopFragment.SettingsListItemDefinition item, final Drawable icon);

        /**
         * 単発APIを有効にする
         */
        void showForceGetApi();

        /**
         * 診断画面へ遷移する
         */
        void transitToDiagnosisFacilityListScreen();

        /**
         * ヘルプ画面へ遷移する
         */
        void transitHelpScreen();

        /**
         * お問い合わせ画面へ遷移する
         */
        void transitInquiry();

        /**
         * 利用規約画面へ遷移する
         */
        void transitTermsScreen();

        /**
         * 著作権情報画面へ遷移する
         */
        void transitCopyrightScreen();



    }

    /**
     * getApi needs a Context passed in by the caller. The other two methods only set up and tear
     * down the click subscription.
     */
    interface ISettingTopFragmentPresenter extends IBasePresenter<ISettingTopFragmentView> {
        /**
         * リストアイテムのクリックイベントを購読する
         *
         * @param event クリックイベントのリレー
         */
        void subscribeItemClickedEvent(final Relay<View> event);

        /**
         * リストアイテムのクリックイベントの購読を解除する
         */
        void disposeItemClickedEvent();

        /**
         * API単発発行
         */
        void getApi(Context context);



    }
}
