/*
 * Decides where the app goes after launch and runs a daily update check. doTransit picks one route
 * in priority order: a notification payload on a fresh creation, then the tutorial if it has not
 * been shown, then a link URI, then the app top. The link and top routes read the stored facility
 * list and then open a facility, the login screen or the registration screen. compareVersion asks
 * the server for version info at most once per calendar day, keyed by a stored date string, and
 * may show a blocking update dialog instead of moving on to main. attachView must run before any
 * routing method, since each of them calls back into the view.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.entry_point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.uber.autodispose.AutoDispose;

import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.date.DateUtil;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.ui.contract.BconnectAppEntryPointContract;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.data.config.ResponseGetVersion;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import org.greenrobot.eventbus.EventBus;

public class BconnectAppEntryPointPresenter implements BconnectAppEntryPointContract.IBconnectAppEntryPointPresenter
{

    /**
     * Set by attachView and null until then; every route, the version check and the update
     * dialog's Context depend on it.
     */
    private BconnectAppEntryPointContract.IBconnectAppEntryPointView mView;

    /**
     * Passed to FacilityInfoUseCase.getInstance for the top-screen lookup and for marking a
     * facility latest, while parseData reads its list from the injector's source.
     */
    private ILoggedInFacilityDataSource mFacilityDataSource;
    private FirebaseEventUseCase mFirebaseEventUseCase;
    private ISchedulerProvider mSchedulerProvider;

    public BconnectAppEntryPointPresenter(final ILoggedInFacilityDataSource facilityDataSource,
                                          final FirebaseEventUseCase firebaseEventUseCase,
                                          final ISchedulerProvider schedulerProvider)
    {
        super();
        mFacilityDataSource = facilityDataSource;
        mFirebaseEventUseCase = firebaseEventUseCase;
        mSchedulerProvider = schedulerProvider;
    }

    @Override
    public void attachView(final BconnectAppEntryPointContract.IBconnectAppEntryPointView view)
    {
        mView = view;
    }


    @Override
    public void doTransit(final IFcmDataPayloadAndCreatedStateHolder payloadStateHolder)
    {
        // The payload route needs a fresh creation (no saved state in the holder shown here), so a
        // recreated activity that still carries the payload falls through to the later checks.
        if (payloadStateHolder != null && payloadStateHolder.isNewCreated() && payloadStateHolder.hasPayload())
        {
            IFcmDataPayLoad fcmPayload = payloadStateHolder.getPayload();
            AioLog.i(getClass().getSimpleName(), "[Transit] Has FCM data payload.");
            // Posted sticky so the detail screen, which starts after this call, can still receive
            // the page to load; the last argument names the sender.
            EventBus.getDefault().postSticky(FacilityPageLoadEvent.createFacility(fcmPayload.getUrl(),
                    fcmPayload.getPageTitle(),
                    fcmPayload.getFacilityId(),
                    fcmPayload.getSystemUseCode(),
                    "BConnectAppEntryPointPresenter"));
            mView.transitToFacilityDetail();
            mView.activityFinish();
            mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.PUSH_OPEN);
        } else if(isShowTutorialNeeded())
        {
            AioLog.i(getClass().getSimpleName(), "[Transit] transit Tutorial Screen");

            // The tutorial outranks a link URI and the top screen, but not a notification payload;
            // unlike the other routes this one does not finish the activity.
            mView.transitTutorialScreen();
        }
        else if(payloadStateHolder != null && payloadStateHolder.hasData())
        {
            parseData(payloadStateHolder.getData());
        }
        else
        {
            transitAppTopScreen();
        }
    }

    /**
     * Reads query parameter "f", trimmed, or null when it is absent; for example "?f= 12 " gives
     * "12". A facility whose id equals it is made latest and opened; no match, or an empty list,
     * goes to registration with that id, which may be null. A null URI leads to no navigation at
     * all.
     */
    private void parseData(Uri data){
        if (data != null)
        {
            String strFacilityId = data.getQueryParameter("f") == null ? null
                    : data.getQueryParameter("f").trim();
            // blockingGet waits on the calling thread until the list is read, so the match below
            // sees the full list.
            List<FacilityEntity> facilities = FacilityInfoUseCase
                    .getInstance(FacilityDependencyInjector.provideFacilityDataSource()).getFacilities().blockingGet();
            //施設一覧に0件場合は施設のデータを取得不可能します。施設登録画面へ遷移します。
            if(facilities.size() > 0){
                FacilityEntity targetFacility = null;
                for (FacilityEntity facility : facilities)
                {
                    if (facility.getFacilityId().equals(strFacilityId))
                    {
                        targetFacility = facility;
                        break;
                    }
                }
                if(targetFacility != null){
                    FacilityInfoUseCase usecase = FacilityInfoUseCase.getInstance(mFacilityDataSource);
                    // The update runs on the io scheduler and the transit on the ui scheduler, so
                    // the detail screen opens only after the facility is stored as latest.
                    usecase.updateLatestLoggedInFacility(targetFacility.getUniqueId())
                            .subscribeOn(mSchedulerProvider.io())
                    .observeOn(mSchedulerProvider.ui())
                    .subscribe(() -> {

                        mView.transitToFacilityDetail();
                        mView.activityFinish();

            }, e ->{
                        // The facility could not be made latest, so the app opens as a launch
                        // without a link does.
                        transitAppTopScreen();
                    });
                }else{
                    // The id is handed to registration so that screen can start from the facility
                    // the link named.
                    mView.transitToFacilityRegisterScreen(strFacilityId);
                    mView.activityFinish();
                }
            }else{
                mView.transitToFacilityRegisterScreen(strFacilityId);
                mView.activityFinish();
            }
        }
    }

    /**
     * Check if need to transit tutorial screen for App
     */
    private boolean isShowTutorialNeeded()
    {
        // A missing flag reads as false, so the tutorial shows on a first launch until other code
        // stores true under this key.
        boolean isShown = SPrefUtils.getSPref().getBoolean("SKEY_IS_TUTORIAL_ALREADY_SHOWN", false);
        AioLog.v(getClass().getSimpleName(), "is tutorial already shown ? ---> " + isShown);
        return !isShown;
    }

    /**
     * Loads facilities on io and, on ui, takes the first entity with getIsLatestLoggedIn set; if
     * one exists it opens that facility's detail, otherwise the login screen, and the activity
     * finishes in both cases. A load error reaches only the empty error handler, so no navigation
     * happens. AutoDispose ties the subscription to the view's scope, which stops callbacks once
     * that scope ends.
     */
    @Override
    public void transitAppTopScreen()
    {
        FacilityInfoUseCase.getInstance(mFacilityDataSource).getFacilities()
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .doOnSuccess(facilityEntityList -> {
                    Optional<FacilityEntity> latestLoggedInFacilityOpt = Stream.of(facilityEntityList).filter(FacilityEntity::getIsLatestLoggedIn).findFirst();
                    if (latestLoggedInFacilityOpt.isPresent()) {
                        mView.transitToAppTopLoggedInFacilityDetail(latestLoggedInFacilityOpt.get());
                    } else {
                        mView.transitToLoginScreen();
                    }
                    mView.activityFinish();
                })
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(response -> {
                }, err -> {
                });

    }

    final String sKEY_REJECT_OPTIONAL_UPDATE_VERSION = "reject_optional_update_version";
    /**
     * Holds the last day the check ran to completion, written as yyyy/MM/dd; because both sides
     * use the same format, string equality means the same calendar day.
     */
    final String sKEY_UPDATE_CHECK_DATE = "update_check_date";
    final String YYYY_MM_DD = "yyyy/MM/dd";

    @Override
    public void compareVersion()
    {
        //check date
        // データを取り出す
        String dateString = SPrefUtils.getSPref().getString(sKEY_UPDATE_CHECK_DATE, "2000/01/01");
        // When the stored string equals today's formatted date, the request is skipped and main
        // opens at once; the default value makes the check run on a first launch.
        if(!DateUtil.dateToString(new Date(), YYYY_MM_DD).equals(dateString))
        {
            // Requests on a new thread and handles the result on ui. judgeVersion returns true
            // only when it has shown the update dialog, and in that case main is not opened. An
            // error is recorded and then opens main.
            ConfigUseCase.getInstance().requestGetVersion()
                    .subscribeOn(mView.getSchedulerProvider().newThread())
                    .observeOn(mView.getSchedulerProvider().ui())
                    .flatMap(resVersion -> {
                        if(!judgeVersion(resVersion))
                        {
                            mView.transitToMain();
                        }
                        // A placeholder value, only so flatMap has a Single to return.
                        return Single.just("");
                    }).doOnError(err-> {
                FirebaseUtil.getInstance().setRecordError(err);
                mView.transitToMain();
            }).subscribe(response -> {
            }, err -> {
            });
        }
        else
        {
            //Skip
            mView.transitToMain();
        }


    }

    /**
     * Returns true only when the update dialog was shown. If either version field is null it
     * returns false without storing today's date, so the next launch checks again. When no update
     * is needed, today's date is stored and the method returns false.
     */
    private Boolean judgeVersion(ResponseGetVersion version)
    {

        Boolean result = false;

        //Parse Version
        String localVersion = BConnectApplication.getAppVerName();
        // Splits the version name on dots; for example, "1.4.2" becomes ["1", "4", "2"].
        String[] localVersionArray = localVersion.split("\\.");
        //最低限バージョン
        Integer minVer = Build.VERSION.SDK_INT;
        if(version.getSupportVersion() == null || version.getForceUpdateVersion() == null)
        {
            return result;
        }
        // The device SDK level is compared with the support version; for example, SDK 28 against
        // 26 gives true. Below it, no dialog is shown and today's date is stored.
        Boolean isOverThanSupportVersion = minVer >= version.getSupportVersion();

        // An update is demanded only when the device meets the support version and the local
        // version is lower than the force-update version.
        Boolean isLessThanStoreVersion = isOverThanSupportVersion
                && checkVersion(localVersionArray, version.getForceUpdateVersion().split("\\."));
        if(isLessThanStoreVersion)
        {
            // The cast requires the attached view to also be a Context.
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) mView);
            builder.setTitle("アップデートのお願い");
            builder.setMessage("れんらくアプリの新しいバージョンが公開されました。GooglePlayストアよりアップデートをお願いします。");
            // With no cancel and only the positive button, the dialog can be left only through the
            // store button.
            builder.setCancelable(false);
            builder.setPositiveButton("ストアへ移動", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent googleIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=jp.co.valviro.bconnect&hl=ja"));
                    // NEW_TASK starts the store view in its own task.
                    googleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //押下後スキップ
                    compareVersion();
                    mView.executeStartActivity(googleIntent);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            result = true;
        }
        else
        {
            //☆最終チェック
            SPrefUtils.getEditor().putString(sKEY_UPDATE_CHECK_DATE,
                    DateUtil.dateToString(new Date(), YYYY_MM_DD)).apply();
        }


        return result;
    }

    /**
     * アップデートバージョンチェック
     */
    private Boolean checkVersion(String[] localVersion, String[] storeVersion){
        // Compares the first three parts as integers from left to right, and the first part that
        // differs decides. For 1.4.2 against 1.5.0, the first parts are equal and 4 < 5 gives
        // true. For 2.0.0 against 1.9.9, 2 > 1 stops with false, and equal versions give false.
        // Each array needs at least three numeric parts, otherwise the index or parseInt throws.
        Boolean isUpdate = false;
        for(int i=0;i<=2;i++){
            int localPart = Integer.parseInt(localVersion[i]);
            int storePart = Integer.parseInt(storeVersion[i]);
            if(localPart < storePart){
                isUpdate = true;
                break;
            }else if(localPart > storePart) {
                break;
            }
        }
        return isUpdate;
    }
}
