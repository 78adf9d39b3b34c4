/*
 * Pages a ViewPager through a list of GuideThreadList fragments and hands back the stored instance
 * for each position. Until setThreadLists is called, the pager has no pages. FragmentPagerAdapter
 * calls getItem only for a position whose fragment it does not already hold.
 */
package cn.evtavio.bbs.Handler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the recommend tab, one GuideThreadList each.
 */
public class AdapterGuide extends FragmentPagerAdapter {

    private List<GuideThreadList> threadLists;

    public AdapterGuide(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return threadLists.get(position);
    }

    @Override
    public int getCount() {
        return threadLists == null ? 0 : threadLists.size();
    }

    public void setThreadLists(List<GuideThreadList> threadLists) {
        this.threadLists = threadLists;
    }
}
