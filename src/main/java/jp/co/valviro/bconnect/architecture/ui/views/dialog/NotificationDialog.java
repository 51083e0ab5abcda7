/*
 * Shows a one-button message dialog whose text comes from a string resource id passed in the
 * arguments. OK reports RESULT_OK and cancelling reports RESULT_CANCELED, both with null data,
 * through the base dismissWithCallBack(). The tag is a fixed class name, so showing one replaces
 * any NotificationDialog already under that tag in the same manager.
 */
package jp.co.valviro.bconnect.architecture.ui.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import jp.co.valviro.bconnect.R;

public class NotificationDialog extends AbsCallbackHandlableDialogFragment {
	/** ダイアログに表示するメッセージの StringResourceId. */
	public static final String BKEY_MESSAGE_STR_RES_ID = "BKEY_MESSAGE_STR_RES_ID";

	/**
	 * This is a separate field from the base class's private provider and is created after
	 * super.onCreate().
	 */
	private AndroidLifecycleScopeProvider mScopeProvider;

	/**
	 * @param messageStrResId ダイアログに表示するメッセージのStringResourceId.
	 * @return NotificationDialog
	 */
	public static NotificationDialog newInstance(@StringRes int messageStrResId) {
		Bundle args = new Bundle();
		args.putInt(BKEY_MESSAGE_STR_RES_ID, messageStrResId);
		NotificationDialog dialog = new NotificationDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@NonNull
	@Override
	public LifecycleScopeProvider getScopeProvider() {
		return mScopeProvider;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mScopeProvider = AndroidLifecycleScopeProvider.from(this);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// The arguments persist across recreation, so the id is read from them each time and no
		// saved state is needed.
		final int messageStrResId = getArguments().getInt(BKEY_MESSAGE_STR_RES_ID );

		AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.BConnectAppTheme)
				.setMessage(messageStrResId)
				.setPositiveButton(R.string.word_ok, (di, which) -> {
					dismissWithCallBack(Activity.RESULT_OK, null);
				})
				.setCancelable(true)
				.setOnCancelListener(di -> dismissWithCallBack(Activity.RESULT_CANCELED, null))
				.create();
		// Window size and dimming are set on the created dialog; a dimAmount of 0.6 darkens what
		// lies behind it.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,  WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(params);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// AlertDialog buttons exist only after the dialog is shown, so the color is set in
		// onStart(), and the null check covers a missing button.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (btnOk != null) {
			btnOk.setTextColor(ContextCompat.getColor(getContext(), R.color.default_primary_color));
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);

		dismissWithCallBack(Activity.RESULT_CANCELED, null);
	}

	@Override
	public String getDialogTag() {
		// A constant tag, unlike AlertDialogFragment's tag per instance.
		return NotificationDialog.class.getName();
	}
}
