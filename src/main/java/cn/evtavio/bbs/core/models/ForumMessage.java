/*
 * Models a response envelope holding a code and a list of forums, and parses it from JSON.
 * parseForumList decodes the envelope and returns its list. parseForumGroupList passes that list
 * through the same two-pass grouping that ForumGroup uses. The result is null, not empty, when the
 * input is an empty string, the envelope decodes to null, or datas is missing.
 */
package cn.evtavio.bbs.core.models;

import cn.evtavio.bbs.core.lib.Util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForumMessage {
    private String code;
    private List<Forum> datas;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Forum> getDatas() {
        return datas;
    }

    public void setDatas(List<Forum> datas) {
        this.datas = datas;
    }


    public static List<Forum> parseForumList(String forumlistJson) {
        List<Forum> res = null;

        // An empty string returns null at once. A null argument throws NullPointerException, since
        // equals is called on it.
        if (forumlistJson.equals("")) {
            res = null;
        } else {

            ForumMessage message = JSON.parseObject(forumlistJson, ForumMessage.class);
            if (message == null) {
                Util.debug("解析出来的版块消息为空");
                res = null;
            } else {
                // A missing datas is only logged, and then falls through so the method returns
                // null.
                if (message.getDatas() == null) {
                    Util.debug("版块列表为空");
                }
                res = message.getDatas();
            }
        }

        return res;
    }

    public static List<ForumGroup> parseForumGroupList(String forumlistJson) {
        List<ForumGroup> groups;

        List<Forum> forumList = parseForumList(forumlistJson);

        // Null from parsing is passed on as null groups, while an empty forum list yields an empty
        // group list.
        if (forumList == null) {
            groups = null;
        } else {
            HashMap<Integer, Integer> groupfidhash = new HashMap<>();
            groups = new ArrayList<ForumGroup>();

            int i;
            for (i = 0; i < forumList.size(); i++) {
                Forum f = forumList.get(i);
                // Comparing getType() directly means a forum without a type throws
                // NullPointerException here.
                if (f.getType().equals("group")) {
                    ForumGroup group = new ForumGroup(f);
                    groups.add(group);
                    int index = groups.size()-1;
                    groupfidhash.put(new Integer(f.getFid()), new Integer(index));
                }
            }

            for (i = 0; i < forumList.size(); i++) {
                Forum f = forumList.get(i);
                if (!f.getType().equals("group")) {
                    if (groupfidhash.containsKey(new Integer(f.getFup()))) {
                        Integer index = groupfidhash.get(new Integer(f.getFup()));
                        if (groups.size()-1 >= index) {
                            groups.get(index).addChild(f);
                        }
                    }
                }
            }
        }

        return groups;
    }
}
