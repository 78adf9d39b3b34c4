/*
 * Callback pair for the result of a token check: success passes the resulting Token, and failure
 * carries no details.
 */
package cn.evtavio.bbs.Handler;

import cn.evtavio.bbs.core.models.Token;

public interface IOnCheckRefreshTokenListener {
    public void onCheckTokenSucess(Token token);
    public void onCheckTokenFailed();
}
