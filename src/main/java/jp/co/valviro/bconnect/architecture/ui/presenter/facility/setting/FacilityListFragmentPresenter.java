/*
 * Drives the facility list screen: it loads facilities from the use case, hands them to the
 * attached view as adapter data, and turns user actions (select, delete, register, reorder) into
 * use case calls and view updates. The constructor only loads data, so attachView must run before
 * any method that touches mView. Refresh and delete-confirmation steps travel as type-safe
 * requests that mRequestConsumer dispatches by their what-code. Reordering follows the sequence
 * onSwappingStarted, then provideIsSortActionNeededObservable, then sortingListCompletable. Shared
 * preferences hold two one-time flags: whether the sort navigation was shown, and whether the
 * automatic move to the register screen was done.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.uber.autodispose.AutoDispose;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityListFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 施設一覧画面のPresenter
 */
public class FacilityListFragmentPresenter implements FacilityListFragmentContract.IFacilityListFragmentPresenter
{
    // ソート操作ナビ表示済みフラグ
    private static final String SKEY_IS_SORT_NAVI_NOTIFIED = "SKEY_IS_SORT_NAVI_NOTIFIED";


    /**
     * Set only by attachView; null until then, so view-dependent methods fail if called before
     * attaching.
     */
    private FacilityListFragmentContract.IFacilityListFragmentView mView;

    private final CacheRelay<Message> mMessageCacheRelay = generateMessageReceiver();

    private final FacilityInfoUseCase mFacilityInfoUseCase;

    /**
     * Dispatches on getWhat: code 100 reloads the list and rebuilds the adapter, code 200 is cast
     * to the dialog request and asks the view for a delete confirmation; unknown codes are
     * ignored.
     */
    private Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> mRequestConsumer = request -> {
        LogEx.i("what = " + request.getWhat());
        switch (request.getWhat()) {
            case RefreshFacilityListRequest.WHAT:
                refreshFacilityListData();
                // Must follow the reload so the adapter receives the new list rather than the old
                // reference.
                setupAdapter();
                break;
            case ShowDeleteFacilityConfirmDialogRequest.WHAT:
                final ShowDeleteFacilityConfirmDialogRequest showDialogRequest
                        = (ShowDeleteFacilityConfirmDialogRequest)request;
                FacilityEntity targetFacility = showDialogRequest.getDeleteTargetFacility();
                mView.showDeleteFacilityConfirmDialog(targetFacility);
                break;
            default:
                break;
        }
    };

    /**
     * Current facility list used for id lookups and adapter creation; replaced on refresh and
     * after a saved reorder.
     */
    private List<FacilityEntity> mFacilities;
    private boolean mIsListSortableModeEnabled = false;

    /** 事前にListの並び順をlogic的に保持しておくための変数(差分計算に使用する) */
    private List<Pair<Integer, Integer>> mBeforeSortingFacilitiesSnapShot;

    public FacilityListFragmentPresenter(final FacilityInfoUseCase facilityInfoUseCase)
    {
        mFacilityInfoUseCase = facilityInfoUseCase;
        // Loads eagerly so mFacilities is non-null before any click or adapter setup.
        refreshFacilityListData();
    }

    private void refreshFacilityListData() {
        // blockingGet stalls the calling thread until the use case delivers, so it should not be
        // called where blocking is unacceptable.
        mFacilities = mFacilityInfoUseCase.getFacilities().blockingGet();
    }

    /**
     * リクエストを処理するConsumerを取得
     */
    @Override
    public Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> getRequestHandler() {
        return mRequestConsumer;
    }

    /**
     * メッセージ受信ストリームを外部に公開
     * @return メッセージ受信ストリーム
     */
    @Override
    public CacheRelay<Message> getMessageReceiver()
    {
        return mMessageCacheRelay;
    }

    /**
     * ソート操作に関する過去にNaviを表示済みのフラグを保存する
     */
    @Override
    public void saveSortingOperationNavigationNotifiedFlag() {
        SPrefUtils.getEditor()
                .putBoolean(SKEY_IS_SORT_NAVI_NOTIFIED, true)
                .apply();
    }


    private void controlNavigationSnackbar() {
        // Once the flag is saved the method returns early and neither shows nor dismisses the
        // navigation.
        boolean isNaviPassed = SPrefUtils.getSPref().getBoolean(SKEY_IS_SORT_NAVI_NOTIFIED, false);
        if (isNaviPassed)
            return;

        if (mIsListSortableModeEnabled) {
            mView.showSortingOperationNavigation();
        } else {
            mView.dismissSortingOperationNavigation();
        }
    }

    /**
     * 施設リスト 編集/完了切り替えViewコントロール
     */
    @Override
    public void toggleSortableModeViews() {
        mIsListSortableModeEnabled = !mIsListSortableModeEnabled;
        applySortableModeStateToViews();
    }

    /**
     * 施設リスト 編集/完了切り替えViewコントロール
     */
    @Override
    public void setSortableModeViews(final boolean isEnabled) {
        mIsListSortableModeEnabled = isEnabled;
        applySortableModeStateToViews();
    }


    /**
     * 施設リスト ソート状態のViewコントロール
     */
    private void applySortableModeStateToViews() {
        // The navigation check happens only when entering sortable mode; leaving it just switches
        // the views.
        if (mIsListSortableModeEnabled) {
            controlNavigationSnackbar();
            mView.showSortableModeViews();
        } else {
            mView.showViewModeViews();
        }
    }

    /** ソートバーのアイコンを生成して返却する */
    @Override
    public Drawable getSortableModeIcon() {
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same icon resource.
        final Drawable sortIcon = mView.getResourceManager().getVectorDrawable(R.drawable.ic_sort).mutate();
        if (mIsListSortableModeEnabled) {
            sortIcon.setColorFilter(mView.getResourceManager().getColor(R.color.default_accent_color), PorterDuff.Mode.SRC_IN);
        } else {
            // In view mode the icon gets a fixed RGB tint instead of the accent color resource.
            sortIcon.setColorFilter(Color.rgb(2, 119, 245), PorterDuff.Mode.SRC_IN);
        }
        return sortIcon;
    }

    /**
     * 施設選択時のコントロール
     * @param uniqueId 施設のユニークID
     */
    @Override
    public void onFacilityItemClicked(final int uniqueId) {
        FacilityEntity findFacility = null;
        // The loop does not stop at the first match, so with duplicate ids the last matching
        // facility wins; no match leaves null and nothing happens.
        for (FacilityEntity item : mFacilities) {
            if (item.getUniqueId() == uniqueId) {
                findFacility = item;
            }
        }
        if (findFacility != null) {
            final FacilityEntity selectedFacility = findFacility;
            // Records the selection as the latest logged-in facility on the io scheduler; the
            // result is handled on the ui scheduler and disposed with the view's scope.
            mFacilityInfoUseCase.updateLatestLoggedInFacility(findFacility.getUniqueId())
                    .subscribeOn(mView.getSchedulerProvider().io())
                    .observeOn(mView.getSchedulerProvider().ui())
                    .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                    .subscribe(
                            () -> {
                                LogEx.v("\uD83D\uDC30✨ ⭕lastestLoggedInFacility info updated");
                                // The sticky refresh event is posted before the screen transition,
                                // so a subscriber that registers later still receives it.
                                EventBus.getDefault().postSticky(new FacilityListRefreshEvent());
                                mView.transitToSelectedFacility(selectedFacility);
                            }
                            , (e) -> {
                                // On failure only a log is written; the user stays on the list
                                // with no transition.
                                LogEx.e("\uD83D\uDC30\uD83D\uDCA6 ❌lastestLoggedInFacility info update failed.", e);
                            }
                    );
        }
    }

    /**
     * 施設登録ボタン押下時のコントロール
     */
    @Override
    public void onRegisterFacilityButtonClicked() {
        mView.transitToFacilityRegisterScreen();
    }


    /**
     * ゴミ箱アイコン押下時の処理
     * @param uniqueId 施設のユニークID
     */
    @Override
    public void onFacilityDeleteButtonClicked(final int uniqueId) {
        FacilityEntity findFacility = null;
        // Same lookup as for item clicks: last match wins, and an unknown id sends no request.
        for (FacilityEntity item : mFacilities) {
            if (item.getUniqueId() == uniqueId) {
                findFacility = item;
            }
        }
        if (findFacility != null) {
            sendRequest(new ShowDeleteFacilityConfirmDialogRequest(findFacility));
        }
    }

    /**
     * 施設削除のusecase実行
     *
     */
    @Override
    public void deleteFacility(final FacilityEntity targetEntity) {
        // Logout completion triggers a list refresh request; failure records the error and shows a
        // snackbar instead.
        mFacilityInfoUseCase.logoutFacility(targetEntity)
                .subscribeOn(mView.getSchedulerProvider().io())
                .observeOn(mView.getSchedulerProvider().ui())
                .doOnComplete(() -> requestRefreshFacilityList())
                .doOnError(
                        (e) -> {
                            FirebaseUtil.getInstance().setRecordError(e);
                            mView.showSnackbarDeleteFacilityFailed();
                        }
                )
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(
                        () -> {}
                        , (e) -> {}
                );
    }

    /**
     * 未登録の場合に登録画面へ自動遷移
     */
    @Override
    public void transitToFacilityRegisterScreenIfNeed() {
        // 過去に1度未登録の場合自動画面遷移済か
        boolean isAlreadyTransferred = SPrefUtils.getSPref().getBoolean("cyvubinojkpl]aep_grllfq@240t9io;gbsbgtza", false);
        // When the flag is already set, no count query runs at all.
        if (!isAlreadyTransferred) {
            // Counts registered facilities off the ui thread, then decides on the ui scheduler
            // whether to open the register screen.
            mFacilityInfoUseCase.count()
                    .subscribeOn(mView.getSchedulerProvider().io())
                    .observeOn(mView.getSchedulerProvider().ui())
                    .doOnSuccess(
                            (count) -> {
                                if (count == 0) {
                                    mView.transitToFacilityRegisterScreen();
                                }

                                // The flag is set after any successful count, zero or not, so the
                                // automatic transition is tried only once; an error leaves it
                                // unset and a later call tries again.
                                if (!SPrefUtils.getSPref().getBoolean("cyvubinojkpl]aep_grllfq@240t9io;gbsbgtza", false)) {
                                    SPrefUtils.getEditor().putBoolean("cyvubinojkpl]aep_grllfq@240t9io;gbsbgtza", true).apply();
                                }
                            }
                    )
                    .doOnError(
                            (e) -> {

                            }
                    )
                    .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                    .subscribe(
                            (count, e) -> {

                            }
                    );
        }
    }


    /**
     * 施設削除後に呼ばれる施設リストの再取得リクエスト
     */
    @Override
    public void requestRefreshFacilityList() {
        sendRequest(new RefreshFacilityListRequest());
    }

    /**
     * 変更された順序で施設情報のorder_noを更新
     */
    @Override
    public Completable sortingListCompletable(final boolean isListSorted, final List<FacilityEntity> facilities) {

        // With isListSorted false the Completable just completes; with true it renumbers and
        // persists, blocking on changeOrder on whichever thread subscribes, and a thrown error
        // becomes onError through Completable.create.
        return Completable.create(emitter -> {
            if (isListSorted) {
                LogEx.i("[BEFORE] ========================================================");
                Stream.of(facilities).forEach(facility -> {
                    LogEx.i(String.format("orderNum=%s, name=%s", facility.getOrderNo(), facility.getName()));
                });
                // DB反映とは別にソート後の順序を「変数」として一旦保持しておく
                final List<FacilityEntity> sortedFacilities = Stream.of(facilities).mapIndexed(
                        (index, facility) -> {
                            // Order numbers become list positions starting at 0; for example names
                            // B with orderNo 3 and A with orderNo 1, in that list order, become
                            // B=0 and A=1. The passed entities themselves are modified.
                            facility.setOrderNo(index);
                            return facility;
                        }
                ).toList();
                AioLog.info(this, () -> "update myCourse table's order number.");
                // Replacing mFacilities before persisting makes later lookups and setupAdapter use
                // the new order.
                mFacilities = sortedFacilities;

                mFacilityInfoUseCase.changeOrder(mFacilities).blockingAwait();
            }
            emitter.onComplete();
        });

    }

    /**
     * 開始時点で保持した状態と比較し、ソート処理が必要かどうかを判定する。
     *
     * @param targetItems 対象となるリストアイテムたち
     * @return ソートデータに変化があるかどうかのObservable
     */
    @Override
    public Observable<Boolean> provideIsSortActionNeededObservable(final List<FacilityEntity> targetItems) {
        return Observable.create(emitter -> {
            AioLog.info(this, () -> "second observable");
            // Relies on onSwappingStarted having set the snapshot; a size change is reported as no
            // sort needed.
            if (mBeforeSortingFacilitiesSnapShot.size() != targetItems.size()) {
                AioLog.info(this, () -> "second next false1");
                emitter.onNext(false);
                emitter.onComplete();
                return;
            }

            // Compares unique ids position by position: snapshot ids [5,7,9] against current
            // [5,9,7] differ at index 1, so true is emitted and the loop stops.
            for (int i = 0; i < mBeforeSortingFacilitiesSnapShot.size(); i++) {
                Pair<Integer, Integer> beforeSortingFacilitySnapShot = mBeforeSortingFacilitiesSnapShot.get(i);
                FacilityEntity nowSortingFacility = targetItems.get(i);
                final int beforeSortingUniqueId = beforeSortingFacilitySnapShot.second;
                if (beforeSortingUniqueId != nowSortingFacility.getUniqueId()) {
                    AioLog.info(this, () -> "second next true");
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
            }
            AioLog.info(this, () -> "second next false2");
            emitter.onNext(false);
            emitter.onComplete();
        });
    }

    /**
     * スワイプ&ドロップ処理が始まった時点の、施設リストデータ（SnapShot）を保持しておく。
     * @param targetItems 対象となるリストアイテムたち
     */
    @Override
    public void onSwappingStarted(final List<FacilityEntity> targetItems) {
        AioLog.info(this, () -> "OnSwappingFinishObservable");
        // Each pair holds (orderNo, uniqueId) in the list's current order;
        // provideIsSortActionNeededObservable later reads only the id element.
        mBeforeSortingFacilitiesSnapShot = Stream.of(targetItems)
                .map(entity -> new Pair<>(entity.getOrderNo(), entity.getUniqueId()))
                .toList();
    }

    @Override
    public void setupAdapter() {
        // Passes the current list reference, so it must follow any reload or reorder that should
        // be visible.
        mView.createAdapter(mFacilities);
    }

    @Override
    public void attachView(final FacilityListFragmentContract.IFacilityListFragmentView view) {
        this.mView = view;
    }

    /**
     * Carries the facility chosen in onFacilityDeleteButtonClicked to the request consumer, which
     * opens the confirmation dialog; its what-code 200 is matched there.
     */
    private static final class ShowDeleteFacilityConfirmDialogRequest implements ISafetyProcessStreamHandler.ITypeSafeRequest {
        static final int WHAT = 200;
        private FacilityEntity mDeleteTargetFacility;

        public ShowDeleteFacilityConfirmDialogRequest(final FacilityEntity targetEntity) {
            mDeleteTargetFacility = targetEntity;
        }

        public FacilityEntity getDeleteTargetFacility() {
            return mDeleteTargetFacility;
        }

        @Override
        public int getWhat() {
            return WHAT;
        }
    }

    /**
     * Request without payload; what-code 100 makes the request consumer reload facilities and
     * recreate the adapter.
     */
    private static final class RefreshFacilityListRequest implements ISafetyProcessStreamHandler.ITypeSafeRequest {
        static final int WHAT = 100;

        @Override
        public int getWhat() {
            return WHAT;
        }
    }
}
