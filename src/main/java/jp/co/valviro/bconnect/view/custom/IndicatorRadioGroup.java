/*
 * Horizontal row of non-clickable indicator dots for paged content: setCount rebuilds one dot per
 * page, and setCurrentPosition checks the dot for the shown page while RadioGroup unchecks the
 * others.
 */
package jp.co.valviro.bconnect.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * ViewPagerに関連付けて使用するIndicatorを表します
 */
public class IndicatorRadioGroup extends RadioGroup {

	/**
	 * 現在表示しているページ番号にあったインジケータを選択し、
	 * それ以外のインジケータを未選択状態に変化させます。
	 * 
	 * @param currentPageIndex 現在選択しているページ番号
	 */
	public void setCurrentPosition(int currentPageIndex) {
		// Out-of-range indexes are clamped: with 3 dots, 5 becomes 2 and -1 becomes 0; with no
		// dots the index becomes -1 and nothing is checked.
		if(currentPageIndex >= mCount) {
			currentPageIndex = mCount - 1;
		}
		
		if(currentPageIndex < 0) {
			if(mCount > 0) {
				currentPageIndex = 0;
			}else {
				currentPageIndex = -1;
			}
		}
		
		if(currentPageIndex >= 0 && currentPageIndex < mCount) {
			RadioButton btn = (RadioButton) getChildAt(currentPageIndex);
			btn.setChecked(true);
		}		
	}
	
	/** 表示コンテンツの数 */
	private int mCount;
	
	public IndicatorRadioGroup(final Context context) {
		super(context);
	}

	public IndicatorRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * インジケータRadio要素を生成し、内部に配置します。
	 * 
	 * @param count 配置するRadio要素の数
	 */
	public void setCount(final int count) {
		mCount = count;
		removeAllViews();
		for (int i = 0; i < count; i++) {
			IndicatorRadioButton btn = new IndicatorRadioButton(getContext());
			btn.create();
			btn.setFocusable(false);
			btn.setClickable(false);
			addView(btn);
		}
		
		// Passing -1 selects the first dot through the clamp in setCurrentPosition.
		setCurrentPosition(-1);
	}
}
