/*
 * Base fragment that gives each screen a presenter, a lifecycle scope and an optional "safety
 * process" stream subscription. onCreate fills the application context if it is still empty,
 * builds the presenter through the subclass's obtainPresenter, attaches this view to it and
 * creates the lifecycle scope provider. The stream is subscribed in every onStart and disposed in
 * every onStop, so it is live only while the fragment is started. Subclasses may also register
 * with the default EventBus through the guarded helpers, which can be called repeatedly.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.disposables.Disposable;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.architecture.ui.views.ProductScheduleProvider;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("Convert2MethodRef")
public abstract class AbsBaseFragment<P extends IBasePresenter>
        extends Fragment
        implements IBaseView, ISafetyProcessStreamHandler.ISafetyProcessStreamUser
{
    private static final String LOG_TAG = "lifecycle";

    /**
     * Null until onCreate assigns it from obtainPresenter, so no code may use it before
     * super.onCreate has run.
     */
    protected P                 mPresenter;
    /**
     * サブクラスの{@code onCreateView}で生成したルートViewを保持しておく
     */
    protected View              mRootView;
    /**
     * {@link ISafetyProcessStreamHandler#subscribeSafetyProcessStream(LifecycleScopeProvider)}
     * で購読を開始したストリームは{@link #onStop()}で購読解除する
     */
    private Disposable          mSafetyProcessStreamDisposable;

    /**
     * ライフサイクルイベントに連動して購読を解除するためのスコーププロバイダ
     */
    private LifecycleScopeProvider
                                mScopeProvider;

    public String getFragmentTag()
    {
        // The fully qualified class name, so every instance of the same subclass returns the same
        // tag.
        return this.getClass().getName();
    }

    protected void registerToEventBusIfNotRegistered()
    {
        // Checking first means repeated calls register this fragment only once, because the
        // default EventBus rejects a second registration of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void subscribeSafetyProcessStream()
    {
        // 前回の購読状態をログ出力する
        if(mSafetyProcessStreamDisposable != null)
        {
            LogEx.d("mSafetyProcessStreamDisposable.isDisposed() = " + mSafetyProcessStreamDisposable.isDisposed());
        }

        // A presenter that does not implement the handler is skipped, and the field then keeps
        // whatever disposable it held before.
        if(mPresenter instanceof ISafetyProcessStreamHandler) {

            // getScopeProvider returns the provider built in onCreate, so the presenter's
            // subscription is bound to this fragment's lifecycle.
            mSafetyProcessStreamDisposable = ((ISafetyProcessStreamHandler) mPresenter).subscribeSafetyProcessStream(getScopeProvider());
        }
    }

    protected void unregisterFromEventBusIfRegistered()
    {
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * {@link #subscribeSafetyProcessStream()}から始まった購読を解除する。
     * {@link #onDestroyView()}前に実施すべきだ。
     */
    private void unsubscribeSafetyProcessStream()
    {
        // The field is null only when no subscription has ever been made. It is not cleared after
        // dispose, so the log in subscribeSafetyProcessStream can report the earlier disposable as
        // disposed.
        if(mSafetyProcessStreamDisposable != null)
        {
            mSafetyProcessStreamDisposable.dispose();
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        AioLog.i("lifecycle", () -> getClass().getSimpleName() + "@onCreate");
        super.onCreate(savedInstanceState);
        // Activityからのcontextの受け取り
        if(BConnectApplication.getContext() == null)
        {
            // Only the first fragment to reach this point while the context is empty sets it;
            // later fragments leave it unchanged.
            BConnectApplication.setContext(getContext());
        }

        // This runs inside super.onCreate, before the subclass's own onCreate body, so
        // obtainPresenter must not depend on state that the subclass sets there.
        mPresenter = obtainPresenter();
        mPresenter.attachView(this);

        // AutoDispose derives the end of each subscription from this fragment's lifecycle events.
        mScopeProvider = AndroidLifecycleScopeProvider.from(this);
    }

    @Override
    public void onStart()
    {
        AioLog.v("lifecycle", () -> getClass().getSimpleName() + "@onStart");
        super.onStart();
        // Paired with the dispose in onStop, which gives one live subscription per start/stop
        // cycle.
        subscribeSafetyProcessStream();
    }

    @Override
    public void onStop()
    {
        AioLog.v("lifecycle", () -> getClass().getSimpleName() + "@onStop");
        // The dispose runs before the superclass stop, while the fragment is still in its started
        // state.
        unsubscribeSafetyProcessStream();
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        AioLog.d("lifecycle", () -> getClass().getSimpleName() + "@onDestroyView");

        super.onDestroyView();
    }

    @Override
    public IResourceManager getResourceManager()
    {
        return ResourceManager.getInstance();
    }

    @Override
    public ISchedulerProvider getSchedulerProvider()
    {
        return ProductScheduleProvider.provideProductScheduler();
    }

    @Override
    public LifecycleScopeProvider getScopeProvider()
    {
        return mScopeProvider;
    }

    protected abstract P obtainPresenter();

}
