/*
 * Launches the app and hands the choice of first screen to a presenter, acting as that presenter's
 * view. onCreate builds the presenter with a facility data source, the Firebase event use case and
 * the product schedulers, attaches this activity, records the FCM payload and created state, then
 * starts the flow with compareVersion. The presenter calls back into the transit methods, which
 * start the tutorial, facility or facility settings screens, or finish this activity. The tutorial
 * is the only screen started for a result, and its OK result resumes the flow through
 * transitAppTopScreen.
 */
package jp.co.valviro.bconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.ui.contract.BconnectAppEntryPointContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.entry_point.BconnectAppEntryPointPresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.entry_point.FcmDataPayloadAndCreatedStateHolderImpl;
import jp.co.valviro.bconnect.architecture.ui.presenter.entry_point.IFcmDataPayloadAndCreatedStateHolder;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.architecture.ui.views.ProductScheduleProvider;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilitySettingsActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.TutorialActivity;

/**
 * アプリの起動Activity.
 * 起動時の画面（チュートリアル・施設画面・施設設定画面）を振り分ける
 */
public class Bconnect extends AppCompatActivity implements BconnectAppEntryPointContract.IBconnectAppEntryPointView
{
	/**
	 * Identifies the tutorial result in onActivityResult; any other request code is ignored there.
	 */
	private static final int REQUEST_CODE_TUTORIAL = 1;

	private BconnectAppEntryPointContract.IBconnectAppEntryPointPresenter mPresenter;
	private IFcmDataPayloadAndCreatedStateHolder mPayloadStateHolder;
	private LifecycleScopeProvider mScopeProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before the presenter so that getScopeProvider already returns a lifecycle-bound
		// provider when the presenter subscribes. It is null until onCreate runs.
		mScopeProvider = AndroidLifecycleScopeProvider.from(this);

		mPresenter = new BconnectAppEntryPointPresenter(FacilityDependencyInjector.provideFacilityDataSource(),
				FirebaseEventUseCase.getInstance(), ProductScheduleProvider.provideProductScheduler());
		mPresenter.attachView(this);

		// The holder is built from the saved state and the launch intent before compareVersion
		// runs, so a callback to transitToMain during that call finds it set.
		mPayloadStateHolder = new FcmDataPayloadAndCreatedStateHolderImpl(savedInstanceState, getIntent());
		mPresenter.compareVersion();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a tutorial that ends with RESULT_OK moves on; a cancelled tutorial leaves this
		// activity as it is.
		if (requestCode == REQUEST_CODE_TUTORIAL && resultCode == RESULT_OK)
		{
			mPresenter.transitAppTopScreen();
		}
	}

	@Override
	public void transitToMain()
	{
		// Passes the holder made in onCreate, so the presenter sees the FCM payload and created
		// state this activity was started with.
		mPresenter.doTransit(mPayloadStateHolder);
	}

	@Override
	public void changeTransitToMain()
	{
		transitToMain();
	}

	@Override
	public void transitToAppTopLoggedInFacilityDetail(FacilityEntity facility)
	{
		startActivity(new Intent(this, FacilityActivity.class));
	}

	@Override
	public void transitTutorialScreen()
	{
		// The result arrives in onActivityResult with request code 1.
		startActivityForResult(new Intent(this, TutorialActivity.class), REQUEST_CODE_TUTORIAL);
	}

	@Override
	public void transitToFacilityDetail()
	{
		startActivity(new Intent(this, FacilityActivity.class));
	}

	@Override
	public void transitToFacilityRegisterScreen(String facilityId)
	{
		Intent intent = new Intent(this, FacilitySettingsActivity.class);
		// FacilitySettingsActivity has to read the id under this same extra key, "facilityKey";
		// transitToLoginScreen starts the same activity without it.
		intent.putExtra("facilityKey", facilityId);
		startActivity(intent);
	}

	@Override
	public void transitToLoginScreen()
	{
		startActivity(new Intent(this, FacilitySettingsActivity.class));
	}

	@Override
	public void executeStartActivity(Intent intent)
	{
		startActivity(intent);
	}

	@Override
	public void activityFinish()
	{
		finish();
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@NonNull
	@Override
	public IResourceManager getResourceManager()
	{
		return ResourceManager.getInstance();
	}

	@NonNull
	@Override
	public ISchedulerProvider getSchedulerProvider()
	{
		// Returns the same shared instance that onCreate gave the presenter.
		return ProductScheduleProvider.provideProductScheduler();
	}

	@NonNull
	@Override
	public LifecycleScopeProvider getScopeProvider()
	{
		return mScopeProvider;
	}
}
