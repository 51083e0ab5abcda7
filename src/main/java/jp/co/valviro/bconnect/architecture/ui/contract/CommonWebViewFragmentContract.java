/*
 * Links web-view fragment contracts to CommonWebViewClient. The view interface adds no methods of
 * its own, so an implementing fragment supplies the client's UI callbacks and inherits the default
 * WebSettings setup.
 */
package jp.co.valviro.bconnect.architecture.ui.contract;

import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface CommonWebViewFragmentContract
{
    interface ICommonWebViewFragmentPresenter  extends IBasePresenter<ICommonWebViewFragmentView>
    {

    }

    interface ICommonWebViewFragmentView extends IBaseView, CommonWebViewClient.ICommonWebViewUserView
    {

    }
}
