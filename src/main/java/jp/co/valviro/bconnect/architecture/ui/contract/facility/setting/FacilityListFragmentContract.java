/*
 * Defines the presenter and view pair for the facility list screen, plus AgreedDeleteFacility,
 * which carries the facility the user confirmed for deletion. The presenter receives item,
 * register and delete clicks, and it switches the view between view mode and sortable mode. Saving
 * an order is a two-step reactive chain: provideIsSortActionNeededObservable emits a Boolean for
 * the current list, and that value is the first argument of sortingListCompletable along with the
 * list to save.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility.setting;

import android.graphics.drawable.Drawable;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface FacilityListFragmentContract {

    interface IFacilityListFragmentPresenter extends IBasePresenter<IFacilityListFragmentView>, ISafetyProcessStreamHandler {

        void setupAdapter();

        /**
         * Items are identified by an int here, while the confirmation dialog and deleteFacility
         * work with the FacilityEntity itself.
         */
        void onFacilityItemClicked(int uniqueId);

        void requestRefreshFacilityList();

        void onRegisterFacilityButtonClicked();

        /**
         * 解約ボタン押下
         *
         * @param uniqueId
         */
        void onFacilityDeleteButtonClicked(int uniqueId);

        /**
         * 施設一覧画面で解約ボタン押下後、削除選択された施設の解約処理を実行
         *
         * @param selectedFacility
         */
        void deleteFacility(final FacilityEntity selectedFacility);

        /**
         * The icon is meant to match the current mode, so it should be asked for again after
         * toggleSortableModeViews or setSortableModeViews.
         */
        Drawable getSortableModeIcon();

        void toggleSortableModeViews();

        void transitToFacilityRegisterScreenIfNeed();

        /**
         * ソート操作可能なViewに切り替える
         */
        void setSortableModeViews(final boolean isSortableMode);

        /**
         * Pairs with the view's showSortingOperationNavigation and
         * dismissSortingOperationNavigation, and records that the sorting hint was already shown.
         */
        void saveSortingOperationNavigationNotifiedFlag();

        /**
         * Receives the list as it is when swapping begins; compare it with the list later passed
         * to provideIsSortActionNeededObservable.
         */
        void onSwappingStarted(final List<FacilityEntity> facilities);

        /**
         * ソート処理用のActionが必要かをObservableで返す
         *
         * @return onNext(true)→ソート処理actionが必要/onNext(false)→不要
         */
        Observable<Boolean> provideIsSortActionNeededObservable(final List<FacilityEntity> currentFacilityList);

        /**
         * 施設一覧のソート操作を保存する処理
         *
         * @param facilityList
         */
        Completable sortingListCompletable(final boolean isSortActionNeeded, final List<FacilityEntity> facilityList);
    }

    interface IFacilityListFragmentView extends IBaseView {

        void createAdapter(final List<FacilityEntity> facilities);

        void transitToSelectedFacility(final FacilityEntity selectedFacility);

        void showSnackbarDeleteFacilityFailed();

        void transitToFacilityRegisterScreen();

        void showDeleteFacilityConfirmDialog(final FacilityEntity deleteTargetFacility);

        void showSortableModeViews();

        void showViewModeViews();

        void showSortingOperationNavigation();

        void dismissSortingOperationNavigation();

        void showSnackbarThatSortingOperationIsRequiredRegisteredFacilities();
    }

    /**
     * Wraps the entity reference exactly as given; the constructor does no null check.
     */
    class AgreedDeleteFacility extends AbsTypeSafeDataContainer {

        private static final long serialVersionUID = 3167943096966966977L;
        private FacilityEntity mDeleteTargetFacility;

        public AgreedDeleteFacility(final FacilityEntity deleteTargetFacility) {
            mDeleteTargetFacility = deleteTargetFacility;
        }

        public FacilityEntity getDeleteTargetFacility() {
            return mDeleteTargetFacility;
        }
    }


}
