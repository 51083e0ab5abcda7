/*
 * Turns clicks on the settings list into screen transitions, and forces a fresh API fetch.
 * attachView must run before subscribeItemClickedEvent, because the subscription reads the view's
 * scope provider and every handled click calls back into mView. The click relay is throttled, so
 * only the first click in each one-second window is acted on. The resulting disposable is kept so
 * that a later subscribe or disposeItemClickedEvent can cancel it.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.setting;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;

import com.jakewharton.rxrelay2.Relay;
import com.uber.autodispose.AutoDispose;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.setting.SettingTopFragmentContract;

public class SettingTopFragmentPresenter implements SettingTopFragmentContract.ISettingTopFragmentPresenter
{
	private static final String LOG_TAG = SettingTopFragmentPresenter.class.getSimpleName();
	
	/**
	 * Kept so that a repeated subscribe replaces the click subscription rather than stacking a
	 * second one. After dispose it stays non-null, and disposing it again does nothing.
	 */
	private Disposable mListItemClickEventDisposable;
	SettingTopFragmentContract.ISettingTopFragmentView mView;
	
	// =========================================================================
	// init/dispose
	// =========================================================================
	@Override
	public void disposeItemClickedEvent()
	{
		if (mListItemClickEventDisposable != null)
		{
			mListItemClickEventDisposable.dispose();
		}
	}
	
	// =========================================================================
	// ItemClickedEvent
	// =========================================================================
	@Override
	public void subscribeItemClickedEvent(@NonNull final Relay<View> clickEventRelay)
	{
		// Cancelling the previous subscription first keeps a second call from handling each click
		// twice.
		if (mListItemClickEventDisposable != null)
		{
			mListItemClickEventDisposable.dispose();
		}
		
		// throttleFirst passes the first click and drops the others for 1000 ms: clicks at 0, 400
		// and 1100 ms are handled at 0 and 1100. AutoDispose also ends the stream when the view's
		// lifecycle scope ends.
		mListItemClickEventDisposable = clickEventRelay.throttleFirst(1000L, TimeUnit.MILLISECONDS)
			.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
			.subscribe(view -> {
				switch (view.getId())
				{
					case R.id.settings_item_diagnosis:
						mView.transitToDiagnosisFacilityListScreen();
						break;
					case R.id.settings_item_system_status:
						mView.showForceGetApi();
						break;
					case R.id.settings_item_terms:
						mView.transitTermsScreen();
						break;
					case R.id.settings_item_copyright:
						mView.transitCopyrightScreen();
						break;
					case R.id.settings_item_help:
						mView.transitHelpScreen();
						break;
					case R.id.settings_item_inquiry:
						mView.transitInquiry();
						break;
					// Views with ids not listed here are ignored.
					default:
						break;
				}
			}, e -> LogEx.w("onError@subscribeItemClickedEvent", e));
	}
	
	// =========================================================================
	// override methods
	// =========================================================================
	@Override
	public void attachView(SettingTopFragmentContract.ISettingTopFragmentView view)
	{
		mView = view;
	}
	
	@Override
	public void getApi(final Context context)
	{
		//有効期限を0にリセットしてからAPI取得を要求する
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("api_expiration", 0).apply();
		// apply updates the in-memory preferences at once, so a read of api_expiration made by
		// this request sees 0 even while the disk write is still pending.
		ConfigUseCase.getInstance().requestGetApi();
	}
}
