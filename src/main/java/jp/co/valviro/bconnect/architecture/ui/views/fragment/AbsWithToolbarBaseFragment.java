/*
 * Builds a root view made of a toolbar and a content area, and lets subclasses supply the content
 * and the title. onCreateView inflates the shared layout and sets the toolbar's title. It installs
 * the toolbar as the host activity's support action bar and appends the subclass's content view to
 * the content container. onActivityCreated installs the toolbar again, turns on the options menu
 * and sets the action bar's elevation, so the host must be an AppCompatActivity.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;

/**
 * Toolbarを含む表示要素を構築するFragmentベースクラス
 */
public abstract class AbsWithToolbarBaseFragment<P extends IBasePresenter>
        extends AbsBaseFragment<P>
{
    /**
     * このFragment上でピックアップされたToolbar
     */
    private Toolbar             mToolbar;

    public AbsWithToolbarBaseFragment()
    {
    }

    /**
     * ツールバー取得
     * @return Toolbar
     */
    protected Toolbar getToolbar()
    {
        return mToolbar;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // With a null parent, the layout parameters declared on the layout's root element are not
        // applied.
        mRootView = inflater.inflate(R.layout.abs_with_toolbar_fragment, null);

        mToolbar =  (Toolbar) mRootView.findViewById(R.id.tool_bar);
        // getToolbarTitle is called during view creation, so a subclass must have its title data
        // ready by the end of onCreate.
        mToolbar.setTitle(getToolbarTitle());

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        // Subclass content is added as a child of this LinearLayout, below the toolbar in the
        // shared layout.
        LinearLayout parent = (LinearLayout) mRootView.findViewById(R.id.content_parent);
        parent.addView(createContentViews(inflater, container, savedInstanceState));

        return mRootView;
    }


    protected abstract View createContentViews(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    protected abstract String getToolbarTitle();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // The support action bar is set again here, then options-menu callbacks are enabled and an
        // elevation of 10 is applied to the bar.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

        // OptionsMenuの有効化
        setHasOptionsMenu(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(10.0F);
    }
}
