/*
 * Runs the user center screen, which shows either a login entry or the cached user's profile,
 * gates three personal shortcuts on login, and handles logout. initView reads the cached token,
 * finds the views, and fits the nav items to a third of the screen. If a token exists, it calls
 * getProfile, whose success callback caches the profile and swaps the login box for the profile
 * box. The token field is read by every click handler at click time. It is reloaded after a
 * successful login result and cleared on logout, so the handlers follow the current state without
 * being bound again.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Token;
import cn.evtavio.bbs.core.models.UserProfile;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;

import net.tsz.afinal.http.AjaxCallBack;

public class FragmentUserCenter extends Fragment {

    private View view;

    private RelativeLayout loginBox, profileBox, logoutBox;
    private TextView profileNameTextView, profileCreditsTextview, profileGroupTextView;
    private ImageView avator;
    private TextView myCollection, myFriend, myThread;
    private LinearLayout myNavBox;
    private int screenWidth;

    /**
     * A null token means logged out; it is filled from the cache in initView and after login, and
     * set to null on logout.
     */
    private Token token;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 根据Android版本引入对应布局文件
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            view = inflater.inflate(R.layout.fragment_fragment_user_center_v19, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_fragment_user_center, container, false);
        }

        // 初始化各组件
        initView();

        // 初始化各组件绑定的事件Listener
        initEvent();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode; 100 means LoginReg reported success, so the token is read again
        // from the cache and the profile is fetched.
        switch (resultCode) {
            case 100:
                Util.debug("登录回调，登录成功");
                token = DB.getTokenFromCache(getContext());
                if (token != null) {
                    getProfile(token);
                    // The logout box appears at once, but the profile box appears only after
                    // getProfile succeeds.
                    logoutBox.setVisibility(View.VISIBLE);
                }
                break;
            case 101:
                Util.debug("登录回调，登录失败");
                break;
        }
    }

    public void initView() {
        // 首次打开应用时应该判断是否有登录缓存
        // 如缓存中有登录凭据
        // 则应获取该用户的具体信息，然后进行登录信息的赋值等操作
        // 如果没有缓存则不用进行下一步动作

        // 预先定义登录框、个人信息框、注销框等对象
        token = DB.getTokenFromCache(getContext());

        loginBox = (RelativeLayout) view.findViewById(R.id.uc_login_box);
        profileBox = (RelativeLayout) view.findViewById(R.id.uc_profile_box);
        avator = (ImageView) view.findViewById(R.id.uc_avator);
        profileNameTextView = (TextView) view.findViewById(R.id.uc_profile_name);
        profileCreditsTextview = (TextView) view.findViewById(R.id.uc_profile_credits);
        profileGroupTextView = (TextView) view.findViewById(R.id.uc_profile_group);

        myCollection = (TextView) view.findViewById(R.id.mycollection);
        myFriend = (TextView) view.findViewById(R.id.myfriend);
        myThread = (TextView) view.findViewById(R.id.mythread);
        myNavBox = (LinearLayout) view.findViewById(R.id.uc_mynav);
        screenWidth = Util.getScreenWidth(getActivity());

        logoutBox = (RelativeLayout) view.findViewById(R.id.uc_logout);

        // Hides logout when there is no cached login; the branch below shows it again when a token
        // exists.
        if (token == null) {
            logoutBox.setVisibility(View.GONE);
        }

        for (int i = 0; i < myNavBox.getChildCount(); i++) {
            // Uses exact class equality, so only plain TextView children are resized and
            // subclasses keep their size. Each gets a third of the screen minus 10, for example
            // 1080 / 3 - 10 = 350.
            if (myNavBox.getChildAt(i).getClass().equals(TextView.class)) {
                TextView textView = (TextView) myNavBox.getChildAt(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textView.getLayoutParams());
                params.width = screenWidth / 3 - 10;
                textView.setLayoutParams(params);
            }
        }

        // 默认显示登录框、隐藏个人信息框；已登录时获取用户信息并显示注销框
        loginBox.setVisibility(View.VISIBLE);
        // The profile box stays hidden until getProfile succeeds, so a failed fetch leaves the
        // login box showing even while logged in.
        profileBox.setVisibility(View.GONE);

        if (token != null) {
            getProfile(token);
            logoutBox.setVisibility(View.VISIBLE);
        }
    }

    public void initEvent() {

        myCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the token field at click time, so a login or logout made later takes
                // effect here without binding the listener again.
                if (token == null) {
                    Util.alert(getContext(), "请先登录");
                } else {
                    Intent intent = new Intent(getActivity(), MyCollection.class);
                    startActivity(intent);
                }
            }
        });

        myFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (token == null) {
                    Util.alert(getContext(), "请先登录");
                } else {
                    Intent intent = new Intent(getActivity(), MyFriend.class);
                    startActivity(intent);
                }
            }
        });

        myThread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (token == null) {
                    Util.alert(getContext(), "请先登录");
                } else {
                    Intent intent = new Intent(getActivity(), MyThreads.class);
                    startActivity(intent);
                }
            }
        });

        loginBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginReg.class);
                // requestCode 1 routes the login result back to onActivityResult, where resultCode
                // 100 triggers the profile load.
                startActivityForResult(intent, 1);
            }
        });

        logoutBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout clears the cached token, follow list and profile on the device only and
                // makes no server call, then restores the logged-out layout.
                DB.clearToken(getContext());
                DB.cleanFollowUsers(getContext());
                DB.clearProfile(getContext());
                token = null;
                Util.alert(getContext(), "退出登录成功");

                loginBox.setVisibility(View.VISIBLE);
                profileBox.setVisibility(View.GONE);
                logoutBox.setVisibility(View.GONE);
            }
        });
    }

    public void getProfile(final Token tk) {
        // The request uses the token's access token and uid, and the same uid later builds the
        // avatar URL.
        Api.getUserProfile(tk.getAccess_token(), tk.getUid(), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);

                UserProfile profile = JSON.parseObject(o.toString(), UserProfile.class);

                // On every successful response the cached profile is cleared and saved again
                // before the null check; the views change only when parsing produced a profile.
                DB.clearProfile(getContext());
                DB.saveProfile(getContext(), profile);

                if (profile != null) {
                    Util.debug(profile.toString());

                    profileNameTextView.setText(profile.getUsername());
                    profileGroupTextView.setText(profile.getGroup().getGrouptitle());
                    // Credits are shown after the "积分：" label, for example "积分：120".
                    profileCreditsTextview.setText("积分：" + String.valueOf(profile.getCredits()));

                    String avatorPic = Util.getAvator(tk.getUid(), "middle");
                    // Loads the middle-size avatar built from the uid, with the same helper the
                    // home page uses for its top avatar.
                    Glide.with(getContext()).load(avatorPic).into(avator);

                    // 登录框不显示，个人信息框显示
                    loginBox.setVisibility(View.GONE);
                    profileBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // On failure the views stay as they were, so the login box stays visible.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Only shows the "please log in" alert when no token is cached; it does not open the login
     * screen.
     */
    public void checkLogin() {
        if (token == null) {
            Util.alert(getContext(), "请先登录");
        }
    }
}
