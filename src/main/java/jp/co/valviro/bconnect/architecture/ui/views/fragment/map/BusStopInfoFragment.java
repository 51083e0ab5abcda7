/*
 * Shows the routes serving the current bus stop as a list screen opened from the bus map.
 * MapFragment passes in the bus stop list, the routes, the bus location and its own presenter
 * through newInstance. The adapter gets the three data items, and the presenter gets the stop
 * list, the routes and the map presenter. List taps and the close button are forwarded to the
 * presenter, which can call transitionBack through the view interface. On resume, if any of the
 * three data items is missing, the user is sent to FacilityActivity instead.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.ui.contract.map.BusStopInfoFragmentContract.IBusStopInfoFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.contract.map.BusStopInfoFragmentContract.IBusStopInfoFragmentView;
import jp.co.valviro.bconnect.architecture.ui.contract.map.MapFragmentContract.IMapFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.BusStopInfoAdapter;
import jp.co.valviro.bconnect.architecture.ui.presenter.map.BusStopInfoFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.map.BusStopLists;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;
import jp.co.valviro.bconnect.view.custom.AioRecyclerView;

public class BusStopInfoFragment extends AbsWithToolbarBaseFragment<IBusStopInfoFragmentPresenter> implements IBusStopInfoFragmentView
{
  private AioRecyclerView mRecyclerView;
  private Button mButtonClose;
  private BusStopInfoAdapter mAdapter;
  /**
   * The next four fields are set only by newInstance and are not restored from the arguments
   * Bundle, so they are null in a fragment the system recreates; onResume checks three of them.
   */
  private BusStopLists mCurrentBusStopList;
  private ArrayList<ResponseGetRoutes> mRouteList;
  private ResponseGetLocation mBusLocation;
  private IMapFragmentPresenter mMapFragmentPresenter;

  public static BusStopInfoFragment newInstance(final BusStopLists currentBusStopList, final ArrayList<ResponseGetRoutes> routeList, final
  ResponseGetLocation busLocation, final IMapFragmentPresenter mapFragmentPresenter)
  {
    // The attached Bundle stays empty, so the data given here lives only in fields of this
    // instance.
    BusStopInfoFragment fragment = new BusStopInfoFragment();
    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);
    fragment.mCurrentBusStopList = currentBusStopList;
    fragment.mRouteList = routeList;
    fragment.mBusLocation = busLocation;
    fragment.mMapFragmentPresenter = mapFragmentPresenter;
    return fragment;
  }


  @Override
  protected IBusStopInfoFragmentPresenter obtainPresenter()
  {
    // This depends on newInstance having filled the fields first. The bus location is not passed
    // here; only the adapter receives it.
    return new BusStopInfoFragmentPresenter(mCurrentBusStopList, mRouteList, mMapFragmentPresenter);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // 必要なデータが渡されていなければ FacilityActivity へ遷移する。
    if ((mCurrentBusStopList == null) || (mRouteList == null) || (mBusLocation == null))
    {
      // With FLAG_ACTIVITY_CLEAR_TOP, if a FacilityActivity is already in the task, the activities
      // above it are closed rather than a new one being stacked over this screen.
      Intent intent = new Intent(getContext(), FacilityActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  // ====================================================
  // Life Cycles
  // ====================================================

  @Override
  protected View createContentViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.fragment_bus_stop_info, null);
    mRecyclerView = root.findViewById(R.id.recycler_view_bus_stop_info);
    mButtonClose = root.findViewById(R.id.button_close_modal);
    mButtonClose.setOnClickListener(onClickButtonClose);
    // This must follow the findViewById calls, because createAdapter sets the layout manager and
    // adapter on mRecyclerView.
    createAdapter();

    // The host is cast to AppCompatActivity and a support action bar is expected; the blue arrow
    // replaces the default up icon.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    return root;
  }

  private void createAdapter()
  {
    // All three data items go to the adapter, including the bus location that the presenter never
    // receives.
    mAdapter = new BusStopInfoAdapter(requireActivity(), mCurrentBusStopList, mRouteList, mBusLocation);

    // Each item value the adapter emits on click is handed to the presenter's selectListItem. An
    // error ends the subscription, and only its message is logged.
    mAdapter.getItemClickedEvent()
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe(s -> mPresenter.selectListItem(s),
            e -> AioLog.info(this, e::getMessage));

    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.setLongClickable(true);
    mRecyclerView.setAdapter(mAdapter);
  }

  // ====================================================
  // IView
  // ====================================================

  @Override
  public void transitionBack()
  {
    ((AbsTabBaseActivity) getActivity()).defaultOnBackPressed();
  }

  // ====================================================
  // Event Handlers
  // ====================================================

  private View.OnClickListener onClickButtonClose = view -> mPresenter.onClickButtonClose();

  // ====================================================
  // Others
  // ====================================================

  @Override
  protected String getToolbarTitle()
  {
    // The title is a fixed string here, while MapFragment reads its title from string resources.
    return "路線選択";
  }
}
