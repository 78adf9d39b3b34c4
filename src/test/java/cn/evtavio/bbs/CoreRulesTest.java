package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the lists rest on: how long ago a time was, and how forums fall under their groups. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void dateDiffSaysHowLongAgo() {
        int now = Util.getTimeStamp();
        assertEquals("刚刚", Util.dateDiff(now - 30));
        assertEquals("2分钟前", Util.dateDiff(now - 150));
        assertEquals("2小时前", Util.dateDiff(now - 2 * 3600 - 60));
        assertEquals("3天前", Util.dateDiff(now - 3 * 86400 - 60));
        // 2017-07-14 12:00 UTC is that day in every time zone the app meets
        assertEquals("2017-07-14", Util.dateDiff(1500033600));
    }

    @Test
    public void forumsFallUnderTheirGroupWhateverTheOrder() {
        List<ForumGroup> groups = ForumGroup.getForumGroup(Arrays.asList(
                forum(10, 1, "forum"), forum(1, 0, "group"), forum(2, 0, "group"), forum(11, 9, "forum")));
        assertEquals(2, groups.size());
        assertEquals(1, groups.get(0).getChildForums().size());
        assertEquals(10, groups.get(0).getChildForums().get(0).getFid());
        // a group with no forums has none, and a forum with no group is left out
        assertNull(groups.get(1).getChildForums());
    }

    private static Forum forum(int fid, int fup, String type) {
        Forum f = new Forum();
        f.setFid(fid);
        f.setFup(fup);
        f.setType(type);
        f.setName("f" + fid);
        return f;
    }
}
