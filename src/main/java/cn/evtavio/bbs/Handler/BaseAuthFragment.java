/*
 * Base fragment that holds a Token and decides whether a user counts as logged in. It does this by
 * checking that the token exists and that its uid, user, email, access token and refresh token are
 * all non-empty.
 */
package cn.evtavio.bbs.Handler;

import android.app.Fragment;

import cn.evtavio.bbs.core.models.Token;

public class BaseAuthFragment extends Fragment {

    private Token token;

    // 验证用户是否登录
    public boolean isHasLogin() {
        boolean isHasLogin = true;
        // A null token, or any one of the five fields equal to the empty string, makes the result
        // false. Otherwise it stays true.
        if (
                this.getToken() == null ||
                        this.getToken().getUid().equals("") ||
                        this.getToken().getUser().equals("") ||
                        this.getToken().getEmail().equals("") ||
                        this.getToken().getAccess_token().equals("") ||
                        this.getToken().getRefresh_token().equals("")
                ) {
            isHasLogin = false;
        }


        return isHasLogin;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }
}
