/*
 * Wraps a Forum whose type is "group" and collects the boards under it. Both static builders make
 * two passes over a flat forum list. The first pass turns each group into a ForumGroup and records
 * the position of its fid in the result. The second pass attaches each non-group forum to the
 * group whose fid equals its fup. Groups and children keep their input order.
 */
package cn.evtavio.bbs.core.models;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForumGroup extends Forum {
    private List<Forum> childForums;


    /**
     * id and displayorder are not copied, so they stay 0 on the group. type is forced to "group"
     * whatever the source holds.
     */
    public ForumGroup(Forum forum) {
        setName(forum.getName());
        setFid(forum.getFid());
        setFup(forum.getFup());

        setIspost(forum.ispost());

        setIspostimage(forum.ispostimage());
        setIsreply(forum.isreply());
        setModerators(forum.getModerators());
        setPostimageperm(forum.getPostimageperm());
        setPostperm(forum.getPostperm());
        setReplyperm(forum.getReplyperm());
        setViewperm(forum.getViewperm());
        setSpviewperm(forum.getSpviewperm());
        setIcon(forum.getIcon());
        setStatus(forum.getStatus());

        setType("group");
    }


    /**
     * Returns null until addChild or setChildForums has supplied a list.
     */
    public List<Forum> getChildForums() {
        return childForums;
    }

    public void setChildForums(List<Forum> childForums) {
        this.childForums = childForums;
    }

    /**
     * The list is created on first use, so a group with no children keeps a null list rather than
     * an empty one.
     */
    public void addChild(Forum forum) {
        if (childForums == null) {
            childForums = new ArrayList<>();
        }
        childForums.add(forum);
    }

    /**
     * Example: [group fid 1, board fid 2 fup 1, group fid 3, board fid 4 fup 9] gives groups [1,
     * 3] and the map {1→0, 3→1}. Board 2 joins group 1. Board 4 is dropped because no group has
     * fid 9. A forum with a null type throws NullPointerException.
     */
    public static List<ForumGroup> getForumGroup(List<Forum> forumList) {
        HashMap<Integer, Integer> groupfidhash = new HashMap<>();
        List<ForumGroup> groups = new ArrayList<ForumGroup>();

        int i;
        for (i = 0; i < forumList.size(); i++) {
            Forum f = forumList.get(i);
            if (f.getType().equals("group")) {
                ForumGroup group = new ForumGroup(f);
                groups.add(group);
                // The map stores each group's position in groups, keyed by fid. A repeated group
                // fid overwrites the earlier entry, so children go to the later group.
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

        return groups;
    }

    /**
     * Applies the same grouping to a JSON array of forums. It returns null, not an empty list,
     * when the text parses to null or to no forums.
     */
    public static List<ForumGroup> parseForumGroupListFromJSON(final String JsonStr) {
        List<Forum> _forums = JSON.parseArray(JsonStr, Forum.class);
        List<ForumGroup> groups = null;
        if (_forums != null && _forums.size() > 0) {
            HashMap<Integer, Integer> groupfidhash = new HashMap<>();
            groups = new ArrayList<ForumGroup>();
            int i;
            for (i = 0; i < _forums.size(); i++) {
                Forum f = _forums.get(i);
                if (f.getType().equals("group")) {
                    ForumGroup group = new ForumGroup(f);
                    groups.add(group);
                    int index = groups.size()-1;
                    groupfidhash.put(new Integer(f.getFid()), new Integer(index));
                }
            }

            for (i = 0; i < _forums.size(); i++) {
                Forum f = _forums.get(i);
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
