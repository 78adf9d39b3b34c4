/*
 * Hosts the login view and, after it reports a successful login, records the token, clears stored
 * follow data, then fetches the user's followed list and follower list one after the other and
 * saves each into DB. The last fetch posts a message to the handler, which ends the activity with
 * result code 100 carrying the token as JSON, or 101 with an empty token. The token field is
 * shared by both fetches and finish_ok, so it must be set before getMyFollow runs.
 */
package cn.evtavio.bbs.Handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.FollowUser;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class LoginReg extends BbsBaseActivity {

    private Activity refActivity;
    /**
     * Set from onLoginSucess and read by getMyFollow, getFollowMe and finish_ok.
     */
    private Token token;
    private LoginRegView loginRegView;
    /**
     * Created in initView on the UI thread; the network callbacks post what 0 or 1 through it, so
     * finishing the activity goes through this handler.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_reg);
        initView();
    }

    public void initView() {
        loginRegView = (LoginRegView) findViewById(R.id.plugin_loginreg);
        loginRegView.setListener(new IPluginLoginRegListener() {
            @Override
            public void afterCloseLoginRegPlugin() {
                finish();
            }

            @Override
            public void onLoginSucess(Token token) {
                // The token is stored first because getMyFollow reads it immediately; the clean
                // runs before the fetches start, so it cannot remove what they save.
                setToken(token);
                DB.cleanFollowUsers(LoginReg.this);
                getMyFollow();
            }

            // Left empty so the activity stays open for another attempt; the view has already
            // shown a failure alert.
            @Override
            public void onLoginFailed() {
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 ends with finish_failed, what 1 with finish_ok; any other value is
                // ignored.
                switch (msg.what) {
                    case 0:
                        finish_failed();
                        break;
                    case 1:
                        finish_ok();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void finish_ok() {
        Intent i = new Intent();
        i.putExtra("token", JSON.toJSONString(token));
        // Result 100 with the token serialised to JSON under the "token" extra.
        setResult(100, i);
        finish();
    }

    public void finish_failed() {
        Intent i = new Intent();
        i.putExtra("token", "");
        // Result 101 with an empty "token" extra.
        setResult(101, i);
        finish();
    }

    /**
     * First step of the chain; both success and failure continue to getFollowMe, so a failed
     * followed-list fetch does not stop the login from finishing.
     */
    public void getMyFollow() {
        Api.getMyFollow(token.getAccess_token(), Integer.valueOf(token.getUid()), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Util.debug("my follow => " + o.toString());
                // The response text is parsed as a JSON array of FollowUser before saving.
                List<FollowUser> res = JSON.parseArray(o.toString(), FollowUser.class);
                DB.saveFollowUsers(LoginReg.this, res);
                getFollowMe();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo + " -> " + strMsg);
                getFollowMe();
            }
        });
    }

    /**
     * Last step of the chain; every outcome posts exactly one message to the handler.
     */
    public void getFollowMe() {
        Api.getFollowMe(token.getAccess_token(), Integer.valueOf(token.getUid()), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Util.debug("follow me => " + o.toString());
                List<FollowUser> res = JSON.parseArray(o.toString(), FollowUser.class);
                DB.saveFollowUsers(LoginReg.this, res);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo + " -> " + strMsg);
                Message message = new Message();
                message.what = 0;
                // With a token present, a failed follower fetch still ends with what 1 and result
                // 100; only a null token gives 101.
                if (token != null) {
                    message.what = 1;
                }
                handler.sendMessage(message);
            }
        });
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }
}
