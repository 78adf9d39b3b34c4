/*
 * Reports the result of posting a reply: on success, the ForumPost, a string map of quote info and
 * a needAuth flag; on failure, a response code and a message.
 */
package cn.evtavio.bbs.Handler;

import cn.evtavio.bbs.core.models.ForumPost;

import java.util.HashMap;

public interface IPluginPostPublicListener {
    public void afterReplayPostSucess(ForumPost post, HashMap<String, String> quoteInfo, Boolean needAuth);
    public void afterReplayPostFailed(int respondCode, String msg);
}
