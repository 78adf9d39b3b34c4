package cn.evtavio.bbs.Handler;

import android.app.Activity;

import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * Base of the plain screens. CheckRefreshToken trades the cached token's refresh token for a new
 * token; with no cached token, or when the server refuses, the listener hears onCheckTokenFailed.
 */
public class BbsBaseActivity extends Activity {

    public void CheckRefreshToken(final IOnCheckRefreshTokenListener listener) {
        Token token = DB.getTokenFromCache(this);
        if (token == null) {
            listener.onCheckTokenFailed();
            return;
        }
        Api.getToken(token.getRefresh_token(), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                listener.onCheckTokenSucess(JSON.parseObject(o.toString(), Token.class));
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                listener.onCheckTokenFailed();
            }
        });
    }
}
