/*
 * Lets the user long-press a list row and drag it up or down to reorder it, with swiping turned
 * off. RecyclerView's ItemTouchHelper calls back here: each move over another row passes both
 * adapter positions to the ItemTouchHelperAdapter, and its return value tells the helper whether
 * the move happened. On pickup the row is painted the selected colour and its holder is notified.
 * When the drag ends, the row gets its drawable background back and its holder is told to clear.
 */
package jp.co.valviro.bconnect.view.custom.helper;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 長押しで上下にドラッグして並べ替える（スワイプなし）
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{
	private final ItemTouchHelperAdapter mAdapter;
	private final int mSelectedColor;
	private final int mBackgroundDrawableRes;

	/**
	 * @param adapter 並べ替え対象のAdapter
	 * @param selectedColor ドラッグ中の行の背景色
	 * @param backgroundDrawableRes ドラッグ後に戻す行の背景
	 */
	public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, int selectedColor, @DrawableRes int backgroundDrawableRes)
	{
		mAdapter = adapter;
		mSelectedColor = selectedColor;
		mBackgroundDrawableRes = backgroundDrawableRes;
	}

	@Override
	public boolean isLongPressDragEnabled()
	{
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled()
	{
		return false;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
	{
		// Drag runs only up and down; the swipe flags are 0, so there is no swipe direction.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target)
	{
		return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
	{
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
	{
		// The helper reports idle when a drag ends, often with a null holder, so the row is
		// coloured only on pickup.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder)
		{
			viewHolder.itemView.setBackgroundColor(mSelectedColor);
			((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
	{
		super.clearView(recyclerView, viewHolder);
		// The background is restored after super's cleanup because onSelectedChanged replaced it
		// with a flat colour.
		viewHolder.itemView.setBackgroundResource(mBackgroundDrawableRes);
		if (viewHolder instanceof ItemTouchHelperViewHolder)
		{
			((ItemTouchHelperViewHolder) viewHolder).onItemClear();
		}
	}
}
