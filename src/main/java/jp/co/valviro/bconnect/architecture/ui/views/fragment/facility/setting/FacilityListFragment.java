/*
 * Shows the user's registered facilities in a list, and lets them open, delete or reorder a
 * facility or start registering a new one. The fragment is the view half of a presenter contract:
 * lifecycle callbacks, menu taps and the adapter's Rx event streams are forwarded to the
 * presenter, which calls back into the show and transit methods here. Dialog answers return
 * through onActivityResult, keyed by request code. EventBus sticky events carry list-refresh
 * requests in and the chosen facility out to FacilityActivity. A facility key passed in the
 * arguments triggers a one-time prompt whose answer can open the register screen with that key.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRemoveUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityListFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.LoggedInFacilitiesAdapter;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting.FacilityListFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;
import jp.co.valviro.bconnect.view.anim.TransactionAnimationSet;
import jp.co.valviro.bconnect.view.custom.AioRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 施設登録一覧画面Fragment.
 */
public class FacilityListFragment extends AbsWithToolbarBaseFragment<FacilityListFragmentContract.IFacilityListFragmentPresenter> implements FacilityListFragmentContract.IFacilityListFragmentView {

    // region view member

    private AioRecyclerView mRecyclerView;

    /**
     * Replaced each time createAdapter runs; onDestroyView disposes it only if one was ever
     * created.
     */
    private LoggedInFacilitiesAdapter mAdapter;

    /**
     * 登録施設を一件もまだ登録してないときに表示される文言が表示されるView.
     */
    private View mEmptyListView;

    /**
     * Snackbarの表示先となるView.
     */
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * 施設登録画面へ遷移するためのボタン.
     */
    private FloatingActionButton mRegisterFacilityButton;

    /**
     * 施設並び替え操作ガイドのスナックバー.
     */
    private Snackbar mNotificationSnackbar;

    /**
     * Holds the four adapter subscriptions made in createAdapter. onDestroyView disposes it with
     * no null check, so createAdapter must have run before the view is destroyed.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Copied from the arguments in onResume, handed to the register screen by
     * transitToFacilityRegisterScreen, and set back to null once the register prompt is answered.
     */
    private String facilityKey;

    /**
     * リクエストコード：施設削除確認データ定数.
     */
    private static final int REQ_CODE_SHOW_DELETE_FACILITY_CONFIRM_DLG = 4010;
    /**
     * リクエストコード：施設登録確認.
     */
    private static final int REQ_CODE_SHOW_FACILITY_REGISTER = 4011;
    // endregion

    /**
     * 施設登録追加ボタンが押された時の処理.
     */
    private final View.OnClickListener mOnRegisterFacilityButtonClicked = v -> {
        // Only forwards the tap; the presenter decides what happens next.
        mPresenter.onRegisterFacilityButtonClicked();
    };

    // region constructor
    public static FacilityListFragment newInstance() {
        FacilityListFragment instance = new FacilityListFragment();
        // An empty Bundle, not null, is needed because onResume calls getArguments().getString;
        // with no key set it returns null and onResume returns early.
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }
    // endregion


    /**
     * 施設リスト再表示イベント.
     * <p>
     * 施設リストを再表示させ、受け取ったStickyイベントを削除する.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void refreshFacilityList(FacilityListRefreshEvent event) {
        LogEx.i("\u2714 [EventBus] refreshFacilityList received.");
        // Because the subscription is sticky, an event posted while this fragment was unregistered
        // is delivered when onStart registers it. Removing it afterwards stops the same event from
        // refreshing the list again at the next registration.
        mPresenter.requestRefreshFacilityList();
        EventBus.getDefault().removeStickyEvent(event);
        LogEx.i("\uD83D\uDDD1 [EventBus] refreshFacilityList removed.");
    }

    // region Implements IFacilityListFragmentView

    @Override
    public void showSnackbarThatSortingOperationIsRequiredRegisteredFacilities() {
        // This caution snackbar is not stored in mNotificationSnackbar, so
        // dismissSortingOperationNavigation cannot dismiss it; it times out on its own.
        new AioSnackbarWrapper.Builder(mCoordinatorLayout,
                AioSnackbarWrapper.Type.Caution,
                R.string.sorting_operation_is_required_registered_facilities,
                Snackbar.LENGTH_LONG)
                .build()
                .show();
    }

    @Override
    public void dismissSortingOperationNavigation() {
        // Null until a navigation or error snackbar has been shown; isShown avoids dismissing one
        // that has already gone.
        if (mNotificationSnackbar != null && mNotificationSnackbar.isShown()) {
            mNotificationSnackbar.dismiss();
        }
    }

    @Override
    public void showSortingOperationNavigation() {
        // Kept in the field so that a switch back to view mode, or an error snackbar, can dismiss
        // it. It stays up until the OK action or a dismiss call. The action only asks the
        // presenter to save the notified flag.
        mNotificationSnackbar = new AioSnackbarWrapper.Builder(mCoordinatorLayout,
                AioSnackbarWrapper.Type.Notice,
                getString(R.string.sorting_operation_navigation),
                Snackbar.LENGTH_INDEFINITE)
                .setMessageOption(4, false)
                .setAction(R.string.word_ok,
                        v -> {
                            mPresenter.saveSortingOperationNavigationNotifiedFlag();
                        })
                .build();
        mNotificationSnackbar.show();
    }

    @Override
    public void showViewModeViews() {
        AioLog.i(getClass().getSimpleName(), "showViewModeViews");
        // Any sorting guide still showing is removed first, because it applies only to sortable
        // mode.
        dismissSortingOperationNavigation();
        /* 右上MenuOptionの変更 */
        getActivity().invalidateOptionsMenu();
        /* 施設登録ボタンを表示させる */
        mRegisterFacilityButton.setVisibility(View.VISIBLE);
        /* Toolbar Title更新 */
        getToolbar().setTitle(R.string.bottom_navigation_title_facility_settings);
        /* Adapterの制御変更 */
        mAdapter.disablingSortableMode();
        /* ItemTouchHelperを外す */
        mRecyclerView.disablingSortableMode();
        /* RecyclerViewの再描画 */
        mRecyclerView.getRecycledViewPool().clear();
        // Clearing the recycled view pool stops view holders built for sortable mode from being
        // reused. notifyDataSetChanged then rebinds every row in the view-mode form. The same pair
        // of calls ends showSortableModeViews.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showSortableModeViews() {
        // Mirror of showViewModeViews. invalidateOptionsMenu makes onPrepareOptionsMenu rebuild
        // the toolbar item with the presenter's icon for the new mode, and the add button stays
        // hidden while sorting.
        AioLog.i(getClass().getSimpleName(), "showSortableModeViews");
        /* 右上MenuOptionの変更 */
        getActivity().invalidateOptionsMenu();
        /* Toolbar Title更新 */
        getToolbar().setTitle(R.string.sortable_mode_enabled_title);
        /* 施設登録ボタンを非表示にする */
        mRegisterFacilityButton.setVisibility(View.GONE);
        /* Adapterの制御変更 */
        mAdapter.enablingSortableMode();
        /* ItemTouchHelperをセットする */
        mRecyclerView.enablingSortableMode();
        /* RecyclerViewの再描画 */
        mRecyclerView.getRecycledViewPool().clear();
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void transitToSelectedFacility(@NonNull FacilityEntity facility) {
        // The event is posted sticky before the activity starts, so a subscriber that registers
        // later still receives it. The final argument records which screen sent it.
        FacilityPageLoadEvent event = FacilityPageLoadEvent.createFacility(
                facility.getLoginUrl(), facility.getName(), facility.getFacilityId(), facility.getSystemUseCode(),
                "FacilityListFragment");

        LogEx.i(String.format("CreatedEvent name=%s, url=%s", facility.getName(), facility.getLoginUrl()));
        EventBus.getDefault().postSticky(event);

        // The host activity must be an AbsTabBaseActivity, or this cast throws ClassCastException;
        // the same holds in the other methods that cast getActivity().
        Intent intent = new Intent(getContext(), FacilityActivity.class);
        ((AbsTabBaseActivity) getActivity()).startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
    }

    @Override
    public void transitToFacilityRegisterScreen() {
        FacilityRegisterFragment facilityRegisterFragment = FacilityRegisterFragment.newInstance();
        Bundle bundle = new Bundle();
        // facilityKey is set only in onResume when a key arrived and is cleared once its dialog is
        // answered, so it is null when the user opened registration from the button.
        bundle.putString("facilityKey", this.facilityKey);
        // The key travels as a fragment argument under the same "facilityKey" name this fragment
        // reads in onResume.
        facilityRegisterFragment.setArguments(bundle);
        ((AbsTabBaseActivity) getActivity()).replaceFragment(facilityRegisterFragment);
    }

    @Override
    public void createAdapter(@NonNull final List<FacilityEntity> argFacilities) {
        LogEx.i("create Adapter★");
        // Each call builds a new adapter over the given list and subscribes to its four event
        // streams: swap start, swap finish, item click and item menu click.
        mAdapter = new LoggedInFacilitiesAdapter(getActivity(), argFacilities);
        Disposable swappingStartDisposable = mAdapter.getOnSwappingStartObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        postedOriginalList -> {
                            LogEx.v(() -> "sort function activated.");
                            // Swap-start events reach the presenter on the main thread, together
                            // with the list as it was before the move.
                            mPresenter.onSwappingStarted(postedOriginalList);
                        }
                );
        // A failed save is logged and completes, so later swap-finish events from the same adapter
        // are still saved; other errors end this subscription and are only logged.
        Disposable swappingFinishDisposable = mAdapter.getOnSwappingFinishObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMapCompletable(postedSortedList -> {
                    // This runs on an io thread, so blockingFirst can wait there for the
                    // presenter's decision without blocking the UI. blockingFirst throws if that
                    // observable completes without emitting a value.
                    LogEx.v(() -> "sort function activated.");

                    // 並び替え結果の保存が必要か判定してから保存処理を行う
                    boolean result = mPresenter.provideIsSortActionNeededObservable(postedSortedList).blockingFirst();
                    return mPresenter.sortingListCompletable(result, postedSortedList)
                            .doOnError(throwable -> AioLog.info(this, throwable::getMessage))
                            .onErrorComplete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            // A Completable has no per-item callback, so this runs once, only when
                            // the adapter's swap-finish stream itself completes.
                            AioLog.info(this, () -> "onNext");
                        }, throwable ->
                                AioLog.info(this, throwable::getMessage));

        Disposable itemClickDisposable = mAdapter.getItemClickedEvent()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        clickedFacilityId -> {
                            // The adapter emits the clicked facility's id, and the presenter
                            // resolves it; a chosen facility comes back through
                            // transitToSelectedFacility.
                            mPresenter.onFacilityItemClicked(clickedFacilityId);
                        }, throwable ->
                                AioLog.info(this, throwable::getMessage)
                )
                ;

        Disposable menuClickedDisposable = mAdapter.getItemMenuClickedEvent()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        view -> {
                            // 施設削除メニューをポップアップ表示する
                            final int anchorBottomMargin = getResources().getDimensionPixelSize(R.dimen.default_line_height_x1);

                            final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
                            popupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
                            popupWindow.setAnchorView(view);
                            popupWindow.setListSelector(null);
                            // A modal ListPopupWindow receives all touch input and closes when the
                            // user touches outside it.
                            popupWindow.setModal(true);
                            popupWindow.setDropDownGravity(Gravity.END);
                            popupWindow.setWidth(getResourceManager().
                                    getDimensionPixelSize(R.dimen.facility_delete_popup_width));
                            // A negative horizontal offset shifts the popup toward the start side
                            // by one default margin, away from the END-aligned anchor edge.
                            popupWindow.setHorizontalOffset(-getResources().
                                    getDimensionPixelSize(R.dimen.default_margin_x1));
                            popupWindow.setVerticalOffset((int) (view.getY() - anchorBottomMargin));

                            // The list has a single entry, the delete label, so any item click
                            // means delete.
                            final ListAdapter adapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.common_single_line_list_item_text_only,
                                    R.id.single_list_item_label,
                                    new String[]{getString(R.string.facility_delete_popup_label)}
                            );
                            popupWindow.setAdapter(adapter);

                            popupWindow.setOnItemClickListener(
                                    (parent, clickedView, position, id) -> {
                                        // The tag is read from the menu view captured by the outer
                                        // lambda, not from clickedView. It must hold an Integer,
                                        // or the cast throws.
                                        popupWindow.dismiss();
                                        mPresenter.onFacilityDeleteButtonClicked((Integer) view.getTag());
                                    }
                            );
                            popupWindow.show();
                        }, throwable ->
                                AioLog.info(this, throwable::getMessage)
                )
                ;

        // A new container is created on each call, and onDestroyView disposes it.
        mCompositeDisposable = new CompositeDisposable();
        mCompositeDisposable.add(swappingStartDisposable);
        mCompositeDisposable.add(swappingFinishDisposable);
        mCompositeDisposable.add(itemClickDisposable);
        mCompositeDisposable.add(menuClickedDisposable);

        // LayoutManagerを指定しないとRecyclerViewは動作しない
        mRecyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity())
        );

        mRecyclerView.setLongClickable(true);
        // The custom list is given mEmptyListView to show when the adapter has no rows.
        mRecyclerView.setEmptyView(mEmptyListView);
        mRecyclerView.setAdapter(mAdapter);

        // 施設タブの名前を更新する
        ((AbsTabBaseActivity) getActivity()).updateFacilityTabName();
    }

    @Override
    public void showDeleteFacilityConfirmDialog(@NonNull final FacilityEntity deleteTargetFacility) {
        // Passed as callback data, so the dialog sends the facility back in the result Intent.
        // onActivityResult reads it under REQ_CODE_SHOW_DELETE_FACILITY_CONFIRM_DLG.
        FacilityListFragmentContract.AgreedDeleteFacility payload = new FacilityListFragmentContract.AgreedDeleteFacility(
                deleteTargetFacility);

        AlertDialogFragment.newInstance(
                new AlertDialogFragment
                        .AlertDialogArguments.Builder()
                        .setTitle(R.string.facility_delete_confirm_dlg_title)
                        .setMessage(R.string.facility_delete_confirm_dlg_msg)
                        .setPositiveButtonLabel(R.string.word_delete)
                        .setNegativeButtonLabel(R.string.word_cancel)
                        .setCallbackData(payload)
                        .setCancelable(true)
                        .build()
        ).show(getFragmentManager(), REQ_CODE_SHOW_DELETE_FACILITY_CONFIRM_DLG, HostType.SIBLING_FRAGMENT,
                this);
    }

    @Override
    public void showSnackbarDeleteFacilityFailed() {
        // The error snackbar takes over the mNotificationSnackbar slot, so a later
        // dismissSortingOperationNavigation call, such as entering view mode, also removes this
        // indefinite error.
        dismissSortingOperationNavigation();
        mNotificationSnackbar = new AioSnackbarWrapper.Builder(mCoordinatorLayout,
                AioSnackbarWrapper.Type.Error,
                getString(R.string.facility_delete_error_message),
                Snackbar.LENGTH_INDEFINITE)
                .build();

        mNotificationSnackbar.show();
    }
    // endregion

    // region override methods
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated invalidateOptionsMenu calls from adding duplicate items.
        // Exactly one toggle item is rebuilt each time, with the icon for the current mode.
        menu.clear();
        menu.add(R.string.toolbar_switch_sortable_mode_label)
                .setOnMenuItemClickListener(item -> {
                    mPresenter.toggleSortableModeViews();
                    return true;
                })
                .setIcon(mPresenter.getSortableModeIcon())
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached here, before createContentViews calls mPresenter.setupAdapter, so the presenter
        // can already call view methods during layout setup.
        mPresenter.attachView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes first, so a pending sticky refresh event is delivered on this start.
        // Sortable mode is then reset and the list refreshed.
        registerToEventBusIfNotRegistered();
        mPresenter.transitToFacilityRegisterScreenIfNeed();

        // 画面復帰時はソートモードを解除する
        mPresenter.setSortableModeViews(false);
        mPresenter.requestRefreshFacilityList();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseUtil.getInstance().setFragmentName(getClass().getName());

        // A missing or empty key means no prompt; for example, an empty string has length 0 and
        // also returns early.
        String argFacilityKey = getArguments().getString("facilityKey");
        if (argFacilityKey == null || argFacilityKey.length() <= 0) {
            return;
        } else {
            // Saved before the dialog appears so that the REQ_CODE_SHOW_FACILITY_REGISTER branch
            // can still pass it to the register screen.
            this.facilityKey = argFacilityKey;
            // This dialog carries no callback data; only the result code under
            // REQ_CODE_SHOW_FACILITY_REGISTER matters.
            AlertDialogFragment.newInstance(
                    new AlertDialogFragment
                            .AlertDialogArguments.Builder()
                            .setTitle(R.string.word_confirm)
                            .setMessage("呼び出された施設が登録されていません。登録しますか？")
                            .setPositiveButtonLabel("する")
                            .setNegativeButtonLabel("しない")
                            .build()
            ).show(getFragmentManager(), REQ_CODE_SHOW_FACILITY_REGISTER, HostType.SIBLING_FRAGMENT,
                    this);

            // 確認ダイアログを一度だけ表示するため引数の施設キーを消去する
            Bundle bundle = new Bundle();
            bundle.putString("facilityKey", null);
            // Replacing the arguments with a bundle whose key is null makes the next onResume
            // return early, so the prompt appears only once.
            setArguments(bundle);

        }
    }

    @Override
    public void onStop() {
        // 画面離脱時はソートモードを解除する
        mPresenter.setSortableModeViews(false);
        unregisterFromEventBusIfRegistered();
        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from both confirmation dialogs arrive here, routed by request code; a cancelled
        // dialog gives a result other than RESULT_OK.
        switch (requestCode) {
            // 施設削除確認ダイアログの処理結果を受け取る
            case REQ_CODE_SHOW_DELETE_FACILITY_CONFIRM_DLG:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads back the AgreedDeleteFacility stored with setCallbackData in
                    // showDeleteFacilityConfirmDialog; a payload of any other type makes the cast
                    // throw.
                    final FacilityListFragmentContract.AgreedDeleteFacility payload = (FacilityListFragmentContract.AgreedDeleteFacility) ITypeSafeDataContainer.exporting(
                            data);

                    // The token removal runs on a new thread and is not awaited. Errors are
                    // recorded through FirebaseUtil and then swallowed.
                    DeviceTokenRemoveUseCase.getInstance()
                            .requestDeviceTokenRemove(
                                    payload.getDeleteTargetFacility().getFacilityId(),
                                    payload.getDeleteTargetFacility().getSystemUseCode(),
                                    1
                            )
                            .subscribeOn(getSchedulerProvider().newThread()) // Rx呼び出しスレッド
                            .observeOn(getSchedulerProvider().newThread())
                            .flatMap((VishResponse s) -> {
                                // The server response is discarded; only success or failure
                                // matters.
                                return Single.just("");
                            })
                            .doOnError(e -> {
                                FirebaseUtil.getInstance().setRecordError(e);
                            })
                            // エラーはdoOnErrorで記録済みなので、ここでは受け取るだけにする
                            .subscribe(s -> {}, e -> {});

                    // The presenter deletes the facility straight away, whatever the outcome of
                    // the token removal.
                    mPresenter.deleteFacility(payload.getDeleteTargetFacility());
                }
                break;
            // 施設登録確認ダイアログの処理結果を受け取る
            case REQ_CODE_SHOW_FACILITY_REGISTER:
                if (resultCode == Activity.RESULT_OK) {
                    // facilityKey is still set at this point, so the register screen receives the
                    // key from the prompt.
                    transitToFacilityRegisterScreen();
                }
                // 受け取った施設キーは一度だけ使い、追加ボタンからの登録には渡さない
                this.facilityKey = null;
                break;
            default:
                break;
        }

    }


    // endregion

    // region override methods from AbsWithToolbarBaseFragment

    @Override
    protected FacilityListFragmentContract.IFacilityListFragmentPresenter obtainPresenter() {
        // Builds a new presenter over the shared FacilityInfoUseCase instance and its facility
        // data source.
        return new FacilityListFragmentPresenter(
                FacilityInfoUseCase.getInstance(
                        FacilityDependencyInjector.provideFacilityDataSource()
                )
        );
    }

    @Override
    protected View createContentViews(final LayoutInflater inflater, final ViewGroup container,
                                      final Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // here.
        View v = inflater.inflate(R.layout.fragment_facility_list, null);

        mCoordinatorLayout = v.findViewById(R.id.facility_list_coordinator);
        // RecyclerViewの取得
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mEmptyListView = v.findViewById(R.id.empty_list_view);
        mRegisterFacilityButton = v.findViewById(R.id.facility_list_add_facility_button);
        mRegisterFacilityButton.setOnClickListener(mOnRegisterFacilityButtonClicked);

        // アダプターのセットアップをプレゼンターに依頼する
        mPresenter.setupAdapter();

        return v;
    }

    @Override
    protected String getToolbarTitle() {
        // This is only the initial title; showViewModeViews and showSortableModeViews replace it.
        return getString(R.string.login_top_toolbar_title);
    }
    // endregion

    @Override
    public void onDestroyView() {

        if (null != mAdapter) {
            // Stops the adapter's own resources before its subscriptions are disposed below.
            mAdapter.dispose();
        }

        // Ends all four adapter subscriptions so that no event reaches the presenter after the
        // views are gone.
        mCompositeDisposable.dispose();

        super.onDestroyView();
    }
}
