/*
 * Provides a base dialog fragment that sends its result back to whoever opened it: a sibling
 * target fragment, a parent fragment, or the hosting activity. show() or showViaChildFragment()
 * records the request code and HostType, removes any fragment with the same tag, and displays the
 * dialog. Subclasses finish through dismissWithCallBack(), which passes the host type and codes to
 * the presenter built in onCreate(). The callbackTo… view methods deliver the result and then
 * dismiss. The host type and request code are saved in onSaveInstanceState() and read back in
 * onCreate(), so they survive recreation.
 */
package jp.co.valviro.bconnect.architecture.ui.views.dialog;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import java.io.Serializable;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.ui.contract.AbsCallbackHandlableDialogFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.AbsCallbackHandlableDialogFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.architecture.ui.views.ProductScheduleProvider;

/**
 * 親Fragment/自Activityへのコールバックが可能な Dialog のベースクラス。
 *
 */
public abstract class AbsCallbackHandlableDialogFragment extends DialogFragment implements AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentView {
	/**
	 * Created fresh in every onCreate() with this fragment as its view; dismissWithCallBack()
	 * depends on it, so it cannot be used before onCreate().
	 */
	private AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentPresenter mPresenter;
	/**
	 * Bound to this fragment's lifecycle and null until onCreate() runs.
	 */
	private AndroidLifecycleScopeProvider mScopeProvider;
	// コールバック処理を実行する対象
	private HostType mHostType;

	// ダイアログの開始側から指定されるRequestCode
	private int mRequestCode;

	@NonNull
	@Override
	public IResourceManager getResourceManager() {
		return ResourceManager.getInstance();
	}

	@Override
	@NonNull
	public ISchedulerProvider getSchedulerProvider() {
		return ProductScheduleProvider.provideProductScheduler();
	}

	@NonNull
	@Override
	public LifecycleScopeProvider getScopeProvider() {
		return mScopeProvider;
	}

	/**
	 * Sends the stored mRequestCode rather than the requestCode argument, so the target sees the
	 * code given to show(). The dialog is dismissed even when there is no target.
	 */
	@Override
	public void callbackToSiblingFragment(int requestCode, int resultCode, Intent data) {
		if(getTargetFragment() != null) {
			getTargetFragment().onActivityResult(mRequestCode, resultCode, data);
		}
		this.dismiss();
	}

	@Override
	public void callbackToParentFragment(int requestCode, int resultCode, Intent data) {
		// A parent fragment exists when the dialog was added through showViaChildFragment() on
		// that fragment's child manager.
		if(getParentFragment() != null) {
			getParentFragment().onActivityResult(mRequestCode, resultCode, data);
		}
		this.dismiss();
	}

	@Override
	public void callbackToActivity(int requestCode, int resultCode, Intent data) {
		// createPendingResult() builds an intent that reaches the hosting activity's
		// onActivityResult() with mRequestCode and data; send(resultCode) supplies the result
		// code, and FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent pendingIntent  = getActivity().createPendingResult(mRequestCode, data, PendingIntent.FLAG_ONE_SHOT);

		try {
			pendingIntent.send(resultCode);
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent is only logged, and the dialog is still dismissed below.
			LogEx.e("Error", e);
		}
		this.dismiss();
	}

	/**
	 * Subclasses call this from their button and cancel handlers; routing by host type happens in
	 * the presenter, not here.
	 */
	public void dismissWithCallBack(int resultCode, Intent data) {
		mPresenter.handlingCallback(mHostType, mRequestCode, resultCode, data);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the pair comes from the bundle written in onSaveInstanceState(). On
		// first creation it was already set by show() or showViaChildFragment(), which run before
		// the fragment is created.
		if(savedInstanceState != null) {
			// The cast relies on the bundle holding exactly the state holder that
			// onSaveInstanceState() stored.
			final AbsCallbackHandlableDialogFragmentStateHolder stateHolder = (AbsCallbackHandlableDialogFragmentStateHolder) ITypeSafeDataContainer.exporting(savedInstanceState);

			mHostType = stateHolder.getHostType();
			mRequestCode = stateHolder.getRequestCode();
		}

		mScopeProvider = AndroidLifecycleScopeProvider.from(this);
		mPresenter = new AbsCallbackHandlableDialogFragmentPresenter();
		mPresenter.attachView(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		new AbsCallbackHandlableDialogFragmentStateHolder(mHostType, mRequestCode).importing(outState);
	}

	@CallSuper
	public void show(FragmentManager manager, int requestCode, HostType type, Fragment targetFragment) {
		// SIBLING_FRAGMENT with a null target returns before any field is set, so nothing is
		// shown. PARENT_FRAGMENT always throws; callers must use showViaChildFragment() instead.
		switch (type) {
			case PARENT_FRAGMENT:
				throw new IllegalDialogStartException("use to AbsBaseDialogFragment#showViaChildFragment()");
			case SIBLING_FRAGMENT:
				if(targetFragment == null) return;
				setTargetFragment(targetFragment, requestCode);
				break;
			case ACTIVITY:
				// 親も兄弟も必要ないけど、コールバック処理する際にそのリクエストがどこのリクエストが開始したか識別するための値を発行するため
				setTargetFragment(null, requestCode);
				break;
		}

		mRequestCode = requestCode;
		mHostType = type;
		// Any fragment already under this tag is removed in the same transaction that adds this
		// one; super.show(transaction, tag) commits it.
		final Fragment prev = manager.findFragmentByTag(getDialogTag());
		final FragmentTransaction transaction = manager.beginTransaction();
		if(prev != null){
			transaction.remove(prev);
		}
		super.show(transaction, getDialogTag());
	}

	/**
	 * Meant for a fragment's child FragmentManager, so that getParentFragment() resolves to that
	 * fragment when the result is sent back.
	 */
	public void showViaChildFragment(FragmentManager childFragmentManager, int requestCode) {
		mRequestCode = requestCode;
		mHostType = HostType.PARENT_FRAGMENT;

		// 親も兄弟も必要ないけど、コールバック処理する際にそのリクエストがどこのリクエストが開始したか識別するための値を発行するため
		setTargetFragment(null, requestCode);
		final Fragment prev = childFragmentManager.findFragmentByTag(getDialogTag());
		final FragmentTransaction transaction = childFragmentManager.beginTransaction();
		if(prev != null){
			transaction.remove(prev);
		}
		// Here the removal is committed as its own transaction, and super.show(manager, tag) then
		// opens and commits a second one.
		transaction.commit();
		super.show(childFragmentManager, getDialogTag());
	}

	/**
	 * Used by both show methods to find and replace an earlier dialog, so the subclass decides how
	 * unique the tag is.
	 */
	public abstract String getDialogTag();

	/**
	 * Extends Serializable so arguments can be stored in a Bundle.
	 */
	public interface IDialogArguments extends Serializable {
		boolean isCancelable();
	}

	/**
	 * Wraps the host type and request code so they can be written to and read from the saved-state
	 * bundle as one container.
	 */
	private static class AbsCallbackHandlableDialogFragmentStateHolder extends AbsTypeSafeDataContainer {

		/** serialVersionUID */
		private static final long serialVersionUID = -2976567842114601673L;

		@NonNull
		private HostType mHostType;

		/** ダイアログの開始側から指定されるRequestCode */
		private int mRequestCode;

		public AbsCallbackHandlableDialogFragmentStateHolder(HostType hostType, int requestCode) {
			mHostType = hostType;
			mRequestCode = requestCode;
		}

		public HostType getHostType() {
			return mHostType;
		}

		public int getRequestCode() {
			return mRequestCode;
		}
	}

	/**
	 * Carries the cancelable flag and title shared by argument types.
	 */
	public static class DialogArguments implements IDialogArguments {
		private boolean mIsCancelable;

		private String mTitle;

		public DialogArguments(boolean isCancelable, String title) {
			this.mIsCancelable = isCancelable;
			this.mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		@Override
		public boolean isCancelable() {
			return mIsCancelable;
		}
	}

	/**
	 * Thrown by show() when it is given PARENT_FRAGMENT.
	 */
	public static class IllegalDialogStartException extends RuntimeException {

		public IllegalDialogStartException(String message) {
			super(message);
		}
	}
}
