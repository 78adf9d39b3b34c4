/*
 * Feeds a ViewPager with three thread-list fragments for one forum. The fragments are built once
 * in a constructor and kept in a list that getItem indexes by position and getCount sizes. Each
 * page receives the forum, a data type string passed on to the fragment, and a date type that
 * picks which timestamp its rows show. The page list can be swapped through its setter.
 */
package cn.evtavio.bbs.Handler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.evtavio.bbs.core.models.Forum;

import java.util.ArrayList;
import java.util.List;

public class AdapterForumDetailViewPager extends FragmentPagerAdapter {

    /**
     * Pages in tab order: position 0 is dated by last reply, positions 1 and 2 by post time.
     * getItem hands back these same instances rather than creating new fragments.
     */
    private List<ForumThreadList> threadListPagers;

    private Forum forum;

    /**
     * Builds the same three pages without a forum argument, using different data type strings from
     * the two-argument constructor.
     */
    public AdapterForumDetailViewPager(FragmentManager fm) {
        super(fm);

        threadListPagers = new ArrayList<>();

        ForumThreadList recent = new ForumThreadList();
        recent.setForum(this.forum);
        recent.setDataType("lastpost");
        recent.setDateType(ForumThreadList.DATE_TYPE_LASTPOST);
        threadListPagers.add(recent);

        ForumThreadList news = new ForumThreadList();
        news.setForum(this.forum);
        news.setDataType("news");
        news.setDateType(ForumThreadList.DATE_TYPE_DATELINE);
        threadListPagers.add(news);

        ForumThreadList hot = new ForumThreadList();
        hot.setForum(this.forum);
        hot.setDataType("jinghua");
        hot.setDateType(ForumThreadList.DATE_TYPE_DATELINE);
        threadListPagers.add(hot);
    }

    public AdapterForumDetailViewPager(FragmentManager fm, Forum forum) {
        super(fm);

        // Stores the forum before building the pages, so getForum returns the same forum each page
        // was given.
        this.setForum(forum);
        threadListPagers = new ArrayList<>();

        ForumThreadList recent = new ForumThreadList();
        recent.setForum(forum);
        recent.setDataType("lastpost");
        recent.setDateType(ForumThreadList.DATE_TYPE_LASTPOST);
        threadListPagers.add(recent);

        ForumThreadList news = new ForumThreadList();
        news.setForum(forum);
        news.setDataType("dateline");
        news.setDateType(ForumThreadList.DATE_TYPE_DATELINE);
        threadListPagers.add(news);

        ForumThreadList hot = new ForumThreadList();
        hot.setForum(forum);
        hot.setDataType("digest");
        hot.setDateType(ForumThreadList.DATE_TYPE_DATELINE);
        threadListPagers.add(hot);
    }

    /**
     * Delegates unchanged to FragmentPagerAdapter, which reuses a fragment already attached for
     * this position and calls getItem only when there is none.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public Fragment getItem(int position) {
        return threadListPagers.get(position);
    }

    @Override
    public int getCount() {
        return threadListPagers.size();
    }

    public Forum getForum() {
        return forum;
    }

    public void setForum(Forum forum) {
        this.forum = forum;
    }

    public List<ForumThreadList> getThreadListPagers() {
        return threadListPagers;
    }

    /**
     * A replaced list changes what getItem and getCount return, but the pager only picks it up
     * after notifyDataSetChanged.
     */
    public void setThreadListPagers(List<ForumThreadList> threadListPagers) {
        this.threadListPagers = threadListPagers;
    }
}
