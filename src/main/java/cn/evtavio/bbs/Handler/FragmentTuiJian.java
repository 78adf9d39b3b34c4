/*
 * Shows the recommendation screen as two swipeable pages, one GuideThreadList per tab, under a
 * two-item nav bar with a cursor that slides beneath the selected tab. onCreateView inflates a
 * layout chosen by SDK level, then initView sizes the nav items and the cursor to half the screen
 * width and finds the pager. After that, initViewPager builds the two pages and adds the scroll
 * listener that moves the cursor. Each tab is tied to a page by its index, and the shared params
 * object is changed in place on every scroll callback. The remaining methods only get and set the
 * fields.
 */
package cn.evtavio.bbs.Handler;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class FragmentTuiJian extends Fragment {

    private View view;

    private ViewPager viewPager;

    private List<GuideThreadList> threadLists;

    private AdapterGuide adapter;

    private int screenWidth;

    private FrameLayout cursorBar;
    private LinearLayout cursor;
    /**
     * Layout params of the cursor, created in initView and reused by the scroll listener to shift
     * its left margin.
     */
    LinearLayout.LayoutParams params;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            view = inflater.inflate(R.layout.fragment_fragment_tui_jian_v19, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_fragment_tui_jian, container, false);
        }

        // 初始化
        initView();

        initViewPager();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initView() {
        screenWidth = Util.getScreenWidth(getActivity());

        LinearLayout navBar = (LinearLayout) view.findViewById(R.id.navbar);
        // Every nav bar child is cast to LinearLayout and given half the screen width, which fits
        // exactly two tabs.
        for (int i=0; i<navBar.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) navBar.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(child.getLayoutParams());
            params.width = screenWidth / 2;
            child.setLayoutParams(params);
            // Replaces the child's id with its index so the click handler can read it back with
            // getId as the page number.
            child.setId(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = view.getId();
                    // viewPager is read when the tab is clicked, so it is already set by the end
                    // of initView.
                    viewPager.setCurrentItem(i);
                }
            });
        }

        cursor = (LinearLayout) view.findViewById(R.id.forum_detail_cursor);
        params = new LinearLayout.LayoutParams(cursor.getLayoutParams());
        // The cursor is as wide as one tab, so it covers exactly the tab under it.
        params.width = screenWidth / 2;
        cursor.setLayoutParams(params);

        viewPager = (ViewPager) view.findViewById(R.id.guide_pager);
    }

    public void initViewPager() {
        threadLists = new ArrayList<>();

        // List order sets page order: index 0 is "new" sorted by last post and index 1 is "hot"
        // sorted by dateline, matching nav tabs 0 and 1.
        GuideThreadList g1 = new GuideThreadList();
        g1.setGuideType("new");
        g1.setDateType(GuideThreadList.DATE_TYPE_LASTPOST);
        threadLists.add(g1);

        GuideThreadList g2 = new GuideThreadList();
        g2.setGuideType("hot");
        g2.setDateType(GuideThreadList.DATE_TYPE_DATELINE);
        threadLists.add(g2);

        // The adapter uses this fragment's child FragmentManager and gets the list of pages before
        // it is attached to the pager.
        adapter = new AdapterGuide(getChildFragmentManager());
        adapter.setThreadLists(threadLists);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The left margin is half the pager's scroll position. With a screen width of
                // 1080, page 0 scrolled by 540 pixels gives 0 + 270 = 270, and page 1 at rest
                // gives 540. This matches the tab layout when the pager is as wide as the screen.
                params.setMargins(screenWidth * position / 2 + positionOffsetPixels/2, 0, 0, 0);
                cursor.setLayoutParams(params);
            }


            public void onPageSelected(int position) {

            }


            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Returns the view inflated in onCreateView, or the one passed to setView, instead of the base
     * Fragment view.
     */
    @Nullable
    @Override
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public AdapterGuide getAdapter() {
        return adapter;
    }

    public void setAdapter(AdapterGuide adapter) {
        this.adapter = adapter;
    }

    public List<GuideThreadList> getThreadLists() {
        return threadLists;
    }

    public void setThreadLists(List<GuideThreadList> threadLists) {
        this.threadLists = threadLists;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public FrameLayout getCursorBar() {
        return cursorBar;
    }

    public void setCursorBar(FrameLayout cursorBar) {
        this.cursorBar = cursorBar;
    }

    public LinearLayout getCursor() {
        return cursor;
    }

    public void setCursor(LinearLayout cursor) {
        this.cursor = cursor;
    }

    public LinearLayout.LayoutParams getParams() {
        return params;
    }

    public void setParams(LinearLayout.LayoutParams params) {
        this.params = params;
    }
}
