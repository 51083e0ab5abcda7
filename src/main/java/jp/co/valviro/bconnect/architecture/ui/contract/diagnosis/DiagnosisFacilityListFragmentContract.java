/*
 * Contract for the diagnosis facility list. The presenter builds and refreshes the adapter data,
 * checks an OS setting and reacts to item and start clicks. The view renders the list of
 * DiagnosisFacilityEntity items, shows the Play-services-unavailable and no-facility dialogs, and
 * opens the diagnosis screen at a position.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.diagnosis;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface DiagnosisFacilityListFragmentContract
{
    interface IDiagnosisFacilityListFragmentPresenter extends IBasePresenter<IDiagnosisFacilityListFragmentView>
    {
        void setupAdapter();
        void refreshPresenter();
        boolean checkOsSetting();
        /**
         * 一覧の項目がクリックされた時
         */
        void onDiagnosisFacilityItemClicked(int position);
        /**
         * 診断開始ボタンがクリックされた時
         */
        void diagnosisClicked();
    }

    interface IDiagnosisFacilityListFragmentView extends IBaseView
    {
        void createAdapter(List<DiagnosisFacilityEntity> diagnosisFacilityEntityList);
        void refreshAdapter();
        void showGooglePlayServicesIsUnavailableDialog();
        void showNoFacilityDialog();
        void transitToDiagnosisScreen(final int position);
        /**
         * isNext is a boxed Boolean, so implementations must handle null as well as true and
         * false.
         */
        void refreshMessage(final DiagnosisEntity.DiagnosisStatus diagnosisStatus, Boolean isNext);
        void refreshView();
    }
}
