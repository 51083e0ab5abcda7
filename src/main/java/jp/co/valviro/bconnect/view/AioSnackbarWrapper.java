package jp.co.valviro.bconnect.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;

/**
 *
 * Snackbarを簡単に表示できるユーティリティクラス
 *
 */
public class AioSnackbarWrapper {

	/**
	 * スナックバー種別
	 */
	public enum Type {
		// 通知
		Notice(R.color.snackbar_background_notice,
				R.color.snackbar_label_color_white,
				R.color.snackbar_action_btn_label_notice),
		// 注意
		Caution(R.color.snackbar_background_caution,
				R.color.snackbar_label_color_black,
				R.color.snackbar_action_btn_label_caution),
		// エラー
		Error(R.color.snackbar_background_error,
				R.color.snackbar_label_color_white,
				R.color.snackbar_action_btn_label_error),
		;

		/** スナックバー背景色(R.color) */
		private final int mBackground;

		/** 文字要素ラベル色(R.color) */
		private final int mLabelTextColor;

		/** 実行要素ラベル色(R.color) */
		private final int mActionLabelTextColor;

		/**
		 * コンストラクタ
		 * @param background スナックバー背景色(R.color)
		 * @param labelTextColor 文字要素ラベル色(R.color)
		 * @param actionLabelTextColor 実行要素ラベル色(R.color)
		 */
		Type(int background,
				int labelTextColor, int actionLabelTextColor) {
			mBackground = background;
			mLabelTextColor = labelTextColor;
			mActionLabelTextColor = actionLabelTextColor;
		}

		/**
		 * 実行要素ラベル色(R.color)取得
		 * @return 実行要素ラベル色(R.color)
		 */
		public int getActionLabelTextColor() {
			return mActionLabelTextColor;
		}

		/**
		 * 背景色(R.color)取得
		 * @return 背景色(R.color)
		 */
		public int getBackground() {
			return mBackground;
		}

		/**
		 * 文字要素ラベル色(R.color)取得
		 * @return 文字要素ラベル色(R.color)
		 */
		public int getLabelTextColor() {
			return mLabelTextColor;
		}
	}

	/**
	 * 文字列指定でSnackbarを表示します
	 * @param view Snackbar表示を行うコンテキストとなるView要素
	 * @param type Snackbar種別
	 * @param msg 表示メッセージ
	 * @param duration 表示継続時間
	 */
	public static void show(final View view, final Type type, final String msg, final int duration) {
		create(view, type, msg, duration).show();
	}

	/**
	 * リソースID指定でSnackbarを表示します
	 * @param view Snackbar表示を行うコンテキストとなるView要素
	 * @param type Snackbar種別
	 * @param msg リソースID(R.string)
	 * @param duration 表示継続時間
	 */
	public static void show(final View view, final Type type, final int msg, final int duration) {
		create(view, type, msg, duration).show();
	}

	/**
	 * 表示用データを設定したSnackBar表示オブジェクトを生成します。
	 *
	 * メッセージの表示等を柔軟に調整する場合は、Builderクラスを
	 * 使用してください。
	 *
	 * @param view Snackbar表示を行うコンテキストとなるView要素
	 * @param type Snackbar種別
	 * @param msg 表示メッセージ
	 * @param duration 表示継続時間
	 * @return Snackbarオブジェクト
	 */
	@SuppressWarnings("WeakerAccess")
	private static Snackbar create(final View view,
								   final Type type,
								   final String msg,
								   final int duration) {

		// Colors are resolved with the application context, not the view's context, so the hosting
		// Activity's theme does not change them.
		final int bg = ContextCompat.getColor(BConnectApplication.getContext(), type.getBackground());
		final int labelColor = ContextCompat.getColor(BConnectApplication.getContext(), type.getLabelTextColor());

		// Snackbar.make searches upward from view for a suitable parent and throws if none is
		// found.
		Snackbar snackbar = Snackbar.make(view, msg, duration);

		// setBackgroundColor puts a plain color in place of the snackbar's default background
		// drawable, so any default shape is not kept.
		snackbar.getView().setBackgroundColor(bg);
		((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(labelColor);
		// The action color is set before any action exists; a later setAction (as in Builder)
		// keeps this type's color.
		snackbar.setActionTextColor(ContextCompat.getColor(BConnectApplication.getContext(), type.getActionLabelTextColor()));
		// Not shown yet; the caller must call show().
		return snackbar;
	}

	/**
	 * 表示用データを設定したSnackBar表示オブジェクトを生成します。
	 *
	 * メッセージの表示等を柔軟に調整する場合は、Builderクラスを
	 * 使用してください。
	 *
	 * @param view Snackbar表示を行うコンテキストとなるView要素
	 * @param type Snackbar種別
	 * @param msg リソースID(R.string)
	 * @param duration 表示継続時間
	 * @return Snackbarオブジェクト
	 */
	@SuppressWarnings("WeakerAccess")
	private static Snackbar create(final View view,
								   final Type type,
								   final int msg,
								   final int duration) {

		// These are the same steps as in the String overload; change both together so the two
		// kinds of message look alike.
		final int bg = ContextCompat.getColor(BConnectApplication.getContext(), type.getBackground());
		final int labelColor = ContextCompat.getColor(BConnectApplication.getContext(), type.getLabelTextColor());

		Snackbar snackbar = Snackbar.make(view, msg, duration);

		snackbar.getView().setBackgroundColor(bg);
		((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(labelColor);
		snackbar.setActionTextColor(ContextCompat.getColor(BConnectApplication.getContext(), type.getActionLabelTextColor()));
		return snackbar;
	}

	/**
	 * Snackbar表示のためのフルオプション設定Builderクラス
	 *
	 * 必要に応じてSnackbar表示オプションを設定してください。
	 *
	 */
	public static class Builder {
		/** 現在生成しているSnackbarインスタンス */
		private Snackbar mSnackbar;

		/**
		 * コンストラクタ
		 * @param view 親コンテキストとなるView要素
		 * @param type Snackbar種別
		 * @param msg Snackbar表示メッセージ(R.string)
		 * @param duration Snackbar表示時間
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder(final View view,
					   final Type type,
					   final int msg,
					   final int duration) {
			// Type colors are already applied here, so Builder options only adjust lines, caps and
			// action on top of them.
			mSnackbar = create(view, type, msg, duration);
		}

		/**
		 * コンストラクタ
		 * @param view 親コンテキストとなるView要素
		 * @param type Snackbar種別
		 * @param msg Snackbar表示メッセージ
		 * @param duration Snackbar表示時間
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder(final View view,
					   final Type type,
					   final String msg,
					   final int duration) {
			mSnackbar = create(view, type, msg, duration);
		}

		/**
		 * メッセージ表示に関するオプションを設定します。
		 *
		 * @param numMaxLines 表示最大行数
		 * @param disableAllCaps 全文大文字扱いの抑制
		 * @return Builderオブジェクト
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder setMessageOption(final int numMaxLines, final boolean disableAllCaps) {
			// メッセージ部のTextViewを一度取得
			TextView messageView = (TextView) mSnackbar.getView().findViewById(R.id.snackbar_text);
			// 表示最大行数設定
			messageView.setMaxLines(numMaxLines);

			// Passing null removes the caps transformation; false leaves the current
			// transformation untouched and does not turn caps back on.
			if(disableAllCaps) {
				messageView.setTransformationMethod(null);
			}

			return this;
		}

		/**
		 * 実行(Action)ボタン欄に関するオプションを設定します。
		 * @param numMaxLines 表示最大行数
		 * @param disableAllCaps 全文大文字扱いの抑制
		 * @return Builderオブジェクト
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder setActionButtonOption(final int numMaxLines, final boolean disableAllCaps) {

			// The action view exists even when no action is set, so these options can be applied
			// before or after setAction.
			Button actionButton = (Button) mSnackbar.getView().findViewById(R.id.snackbar_action);
			if(disableAllCaps) {
				actionButton.setTransformationMethod(null);
			}

			actionButton.setMaxLines(numMaxLines);

			return this;
		}


		/**
		 * アクションイベントを設定します
		 *
		 * @param resId リソースID(R.string)
		 * @param listener 実行時イベントリスナ
		 * @return Builderオブジェクト
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder setAction(int resId, View.OnClickListener listener) {
			mSnackbar.setAction(resId, listener);
			return this;
		}

		/**
		 * アクションイベントを設定します
		 *
		 * @param msgStr メッセージ
		 * @param listener 実行時イベントリスナ
		 * @return Builderオブジェクト
		 */
		@SuppressWarnings("WeakerAccess")
		public Builder setAction(String msgStr, View.OnClickListener listener) {
			mSnackbar.setAction(msgStr, listener);
			return this;

		}

		/**
		 * SnackBar表示オブジェクトを取得します
		 * @return Snackbarオブジェクト
		 */
		public Snackbar build() {
			// Returns the same instance on every call; nothing is displayed until the caller calls
			// show().
			return mSnackbar;
		}
	}
}
