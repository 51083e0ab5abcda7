/*
 * Shows a confirmation dialog with an optional title and message and two buttons, configured by
 * AlertDialogArguments. newInstance() stores the arguments in the fragment's Bundle. onCreate()
 * reads them back from the saved state after recreation, or otherwise from the arguments.
 * onCreateDialog() inflates the layout, hides an empty title or message, and sends button clicks
 * to this class's own presenter. selectedNegative() and selectedPositive() copy the caller's
 * callback container into an Intent and finish through the base dismissWithCallBack() with
 * RESULT_CANCELED or RESULT_OK. The nested Builder resolves each text either from a literal string
 * or from a resource id.
 */
package jp.co.valviro.bconnect.architecture.ui.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.ui.contract.AlertDialogFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.AlertDialogFragmentPresenter;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作確認のためのダイアログ.
 * 各要素を表示させるかは{@link AlertDialogArguments}
 */
public class AlertDialogFragment extends AbsCallbackHandlableDialogFragment implements AlertDialogFragmentContract.IAlertDialogFragmentView {

	/** presenter */
	private AlertDialogFragmentContract.IAlertDialogFragmentPresenter mPresenter;

	/** title */
	private TextView mTitle;

	/** message */
	private TextView mMessage;

	/** negativeボタン */
	private Button mNegativeButton;

	/** positiveボタン */
	private Button mPositiveButton;

	/** argument */
	private AlertDialogArguments mDialogArguments;

	/** callback で利用する値 */
	private ITypeSafeDataContainer mCallbackDataContainer;

	/**
	 * The arguments object, including its callback container, goes into the Bundle under
	 * BKEY_SHOW_DIALOG_ARGUMENTS as a Serializable.
	 */
	public static AlertDialogFragment newInstance(@NonNull AlertDialogArguments arguments) {
		final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		final Bundle args = new Bundle();
		args.putSerializable(IAlertDialogArguments.BKEY_SHOW_DIALOG_ARGUMENTS, arguments);
		alertDialogFragment.setArguments(args);
		return alertDialogFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This presenter handles button clicks and is separate from the base class's presenter,
		// which handles result routing.
		mPresenter = new AlertDialogFragmentPresenter();
		mPresenter.attachView(this);

		// 回転などからの復帰操作時は Arguments は利用しない.
		Bundle bundle = savedInstanceState == null ?
				getArguments() :
				savedInstanceState;
		// onSaveInstanceState() writes the same key, so both paths yield the same object. Because
		// of this the fragment must be created through newInstance(); otherwise the bundle has no
		// arguments.
		mDialogArguments = (AlertDialogArguments) bundle.getSerializable(IAlertDialogArguments.BKEY_SHOW_DIALOG_ARGUMENTS);
	}

	/**
	 * Adding hashCode() gives every instance its own tag, so the find-and-remove in show() only
	 * matches the same instance. Two different AlertDialogFragments shown one after the other both
	 * stay on screen.
	 */
	@Override
	public String getDialogTag() {
		return this.getClass().getName()+hashCode();
	}

	@Nullable
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature is requested before setContentView(), and the window is set to wrap
		// content after the layout is set.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alert);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		// Views are looked up on the Dialog itself, because this fragment does not inflate its own
		// view.
		mTitle = dialog.findViewById(R.id.dialog_title);
		mMessage = dialog.findViewById(R.id.dialog_message);
		mNegativeButton = dialog.findViewById(R.id.negative_button);
		mPositiveButton = dialog.findViewById(R.id.positive_button);

		// isEmpty() is true for both null and ""; the Builder leaves the title null when neither a
		// label nor a resource was set, so the title view is hidden.
		if (StringUtils.isEmpty(mDialogArguments.getTitle())) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(mDialogArguments.getTitle());
		}
		if (StringUtils.isEmpty(mDialogArguments.getMessage())) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_default_sub));
			mMessage.setText(mDialogArguments.getMessage());
		}

		// The Builder always fills both button labels from a label or a default resource, so both
		// buttons are shown.
		mNegativeButton.setText(mDialogArguments.getNegativeButton());
		mPositiveButton.setText(mDialogArguments.getPositiveButton());
		mNegativeButton.setOnClickListener(view -> mPresenter.onClickNegativeButton());
		mPositiveButton.setOnClickListener(view -> mPresenter.onClickPositiveButton());

		// Taken from the arguments; the Builder defaults to true.
		dialog.setCancelable(mDialogArguments.isCancelable());
		// Read again every time the dialog is built, so the container is available after
		// recreation too.
		mCallbackDataContainer = mDialogArguments.getCallbackDataContainer();
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the arguments lets onCreate() read them from saved state instead of
		// getArguments() after recreation.
		outState.putSerializable(IAlertDialogArguments.BKEY_SHOW_DIALOG_ARGUMENTS, mDialogArguments);
	}

	/**
	 * Both buttons send the same callback values in the Intent; only the result code tells the
	 * receiver which button was pressed.
	 */
	@Override
	public void selectedNegative() {
		// archでは一旦、intentを使う.
		Intent result = new Intent();
		// The container is null when setCallbackData() was never called; an empty Intent is sent
		// then.
		if (mCallbackDataContainer != null) {
			mCallbackDataContainer.importing(result);
		}
		this.dismissWithCallBack(Activity.RESULT_CANCELED, result);
	}

	@Override
	public void selectedPositive() {
		// archでは一旦、intentを使う.
		Intent result = new Intent();
		if (mCallbackDataContainer != null) {
			mCallbackDataContainer.importing(result);
		}
		this.dismissWithCallBack(Activity.RESULT_OK, result);
	}

	@Nullable
	@Override
	public LifecycleScopeProvider getScopeProvider() {
		return null;
	}

	/**
	 * Holds the single Bundle key shared by newInstance(), onCreate() and onSaveInstanceState().
	 */
	public interface IAlertDialogArguments extends IDialogArguments {
		String BKEY_SHOW_DIALOG_ARGUMENTS = "BKEY_SHOW_DIALOG_ARGUMENTS";
	}

	/**
	 * The constructor is private, so instances come only from the Builder.
	 */
	public static class AlertDialogArguments extends DialogArguments implements IAlertDialogArguments {

		/** serialVersionUID */
		private static final long serialVersionUID = 7857218178086207130L;

		/** message */
		private String mMessage;

		/** negativeボタン */
		private String mNegativeButton;

		/** positiveボタン */
		private String mPositiveButton;

		/** 利用者(Activity/Fragment)に依存している可能性のある値を保持する(利用者は必ず解放する事) */
		private final ITypeSafeDataContainer mCallbackDataContainer;

		private AlertDialogArguments(boolean isCancelable, String title, String message, String negativeButton, String positiveButton, ITypeSafeDataContainer callbackDataContainer) {
			super(isCancelable, title);
			this.mMessage = message;
			this.mNegativeButton = negativeButton;
			this.mPositiveButton = positiveButton;
			this.mCallbackDataContainer = callbackDataContainer;
		}

		public String getMessage() {
			return mMessage;
		}

		public String getNegativeButton() {
			return mNegativeButton;
		}

		public String getPositiveButton() {
			return mPositiveButton;
		}

		public ITypeSafeDataContainer getCallbackDataContainer() {
			return mCallbackDataContainer;
		}

		/**
		 * For each text, a non-empty string label takes precedence over a resource id.
		 */
		public static class Builder {
			/**
			 * Marks "no resource", and only title and message check for it; the button ids start
			 * with real defaults.
			 */
			private static final int EMPTY_RESOURCES = -1;
			/** メッセージラベル */
			private String mMessageLabel;

			private int mTitleRes;

			/** negativeボタンラベル */
			private String mNegativeButtonLabel;

			/** positiveボタンラベル */
			private String mPositiveButtonLabel;

			private int mMessageRes;

			private int mNegativeButtonLabelRes;

			private int mPositiveButtonLabelRes;

			/** タイトルラベル */
			private String mTitleLabel;

			/** cancelable */
			private boolean mIsCancelable;

			/** callback で利用する値 */
			private ITypeSafeDataContainer mCallbackDataContainer;

			/**
			 * Defaults: no title, no message, cancel and OK labels from resources, and cancelable.
			 */
			public Builder() {
				this.mTitleRes = EMPTY_RESOURCES;
				this.mMessageRes = EMPTY_RESOURCES;
				this.mNegativeButtonLabelRes = R.string.word_cancel;
				this.mPositiveButtonLabelRes = R.string.word_ok;
				this.mIsCancelable = true;
			}

			/**
			 * Strings are looked up through ResourceManager at build time. For example,
			 * setTitle(R.string.x) followed by setTitle("Hello") gives "Hello". setTitle("") with
			 * no resource gives null, and the title view is then hidden.
			 */
			public AlertDialogArguments build() {
				ResourceManager manager = ResourceManager.getInstance();
				String title = null;
				if (StringUtils.isEmpty(mTitleLabel)) {
					if (mTitleRes != EMPTY_RESOURCES) {
						title = manager.getString(mTitleRes);
					}
				} else {
					title = mTitleLabel;
				}
				String message = null;
				if (StringUtils.isEmpty(mMessageLabel)) {
					if (mMessageRes != EMPTY_RESOURCES) {
						message = manager.getString(mMessageRes);
					}
				} else {
					message = mMessageLabel;
				}
				String negative;
				if (StringUtils.isEmpty(mNegativeButtonLabel)) {
					negative = manager.getString(mNegativeButtonLabelRes);
				} else {
					negative = mNegativeButtonLabel;
				}
				String positive;
				if (StringUtils.isEmpty(mPositiveButtonLabel)) {
					positive = manager.getString(mPositiveButtonLabelRes);
				} else {
					positive = mPositiveButtonLabel;
				}
				return new AlertDialogArguments(mIsCancelable, title, message, negative, positive, this.mCallbackDataContainer);
			}

			public Builder setCancelable(boolean isCancelable) {
				this.mIsCancelable = isCancelable;
				return this;
			}

			public Builder setMessage(int messageRes) {
				this.mMessageRes = messageRes;
				return this;
			}

			public Builder setMessage(String message) {
				this.mMessageLabel = message;
				return this;
			}

			public Builder setNegativeButtonLabel(String negativeButtonLabel) {
				this.mNegativeButtonLabel = negativeButtonLabel;
				return this;
			}

			public Builder setNegativeButtonLabel(int negativeButtonLabelRes) {
				this.mNegativeButtonLabelRes = negativeButtonLabelRes;
				return this;
			}

			public Builder setPositiveButtonLabel(String positiveButtonLabel) {
				this.mPositiveButtonLabel = positiveButtonLabel;
				return this;
			}

			public Builder setPositiveButtonLabel(int positiveButtonLabelRes) {
				this.mPositiveButtonLabelRes = positiveButtonLabelRes;
				return this;
			}

			public Builder setTitle(int titleRes) {
				this.mTitleRes = titleRes;
				return this;
			}

			public Builder setTitle(String title) {
				this.mTitleLabel = title;
				return this;
			}

			/**
			 * The container is kept by reference and travels inside the serialized arguments.
			 */
			public Builder setCallbackData(ITypeSafeDataContainer callbackDataContainer) {
				this.mCallbackDataContainer = callbackDataContainer;
				return this;
			}
		}
	}
}
