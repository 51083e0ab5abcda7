/*
 * Supplies the tutorial ViewPager with one TutorialPageFragment per entry of the given list, in
 * list order. As a FragmentStatePagerAdapter, it has getItem called only when a page fragment must
 * be created, and it saves and drops the state of pages the user has moved away from. A fragment
 * may therefore be built again for the same position.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.tutorial.TutorialPageFragment;

public class TutorialFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, and its size fixes the page count.
     */
    private final List<TutorialPageContent> mDataSources;

    public TutorialFragmentPagerAdapter(final FragmentManager fm,
                                        final List<TutorialPageContent> dataSources)
    {
        super(fm);
        this.mDataSources = dataSources;
    }

    @Override
    public int getCount()
    {
        return mDataSources.size();
    }

    @Override
    public Fragment getItem(final int position)
    {
        AioLog.i(getClass().getSimpleName(), "getItem. positoin = " + position);
        return TutorialPageFragment.newInstance(mDataSources.get(position));
    }
}
