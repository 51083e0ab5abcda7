/*
 * Shows bus positions on a Google Map for one facility key and system code, under a header with
 * the route name, the route's theme colour, the GPS update date and the local refresh time.
 * newInstance stores the key and code, and obtainPresenter builds the presenter with them and the
 * shared use case. createContentViews wires the views and requests the map asynchronously;
 * onMapReady then either has the presenter build the map or shows data already held. The presenter
 * drives the screen back through the view methods for progress, map visibility, route info,
 * snackbars and dialogs. The reload menu item, the bus-centre switch and the modal button forward
 * user actions to the presenter.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchCommonUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.map.MapFragmentContract.IMapFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.contract.map.MapFragmentContract.IMapFragmentView;
import jp.co.valviro.bconnect.architecture.ui.presenter.map.MapFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment.AlertDialogArguments;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * バス位置画面のフラグメント
 */
public class MapFragment extends AbsWithToolbarBaseFragment<IMapFragmentPresenter>
    implements IMapFragmentView, OnMapReadyCallback
{

  /**
   * Set in onMapReady and handed to the presenter's createMapView.
   */
  private GoogleMap mGoogleMap;
  private SupportMapFragment mGoogleMapFragment;
  private View mMapLayout;
  private TextView mTextReloadTime;
  private TextView mTextGpsReloadDate;
  private TextView mTextRouteName;
  private View mViewBusInfo;
  private Button mButtonShowModal;
  private Switch mSwitchBusCenter;
  private ProgressBar mProgressBarMap;
  /**
   * Keeps the menu given to onCreateOptionsMenu, where the refresh item is added.
   */
  private Menu mMenu;

  /**
   * Both values are set only by newInstance and not kept in the arguments Bundle. onMapReady
   * redirects to FacilityActivity when either one is null or empty.
   */
  private String mFacilityKey;
  private String mSystemCode;

  // リロードボタンクリック時のイベント
  private MenuItem.OnMenuItemClickListener onClickReload = item -> {
    // Returning true marks the menu click as handled.
    mPresenter.tapReload();
    return true;
  };

  /**
   * Opens the route list only once the presenter holds routes, the current bus stop list and a bus
   * location.
   */
  private View.OnClickListener onClickButtonShowModal = v -> {
    // BusStopInfoFragment.onResume checks these same three values. Without this guard, the tap
    // could open that screen only for it to leave at once for FacilityActivity; when any value is
    // missing, the tap does nothing.
    if ((mPresenter.getPresenterRouteList() != null) &&
        (mPresenter.getPresenterCurrentBusStopList() != null) &&
        (mPresenter.getPresenterBusLocation() != null))
    {
      // The presenter itself is passed along so the route list screen's presenter can work with
      // this map presenter. replaceFragment on the tab activity then swaps the screens.
      BusStopInfoFragment busStopInfoFragment = BusStopInfoFragment.newInstance(
          mPresenter.getPresenterCurrentBusStopList(),
          mPresenter.getPresenterRouteList(),
          mPresenter.getPresenterBusLocation(),
          mPresenter);
      AbsTabBaseActivity activity = (AbsTabBaseActivity) getActivity();
      activity.replaceFragment(busStopInfoFragment);
    }
  };

  /**
   * These are request codes for the alert dialogs; onActivityResult reacts only to
   * ERROR_BACK_DIALOG.
   */
  private static final int ERROR_BACK_DIALOG = 65450;
  private static final int ERROR_DIALOG = 65451;

  /**
   * インスタンスを生成する
   */
  public static MapFragment newInstance(final String facilityKey, final String systemCode)
  {
    // The Bundle is empty; the key and code must be in the fields before obtainPresenter reads
    // them.
    MapFragment fragment = new MapFragment();
    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);
    fragment.mFacilityKey = facilityKey;
    fragment.mSystemCode = systemCode;
    return fragment;
  }

  @Override
  protected IMapFragmentPresenter obtainPresenter()
  {
    // The presenter gets the shared use-case instance plus the facility key and system code.
    return new MapFragmentPresenter(BusCatchCommonUseCase.getInstance(), mFacilityKey, mSystemCode);
  }

  // ====================================================
  // Life Cycles
  // ====================================================

  @Override
  protected View createContentViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.fragment_map, null);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);

    mGoogleMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
    mGoogleMapFragment.getMapAsync(this);

    mButtonShowModal = root.findViewById(R.id.button_show_modal);
    mButtonShowModal.setOnClickListener(onClickButtonShowModal);
    mViewBusInfo = root.findViewById(R.id.view_bus_info);
    mTextRouteName = root.findViewById(R.id.text_route_name);
    mTextGpsReloadDate = root.findViewById(R.id.text_gps_reload_date);
    mProgressBarMap = root.findViewById(R.id.progress_bar_map);
    mMapLayout = root.findViewById(R.id.map_layout);
    mTextReloadTime = root.findViewById(R.id.text_reload_time);
    mSwitchBusCenter = root.findViewById(R.id.switch_bus_center);

    // バス中心表示スイッチの背景を半透明の白にする
    mSwitchBusCenter.setBackgroundColor(Color.argb(204, 255, 255, 255));
    // The background alpha of 204 out of 255 set above is about 80% opacity. setChecked runs
    // before the listener is attached, so this starting state is not reported to the presenter.
    mSwitchBusCenter.setChecked(true);
    mSwitchBusCenter.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
      {
        // Every toggle, on or off, passes the new state to the presenter.
        mPresenter.switchBusCenterChanged(isChecked);
      }
    });

    // 保持している路線情報があれば表示に反映する
    Triple<String, String, String> routeInfo = mPresenter.getRouteInfo();
    // In the Triple, left is the route name, middle is the theme colour and right is the GPS
    // update date. A null Triple leaves the header as it was inflated.
    if(routeInfo != null)
    {
      setRouteInfo(routeInfo.getLeft(), routeInfo.getMiddle());
      setGpsReloadTime(routeInfo.getRight());
    }

    return root;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
  {
    mMenu = menu;

    // mutate gives this icon its own drawable state, so the tint does not affect other uses of
    // ic_refresh. SRC_IN keeps the icon's shape and paints it rgb(2, 119, 245).
    Drawable refreshImage = getResourceManager().getVectorDrawable(R.drawable.ic_refresh).mutate();
    refreshImage.setColorFilter(Color.rgb(2, 119, 245), PorterDuff.Mode.SRC_IN);
    // SHOW_AS_ACTION_ALWAYS keeps refresh as a toolbar icon instead of putting it in the overflow
    // menu.
    mMenu.add(R.string.word_refresh).setIcon(refreshImage).
    setOnMenuItemClickListener(onClickReload).
    setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    mPresenter.stopTimer();
  }

  // ====================================================
  // Others
  // ====================================================

  @Override
  protected String getToolbarTitle()
  {
    return getString(R.string.map_title);
  }

  // ====================================================
  // IMapView
  // ====================================================

  @Override
  public void onMapReady(final GoogleMap googleMap)
  {
    // The map is stored before the key check, so it is held even when the user is redirected.
    mGoogleMap = googleMap;
    // 施設キーまたはシステムコードがない場合は FacilityActivity へ遷移する。
    if ((mFacilityKey == null) || mFacilityKey.isEmpty() ||
        (mSystemCode == null) || mSystemCode.isEmpty())
    {
      Intent intent = new Intent(getContext(), FacilityActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      return;
    }
    // The layout stays hidden while the presenter builds the map in createMapView, and showMap
    // reveals it later. When routes are already held, the layout is shown at once below.
    mMapLayout.setVisibility(View.INVISIBLE);
    // 路線一覧が空の場合のみ地図を生成し、取得済みならそのまま表示する
    if (mPresenter.getPresenterRouteList().isEmpty())
    {
      mPresenter.createMapView(mGoogleMap);
      return;
    }
    mMapLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void showProgress()
  {
    mProgressBarMap.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideProgress()
  {
    // GONE also takes the bar out of the layout, unlike the INVISIBLE used for the map layout.
    mProgressBarMap.setVisibility(View.GONE);
  }

  @Override
  public void showMap()
  {
    mMapLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void setRouteInfo(final String routeName, final String themeColor)
  {
    mTextRouteName.setText(routeName);
    // Color.parseColor accepts forms such as "#RRGGBB", for example "#0277F5", and throws
    // IllegalArgumentException for a string it cannot parse.
    mViewBusInfo.setBackgroundColor(Color.parseColor(themeColor));
  }

  @Override
  public void setGpsReloadTime(final String reloadDate)
  {
    mTextGpsReloadDate.setText(reloadDate);
    // The reload time shown is the device clock at this call, not reloadDate. For example,
    // 14:05:09 is displayed as 14時05分09秒.
    Date dataNow = new Date();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH時mm分ss秒");
    mTextReloadTime.setText(simpleDateFormat.format(dataNow));
  }

  @Override
  public Integer getMapViewWidth()
  {
    // View.getWidth returns 0 until the layout has been measured.
    return mMapLayout.getWidth();
  }

  @Override
  public Activity getFacilityActivity()
  {
    return getActivity();
  }

  @Override
  public void showSnackbar(final String text)
  {
    new AioSnackbarWrapper.Builder(mMapLayout, AioSnackbarWrapper.Type.Error, text, Snackbar.LENGTH_LONG)
        .build()
        // 表示
        .show();
  }

  /**
   * エラーアラート表示
   * @param msg メッセージ
   * @param isBack バック画面へ遷移するか
   */
  @Override
  public void showErrorDialog(final String msg, final Boolean isBack)
  {
    AlertDialogArguments arg = new AlertDialogArguments.Builder().
        setTitle(R.string.word_confirm).
        setMessage(msg).
        setPositiveButtonLabel(getString(R.string.word_ok)).
        build();

    // isBack picks the request code. True uses ERROR_BACK_DIALOG, whose result makes
    // onActivityResult go back; false uses ERROR_DIALOG, which onActivityResult ignores.
    AlertDialogFragment.newInstance(arg).
        show(getFragmentManager(), isBack ? ERROR_BACK_DIALOG : ERROR_DIALOG, HostType.SIBLING_FRAGMENT, this);
    // The progress bar is hidden whenever an error dialog appears.
    hideProgress();
  }

  /**
   * 地図を閉じるアラート表示
   *  - 画面外をタップしてアラートを消すことができません
   * @param msg メッセージ
   */
  @Override
  public void showCloseMapDialog(final String msg)
  {
    AlertDialogArguments arg = new AlertDialogArguments.Builder().
        setTitle(R.string.word_confirm).
        setMessage(msg).
        setPositiveButtonLabel(getString(R.string.word_close_map)).
        setNegativeButtonLabel( " ").
        build();

    AlertDialogFragment dlg = AlertDialogFragment.newInstance(arg);
    // Because the dialog is not cancelable, it can be closed only through its buttons. Its result
    // uses ERROR_BACK_DIALOG.
    dlg.setCancelable(false);
    dlg.show(getFragmentManager(), ERROR_BACK_DIALOG, HostType.SIBLING_FRAGMENT, this);
    hideProgress();
  }

  // ====================================================
  // Intent関連
  // ====================================================

  /**
   * ダイアログからの結果を受け取る
   *
   * @param requestCode リクエストコード
   * @param resultCode  結果コード
   * @param data        データ
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only requestCode is checked, so any result with ERROR_BACK_DIALOG calls onBackPressed on the
    // host activity, whatever the resultCode or button.
    if (requestCode == ERROR_BACK_DIALOG)
    {
      // 前の画面へ戻る
      ((AppCompatActivity)getActivity()).onBackPressed();
    }
  }
}
