/*
 * Main screen with five tabs built on FragmentTabHost, each tab showing one fragment class in the
 * maincontent container. The arrays texts, icons, hoverIcons and fragments are parallel and
 * indexed by tab position, and each label also serves as its tab's id. On every tab change all
 * indicators are restyled so only the selected one is highlighted. The back key must be pressed
 * twice within two seconds to send the task to the background, and a static reference lets other
 * code reach the activity through getInstance.
 */
package cn.evtavio.bbs.Handler;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;

public class MainTabActivity extends BbsBaseFragmentActivity {
    /**
     * Set after init_view in each onCreate, so it is null before the first creation and afterwards
     * holds the most recently created activity.
     */
    private static MainTabActivity instance;

    private FragmentTabHost fragmentTabHost;
    private LayoutInflater layoutInflater;
    /**
     * Only written by ShowTab here.
     */
    private int currentTab = 0;
    private long exitTime = 0L;

    /**
     * All four arrays must keep the same length and order; texts[i] is also the tag that
     * onTabChanged matches to find the index.
     */
    private String texts[] = {"首页", "版块", "推荐", "消息", "我的"};
    private int icons[] = {R.drawable.frgicon_homepage, R.drawable.frgicon_bankuai, R.drawable.frgicon_tuijian, R.drawable.frgicon_xiaoxi, R.drawable.frgicon_usercenter};
    private int hoverIcons[] = {R.drawable.frgicon_homepage_h, R.drawable.frgicon_bankuai_h, R.drawable.frgicon_tuijian_h, R.drawable.frgicon_xiaoxi_h, R.drawable.frgicon_usercenter_h};
    private Class fragments[] = {FragmentHomePage.class, FragmentBanKuai.class, FragmentTuiJian.class, FragmentXiaoXi.class, FragmentUserCenter.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        init_view();
        instance = this;
    }

    public void init_view() {
        layoutInflater = LayoutInflater.from(this);
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.maincontent);

        // Removes the dividers between tab indicators.
        fragmentTabHost.getTabWidget().setDividerDrawable(null);

        for (int i = 0; i < texts.length; i++) {
            TabHost.TabSpec spec = fragmentTabHost.newTabSpec(texts[i]).setIndicator(getView(i));
            // The fragment class is registered with no arguments; FragmentTabHost instantiates it
            // when the tab is shown.
            fragmentTabHost.addTab(spec, fragments[i], null);
        }

        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Maps the tab id back to its index by searching texts; an unmatched id leaves
                // select at 0.
                int select = 0;
                for (int i = 0; i < texts.length; i++) {
                    if (texts[i].equals(tabId)) {
                        select = i;
                    }
                }
                // Every indicator is restyled, not just the old and new ones: e.g. selecting index
                // 2 gives tab 2 the blue colour and hover icon and sets tabs 0, 1, 3 and 4 to grey
                // with normal icons.
                for (int i = 0; i < texts.length; i++) {
                    String label = texts[i];
                    View v = fragmentTabHost.getTabWidget().getChildAt(i);
                    if (null != v) {
                        TextView text = (TextView) v.findViewById(R.id.tabitem_text);
                        ImageView icon = (ImageView) v.findViewById(R.id.tabitem_icon);
                        if (select == i) {
                            text.setTextColor(Color.parseColor("#39a4db"));
                            icon.setImageResource(hoverIcons[i]);
                        } else {
                            text.setTextColor(Color.parseColor("#707070"));
                            icon.setImageResource(icons[i]);
                        }
                    }
                }
            }
        });
    }

    public void ShowTab(int index) {
        currentTab = index;
        fragmentTabHost.setCurrentTab(index);
    }

    /**
     * Builds a tab indicator; tab 0 starts highlighted to match it being the tab shown first,
     * using the same colours as onTabChanged.
     */
    private View getView(int i) {
        View view = layoutInflater.inflate(R.layout.tabcontent, null);
        TextView text = (TextView) view.findViewById(R.id.tabitem_text);
        text.setText(texts[i]);

        if (i == 0) {
            text.setTextColor(Color.parseColor("#39a4db"));
        } else {
            text.setTextColor(Color.parseColor("#707070"));
        }

        ImageView icon = (ImageView) view.findViewById(R.id.tabitem_icon);

        if (i == 0) {
            icon.setImageResource(hoverIcons[i]);
        } else {
            icon.setImageResource(icons[i]);
        }

        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean t = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime starts at 0, so the first press always shows the toast and records the
            // time; a second press within 2000 ms moves the task to the background without
            // destroying the activity, and a later one shows the toast again and restarts the
            // window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                Util.debug("退出程序，但不销毁");
                moveTaskToBack(true);
            }
        } else {
            // Keys other than a back press go to the default handling.
            t = super.onKeyDown(keyCode, event);
        }

        return t;
    }

    public static MainTabActivity getInstance() {
        return instance;
    }
}
