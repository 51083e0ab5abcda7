/*
 * Shows one tutorial page from a TutorialPageContent, as a page of a ViewPager. newInstance wraps
 * the content in a TutorialPageParameter and writes it into the argument Bundle. onCreate reads it
 * back, from the saved state when the fragment is recreated and from the arguments otherwise.
 * onSaveInstanceState writes it out again, and onCreateView uses it to set the page's background,
 * image, caption, message and text color.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.ui.datacontainer.TutorialPageContent;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

/**
 * チュートリアル画面. ViewPagerのページとして利用する.<br>
 *
 */
public class TutorialPageFragment extends Fragment
{
    private View mRootView;

    private TutorialPageParameter mPageParameter;

    /**
     * Wraps the page content so it can travel in a Bundle through the container's importing and
     * exporting methods.
     */
    public static class TutorialPageParameter extends AbsTypeSafeDataContainer
    {

        private static final long serialVersionUID = 8796335185928242197L;
        private TutorialPageContent mDataSource;

        public TutorialPageParameter(TutorialPageContent values)
        {
            mDataSource = values;
        }
        public TutorialPageContent getDataSource()
        {
            return mDataSource;
        }
    }

    public static TutorialPageFragment newInstance(TutorialPageContent target)
    {
        Bundle args = new Bundle();
        (new TutorialPageParameter(target)).importing(args);
        TutorialPageFragment fragment = new TutorialPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state takes priority after recreation, and onSaveInstanceState writes the same
        // parameter type there, so the cast matches in either case.
        mPageParameter = (TutorialPageParameter) ITypeSafeDataContainer.exporting((savedInstanceState == null) ? getArguments() : savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent; the ViewPager attaches the returned view.
        mRootView = inflater.inflate(R.layout.fragment_tutorial_pager, null);
        final TutorialPageContent contentItem = mPageParameter.getDataSource();

        mRootView.findViewById(R.id.tutorial_content_parent).setBackgroundResource(contentItem.getImgBackDrawable());
        ((ImageView)mRootView.findViewById(R.id.tutorial_img)).setImageResource(contentItem.getImgResId());
        TextView caption = mRootView.findViewById(R.id.tutorial_pager_caption);
        caption.setText(contentItem.getCaptionResId());
        // The caption and the message use the same color from the content.
        caption.setTextColor(ResourceManager.getInstance().getColor(contentItem.getTextColor()));
        TextView msg = mRootView.findViewById(R.id.tutorial_pager_msg);
        msg.setText(contentItem.getMessageResId());
        msg.setTextColor(ResourceManager.getInstance().getColor(contentItem.getTextColor()));

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FirebaseUtil.getInstance().setFragmentName(getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writing the parameter back is what lets onCreate restore it from savedInstanceState
        // after the fragment is recreated.
        mPageParameter.importing(outState);
    }
}
