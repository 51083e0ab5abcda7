/*
 * Supplies the UI, I/O and new-thread RxJava schedulers that use cases choose from.
 */
package jp.co.valviro.bconnect.architecture.ui.views;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;

/**
 * RxJava Scheduler供給IF.
 * <p>
 * 各ユースケースにおいて利用するScheduler供給のためのIF
 */
public interface ISchedulerProvider
{
	@NonNull
	Scheduler ui();
	
	@NonNull
	Scheduler io();
	
	@NonNull
	Scheduler newThread();
}
