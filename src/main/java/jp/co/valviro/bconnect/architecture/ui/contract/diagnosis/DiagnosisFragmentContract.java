/*
 * Contract for the per-facility diagnosis screen. The presenter sets up, refreshes and stops its
 * work, supplies the facility name and handles the start click. The view lists DiagnosisEntity
 * items, refreshes its message from a DiagnosisStatus and can return to the facility screen.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.diagnosis;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface DiagnosisFragmentContract
{
    interface IDiagnosisFragmentPresenter extends IBasePresenter<IDiagnosisFragmentView>
    {
        void setupAdapter();
        void refreshPresenter();
        void stopPresenter();
        String getFacilityName();
        void diagnosisClicked();
    }

    interface IDiagnosisFragmentView extends IBaseView
    {
        void createAdapter(List<DiagnosisEntity> diagnosisEntityList);
        void refreshAdapter();
        void showGooglePlayServicesIsUnavailableDialog();
        void transitToDiagnosisFacilityScreen();
        /**
         * As in the facility list contract, isNext is a boxed Boolean and may be null.
         */
        void refreshMessage(final DiagnosisEntity.DiagnosisStatus diagnosisStatus, Boolean isNext);
        void refreshView();
    }
}
