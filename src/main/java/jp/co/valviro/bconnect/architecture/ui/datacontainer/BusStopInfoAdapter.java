/*
 * Builds the flat row list of the bus stop info panel: a heading for each of two sougei groups,
 * each group's routes, and, directly under the selected route, that route's stops. The selected
 * route is the one whose id matches the current bus stop list. The constructor splits routes into
 * the two groups and computes the row positions. onBindViewHolder then maps each position back to
 * a heading, route or stop using those positions. Each clickable row is tagged with a route id or
 * stop number, and a tap emits that tag on the relay from getItemClickedEvent.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.ui.presenter.map.BusStopLists;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;

public class BusStopInfoAdapter extends RecyclerView.Adapter<BusStopInfoAdapter.ViewHolder> {
    /**
     * Position of the first row after the selected route: the selected route sits at mNumber - 1
     * and its stops start at mNumber. It stays null when no route matches or the route list is
     * null.
     */
    Integer mNumber;
    /**
     * Position of the second group's heading. It equals 1 + the first group's route count, plus
     * (stops - 1) when the selected route is in the first group.
     */
    Integer mMorningRowCount;
    /**
     * Routes whose sougei text contains the first sougei value, in input order; mReturnRouteList
     * holds all the rest.
     */
    ArrayList<ResponseGetRoutes> mMorningRouteList;
    ArrayList<ResponseGetRoutes> mReturnRouteList;
    /**
     * Distinct sougei values in first-seen order. Only index 0 and 1 are used, as the two heading
     * texts.
     */
    ArrayList<String> mSougeiKubunList;
    private ResponseGetLocation mBusLocation;

    private ArrayList<ResponseGetRoutes> mRouteList;
    private BusStopLists mCurrentBusStopList;
    private final LayoutInflater mInflater;
    /**
     * True when the selected route is in the first group. It decides how second-group route
     * indexes are computed in the last branch of onBindViewHolder.
     */
    Boolean mIsMorning;
    private Context mContext;
    /**
     * Each emission is the tag of a tapped row. A PublishRelay only hands it to subscribers
     * present at that moment.
     */
    private Relay<String> mItemClickedEvent = PublishRelay.create();
    /**
     * Reads the tag set in onBindViewHolder, which is a route id or a stop number as text.
     */
    private View.OnClickListener mItemClickListener = view -> mItemClickedEvent.accept((String) view.getTag());

    public Relay<String> getItemClickedEvent() {
        return mItemClickedEvent;
    }

    /**
     * The three lists are created even when routeList is null. In that case getItemCount reports
     * zero rows, and mNumber, mMorningRowCount and mIsMorning are never set.
     */
    public BusStopInfoAdapter(final Context context, final BusStopLists currentBusStopList, final ArrayList<ResponseGetRoutes> routeList, final ResponseGetLocation busLocation) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentBusStopList = currentBusStopList;
        mRouteList = routeList;
        mBusLocation = busLocation;
        mMorningRouteList = new ArrayList<>();
        mReturnRouteList = new ArrayList<>();
        mSougeiKubunList = new ArrayList<>();
        if (mRouteList == null) {
            return;
        }
        // getSougeiKubun must run first, because sortData splits the routes by
        // mSougeiKubunList.get(0).
        getSougeiKubun();
        sortData();
    }


    @Override
    public BusStopInfoAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = mInflater.inflate(R.layout.list_item_bus_stop_info, null);
        return new ViewHolder(v);
    }

    /**
     * Worked example: A and B in the first group, C in the second, with B selected and four stops,
     * gives mNumber 3 and mMorningRowCount 6. The rows are 0 heading, 1 A, 2 B in bold, 3 to 5
     * stops 1 to 3, 6 heading and 7 C, which makes the eight rows getItemCount reports.
     */
    @Override
    public void onBindViewHolder(final BusStopInfoAdapter.ViewHolder holder, final int position) {
        //レイアウトの表示をリセットする
        holder.mLayoutBusStopInfo.setVisibility(View.GONE);
        holder.mLayoutSougeiKubun.setVisibility(View.GONE);
        holder.mLayoutRouteName.setVisibility(View.GONE);
        holder.mViewLine.setVisibility(View.VISIBLE);
        holder.mTextSougeiKubun.setVisibility(View.VISIBLE);
        holder.mImageCurrentBusStop.setImageDrawable(null);
        holder.mTextRouteIsOpen.setRotation(0);
        holder.mTextRouteName.setTypeface(Typeface.DEFAULT);
        // Without a bus stop list, every row stays blank after the reset.
        if (mCurrentBusStopList == null) {
            return;
        }
        // Heading rows get tag "0", no divider and no click listener, and return early.
        if (position == 0 || position == mMorningRowCount) {
            holder.itemView.setTag("0");
            holder.mViewLine.setVisibility(View.GONE);
            holder.mLayoutSougeiKubun.setVisibility(View.VISIBLE);
            if (position == 0) {

                holder.mTextSougeiKubun.setText("本日の" + mSougeiKubunList.get(0) + "路線");
            } else if (mSougeiKubunList.size() == 1) {
                holder.mTextSougeiKubun.setVisibility(View.GONE);
                holder.mTextSougeiKubun.setText("他の路線");
            } else {
                holder.mTextSougeiKubun.setText("本日の" + mSougeiKubunList.get(1) + "路線");
            }
            return;
        }
        // Every non-heading row is clickable and reports its tag through mItemClickListener.
        holder.itemView.setOnClickListener(mItemClickListener);
        holder.itemView.setClickable(true);
        holder.itemView.setBackgroundResource(R.drawable.common_clickable_view_bg);
        // First group: routes up to the selected one, then its stops, then the rest of the group's
        // routes.
        if (position < mMorningRowCount) {
            if (position < mNumber) {
                // 経路
                ResponseGetRoutes route = mMorningRouteList.get(position - 1);
                holder.mLayoutRouteName.setVisibility(View.VISIBLE);
                holder.mTextRouteName.setText(route.getName());
                holder.mTextDriveState.setText(route.getStatus().isEmpty() ? "" : "【" + route.getStatus() + "】");
                // mNumber - 1 is the selected route's own row.
                if (position == mNumber - 1) {
                    //選択された経路スタイル
                    holder.mTextRouteIsOpen.setRotation(90);
                    holder.mTextRouteName.setTypeface(Typeface.DEFAULT_BOLD);
                }
                holder.itemView.setTag(route.getId());
            } else if (position < mNumber + mCurrentBusStopList.getBusStopList().size() - 1) {
                // バス停
                holder.mLayoutBusStopInfo.setVisibility(View.VISIBLE);
                // The stop index position - mNumber + 1 starts at 1, so stop 0 of the list is
                // never shown, which matches the minus one in getItemCount.
                ResponseGetBusStops busstop = mCurrentBusStopList.getBusStopList().get(position - mNumber + 1);
                holder.mTextBusStopName.setText(busstop.getNumber() + "." + busstop.getTitle());
                // Shows the first five characters of the arrival time, or nothing when it is
                // empty.
                holder.mTextArrivalTime.setText(busstop.getArrivalTime().isEmpty() ? "" : busstop.getArrivalTime().substring(0, 5));
                // The bus's current stop gets an icon in the selected route's colour. mNumber - 2
                // is that route's index, and a theme colour of #1a2b3c looks up the drawable named
                // map_ic_bus_1a2b3c.
                if (Objects.equals(busstop.getNumber(), mBusLocation.getCurrentBusStop())) {
                    String color = mMorningRouteList.get(mNumber - 2).getThemeColor().replace("#", "");
                    int resId = mContext.getResources().getIdentifier("map_ic_bus_" + color, "drawable", mContext.getPackageName());
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
                    holder.mImageCurrentBusStop.setImageBitmap(bitmap);
                }
                holder.itemView.setTag(busstop.getNumber().toString());
            } else {
                // 経路
                ResponseGetRoutes route = mMorningRouteList.get(position - 1 - (mCurrentBusStopList.getBusStopList().size() - 1));
                holder.mLayoutRouteName.setVisibility(View.VISIBLE);
                holder.mTextRouteName.setText(route.getName());
                holder.mTextDriveState.setText(route.getStatus().isEmpty() ? "" : "【" + route.getStatus() + "】");
                holder.itemView.setTag(route.getId());
            }
        } else {
            // This branch is reached only when the selected route is in the second group;
            // otherwise mNumber is below mMorningRowCount. Subtracting mMorningRowCount + 1 skips
            // the heading rows and first-group routes.
            if (position < mNumber) {
                ResponseGetRoutes route = mReturnRouteList.get(position - 1 - mMorningRowCount);
                holder.mLayoutRouteName.setVisibility(View.VISIBLE);
                holder.mTextRouteName.setText(route.getName());
                holder.mTextDriveState.setText(route.getStatus().isEmpty() ? "" : "【" + route.getStatus() + "】");
                if (position == mNumber - 1) {
                    //選択された経路スタイル
                    holder.mTextRouteIsOpen.setRotation(90);
                    holder.mTextRouteName.setTypeface(Typeface.DEFAULT_BOLD);
                }
                holder.itemView.setTag(route.getId());
            } else if (position < mNumber + mCurrentBusStopList.getBusStopList().size() - 1) {
                holder.mLayoutBusStopInfo.setVisibility(View.VISIBLE);
                ResponseGetBusStops busstop = mCurrentBusStopList.getBusStopList().get(position - mNumber + 1);
                holder.mTextBusStopName.setText(busstop.getNumber() + "." + busstop.getTitle());
                holder.mTextArrivalTime.setText(busstop.getArrivalTime().isEmpty() ? "" : busstop.getArrivalTime().substring(0, 5));
                // 今いる位置の下にバスのアイコンを表示します.
                if (Objects.equals(busstop.getNumber(), mBusLocation.getCurrentBusStop())) {
                    // mNumber - mMorningRowCount - 2 is the selected route's index in
                    // mReturnRouteList.
                    String color = mReturnRouteList.get(mNumber - mMorningRowCount - 2).getThemeColor().replace("#", "");
                    int resId = mContext.getResources().getIdentifier("map_ic_bus_" + color, "drawable", mContext.getPackageName());
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
                    holder.mImageCurrentBusStop.setImageBitmap(bitmap);
                    holder.mImageCurrentBusStop.setVisibility(View.VISIBLE);
                }
                holder.itemView.setTag(busstop.getNumber().toString());
            } else {
                // realIndex removes the heading rows and the first-group rows, and also the stops
                // - 1 stop rows when the stops sit in this group. Example: one first-group route
                // A, then C (selected, three stops) and D, gives mMorningRowCount 2 and mNumber 4,
                // and D at position 6 maps to 6 - 1 - (3 + 2 - 1) = 1.
                Integer realIndex = 0;
                if (mIsMorning) {
                    realIndex = position - 1 - mMorningRowCount;
                } else {
                    realIndex = position - 1 - (mCurrentBusStopList.getBusStopList().size() + mMorningRowCount - 1);
                }
                ResponseGetRoutes route = mReturnRouteList.get(realIndex);
                holder.mLayoutRouteName.setVisibility(View.VISIBLE);
                holder.mTextRouteName.setText(route.getName());
                holder.mTextDriveState.setText(route.getStatus().isEmpty() ? "" : "【" + route.getStatus() + "】");
                holder.itemView.setTag(route.getId());
            }
        }
    }

    /**
     * Example: three routes and a four-stop list give 2 + 3 + 3 = 8 rows. Two heading rows are
     * always counted, even with one sougei value, where the second heading shows no text.
     */
    @Override
    public int getItemCount() {
        if (mRouteList == null) {
            return 0;
        }
        // 送迎区分見出し分の2を加算
        // 経由数 - 選択したバス停
        return 2 + mRouteList.size() + (mCurrentBusStopList.getBusStopList().size() - 1);
    }

    /**
     * One layout holds every row type; onBindViewHolder toggles its heading, route and stop
     * sub-layouts.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain and initialize a member variable
        // for any view that will be set when you bind data to a view holder.
        private final LinearLayout mLayoutSougeiKubun;
        private final TextView mTextSougeiKubun;
        private final LinearLayout mLayoutRouteName;
        private final TextView mTextRouteIsOpen;
        private final TextView mTextRouteName;
        private final TextView mTextDriveState;
        private final LinearLayout mLayoutBusStopInfo;
        private final TextView mTextBusStopName;
        private final AppCompatImageView mImageCurrentBusStop;
        private final TextView mTextArrivalTime;
        private final View mViewLine;

        public ViewHolder(final View itemView) {
            super(itemView);
            mLayoutSougeiKubun = itemView.findViewById(R.id.layout_sougei_kubun);
            mTextSougeiKubun = itemView.findViewById(R.id.text_sougei_kubun);
            mLayoutRouteName = itemView.findViewById(R.id.layout_route_name);
            mTextRouteIsOpen = itemView.findViewById(R.id.text_route_is_open);
            mTextRouteName = itemView.findViewById(R.id.text_route_name);
            mTextDriveState = itemView.findViewById(R.id.text_drive_state);
            mLayoutBusStopInfo = itemView.findViewById(R.id.layout_bus_stop_info);
            mTextBusStopName = itemView.findViewById(R.id.text_bus_stop_name);
            mImageCurrentBusStop = itemView.findViewById(R.id.image_current_bus_stop);
            mTextArrivalTime = itemView.findViewById(R.id.text_arrival_time);
            mViewLine = itemView.findViewById(R.id.view_line);
        }
    }

    /**
     * 送迎区分を取得します.
     */
    private void getSougeiKubun() {
        // Adds each sougei value once, in the order first met.
        for (ResponseGetRoutes route : mRouteList) {
            if (!mSougeiKubunList.contains(route.getSougei())) {
                mSougeiKubunList.add(route.getSougei());
            }
        }
    }

    /**
     * 1.ソート
     * 2.紐付くバス停の位置情報を検出
     */
    private void sortData() {
        // 1. ソート
        for (ResponseGetRoutes x : mRouteList) {
            // Matching uses contains, so any route whose sougei text includes the first value
            // joins the first group.
            if (x.getSougei().contains(mSougeiKubunList.get(0))) {
                mMorningRouteList.add(x);
            } else {
                mReturnRouteList.add(x);
            }
        }
        // 2.紐付くバス停の位置情報を検出
        // 2.1 定義
        int number = 2;
        // number tracks the position just past each route row; it starts at 2 because the heading
        // takes row 0 and the first route row 1. A match therefore stores the row after the
        // selected route, and the loop ends at the first match.
        for (ResponseGetRoutes x : mMorningRouteList) {
            if (Objects.equals(mCurrentBusStopList.getRouteId(), x.getId())) {
                mIsMorning = true;
                mNumber = number;
                // Heading, plus first-group routes, plus the shown stops (size - 1), gives the
                // second heading's position.
                mMorningRowCount = 1 + mCurrentBusStopList.getBusStopList().size() + mMorningRouteList.size() - 1;
                return;
            }
            number++;
        }
        // Skips the second heading row before numbering the second-group routes.
        number++;
        for (ResponseGetRoutes x : mReturnRouteList) {
            if (Objects.equals(mCurrentBusStopList.getRouteId(), x.getId())) {
                mIsMorning = false;
                mNumber = number;
                // No stops come before the second heading here, so it sits right after the first
                // group's routes.
                mMorningRowCount = 1 + mMorningRouteList.size();
                return;
            }
            number++;
        }
    }

}
