/*
 * Provides the RxJava schedulers used in production: the Android main thread for UI work, RxJava's
 * io pool for blocking work, and a new thread per task. A single shared instance is handed out
 * through provideProductScheduler.
 */
package jp.co.valviro.bconnect.architecture.ui.views;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 製品用のRxJava Scheduler供給.
 */
public class ProductScheduleProvider implements ISchedulerProvider
{
	/**
	 * Created when the class loads, so every caller of provideProductScheduler gets this same
	 * object.
	 */
	private static final ProductScheduleProvider sInstance = new ProductScheduleProvider();

	public static ISchedulerProvider provideProductScheduler()
	{
		return sInstance;
	}

	@NonNull
	@Override
	public Scheduler ui()
	{
		return AndroidSchedulers.mainThread();
	}

	@NonNull
	@Override
	public Scheduler io()
	{
		// The io scheduler reuses a pool of threads that grows as needed, so it suits blocking
		// calls such as database access.
		return Schedulers.io();
	}

	@NonNull
	@Override
	public Scheduler newThread()
	{
		// Each worker from this scheduler runs on a newly started thread.
		return Schedulers.newThread();
	}
}
