/*
 * Shows one web page inside the toolbar frame. A title and URL travel in a type-safe arguments
 * container. newInstance packs that container into the fragment arguments, and onCreate unpacks it
 * again, preferring saved instance state over the arguments. Content creation either restores the
 * WebView's saved history or loads the URL, then installs the default settings and a web view
 * client that receives this fragment. The show methods switch between three mutually exclusive
 * panes: the page, a progress view and a failure view.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.contract.CommonWebViewFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.CommonWebViewFragmentPresenter;
import jp.co.valviro.bconnect.utils.DeviceOSUtil;

/**
 * Webを元とした動的ページ構築を行うFragment
 */
public class CommonWebViewFragment
    extends AbsWithToolbarBaseFragment<CommonWebViewFragmentContract.ICommonWebViewFragmentPresenter>
    implements CommonWebViewFragmentContract.ICommonWebViewFragmentView
{
    private WebView mWebView;
    private CoordinatorLayout
                    mCoordinatorLayout;

    private View mProgressView;
    private View    mWebViewLoadingFailedView;
    /**
     * Tapping the failure view reloads the current page in mWebView.
     */
    private View.OnClickListener mOnWebViewLoadingFailedViewClicked = (view) -> mWebView.reload();
    // このFragment動作の設定値群
    private CommonWebViewFragmentArguments
            mArgumentsDataContainer;

    /**
     * The container writes its values into the bundle, and onCreate later reads them back when
     * there is no saved state.
     */
    public static CommonWebViewFragment newInstance(final CommonWebViewFragmentArguments dataContainer)
    {
        Bundle bundle = new Bundle();
        dataContainer.importing(bundle);

        CommonWebViewFragment fragment = new CommonWebViewFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * このFragmentが構成するWebViewの動作設定を行う
     */
    private void setupWebView()
    {
        WebSettings webSettings = mWebView.getSettings();
        setupDefaultWebViewSettings(getContext(), webSettings);

        // The client is given this fragment, which implements the contract's view interface.
        CommonWebViewClient webViewClient = new CommonWebViewClient(this);
        mWebView.setWebViewClient(webViewClient);
    }

    @Override
    public boolean canGoBack()
    {
        // WebViewに戻れる履歴があるならば
        return mWebView != null && mWebView.canGoBack();
    }

    @Override
    public void historyBack()
    {
        // Going back before the view exists does nothing.
        if(mWebView != null)
        {
            mWebView.goBack();
        }
    }

    @Override
    public void showWebView(final String url)
    {
        mWebView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.GONE);
    }

    @Override
    public void showWebViewLoadingFailed()
    {
        mWebView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showWebViewLoadingProgress()
    {
        mWebView.setVisibility(View.GONE);

        // API 17未満ではプログレス表示を行わない
        int status = View.GONE;
        if(DeviceOSUtil.isDeviceApiLevelOrHigher(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            status = View.VISIBLE;
        }

        mProgressView.setVisibility(status);
        mWebViewLoadingFailedView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView history and the arguments share one bundle, so onCreate and
        // createContentViews can both restore from savedInstanceState.
        mWebView.saveState(outState);
        mArgumentsDataContainer.importing(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast holds only if the bundle was filled by a CommonWebViewFragmentArguments, which
        // both newInstance and onSaveInstanceState ensure.
        mArgumentsDataContainer = (CommonWebViewFragmentArguments) ITypeSafeDataContainer.exporting(
                savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    @Override
    protected CommonWebViewFragmentContract.ICommonWebViewFragmentPresenter obtainPresenter()
    {
        return new CommonWebViewFragmentPresenter();
    }

    @Override
    protected View createContentViews(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_common_webview, null);

        // ホームボタンを戻るボタンに変更
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressView               = view.findViewById(R.id.web_view_loading_progress_view);
        mWebViewLoadingFailedView   = view.findViewById(R.id.web_view_loading_failed_view);
        mWebViewLoadingFailedView.setOnClickListener(mOnWebViewLoadingFailedViewClicked);

        mWebView                    = (WebView) view.findViewById(R.id.web_view);
        mCoordinatorLayout          = (CoordinatorLayout) view.findViewById(R.id.coordinator);

        // WebViewの状態復帰
        if(savedInstanceState != null)
        {
            // A restored fragment rebuilds its WebView history instead of loading the starting URL
            // again.
            mWebView.restoreState(savedInstanceState);
        }
        else
        {
            // WebViewには遷移先のURLもそのまま渡しておく
            mWebView.loadUrl(mArgumentsDataContainer.getUrl());
        }

        setupWebView();
        return view;
    }

    @Override
    protected String getToolbarTitle()
    {
        // This is safe during onCreateView because onCreate has already filled
        // mArgumentsDataContainer.
        return mArgumentsDataContainer.getPageTitle();
    }

    /**
     * Holds the page title and URL that newInstance packs into a bundle.
     */
    public static final class CommonWebViewFragmentArguments
        extends AbsTypeSafeDataContainer
    {
        private String      mPageTitle;
        private String      mUrl;

        public CommonWebViewFragmentArguments(final String pageTitle, final String url)
        {
            super();
            mPageTitle = pageTitle;
            mUrl = url;
        }

        public String getPageTitle()
        {
            return mPageTitle;
        }

        public String getUrl()
        {
            return mUrl;
        }
    }
}
