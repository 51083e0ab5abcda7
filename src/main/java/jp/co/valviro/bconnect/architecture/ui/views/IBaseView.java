/*
 * Contract that every view supplies, so presenters can reach resource lookup, RxJava schedulers
 * and a lifecycle scope for AutoDispose subscriptions.
 */
package jp.co.valviro.bconnect.architecture.ui.views;

import androidx.annotation.NonNull;

import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import jp.co.valviro.bconnect.architecture.domain.IResourceManager;

/**
 * 基底Viewインタフェース.
 * <p>
 * すべてのViewは本インタフェースを実装すること
 */
public interface IBaseView
{
	@NonNull
	IResourceManager getResourceManager();
	
	@NonNull
	ISchedulerProvider getSchedulerProvider();
	
	@NonNull
	LifecycleScopeProvider getScopeProvider();
}
