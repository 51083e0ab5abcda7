package jp.co.valviro.bconnect.architecture.ui.contract.facility.setting;

import android.content.Intent;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.FacilityPasswordByQrFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

/**
 * Contract for registering a facility by ID and system code, typed in or read from a QR code.
 */
public interface FacilityRegisterFragmentContract {

    /**
     * Besides the inherited QR text parsing, it adds readQR and qrGetUser for the scanned values.
     */
    interface IFacilityRegisterFragmentPresenter extends IBasePresenter<IFacilityRegisterFragmentView>, ISafetyProcessStreamHandler, FacilityPasswordByQrFragmentContract.IFacilityPasswordByQrFragmentPresenter {

        /**
         * インクリメンタルサーチ用Relayの初期化
         */
        void initializeIncrementalSearchRelay();

        /**
         * 施設認証関連のエラーハンドリング
         *
         * @param throwable
         */
        void handleError(final Throwable throwable);

        /**
         * 認証ボタン押下時の処理
         *
         * @param facilityKey
         * @param systemCode
         * @param androidId
         */
        void onClickCertificate(final String facilityKey, final String systemCode, final String androidId);

        /**
         * 入力欄フォーカスアウト時の処理
         */
        void outFocusPasswordInputForm();

        /**
         * Takes the text already read from the QR code, whereas qrGetUser below takes the raw
         * reader Intent.
         */
        void readQR(final String qrCodeText, final String androidId);

        void qrGetUser(final Intent data, final String androidId);

        /**
         * 施設IDの入力を受け付ける
         *
         * @param inputFacilityIdText 施設ID
         */
        void acceptFacilityIdInput(String inputFacilityIdText);

        /**
         * 施設登録処理
         *
         * @param certificationFacilityId  入力された施設ID
         * @param certificationSystemCode  入力されたシステムユーザコード
         * @param androidId 端末のAndroid ID
         */
        void registerFacility(final VishServiceKind vishServiceKind, final String certificationFacilityId, final String certificationSystemCode, final String androidId);

        /**
         * 最後にログインした施設すなわち、最新の施設をApp側で保持する
         */
        void refreshLatestLoggedInFacilityOnApp();
    }

    interface IFacilityRegisterFragmentView extends IBaseView {

        void loadFacilityWebPage(final FacilityEntity latestFacilityEntity);

        void showFacilityIdInputErrorMessage(final String errorMessage);

        /**
         * The system use code form is shown and hidden independently of the facility ID field, so
         * the presenter must restore it explicitly.
         */
        void hideSystemUseCodeInputForm();

        void showSystemUseCodeInputForm();

        void showSystemUseCodeInputErrorMessage(final String errorMessage);

        /**
         * Asks for the developer-mode password; when it matches, the view passes these same values
         * on to registerFacility.
         */
        void showTextFieldAlert(final VishServiceKind vishServiceKind, final String facilityId, final String systemCode, final String androidId);

        void hideKeyboard();

        void showProgressBar();

        void hideProgressBar();

        /**
         * Receives the Builder's result. build() returns null when its inputs fail validation, so
         * the presenter must not pass that result here unchecked.
         */
        void transitToCertificationPassword(final FacilityDataForCertificationPassword certificationFacility);

        void showErrorSnackbar(final String errorMessage);

        void transitToFacilityListTabTop();

    }
}
