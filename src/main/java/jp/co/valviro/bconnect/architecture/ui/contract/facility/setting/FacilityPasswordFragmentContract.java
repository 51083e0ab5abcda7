/*
 * Defines the presenter and view pair for the facility password entry screen, which works on a
 * FacilityDataForCertificationPassword. The presenter takes login clicks with the facility data
 * and the typed password, and password resets from QR text. It also supplies display values, as
 * strings and int visibility values, for the user name, the facility alert and the facility info
 * area. The view side offers progress, keyboard, error and navigation calls, including
 * loadFacilityWebPage with the latest facility entity.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility.setting;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.FacilityPasswordByQrFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

public interface FacilityPasswordFragmentContract {

    /**
     * The inherited provideImportedTextForQrCodeReader returns a String of the same type as the
     * qrCodeText parameter of handlePasswordReset.
     */
    interface IFacilityPasswordFragmentPresenter extends IBasePresenter<IFacilityPasswordFragmentView>, ISafetyProcessStreamHandler, FacilityPasswordByQrFragmentContract.IFacilityPasswordByQrFragmentPresenter {

        /**
         * フォーカスアウト時の処理
         */
        void outFocusPasswordInputForm();

        /**
         * ログインボタン押下時の処理
         *
         * @param facilityData 施設情報パック
         */
        void onClickLoginButton(final FacilityDataForCertificationPassword facilityData, final String password);

        /**
         * 最後にログインした施設をApp側で最新に更新する
         */
        void refreshLatestLoggedInFacilityOnApp();

        /**
         * エラーハンドリング
         *
         * @param throwable
         */
        void handleError(final Throwable throwable);

        /**
         * パスワードリセットの処理
         *
         * @param qrCodeText
         * @param facilityData
         */
        void handlePasswordReset(final String qrCodeText, final FacilityDataForCertificationPassword facilityData);

        /**
         * 幼稚園のパスワードリセット
         *
         * @param certificationPasswordData
         * @param passwordResetUrl
         */
        void resetPasswordKindergarten(final FacilityDataForCertificationPassword certificationPasswordData, final String passwordResetUrl);

        /**
         * 自動車教習所のパスワードリセット
         *
         * @param certificationPasswordData
         * @param passwordResetUrl
         */
        void resetPasswordDrivingSchool(final FacilityDataForCertificationPassword certificationPasswordData, final String passwordResetUrl);

        /**
         * QRコード読み込みボタン押下時の処理
         */
        void onClickStartQrCodeReaderButton();

        /**
         * ログインするアカウント名
         *
         * @param userName
         * @return
         */
        String provideUserName(final String userName);

        /**
         * ログインするアカウント名の表示状態
         *
         * @param userName
         * @return
         */
        int provideUserNameIsVisible(final String userName);

        /**
         * Unlike the other provide methods here, this one also takes the alert body, not just the
         * alert title.
         */
        String provideAlertMessage(final String alertTitle, final String alertBody);

        /**
         * 施設別の個別メッセージの表示状態
         *
         * @param alertTitle
         * @return
         */
        int provideAlertMessageIsVisible(final String alertTitle);

        /**
         * 施設情報の表示状態
         *
         * @param vishServiceKind
         * @return
         */
        int provideFacilityInfoViewIsVisible(final VishServiceKind vishServiceKind);
    }

    interface IFacilityPasswordFragmentView extends IBaseView {
        void loadFacilityWebPage(final FacilityEntity latestFacilityEntity);

        void showPasswordInputErrorMessage(final String nullErrorMessage);

        void hideKeyboard();

        void showProgressBar();

        void hideProgressBar();

        void showErrorSnackbar(final String errorMessage);

        void transitToFacilityListTabTop();

        void startQrCodeReaderActivity();
    }
}
