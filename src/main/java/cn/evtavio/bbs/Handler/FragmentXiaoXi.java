/*
 * Shows the signed-in user's private messages, or a login prompt when no cached token exists.
 * onCreateView inflates a layout chosen by API level, wires the views in initView, then calls
 * checkToken, which either shows the login box or shows the list and loads page 1. Pulling down
 * calls refresh, which replaces the list with page 1. Pulling up calls reload, which appends the
 * next page. Every request callback clears both of the swiper's refreshing and loading indicators.
 * The login button starts LoginReg for a result, and a result code of 100 runs checkToken again.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.PrivateMessage;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class FragmentXiaoXi extends Fragment {
    //变量
    private View view;
    /**
     * Login prompt that checkToken shows when no token is cached; it is always toggled opposite to
     * xiaoxiListBox.
     */
    private RelativeLayout loginBox;
    private LinearLayout xiaoxiListBox;
    private ListView listView;
    private Button btn_login;
    /**
     * Cached login token, where null means logged out. refresh and reload read its access token
     * and uid, so it must be set before either runs; checkToken is what assigns it.
     */
    private Token token;
    private List<PrivateMessage> messageList;
    private AdapterPrivateMessage adapter;
    private BbsSwiperRefreshLayout swiper;
    /**
     * One-based number of the last page requested; refresh resets it to 1 and reload advances it.
     */
    private int pageIndex;

    public FragmentXiaoXi() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 and above uses a separate layout variant.
            view = inflater.inflate(R.layout.fragment_fragment_xiao_xi_v19, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_fragment_xiao_xi, container, false);
        }

        // initView must run before checkToken, because checkToken toggles loginBox and
        // xiaoxiListBox, which initView looks up.
        initView();
        checkToken();



        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode. Only 100 (login succeeded) and 101 (login
        // failed) are handled, and any other code is ignored.
        switch (resultCode) {
            case 100:
                Util.debug("登录回调，登录成功");
                // Reading the token again swaps the login box for the list and loads page 1.
                checkToken();
                break;

            case 101:
                Util.debug("登录回调，登录失败");
                break;
        }
    }


    //=========================================================================
    //初始化view
    //=========================================================================
    public void initView() {
        //组件
        loginBox = (RelativeLayout)view.findViewById(R.id.xiaoxi_loginbox);
        xiaoxiListBox = (LinearLayout)view.findViewById(R.id.xiaoxi_listbox);
        btn_login = (Button)view.findViewById(R.id.xiaoxi_btn_login);
        listView = (ListView)view.findViewById(R.id.xiaoxi_listview);
        // The adapter receives this list at construction. Later pages reach it through
        // setPrivateMessageList or addMessage, while this field is reassigned to each newly parsed
        // page.
        messageList = new ArrayList<>();
        adapter = new AdapterPrivateMessage(getContext(), messageList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing while logged out.
                if (token != null) {
                    PrivateMessage msg = (PrivateMessage)adapter.getItem(position);
                    Util.debug(JSON.toJSONString(msg));
                    Intent intent = new Intent(getActivity(), PmList.class);
                    Bundle bundle = new Bundle();
                    // Only the tapped message's plid is passed on to PmList.
                    bundle.putInt("plid", msg.getPlid());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        //swiper
        swiper = (BbsSwiperRefreshLayout)view.findViewById(R.id.xiaoxi_swiper);
        swiper.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离会触发下拉刷新
        swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs refresh only while the swiper reports an active pull-down refresh.
                if (swiper.isRefreshing()) {
                    refresh();
                }
            }});
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // isLoading is read directly as a field of BbsSwiperRefreshLayout, the one that
                // setLoading changes.
                if (swiper.isLoading) {
                    reload();
                }
            }});
        // Both indicators start cleared, and every request callback clears them again.
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginReg.class);
                // Uses request code 1, but onActivityResult acts only on the result code.
                startActivityForResult(intent, 1);
            }
        });
    }

    public void refresh() {
        //刷新
        pageIndex = 1;
        // Requests page 1 for the token's access token and uid. The response text is parsed as a
        // JSON array of PrivateMessage.
        Api.getPrivateMessage(token.getAccess_token(), token.getUid(), pageIndex, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                messageList = JSON.parseArray(o.toString(), PrivateMessage.class);
                if (messageList != null && messageList.size() != 0) {
                    // A non-empty page replaces the adapter's whole list. For example, if pages 1
                    // to 3 are shown, a refresh leaves only page 1's entries.
                    adapter.setPrivateMessageList(messageList);
                    adapter.notifyDataSetChanged();
                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                } else {
                    // A null or empty result keeps the current list and only shows a "no more
                    // messages" alert.
                    Util.alert(getContext(), getResources().getString(R.string.notice_has_nomore_privatemessage));
                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A failed refresh shows no alert, and pageIndex stays at 1.
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });
    }


    public void reload() {
        // pageIndex is advanced before the request and stepped back when it fails, so a failed page
        // is asked for again next time.
        pageIndex++;
        Api.getPrivateMessage(token.getAccess_token(), token.getUid(), pageIndex, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                messageList = JSON.parseArray(o.toString(), PrivateMessage.class);
                if (messageList != null && messageList.size() != 0) {
                    // Appends instead of replacing, so pages build up in the order they are
                    // requested.
                    adapter.addMessage(messageList);
                    adapter.notifyDataSetChanged();
                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                } else {
                    Util.alert(getContext(), getResources().getString(R.string.notice_has_nomore_privatemessage));
                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Example: if the request for page 3 fails, pageIndex goes back from 3 to 2, and
                // the next pull-up requests 3 again.
                pageIndex--;
                Util.alert(getContext(), getResources().getString(R.string.alert_get_private_message_failed));
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });

    }

    public void checkToken() {
        //检查登录token
        token = DB.getTokenFromCache(getContext());
        if (token == null) {
            loginBox.setVisibility(View.VISIBLE);
            xiaoxiListBox.setVisibility(View.GONE);
        } else {
            Util.debug("token -> " + token.toString());
            loginBox.setVisibility(View.GONE);
            xiaoxiListBox.setVisibility(View.VISIBLE);
            // The first load happens only when a token is found.
            refresh();
        }

    }


}
