/*
 * RecyclerView that toggles an empty-state View according to the adapter's item count and can
 * switch drag-to-sort on and off. setAdapter moves a single shared data observer onto the new
 * adapter and runs it once, so the empty view matches the data both immediately and after later
 * changes. Sortable mode builds an ItemTouchHelper around the current adapter, so setAdapter must
 * be called before enablingSortableMode.
 */
package jp.co.valviro.bconnect.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.view.custom.helper.ItemTouchHelperAdapter;
import jp.co.valviro.bconnect.view.custom.helper.SimpleItemTouchHelperCallback;

public class AioRecyclerView extends RecyclerView {

    private ItemTouchHelper mTouchHelper;
    private View mEmptyView;

    /**
     * The empty view follows notifyDataSetChanged and the item range insertions and removals.
     */
    private AdapterDataObserver mEmptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // mEmptyViewが設定されている場合のみ
            // adapterデータに応じた処理を行う
            if(getAdapter() != null && mEmptyView != null) {
                // The empty view is shown only at zero items: an adapter with 0 items makes it
                // VISIBLE, one with 3 makes it GONE; nothing happens until both an adapter and an
                // empty view are set.
                boolean isEmpty = getAdapter().getItemCount() == 0;
                // データが0件の時のみ表示
                mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            }
        }

        // Insertions and removals change the item count, so they rerun the same full check.
        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            onChanged();
        }
    };

    public AioRecyclerView(final Context context) {
        super(context);
    }

    public AioRecyclerView(final Context context,
                           final AttributeSet attrs) {
        super(context, attrs);
    }

    public AioRecyclerView(final Context context,
                           final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void disablingSortableMode () {
        AioLog.info(AioRecyclerView.this,
                ()->"disabling sortable mode");
        if(mTouchHelper != null) {
            // Detaching with null stops drag handling; the helper object is kept, and a later
            // enable replaces it with a new one.
            mTouchHelper.attachToRecyclerView(null);
        }
    }

    public void enablingSortableMode() {
        AioLog.info(AioRecyclerView.this,
                ()->"enabling sortable mode");
        Adapter adapter = getAdapter();

        // Dragging needs the adapter to implement ItemTouchHelperAdapter, which receives the move
        // callbacks; any other adapter, or none, only logs a warning and leaves sorting off.
        if(adapter != null && adapter instanceof ItemTouchHelperAdapter) {
            int bgColor = getContext().getResources().getColor(R.color.default_accent_color);
            SimpleItemTouchHelperCallback helperCallback
                    = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter)adapter, bgColor, R.drawable.common_clickable_view_bg);

            mTouchHelper = new ItemTouchHelper(helperCallback);
            mTouchHelper.attachToRecyclerView(this);
        }else {
            AioLog.w(getClass().getSimpleName(), "failed to enabling sortable mode.\n"
                    + "AioRecyclerView required to call to setAdapter() before " +
                    "enabling sortable mode .");
        }
    }

    /**
     * RecyclerView上で表示するEmptyViewを設定します。
     * このEmptyViewは、RecyclerView上にアイテムが存在しない場合に表示されます。
     *
     * @param emptyView EmptyView用に表示するViewオブジェクト
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    @Override
    public void setAdapter(final Adapter adapter) {
        // 以前のadapter(同じadapterを含む)からobserverを外してから差し替える
        if(getAdapter() != null) getAdapter().unregisterAdapterDataObserver(mEmptyObserver);
        super.setAdapter(adapter);
        // A null adapter only clears the list; there is nothing to observe.
        if(adapter == null) return;
        adapter.registerAdapterDataObserver(mEmptyObserver);
        // Running the observer once syncs the empty view with the data already in the new adapter,
        // since registering alone reports nothing.
        mEmptyObserver.onChanged();
    }
}
