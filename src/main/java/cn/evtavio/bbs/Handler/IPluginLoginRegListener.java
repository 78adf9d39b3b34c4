/*
 * Callbacks from a login and registration component: the login result, with the Token on success,
 * plus a notice once the component has closed.
 */
package cn.evtavio.bbs.Handler;

import cn.evtavio.bbs.core.models.Token;

public interface IPluginLoginRegListener {
    public void onLoginSucess(Token token);
    public void onLoginFailed();
    public void afterCloseLoginRegPlugin();
}
