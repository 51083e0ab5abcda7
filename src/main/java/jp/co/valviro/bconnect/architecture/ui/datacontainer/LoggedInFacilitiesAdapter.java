/*
 * Binds the list of facilities the user has logged in to, marking the most recently used one with
 * a check, and supports drag reordering through an item touch helper. Taps on a row or on its menu
 * button are forwarded as the row's unique id or as the button view, but only while sortable mode
 * is off. Each holder reports the start and end of a drag into two relays owned by the adapter.
 * The constructor subscribes to those relays and republishes the whole list, reordered in place,
 * on the swapping-start and swapping-finish subjects. dispose ends those two subscriptions.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.view.custom.helper.ItemTouchHelperAdapter;
import jp.co.valviro.bconnect.view.custom.helper.ItemTouchHelperViewHolder;

public class LoggedInFacilitiesAdapter extends RecyclerView.Adapter<LoggedInFacilitiesAdapter.ViewHolder>
        implements ItemTouchHelperAdapter
{

    /**
     * Held by reference and reordered in place by onItemMove, so the caller's list follows the
     * drag order.
     */
    private List<FacilityEntity> mFacilityDataList;

    private Context mContext;
    /**
     * These two subjects emit the held list when a drag begins and when it ends; unlike the
     * relays, a holder of the getter can also complete or error them.
     */
    private PublishSubject<List<FacilityEntity>> mOnSwappingStartObservable;
    private PublishSubject<List<FacilityEntity>> mOnSwappingFinishObservable;

    /**
     * Read only in onBindViewHolder, so a change affects rows bound afterwards; rows already on
     * screen keep their click listeners until they are rebound.
     */
    private boolean          mIsSortableModeEnabled;

    private final LayoutInflater mInflater;
    private final CompositeDisposable mCompositeDisposable;
    /**
     * These relays are shared with every ViewHolder: holders push a signal here, and the
     * constructor subscriptions turn it into a list emission.
     */
    private Relay<Object> mOnItemSelectedObservable;
    private Relay<Object> mOnItemClearedObservable;
    private Relay<Integer> mItemClickedEvent;
    private Relay<View> mItemMenuClickedEvent;

    public LoggedInFacilitiesAdapter(final Context context, final List<FacilityEntity> facilityDataList)
    {
        mOnSwappingStartObservable = PublishSubject.create();
        mOnSwappingFinishObservable = PublishSubject.create();
        mOnItemSelectedObservable = PublishRelay.create();
        mOnItemClearedObservable = PublishRelay.create();
        mItemClickedEvent = PublishRelay.create();
        mItemMenuClickedEvent = PublishRelay.create();

        mContext            = context;
        mInflater           = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFacilityDataList   = facilityDataList;

        // Drag end: emits the list as already reordered by the onItemMove calls of this drag, so
        // subscribers see the final order.
        Disposable clearDisposable = mOnItemClearedObservable.subscribe(obj -> {
            AioLog.info(this, () -> {
               return "mOnItemClearedObservable#Consumer";
            });
            mOnSwappingFinishObservable.onNext(mFacilityDataList);
        });

        // Drag start: emits the list before any move of this drag has been applied.
        Disposable selectDisposable = mOnItemSelectedObservable.subscribe(obj -> {
            AioLog.info(this, () -> {

                return "mOnItemClearedObservable#Consumer";
            });

            mOnSwappingStartObservable.onNext(mFacilityDataList);
        });

        // Both subscriptions are kept so dispose can cut the forwarding from relays to subjects;
        // after disposal, holder signals reach no subject.
        mCompositeDisposable = new CompositeDisposable();
        mCompositeDisposable.add(clearDisposable);
        mCompositeDisposable.add(selectDisposable);
    }

    /**
     * ソート可能状態にします
     */
    public void enablingSortableMode()
    {
        mIsSortableModeEnabled = true;
    }

    /**
     * ソート不可能状態にします
     */
    public void disablingSortableMode()
    {
        mIsSortableModeEnabled = false;
    }

    public void dispose()
    {
        if(mCompositeDisposable != null)
            mCompositeDisposable.dispose();
    }

    public Relay<Integer> getItemClickedEvent() {
        return mItemClickedEvent;
    }

    public Relay<View> getItemMenuClickedEvent() {
        return mItemMenuClickedEvent;
    }

    public PublishSubject<List<FacilityEntity>> getOnSwappingFinishObservable() {
        return mOnSwappingFinishObservable;
    }

    public PublishSubject<List<FacilityEntity>> getOnSwappingStartObservable() {
        return mOnSwappingStartObservable;
    }

    /**
     * Implement to swap items
     *
     * @param fromPosition
     * @param toPosition
     */
    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition)
    {
        // Moves one item by adjacent swaps so every item in between shifts by one. Moving from 1
        // to 3 swaps (1,2) and then (2,3), which leaves the old item 1 at index 3 and the old
        // items 2 and 3 at indexes 1 and 2. Swapping only the two end points would exchange them
        // and leave the middle rows untouched.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(mFacilityDataList, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(mFacilityDataList, i, i - 1);
            }
        }
        // RecyclerView is told of the move only after the list is updated, so the animation
        // matches the data; returning true reports that the move was accepted.
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Implement to change state / data when user dismiss the item via swiping.
     *
     * @param position
     */
    @Override
    public void onItemDismiss(final int position) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private final View mLatestLoggedInCheck;
        private final TextView mFacilityName;
        private final View mMoreButton;

        private final Relay<Object> mOnItemSelectedRelay;
        private final Relay<Object> mOnItemClearedRelay;

        /**
         * Holders receive the adapter's relays rather than the adapter itself, so they can signal
         * drag state without referring back to it.
         */
        public ViewHolder(final View itemView, final Relay<Object> onItemSelectedRelay,
                          final Relay<Object> onItemClearedRelay)
        {
            super(itemView);

            mLatestLoggedInCheck = itemView.findViewById(R.id.latest_loggein_check);
            mFacilityName        = itemView.findViewById(R.id.facility_name);
            mMoreButton          = itemView.findViewById(R.id.btn_more);

            mOnItemSelectedRelay = onItemSelectedRelay;
            mOnItemClearedRelay = onItemClearedRelay;
        }

        /**
         * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
         * Implementations should update the item view to indicate it's active state.
         */
        @Override
        public void onItemSelected()
        {
            AioLog.info(this, () -> {
                return "onItemSelected";
            });

            // A fresh Object is only a signal; the adapter's subscriptions ignore its value.
            mOnItemSelectedRelay.accept(new Object());
        }

        /**
         * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
         * state should be cleared.
         */
        @Override
        public void onItemClear()
        {
            AioLog.info(this, () -> {
                return "onItemClear";
            });

            mOnItemClearedRelay.accept(new Object());
        }
    }

    /**
     * Passes the button view itself, whose tag holds the facility's unique id set in
     * onBindViewHolder.
     */
    private View.OnClickListener mMenuButtonClickListener = view ->
            mItemMenuClickedEvent.accept(view);

    /**
     * The cast relies on the row tag being the Integer unique id stored during binding.
     */
    private View.OnClickListener mItemClickListener = view -> {
        mItemClickedEvent.accept((Integer) view.getTag());
    };

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        View view = mInflater.inflate(R.layout.list_item_facility, null);

        return new ViewHolder(view, mOnItemSelectedObservable, mOnItemClearedObservable);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position)
    {
        FacilityEntity facilityData = mFacilityDataList.get(position);
        LogEx.i(String.format("FacilityData.name/id = %s/%s", facilityData.getName(), facilityData.getUniqueId()));
        // Both the row and the menu button carry the unique id, because the two listeners receive
        // different views.
        holder.itemView.setTag(facilityData.getUniqueId());
        holder.mMoreButton.setTag(facilityData.getUniqueId());

        holder.mFacilityName.setText(facilityData.getName());

        // INVISIBLE rather than GONE keeps the space of the check mark, so the row layout stays
        // the same whether or not the mark shows.
        int latestLoggedInCheckVisibility =
                facilityData.getIsLatestLoggedIn() ? View.VISIBLE : View.INVISIBLE;

        holder.mLatestLoggedInCheck.setVisibility(latestLoggedInCheckVisibility);

        // In sortable mode the click listeners are removed so a press does not also fire a tap
        // event. Listeners are set or cleared on every bind, because recycled holders may come
        // from the other mode.
        if(mIsSortableModeEnabled)
        {
            holder.itemView.setOnClickListener(null);
            holder.mMoreButton.setOnClickListener(null);
        }
        else
        {
            holder.itemView.setOnClickListener(mItemClickListener);
            holder.mMoreButton.setOnClickListener(mMenuButtonClickListener);
        }
    }

    @Override
    public int getItemCount()
    {
        return mFacilityDataList.size();
    }
}
