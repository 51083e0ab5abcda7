/*
 * Base activity for each bottom-tab screen. It hosts one fragment stack in main_frame, forwards
 * back presses, activity results and tab clicks to a BottomTabPresenter, and shows the current
 * facility name as the facility tab's title. Subclasses supply their tab kind and top fragment.
 * onCreate loads the top fragment only on a fresh start, and onRestoreInstanceState recovers
 * mCurrentFragment from the back stack after re-creation. Between onStart and onStop the activity
 * is registered with EventBus and holds the presenter's safety-process subscription, so a sticky
 * terminate event posted by any tab finishes the tab activities that receive it.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.disposables.Disposable;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.viewmodel.CurrentFacilityNameViewModel;
import jp.co.valviro.bconnect.architecture.ui.contract.TabBaseActivityContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.BottomTabPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.architecture.ui.views.ProductScheduleProvider;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsBaseFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.MapFragment;
import jp.co.valviro.bconnect.view.anim.TransactionAnimationSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbsTabBaseActivity extends AppCompatActivity implements TabBaseActivityContract.IBottomTabView
{
	private final static String BUNDLE_KEY_CURRENT_FRAGMENT = "BUNDLE_KEY_CURRENT_FRAGMENT";
	
	/**
	 * Tracks the fragment last placed in main_frame. It is set right after an asynchronous commit,
	 * so it can name a fragment whose transaction is still pending.
	 */
	@Nullable
	protected AbsBaseFragment mCurrentFragment;
	@Nullable
	protected BottomNavigationView mBottomNavigationView;
	
	/**
	 * Created in onCreate; the tab listeners and the lifecycle callbacks below assume it already
	 * exists.
	 */
	private BottomTabPresenter mPresenter;
	
	/** ライフサイクルCanceller */
	private Disposable mSubscribeSafetyProcessStreamDisposable;
	
	/**
	 * Built in onCreate from this activity and handed out by getScopeProvider for AutoDispose; it
	 * is null before onCreate runs.
	 */
	private AndroidLifecycleScopeProvider mLifecycleScopeProvider;
	
	//下部タブのクリックイベント
	@NonNull
	protected BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
		= item -> {
		// The presenter decides what a tab click does. Returning true only for this activity's own
		// tab keeps the highlight on that tab when another tab is tapped.
		mPresenter.onClickBottomNavigationItemSelected(item.getItemId());
		
		return item.getItemId() == getMyTabContent().getId();
	};
	protected BottomNavigationView.OnNavigationItemReselectedListener mOnNavigationItemReselectedListener
		= item -> mPresenter.onClickBottomNavigationItemReselected();
	/**
	 * Runs on each facility-name change. It retitles the facility tab and returns to the top
	 * fragment only if a map is showing and the name really changed. Example: title "A" with the
	 * map open; a new name "B" triggers transitToTabTopFragment, while a repeated "A" changes
	 * nothing.
	 */
	final Observer<String> mFacilityPagesObserver = facilityName ->
	{
		MenuItem menuItem = mBottomNavigationView.getMenu().findItem(R.id.bottom_navigation_tab_facility);
		final String oldName = menuItem.getTitle().toString();
		menuItem.setTitle(facilityName);
		if (mCurrentFragment instanceof MapFragment && !oldName.equals(facilityName))
		{
			transitToTabTopFragment();
		}
	};
	/**
	 * CurrentFacilityNameViewModel
	 */
	private CurrentFacilityNameViewModel mFacilityPagesViewModel;
	
	/**
	 * Fragment置き換え.
	 * 置き換えるFragmentにアニメーションさせたくないときはoverrideする
	 *
	 * @param destFragment 置き換え後Fragment
	 */
	public void replaceFragment(final @NonNull AbsBaseFragment destFragment)
	{
		// The fragment tag doubles as the back-stack entry name, which onRestoreInstanceState
		// relies on to find the fragment again.
		String tag = destFragment.getFragmentTag();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction tx = fragmentManager.beginTransaction();
		
		tx.addToBackStack(tag);
		tx.replace(R.id.main_frame, destFragment, tag);
		
		tx.commit();
		
		mCurrentFragment = destFragment;
	}
	
	/**
	 * Fragment置き換え(バックスタッククリア版).
	 * 置き換えるFragmentにアニメーションさせたくないときはoverrideする
	 *
	 * @param destFragment 置き換え後Fragment
	 */
	public void replaceFragmentClearStack(final @NonNull AbsBaseFragment destFragment, final boolean isNeededInsertTopFragment)
	{
		String tag = destFragment.getFragmentTag();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// With an empty back stack there is nothing to pop, so the optional top fragment and
		// destFragment are simply pushed.
		if (fragmentManager.getBackStackEntryCount() == 0)
		{
			mCurrentFragment = destFragment;
			// injectContentTopFragment points mCurrentFragment at the top fragment, so destFragment
			// is put back for the replace below.
			if (isNeededInsertTopFragment)
			{ injectContentTopFragment(); mCurrentFragment = destFragment; }
			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.addToBackStack(tag);
			tx.replace(R.id.main_frame, mCurrentFragment, tag);
			tx.commit();
			
			return;
		}
		mCurrentFragment = destFragment;
		// Pops every entry including the first, running synchronously before the new transactions,
		// so destFragment becomes the only content, or sits above a fresh top fragment. Example:
		// the stack [Top, List, Detail] with isNeededInsertTopFragment true becomes [Top, dest].
		fragmentManager.popBackStackImmediate((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (isNeededInsertTopFragment)
		{ injectContentTopFragment(); mCurrentFragment = destFragment; }
		FragmentTransaction tx = fragmentManager.beginTransaction();
		tx.addToBackStack(tag);
		tx.replace(R.id.main_frame, mCurrentFragment, tag);
		
		tx.commit();
	}
	
	/**
	 * アニメーション付Activity起動
	 *
	 * @param intent 起動インテント
	 * @param animationSet アニメーション種別
	 */
	public void startActivityWithAnimation(Intent intent, TransactionAnimationSet animationSet)
	{
		// setFlags replaces any flags already on the intent. REORDER_TO_FRONT brings an existing
		// instance of the target activity forward instead of stacking a new one, so each tab's
		// activity and its fragment stack are reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Every case starts the activity first, because overridePendingTransition applies to the
		// transition that has just been started. Zero resources in the NONE case turn the
		// animation off.
		switch (animationSet)
		{
			case R_TO_L:
			{
				super.startActivity(intent);

				//画面遷移アニメーション
				overridePendingTransition(R.anim.contents_activity_slide_in_from_right, R.anim.top_activity_go_background);
				break;
			}
			case B_TO_T:
			{
				super.startActivity(intent);
				//画面遷移アニメーション
				overridePendingTransition(R.anim.screen_slide_in_from_bottom, R.anim.top_activity_go_background);
				break;
			}
			case NONE:
			default:
			{
				super.startActivity(intent);
				//画面遷移アニメーション無効(Activity)
				overridePendingTransition(0, 0);
				break;
			}
		}
	}
	
	// =========================================================================
	// View Interface
	// =========================================================================
	@Override
	public String getCurrentFragmentClassName()
	{
		return mCurrentFragment.getClass().getName();
	}
	
	@Override
	public int getFragmentStackCount()
	{
		return getSupportFragmentManager().getBackStackEntryCount();
	}
	
	@Override
	public boolean isFragmentKeyEvent(final KeyEvent event)
	{
		// Gives the current fragment the first claim on Back. The result is true only when the
		// fragment implements KeyEvent.Callback and its onKeyDown consumes KEYCODE_BACK.
		return mCurrentFragment instanceof KeyEvent.Callback
			&& ((KeyEvent.Callback) mCurrentFragment).onKeyDown(KeyEvent.KEYCODE_BACK, event);
	}
	
	@Override
	public void showAppExitDialog(final @NonNull AlertDialogFragment.AlertDialogArguments param)
	{
		AlertDialogFragment.newInstance(param).show(
			getSupportFragmentManager(),
			TabBaseActivityContract.REQ_CODE_SHOW_APP_EXIT_DIALOG,
			HostType.ACTIVITY,
			null);
	}
	
	@Override
	public void defaultOnBackPressed()
	{
		// Goes past this class's onBackPressed, which only delegates to the presenter, so the
		// framework's default pop or finish runs without looping back.
		super.onBackPressed();
	}
	
	@Override
	public void transitToTabTopFragment()
	{
		// Pops the whole stack and shows a new top fragment on its own.
		replaceFragmentClearStack(getContentTopFragment(), false);
	}
	
	@Override
	public void injectContentTopFragment()
	{
		// Pushes a new top fragment on top of the current stack, leaving the entries below it in
		// place.
		replaceFragment(getContentTopFragment());
	}
	
	@Override
	public void startTabActivity(final int tabId)
	{
		final Intent intent;
		// Ids other than the three tabs start nothing.
		switch (tabId)
		{
			case R.id.bottom_navigation_tab_facility:
			{
				intent = new Intent(this, FacilityActivity.class);
				break;
			}
			case R.id.bottom_navigation_tab_facility_setting:
			{
				intent = new Intent(this, FacilitySettingsActivity.class);
				break;
			}
			case R.id.bottom_navigation_tab_setting:
			{
				intent = new Intent(this, SettingActivity.class);
				break;
			}
			default:
			{
				return;
			}
		}
		// Tab switches are not animated, and onNewIntent also cancels the transition for an
		// activity brought forward.
		startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
	}
	
	@Override
	public void activityFinishAffinity()
	{
		finishAffinity();
	}
	
	/** Activityの終了をObserverに伝播する */
	@Override
	public void activityFinishForObserver()
	{
		// Sticky, so a tab activity that is stopped (and therefore unregistered in onStop) still
		// receives the event when it registers again in onStart.
		EventBus.getDefault().postSticky(new TabBaseActivityContract.ActivityTerminateEvent());
	}
	
	/** [IMPLEMENT:EventBus] stickyイベント：画面終了通知 */
	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(TabBaseActivityContract.ActivityTerminateEvent event)
	{
		AioLog.i(getClass().getSimpleName(), "ActivityTerminateEvent received. finish this Activity.");
		finish();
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
		return ProductScheduleProvider.provideProductScheduler();
	}
	
	@Override
	public LifecycleScopeProvider getScopeProvider()
	{
		return mLifecycleScopeProvider;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The presenter sees each result after the default dispatch to fragments.
		mPresenter.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// Does not call super, so the default behaviour is reached only through
		// defaultOnBackPressed.
		mPresenter.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// Removes the transition animation when an existing tab activity is brought forward by a
		// new intent.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		AioLog.v(getClass().getSimpleName(), "onRequestPermissionsResult()");
		// Resubscribes the safety-process stream before super dispatches the permission result
		// onward.
		mPresenter.resubscribeSafetyProcessStream();
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	// =========================================================================
	// override methods
	// =========================================================================
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it applies to every view inflated
		// afterwards.
		setTheme(R.style.BConnectAppTheme);
		super.onCreate(savedInstanceState);
		
		// Created before the presenter attaches, so getScopeProvider already returns a value.
		mLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this);
		
		mPresenter = new BottomTabPresenter();
		mPresenter.attachView(this);
		
		setContentView(R.layout.activity_main);
		
		// A tab opened anew (not re-created) starts the app again, so an exit notice still sticky
		// from an earlier activityFinishForObserver must not finish it.
		if (savedInstanceState == null)
		{ EventBus.getDefault().removeStickyEvent(TabBaseActivityContract.ActivityTerminateEvent.class); }
		
		// On re-creation the FragmentManager restores the stack itself, so adding the top fragment
		// again would duplicate it.
		if (savedInstanceState == null)
		{ replaceFragment(getContentTopFragment()); }
		
		mBottomNavigationView = findViewById(R.id.bottom_navigation);
		
		// The item is selected before the listeners are attached, so this initial selection does
		// not reach the presenter.
		if (mBottomNavigationView.getSelectedItemId() != getMyTabContent().getId())
		{ mBottomNavigationView.setSelectedItemId(getMyTabContent().getId()); }
		
		mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		mBottomNavigationView.setOnNavigationItemReselectedListener(mOnNavigationItemReselectedListener);
		
		// Observed with the activity as lifecycle owner, so the observer fires only while the
		// activity is started and is removed on destroy. mBottomNavigationView is already set by
		// this point.
		mFacilityPagesViewModel = obtainViewModel(this);
		
		// Subscribe to any UI changes via its LiveData
		mFacilityPagesViewModel.getFacilityNameLiveData()
			.observe(this, mFacilityPagesObserver);
		
	}
	
	/**
	 * {@link CurrentFacilityNameViewModel} を生成する.
	 */
	public static CurrentFacilityNameViewModel obtainViewModel(FragmentActivity activity)
	{
		// Builds a new instance on each call through NewInstanceFactory without a ViewModelStore,
		// so each activity gets its own instance, created again along with the activity.
		return ViewModelProvider.NewInstanceFactory.getInstance()
			.create(CurrentFacilityNameViewModel.class);
	}
	
	/**
	 * Returns a new top fragment for the tab; onCreate, transitToTabTopFragment and
	 * injectContentTopFragment all use it.
	 */
	abstract AbsBaseFragment getContentTopFragment();
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// EventBus throws if the same subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
		
		
		// 権限購読側
		mSubscribeSafetyProcessStreamDisposable = mPresenter.subscribeSafetyProcessStream(mLifecycleScopeProvider);
		
		// 自身のViewを更新
		updateFacilityTabName();
		
	}
	
	@Override
	protected void onStop()
	{
		// Paired with the subscription taken in onStart.
		mSubscribeSafetyProcessStreamDisposable.dispose();
		
		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}
		
		super.onStop();
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The newest entry's name is the tag its fragment was added with (see replaceFragment), so
		// the lookup finds the fragment that was shown before re-creation.
		FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
		AioLog.v(getClass().getSimpleName(), () -> "[onRestoreInstanceState] entry#Name=" + entry.getName());
		
		if (entry != null)
		{
			mCurrentFragment = (AbsBaseFragment) fragmentManager.findFragmentByTag(entry.getName());
		} else
		{
			AioLog.w(getClass().getSimpleName(), () -> "missing entry.");
		}
	}
	
	// =========================================================================
	// methods
	// =========================================================================
	public void updateFacilityTabName()
	{
		// Pushes the displayed facility's name into the view model, and the observer copies it
		// onto the facility tab. With no facility it falls back to the default tab title, but only
		// once a current fragment exists to supply the resources.
		final FacilityInfoUseCase useCase = FacilityInfoUseCase
			.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
		
		FacilityEntity facility = useCase.getDisplayFacility();
		
		if (facility == null)
		{
			if (mCurrentFragment != null)
			{
				mFacilityPagesViewModel.apply(
					mCurrentFragment.getResourceManager()
						.getString(R.string.bottom_navigation_title_facility));
			}
		} else
		{
			mFacilityPagesViewModel.apply(facility.getName());
		}
	}
}
