/*
 * Contract for the app entry point. The presenter compares versions and picks a destination from
 * an IFcmDataPayloadAndCreatedStateHolder. The view carries out each transition: main, tutorial,
 * login, facility detail or facility registration. It can also start an arbitrary Intent and
 * finish the activity.
 */
package jp.co.valviro.bconnect.architecture.ui.contract;

import android.content.Context;
import android.content.Intent;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.entry_point.IFcmDataPayloadAndCreatedStateHolder;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface BconnectAppEntryPointContract
{
    interface IBconnectAppEntryPointPresenter extends IBasePresenter<IBconnectAppEntryPointView>
    {
        void compareVersion();

        void doTransit(IFcmDataPayloadAndCreatedStateHolder payloadHolder);

        void transitAppTopScreen();
    }

    interface IBconnectAppEntryPointView extends IBaseView
    {
        void transitToMain();
        /**
         * Takes the facility entity itself, whereas transitToFacilityRegisterScreen takes only an
         * id string.
         */
        void transitToAppTopLoggedInFacilityDetail(FacilityEntity facility);
        void transitTutorialScreen();
        void transitToFacilityDetail();
        void transitToFacilityRegisterScreen(String facilityId);
        void transitToLoginScreen();
        void executeStartActivity(Intent intent);
        void activityFinish();
        void changeTransitToMain();

        Context getContext();
    }
}
