/*
 * Holds the web view fragment's view and builds a CommonWebViewClient from it. Each attachView
 * call replaces both the view and the client.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.contract.CommonWebViewFragmentContract;

public class CommonWebViewFragmentPresenter implements CommonWebViewFragmentContract.ICommonWebViewFragmentPresenter {

    private CommonWebViewClient mCommonWebViewClient;
    private CommonWebViewFragmentContract.ICommonWebViewFragmentView mView;

    @Override
    public void attachView(CommonWebViewFragmentContract.ICommonWebViewFragmentView view) {
        this.mView = view;
        mCommonWebViewClient = new CommonWebViewClient(view);
    }

}
