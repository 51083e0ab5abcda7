/*
 * Sets up process-wide state when the application starts and exposes it through static accessors.
 * onCreate stores the application context, installs a global RxJava error handler, creates the
 * default notification channel on API 26 and above, and hands the context to ConfigUseCase. The
 * remaining static members give other code the context, the app version name, and a flag that
 * marks the notification settings dialog as shown for the rest of the process.
 */
package jp.co.valviro.bconnect.application;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.reactivex.plugins.RxJavaPlugins;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.fcm.NotificationHelper;
import jp.co.valviro.bconnect.utils.AioRxJavaErrorHandler;

public class BConnectApplication extends Application
{
	/**
	 * 鍵文字列の半分（もう半分はSPrefUtils.VALUE）
	 */
	public static final int[] VALUE = {
			80,76,65,67,69,72,
			79,76,68,69,82};

	/**
	 * Null until onCreate calls setContext, so static callers that run earlier get null.
	 */
	private static Context sContext;

	/**
	 * 通知設定確認ダイアログを表示済みか（プロセス中に一度だけ表示する）
	 */
	private static boolean sIsShowNotificationCheckDialog = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		setContext(this);
		// Replaces RxJava's global error handler for the whole process; errors that RxJava cannot
		// deliver go to AioRxJavaErrorHandler.
		RxJavaPlugins.setErrorHandler(new AioRxJavaErrorHandler());
		// Notification channels exist only from API 26, so older versions skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class)
					.createNotificationChannel(NotificationHelper.provideDefaultNotificationChannel(this));
		}
		ConfigUseCase.getInstance().setContext(this);
	}

	public static Context getContext()
	{
		return sContext;
	}

	public static void setContext(Context context)
	{
		sContext = context;
	}

	/**
	 * @return アプリのバージョン名
	 */
	public static String getAppVerName()
	{
		try {
			// Throws NullPointerException if called before onCreate has set the context. An empty
			// string is returned only when the package cannot be found.
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isShowNotificationCheckDialog()
	{
		return sIsShowNotificationCheckDialog;
	}

	public static void setShowNotificationCheckDialog()
	{
		// Only ever set to true and never reset, so the flag lasts until the process ends.
		sIsShowNotificationCheckDialog = true;
	}
}
