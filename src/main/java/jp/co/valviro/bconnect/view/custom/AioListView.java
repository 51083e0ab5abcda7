/*
 * Extends ListView with a lookup that returns the row View for an adapter position, reusing the
 * on-screen child when that row is visible and otherwise asking the adapter to build a new one.
 */
package jp.co.valviro.bconnect.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 専用機能の持つListView
 * 
 */
public class AioListView extends ListView {

	public AioListView(final Context context) {
		super(context);
	}

	public AioListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AioListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	public AioListView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * データポジションに対応する画面上に表示されたViewがあれば取得します。<br>
	 * 見つからなければ、AdapterのgetViewメソッドを呼び出してViewを生成します。
	 * 
	 * @param dataPos アダプタ上のデータポジション値
	 * @return 見つかったView要素
	 */
	public View getItemViewByPosition(final int dataPos) {
		final ListAdapter adapter = getAdapter();
		if(adapter == null) throw new NullPointerException("adapter is null");
		int firstPos = getFirstVisiblePosition();
		// The visible range is inclusive: with first visible position 10 and 5 children, rows 10
		// to 14 are on screen, so position 12 maps to child 2, while position 20 gets a new View
		// from getView with no recycled view passed in.
		int endPos = getChildCount() + firstPos - 1;
		
		if(dataPos < firstPos || dataPos > endPos) {
			return adapter.getView(dataPos, null, this);
		}else {
			return getChildAt(dataPos - firstPos);
		}		
	}
}
