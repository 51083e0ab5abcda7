/*
 * Declares one presenter ability on top of ISafetyProcessStreamHandler: turning the QR code reader
 * screen's result Intent into text. The top, password and register presenters all extend it.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility;

import android.content.Intent;

import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;

public interface FacilityPasswordByQrFragmentContract {

    interface IFacilityPasswordByQrFragmentPresenter extends ISafetyProcessStreamHandler {

        /**
         * QRコード読み込み画面からの戻り値のパース
         *
         * @param data
         * @return
         */
        String provideImportedTextForQrCodeReader(final Intent data);
    }
}
