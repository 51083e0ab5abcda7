/*
 * Debug screen that only applies the app theme and accepts an options menu without adding items to
 * it. It also declares two enums for debug menu groups and entries, neither of which has any
 * constants.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.valviro.bconnect.R;

/** デバッグ用アクティビティ */
public class DebugActivity extends AppCompatActivity
{
	// =========================================================================
	// override methods
	// =========================================================================
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it takes effect.
		setTheme(R.style.BConnectAppTheme);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Returning true lets the menu be shown even though nothing is added to it.
		return true;
	}
	
	// =========================================================================
	// nested types
	// =========================================================================
	public enum DebugMenuGroup
	{
		;
		
		private String mValue;
		
		DebugMenuGroup(final String value)
		{
			mValue = value;
		}
		
		public String getValue()
		{
			return mValue;
		}
	}
	
	public enum DebugMenuData
	{
		;
		
		private final String mTitle;
		private DebugMenuGroup mParent;
		
		/**
		 * Each entry records the group it belongs to, linking DebugMenuData to DebugMenuGroup.
		 */
		DebugMenuData(final DebugMenuGroup parent, final String title)
		{
			mParent = parent;
			mTitle = title;
		}
	}
}
