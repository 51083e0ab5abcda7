/*
 * Chooses how to handle a throwable handed to accept after unwrapping it with
 * extractNestedThrowable, so the inner cause decides the case rather than its wrapper. I/O and
 * interrupt errors are only logged at info level. Null-pointer and illegal-argument errors go to
 * the current thread's uncaught exception handler, and everything else is logged as a warning.
 */
package jp.co.valviro.bconnect.utils;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.SocketException;

import jp.co.calretec.expert.android.commons.utils.AioLog;

public class AioRxJavaErrorHandler implements Consumer<Throwable> {

	private final static String LOG_TAG = "RxJavaErrorHandler";

	@Override
	public void accept(final Throwable throwable) throws Exception {
		// Example: an UndeliverableException wrapping an IOException is reduced to the IOException
		// and takes the first branch.
		final Throwable e = extractNestedThrowable(throwable);
		if(e instanceof IOException || e instanceof SocketException) {
			AioLog.i(LOG_TAG, "Exception from RxJava is safety handled. MESSAGE = " + e.getMessage());
			return;
		}
		if(e instanceof InterruptedException) {
			AioLog.i(LOG_TAG, "Exception from RxJava is safety handled. MESSAGE = " + e.getMessage());
			return;
		}
		if((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
			// 現在のスレッドの未捕捉例外ハンドラに渡す
			Thread.currentThread().getUncaughtExceptionHandler()
					.uncaughtException(Thread.currentThread(), e);
			return;
		}
		// An UndeliverableException with no cause comes back unchanged and, being an
		// IllegalStateException, ends here.
		if(e instanceof IllegalStateException) {
			AioLog.w(LOG_TAG, "that's a bug in RxJava or in a custom operator.");
			return;
		}
		// Reached by checked exceptions other than the ones above and by runtime types not matched
		// earlier; the stack trace is included in the log.
		AioLog.w(LOG_TAG, "Undeliverable exception received, not sure what to do", e);
		notifyUnhandledError(e);
	}

	private void notifyUnhandledError(Throwable throwable) {
	}

	/**
	 * ネストしているThrowableを対象のThrowableから抽出する。
	 * @param throwable ネストの可能性のあるThrowable
	 * @return ネストしていた場合は中身のThrowable, ネストしていない場合は元のThrowableをそのまま返す。
	 */
	public static Throwable extractNestedThrowable(final Throwable throwable) {
		boolean undeliverable = throwable instanceof UndeliverableException;
		// Only these kinds are unwrapped; a checked exception is returned as it is even when it
		// has a cause.
		if((undeliverable || (throwable instanceof RuntimeException))) {
			final Throwable nestedException = throwable.getCause();
			if(nestedException == null) {
				return throwable;
			}
			if(undeliverable) {
				// A nested UndeliverableException is returned directly instead of being unwrapped
				// further.
				if(nestedException instanceof UndeliverableException) {
					return nestedException;
				}
				return extractNestedThrowable(nestedException);
			}
			if(throwable instanceof RuntimeException) {
				// A runtime cause is returned one level down without recursing:
				// RuntimeException(IllegalStateException(IOException)) yields the
				// IllegalStateException.
				if(nestedException instanceof RuntimeException) {
					return nestedException;
				}
				// A checked cause is passed back in, which returns it unchanged.
				return extractNestedThrowable(nestedException);
			}
			return nestedException;
		}
		return throwable;
	}

}
