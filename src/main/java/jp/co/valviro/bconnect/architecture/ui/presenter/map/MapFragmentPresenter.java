/*
 * Shows a selected bus route's stops and the live position of its bus on a GoogleMap, loading data
 * through the use case and drawing the markers itself. Calls must come in order: attachView, then
 * createMapView. After that the chain runs routes, then stops, then bus location. Each request
 * runs on a new thread, its result is handled on the UI scheduler, and its disposable goes into
 * one shared composite. Each drawn location restarts a 30-second poll timer, whose task posts
 * getBusLocation back to the handler thread, and locks the reload button for 15 seconds. Route and
 * stop selection restart this chain, and stopTimer ends it.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchCommonUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.map.MapFragmentContract;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * ＜概要＞
 * MapFragmentに関するPresenter
 */

public class MapFragmentPresenter implements MapFragmentContract.IMapFragmentPresenter {

    /**
     * Markers for the numbered stops of the current route. The list is null until the first stop
     * redraw and is replaced by a new list on each redraw, after the old markers are removed from
     * the map.
     */
    ArrayList<Marker> mMarkerList;

    private ArrayList<ResponseGetRoutes> mRoutesList;

    /**
     * Route whose stops and bus are shown. It is set from the route marked initial 1 or by
     * selectRoute, and every location request reads it, so location calls need it to be non-null.
     */
    private ResponseGetRoutes mCurrentRoute;

    private BusStopLists mCurrentBusStopLists;

    /**
     * Stop marker last chosen in selectBusStop; the passed-icon pass in setBusLocation skips it so
     * its selected icon stays.
     */
    Marker mCurrentMarker;

    private ResponseGetLocation mBusLocation;

    /**
     * Age text of the last fix, such as "5分前", passed to the view.
     */
    private String mBusLocationModified;

    /**
     * Removed and re-added on every location draw, so at most one bus marker exists.
     */
    Marker mBusMarker;

    private String mFacilityKey;

    private String mSystemCode;

    private MapFragmentContract.IMapFragmentView mView;

    private GoogleMap mGoogleMap;

    /**
     * Shared by the normal and end-of-service schedules; each start cancels the previous timer, so
     * only one poll is pending.
     */
    private Timer mTimer;

    private Timer mReloadContinuousTapTimer;

    /**
     * Created with the constructing thread's looper. Timer tasks post here so getBusLocation and
     * its map and view calls run on that thread, so the presenter must be built on a looper thread
     * such as the main thread.
     */
    Handler mHandler = new Handler();

    /**
     * 通信中の購読。stopTimerで破棄する
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Marker for stop number 0, kept out of mMarkerList, so passed and selected icons never apply
     * to it.
     */
    Marker mFacilityMarker;

    /**
     * Cleared after every drawn location and set again by ReloadTimerTask; while it is false,
     * tapReload only shows a snackbar.
     */
    private Boolean mIsReloadButtonEnabled = true;

    private Boolean mIsBusCenterChecked = true;

    /**
     * Counts end-of-service polls; reload, route selection and stop selection reset it to 0.
     */
    private int mEndServiceTimerCount = 0;

    /**
     * selectBusStop sets this false for one location draw so the camera stays on the chosen stop;
     * setBusLocation then sets it back to true.
     */
    private Boolean mIsCameraMove = true;

    /* アイコンのリソース名 */
    private String NAME_RANGER_STATION = "map_ic_rangerstation";
    /**
     * Completed with a stop number or colour code to look up drawables by name.
     */
    private String NAME_BUS = "map_ic_bus_";
    private String NAME_BUS_STOP = "map_ic_busstop_";
    private String NAME_BUS_STOP_PASSED = "map_ic_busstop_passed_";
    private String NAME_BUS_STOP_SELECTED = "map_ic_busstop_selected_";

    private final BusCatchCommonUseCase mBusCatchCommonUseCase;

    /* アイコンサイズ */
    private Integer busStopWidth = 63;
    /**
     * Defaults that apply only until createMapView recomputes them from the map view width.
     */
    private Integer busStopHeight = 103;
    private Integer commonWidthHeight = 96;


    /**
     * Only stores dependencies; nothing loads until createMapView, which needs attachView to have
     * supplied the view first.
     */
    public MapFragmentPresenter(final BusCatchCommonUseCase busCatchCommonUseCase, String facilityKey, String systemCode) {
        mBusCatchCommonUseCase = busCatchCommonUseCase;
        mFacilityKey = facilityKey;
        mSystemCode = systemCode;
        mRoutesList = new ArrayList<>();
    }

    /**
     * PresenterにViewを結びつける.
     *
     * @param view 結び付けるView
     */
    @Override
    public void attachView(MapFragmentContract.IMapFragmentView view) {
        mView = view;
    }

    /**
     * 地図画面生成
     *
     * @param googleMap 地図
     */
    @Override
    public void createMapView(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(35.6809591, 139.763068)).zoom(14).build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        mView.showProgress();

        // Icon sizes follow the map view width. For a 1080-pixel view, stops become 64 by 108
        // (1080 × 0.06 = 64.8, truncated) and the facility and bus icons 86 by 86.
        busStopWidth = (int) (mView.getMapViewWidth() * 0.06);
        busStopHeight = (int) (mView.getMapViewWidth() * 0.1);
        commonWidthHeight = (int) (mView.getMapViewWidth() * 0.08);

        getRouteList();

    }

    /**
     * 運行リスト取得
     */
    private void getRouteList() {
        // All the real work runs inside flatMap on the UI scheduler; the returned empty Single
        // only ends the stream. An exception thrown there, such as get(0) on an empty list, also
        // reaches doOnError. The empty error consumer in subscribe keeps the already-shown error
        // from reaching RxJava's global error handler.
        mDisposables.add(mBusCatchCommonUseCase.requestGetRoutes(mFacilityKey, mSystemCode)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().ui())
                .flatMap(routesList -> {
                    // A message on the first element marks the whole response as an error, so no
                    // route is applied.
                    if (routesList.get(0).getMessage() != null) {
                        mView.showErrorDialog(routesList.get(0).getMessage(), true);
                    } else {
                        mRoutesList = routesList;
                        // Every route is scanned, so if several have initial 1, the last one
                        // becomes current.
                        for (ResponseGetRoutes route : mRoutesList) {
                            if (route.getInitial() == 1) {
                                // 初期値の運行IDを設定
                                mCurrentRoute = route;
                            }
                        }
                        if (mCurrentRoute == null) {
                            // 運行リストに初期値が無い場合
                            mView.showErrorDialog("表示可能な運行はありません", true);
                        } else {
                            // 乗り場リスト取得
                            getBusStopList(mCurrentRoute);
                        }
                    }
                    return Single.just(new ArrayList<ResponseGetRoutes>());
                }).doOnError(e -> {
            // エラーを記録
            FirebaseUtil.getInstance().setRecordError(e);
            // Errors whose message contains "Index" are shown as the no-route text; any other
            // error shows its raw message.
            if (e.getMessage() != null && e.getMessage().contains("Index")) {
                mView.showErrorDialog("表示可能な運行はありません", true);
            } else {
                mView.showErrorDialog(e.getMessage(), true);
            }
        }).subscribe(response -> {
        }, e -> {
        }));
    }

    /**
     * 乗り場リスト取得
     */
    private void getBusStopList(ResponseGetRoutes route) {

        // 画面上部のテキストに運行名・カラーコードを設定
        mView.setRouteInfo(mCurrentRoute.getName(), mCurrentRoute.getThemeColor());

        mView.showProgress();

        mDisposables.add(mBusCatchCommonUseCase.requestGetBusStops(mFacilityKey, route.getId(), mSystemCode)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().ui())
                .flatMap(busStopList -> {
                    if (busStopList.get(0).getMessage() != null) {
                        mView.showErrorDialog(busStopList.get(0).getMessage(), false);
                    } else {
                        // 選択中の運行と一致する場合のみ乗り場を反映
                        if (mCurrentRoute.getId() == route.getId()) {
                            mCurrentBusStopLists = new BusStopLists(route.getId(), busStopList);
                            setBusStopMarker(busStopList);
                        }
                        // バス位置情報取得
                        getBusLocation();
                    }
                    return Single.just(new ArrayList<ResponseGetBusStops>());
                }).doOnError(e -> {
            // エラーを記録
            FirebaseUtil.getInstance().setRecordError(e);
            mView.showErrorDialog(e.getMessage(), false);
        }).subscribe(response -> {
        }, e -> {
        }));
    }

    /**
     * マーカ（乗り場）設置
     */
    private void setBusStopMarker(ArrayList<ResponseGetBusStops> busStopList) {

        // Clearing first keeps a single marker per stop across repeated loads and selections.
        deleteAllBusStopMarker();

        for (ResponseGetBusStops busStop : busStopList) {
            if (busStop.getLatitude() != null && busStop.getLongitude() != null) {
                // Stop number 0 gets the facility icon at z-index 1, drawn outside mMarkerList.
                if (busStop.getNumber() == 0) {
                    Bitmap bm = BitmapFactory.decodeResource(mView.getFacilityActivity().getResources(), mView.getFacilityActivity().getResources().getIdentifier(NAME_RANGER_STATION, "drawable", mView.getFacilityActivity().getPackageName()));
                    Bitmap scaleBm = Bitmap.createScaledBitmap(bm, commonWidthHeight, commonWidthHeight, true);
                    mFacilityMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(busStop.getLatitude(), busStop.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(scaleBm))
                        .title(busStop.getTitle())
                        .zIndex(1.0f));
                } else {
                    // Each other stop needs a drawable named by prefix plus number; stop 3, for
                    // example, needs map_ic_busstop_3.
                    Bitmap bm = BitmapFactory.decodeResource(mView.getFacilityActivity().getResources(), mView.getFacilityActivity().getResources().getIdentifier(NAME_BUS_STOP + busStop.getNumber(), "drawable", mView.getFacilityActivity().getPackageName()));
                    Bitmap scaleBm = Bitmap.createScaledBitmap(bm, busStopWidth, busStopHeight, true);
                    mMarkerList.add(mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(busStop.getLatitude(),busStop.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromBitmap(scaleBm))
                            .title(busStop.getNumber() + ". " + busStop.getTitle())
                            .zIndex(999 - busStop.getNumber())));
                }

            }
        }
    }
    /**
     * 更新ボタン処理
     */
    @Override
    public void tapReload() {
        if (mIsReloadButtonEnabled) {
            // Resetting the count lets a manual reload restart end-of-service polling after it has
            // stopped.
            mEndServiceTimerCount = 0;
            getBusLocation();
        } else {
            mView.showSnackbar("更新間隔が短すぎるためしばらくお待ち下さい");
        }
    }

    /**
     * Fetches the current route's bus position. A publicBus of "t" means the position comes from a
     * second request built from the route's relation fields; otherwise this response is drawn
     * directly.
     */
    @Override
    public void getBusLocation() {

        mView.showProgress();

        mDisposables.add(mBusCatchCommonUseCase.requestGetLocation(mFacilityKey, mCurrentRoute.getLocatorId(), mCurrentRoute.getId())
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().ui())
                .flatMap(busLocation -> {
                    if (busLocation.getMessage() != null) {
                        // A message whose closeButton is "t" opens the close-map dialog; a message
                        // with no closeButton opens the error dialog.
                        if (busLocation.getCloseButton() != null) {
                            if (busLocation.getCloseButton().equals("t")) {
                                mView.showCloseMapDialog(busLocation.getMessage());
                            }
                        } else {
                            mView.showErrorDialog(busLocation.getMessage(), false);
                        }
                    } else {
                        if (Objects.equals(busLocation.getPublicBus(), "t")) {
                            getPublicBusLocation();
                        } else {
                            mBusLocation = busLocation;
                            setBusLocation();
                        }
                    }
                    return Single.just(new ArrayList<ResponseGetLocation>());
                }).doOnError(e -> {
            // エラーを記録
            FirebaseUtil.getInstance().setRecordError(e);
            mView.showErrorDialog(e.getMessage(), false);
        }).subscribe(response -> {
        }, e -> {
        }));
    }

    /**
     * 他ソースバス位置情報取得
     */
    void getPublicBusLocation() {

        mView.showProgress();

        // Handled like getBusLocation, but it never checks publicBus, so it cannot chain a further
        // request.
        mDisposables.add(mBusCatchCommonUseCase.requestGetPublicBusLocation(mCurrentRoute.getRelationFacilityId(), mCurrentRoute.getRelationKey())
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().ui())
                .flatMap(busLocation -> {
                    if (busLocation.getMessage() != null) {
                        if (busLocation.getCloseButton() != null) {
                            if (busLocation.getCloseButton().equals("t")) {
                                mView.showCloseMapDialog(busLocation.getMessage());
                            }
                        } else {
                            mView.showErrorDialog(busLocation.getMessage(), false);
                        }
                    } else {
                        mBusLocation = busLocation;
                        setBusLocation();
                    }
                    return Single.just(new ArrayList<ResponseGetLocation>());
                }).doOnError(e -> {
            // エラーを記録
            FirebaseUtil.getInstance().setRecordError(e);
            mView.showErrorDialog(e.getMessage(), false);
        }).subscribe(response -> {
        }, e -> {
        }));
    }

    /**
     * マーカ（バス）設置
     */
    void setBusLocation() {

        // An exception skips every step after it and lands in the catch below. For example, an
        // unparsable modified time leaves no reload lock and no next poll scheduled.
        try {

            if (mBusMarker != null) {
                mBusMarker.remove();
            }

            // The theme colour without '#' names the bus icon: "#FF0000" looks up
            // map_ic_bus_FF0000.
            String themeColorCode = mCurrentRoute.getThemeColor().replace("#", "");

            Bitmap bm = BitmapFactory.decodeResource(mView.getFacilityActivity().getResources(), mView.getFacilityActivity().getResources().getIdentifier(NAME_BUS + themeColorCode, "drawable", mView.getFacilityActivity().getPackageName()));
            Bitmap scaleBm = Bitmap.createScaledBitmap(bm, commonWidthHeight, commonWidthHeight, true);
            mBusMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mBusLocation.getLatitude(), mBusLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(scaleBm))
                    .zIndex(999));

            // Stops are matched to markers by exact coordinate equality. With status 運行終了 every
            // stop is marked passed; otherwise only stops numbered up to the current stop are, so
            // current stop 3 marks stops 1 to 3. Here icons only switch to passed; a stop redraw
            // resets them.
            for (ResponseGetBusStops busStop : mCurrentBusStopLists.mBusStopList) {
                if (Objects.equals(mBusLocation.getStatus(), "運行終了") || busStop.getNumber() <= mBusLocation.getCurrentBusStop()) {
                    for (Marker marker : mMarkerList) {
                        if (busStop.getLatitude() != null && busStop.getLongitude() != null) {
                            if (marker.getPosition().latitude == busStop.getLatitude() && marker.getPosition().longitude == busStop.getLongitude()) {
                                if (marker != mCurrentMarker) {
                                    Bitmap bmPassed = BitmapFactory.decodeResource(mView.getFacilityActivity().getResources(), mView.getFacilityActivity().getResources().getIdentifier(NAME_BUS_STOP_PASSED + busStop.getNumber(), "drawable", mView.getFacilityActivity().getPackageName()));
                                    Bitmap scaleBmPassed = Bitmap.createScaledBitmap(bmPassed, busStopWidth, busStopHeight, true);
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBmPassed));
                                }
                            }
                        }
                    }
                }
            }

            // カメラ位置移動（バスマーカの方へ）、スイッチON時のみ
            if (mIsCameraMove && mIsBusCenterChecked) {
                // The current zoom is kept, so only the centre moves.
                CameraPosition cameraPosition = CameraPosition.builder()
                        .target(new LatLng(mBusLocation.getLatitude(), mBusLocation.getLongitude()))
                        .zoom(mGoogleMap.getCameraPosition().zoom).build();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // 次回以降のカメラ移動を有効化
            mIsCameraMove = true;

            // 更新時間パース
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The text must match the pattern, or ParseException goes to the catch. It is read in
            // the device's default time zone.
            Date modifiedDate = dateParser.parse(mBusLocation.getModified());

            // 現在時刻取得
            Date now = new Date();

            // 現在時刻と取得したGPS位置情報時間と差分を秒で出す
            long secondsAgo = (now.getTime() - modifiedDate.getTime()) / 1000;
            // Integer division truncates. 150 s gives "2分前", 5400 s gives "1時間前", 86400 s or more
            // gives "1日以上前", and anything under 60 s, including a negative age, gives "1分以内".
            if (secondsAgo >= 24 * 60 * 60) {
                mBusLocationModified = "1日以上前";
            } else if (secondsAgo >= 60 * 60) {
                mBusLocationModified = secondsAgo / 3600 + "時間前";
            } else if (secondsAgo >= 60) {
                mBusLocationModified = secondsAgo / 60 + "分前";
            } else {
                mBusLocationModified = "1分以内";
            }

            // 画面上部のGPS最終捕捉時間テキストビューに時間設定
            mView.setGpsReloadTime(mBusLocationModified);

            // 更新ボタン無効
            mIsReloadButtonEnabled = false;

            // 連続タップ制限用タイマ起動→15秒後にタップ可能
            if (mReloadContinuousTapTimer != null) {
                // Cancelling the earlier lock keeps one pending unlock, so the 15 s always count
                // from the latest draw.
                mReloadContinuousTapTimer.cancel();
            }
            mReloadContinuousTapTimer = new Timer(true);
            mReloadContinuousTapTimer.schedule(new ReloadTimerTask(), 15000);

            // 運行終了処理、定期処理
            if (Objects.equals(mBusLocation.getStatus(), "運行終了")) {
                // The end-of-service status uses the capped schedule; any other status polls every
                // 30 s with no limit.
                startEndServiceTimer();
            } else {
                startDefaultTimer();
            }

            mView.hideProgress();
            mView.showMap();

        } catch (Exception e) {
            mView.showErrorDialog(e.getMessage(), false);
        }
    }

    /**
     * Runs on the timer's own background thread, not through mHandler, and only sets the flag.
     */
    public class ReloadTimerTask extends TimerTask {
        public void run() {
            mIsReloadButtonEnabled = true;
        }
    }


    /**
     *  定期処理のタイマーを再生成
     */
    void startDefaultTimer() {
        if (mTimer != null) { mTimer.cancel(); }
        mTimer = new Timer(true);
        // A new daemon Timer each time, because a cancelled Timer accepts no further tasks. It
        // fires once after 30 s, and the next draw schedules the following poll.
        mTimer.schedule(new ExecuteTimerTask(), 30000);
    }

    /**
     * 運行終了処理のタイマーを再生成
     */
    void startEndServiceTimer() {
        if (mTimer != null) { mTimer.cancel(); }
        mEndServiceTimerCount++;
        // The count starts at 0, so the first nine end-of-service draws each schedule another poll
        // and the tenth does not. With 30 s spacing, polling stops after about four and a half
        // minutes, until reload or a selection resets the count.
        if(mEndServiceTimerCount < 10) {
            mTimer = new Timer(true);
            mTimer.schedule(new ExecuteTimerTask(), 30000);
        }
    }

    // メインスレッドでバス位置情報を再取得するタイマータスク
    public class ExecuteTimerTask extends TimerTask {
        public void run() {
            // The TimerTask runs on the timer thread, so the request is handed to mHandler's
            // thread, where the map and view calls are made.
            mHandler.post(
                    new Runnable(){
                        public void run(){
                            getBusLocation();
                        }
                    }
            );
        }
    }

    @Override
    public BusStopLists getPresenterCurrentBusStopList() {
        return mCurrentBusStopLists;
    }

    @Override
    public ArrayList<ResponseGetRoutes> getPresenterRouteList() {
        // Empty until routes load; after that it is the list from the response itself.
        return mRoutesList;
    }

    @Override
    public ResponseGetLocation getPresenterBusLocation() {
        return mBusLocation;
    }

    @Override
    public void selectRoute(ResponseGetRoutes route) {
        // Markers are rebuilt for the new route, so the old selection is dropped. The route is set
        // before the request so that getBusStopList's check accepts this route's response.
        mEndServiceTimerCount = 0;
        mCurrentMarker = null;
        mCurrentRoute = route;
        getBusStopList(route);
    }

    @Override
    public void selectBusStop(ResponseGetBusStops busStop) {

        mEndServiceTimerCount = 0;

        // Needs stops already loaded. Redrawing every stop clears old selected and passed icons
        // and replaces mMarkerList before the search below; the getBusLocation call at the end
        // brings passed icons back.
        setBusStopMarker(mCurrentBusStopLists.mBusStopList);

        for (Marker marker : mMarkerList) {
            if (busStop.getLatitude() != null && busStop.getLongitude() != null) {
                // The stop is found by exact coordinates; if no marker matches, the camera and
                // icons stay as they are, but the camera flag is still cleared.
                if (marker.getPosition().latitude == busStop.getLatitude() && marker.getPosition().longitude == busStop.getLongitude()) {
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(new LatLng(busStop.getLatitude(), busStop.getLongitude()))
                            .zoom(mGoogleMap.getCameraPosition().zoom).build();

                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Uses the selected variant, such as map_ic_busstop_selected_3 for stop 3.
                    Bitmap bmIcSelected = BitmapFactory.decodeResource(mView.getFacilityActivity().getResources(), mView.getFacilityActivity().getResources().getIdentifier(NAME_BUS_STOP_SELECTED + busStop.getNumber(), "drawable", mView.getFacilityActivity().getPackageName()));
                    Bitmap scaleBmIcSelected = Bitmap.createScaledBitmap(bmIcSelected, busStopWidth, busStopHeight, true);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBmIcSelected));
                    mCurrentMarker = marker;
                }
            }
        }
        // カメラ位置が移動したので、フラグはfalse（次回のバス位置更新でカメラを移動させないため）
        mIsCameraMove = false;

        // バス位置更新処理
        getBusLocation();
    }

    @Override
    public void switchBusCenterChanged(Boolean isChecked) {
        //バス中心表示スイッチ判定
        mIsBusCenterChecked = isChecked;
        //バス中心表示スイッチON、既にバス位置情報がある場合マップ中心へ
        if (isChecked && mBusLocation != null) {
            // The camera moves only when switching on with a location already known. Switching off
            // leaves it in place and stops later draws from following the bus.
            if (mGoogleMap != null) {
                CameraPosition cameraPosition = CameraPosition.builder()
                        .target(new LatLng(mBusLocation.getLatitude(), mBusLocation.getLongitude()))
                        .zoom(mGoogleMap.getCameraPosition().zoom).build();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public Triple<String, String, String> getRouteInfo() {

        // 運行情報が無い場合はnullを返却し、不正参照を防ぐ
        if (mCurrentRoute == null || mBusLocation == null) { return null; }

        // The anonymous Triple reads the fields on each getter call, so its values reflect the
        // presenter at that moment, not when getRouteInfo ran.
        return new Triple<String, String, String>() {
            @Override
            public String getLeft() {
                return mCurrentRoute.getName();
            }

            @Override
            public String getMiddle() {
                return mCurrentRoute.getThemeColor();
            }

            @Override
            public String getRight() {
                // For a "yyyy/MM/dd HH:mm:ss" time, the last eight characters are the HH:mm:ss
                // part.
                return mBusLocation.getModified().substring(mBusLocation.getModified().length() - 8);
            }
        };
    }

    @Override
    public void stopTimer() {
        // Polling stops, together with the requests in flight and a poll already posted, so none
        // of them starts the timer again; the reload lock timer still runs out on its own.
        mDisposables.dispose();
        // Passing null removes every pending post on mHandler. The disposed composite also
        // disposes any request added later as soon as it is added, so this presenter's requests
        // cannot resume after stopTimer.
        mHandler.removeCallbacksAndMessages(null);
        // mTimer stays null until the first location is drawn, so there may be no timer to cancel.
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
    }

    private void deleteAllBusStopMarker() {
        // The facility marker is drawn again with the stops, so the old one is removed first.
        if (mFacilityMarker != null) {
            mFacilityMarker.remove();
        }
        // The list is created here on first use, so a stop draw must come before any code iterates
        // it.
        if (mMarkerList == null) {
            mMarkerList = new ArrayList<Marker>();
        } else {
            // Each old marker is taken off the map before the list is replaced.
            for (Marker marker : mMarkerList) {
                marker.remove();
            }
            mMarkerList = new ArrayList<Marker>();
        }
    }
}
