/*
 * Callbacks an adapter implements so drag handling can move or remove its rows.
 */
package jp.co.valviro.bconnect.view.custom.helper;

/**
 * ドラッグによる並べ替えを受けるAdapterのIF
 */
public interface ItemTouchHelperAdapter
{
	/**
	 * @return 移動を受け入れた場合true
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);
}
