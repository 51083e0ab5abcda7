/*
 * Hooks that a row's holder receives when its drag starts and ends.
 */
package jp.co.valviro.bconnect.view.custom.helper;

/**
 * ドラッグの開始・終了を受けるViewHolderのIF
 */
public interface ItemTouchHelperViewHolder
{
	void onItemSelected();

	void onItemClear();
}
