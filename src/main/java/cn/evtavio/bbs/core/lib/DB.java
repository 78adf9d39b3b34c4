/*
 * Keeps a local FinalDb store of tokens, forums, threads, follow relations and the user's own
 * profile, reached through one lazily created DB instance that every static helper fetches with
 * getInstance. The database name carries the app's versionCode, so each app version opens its own
 * store. Save helpers only insert rows, so replacing a table's contents depends on calling its
 * clear method first; readers that expect one row return the first match or null.
 */
package cn.evtavio.bbs.core.lib;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.FollowUser;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.Token;
import cn.evtavio.bbs.core.models.UserProfile;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DB {

	/**
	 * The constructor appends '_' and the versionCode to this base name.
	 */
	private static String dbName = "db_zsbbs";
	private FinalDb db;
	private Context context;
	/**
	 * Built on the first getInstance call and kept afterwards; later calls ignore their Context
	 * argument.
	 */
	private static DB instance;
	
	// db name has the version information now
	private DB(Context context) {
		this.context = context;
		PackageInfo info = Util.getVersionInfo(context);
		// For example, versionCode 12 gives db_zsbbs_12.
		String dbFullName = dbName +"_"+ info.versionCode;
		this.db = FinalDb.create(context, dbFullName, true);
	}
	
	public static DB getInstance(Context context){
		if (DB.instance == null) {
			DB.instance = new DB(context);
		}
		return DB.instance;
	}
	
	public static Token getTokenFromCache(Context context) {
		DB inst = DB.getInstance(context);
		List<Token> tokenList = inst.db.findAll(Token.class);
		// An empty table and a null result both mean no cached token; with several tokens saved
		// only the first found is returned, so keeping one relies on clearToken running before
		// saveToken.
		if ((tokenList == null) || (tokenList.size() == 0)) {
			return null;
		} else {
			return tokenList.get(0);
		}
	}
	
	public static void saveToken(Context context, Token token) {
		DB inst = DB.getInstance(context);
		inst.db.save(token);
	}
	
	public static void clearToken(Context context) {
		DB inst = DB.getInstance(context);
		inst.db.deleteAll(Token.class);
	}
	
	public static void saveForumList(Context context, List<Forum> forumList) {
		// Each forum is inserted as a new row; calling this twice without clearForum stores
		// duplicates.
		for(int i=0; i< forumList.size(); i++) {
			Forum f = forumList.get(i);
			DB inst = DB.getInstance(context);
			inst.db.save(f);
		}
	}
	
	public static void clearForum(Context context) {
		DB inst = DB.getInstance(context);
		inst.db.deleteAll(Forum.class);
	}
	
	// get forum by id
	public static Forum getForum(Context context, int forumid) {
        DB inst = DB.getInstance(context);
        // Only forums with status 1 are matched, so a hidden forum id returns null just like an
        // unknown one.
        List<Forum> res = inst.db.findAllByWhere(Forum.class, "status=1 and fid='"+ forumid +"'");
        if (res != null && res.size() > 0) {
            return res.get(0);
        } else {
            return null;
        }
    }
	
	// get store forum list
	public static List<Forum> getForumList(Context context) {
		DB inst = DB.getInstance(context);
		// Active forums sorted by displayorder are filtered by Util.getAllowedForum against the
		// cached profile, which is null when none was saved.
		List<Forum> res = inst.db.findAllByWhere(Forum.class, "status=1", "displayorder asc");
		UserProfile profile = DB.getProfile(context);
		return Util.getAllowedForum(res, profile);
	}
	
	public static void saveThreadList(Context context, List<BBSThread> bbsThreads) {
		for (int i=0; i<bbsThreads.size(); i++) {
			BBSThread t = bbsThreads.get(i);
			DB inst = DB.getInstance(context);
			// just save
			inst.db.save(t);
		}
	}
	
	public static void cleanThread(Context context) {
		DB inst = DB.getInstance(context);
		inst.db.deleteAll(BBSThread.class);
	}
	
	// get detail thread
	public static BBSThread getThread(Context context, int tid) {
		DB inst = DB.getInstance(context);
		List<BBSThread> res = inst.db.findAllByWhere(BBSThread.class, "tid='"+ tid +"'");
		if (res != null && res.size() > 0) {
			return res.get(0);
		} else {
			return null;
		}
	}
	
	public static void saveFollowUsers(Context context, List<FollowUser> followUsers) {
		for (int i=0; i<followUsers.size(); i++){
			FollowUser u = followUsers.get(i);
			DB inst = DB.getInstance(context);
			inst.db.save(u);
		}
	}
	
	public static void cleanFollowUsers(Context context) {
		DB inst = DB.getInstance(context);
		inst.db.deleteAll(FollowUser.class);
	}
	
	// users followed by uid
	public static List<FollowUser> getMyFollow(Context context, int uid) {
		DB inst = DB.getInstance(context);
		// uid holds the follower and followuid the followed user, as set in follow.
		List<FollowUser> res = inst.db.findAllByWhere(FollowUser.class, "uid='"+ uid +"'");
		return res;
	}
	
	// 谁关注了我
	public static List<FollowUser> getFollowMe(Context context, int myid) {
		DB inst = DB.getInstance(context);
		List<FollowUser> res = inst.db.findAllByWhere(FollowUser.class, "followuid='"+ myid +"'");
		return res;
	}
	
	// check uid follows fuid
	public static Boolean isFollow(Context context, int uid, int fuid) {
		Boolean result = false;
		List<FollowUser> res = getMyFollow(context, uid);
		if ((res == null)||(res.size() == 0)) {
			return false;
		}
		
		// The loop scans the whole list without stopping, so duplicate rows for the same fuid
		// still give true.
		for (FollowUser u : res) {
			if (u.getFollowuid() == fuid) {
				result = true;
			}
		}
		return result;
	}
	
	public static void follow(Context context, int uid, String username, int fuid, String fusername) {
		DB inst = DB.getInstance(context);
		FollowUser newFollow = new FollowUser();
		newFollow.setUid(uid);
		newFollow.setUsername(username);
		newFollow.setFollowuid(fuid);
		newFollow.setFusername(fusername);
		newFollow.setBkname("");
		// A locally added follow starts not mutual, with an empty bkname and the current
		// timestamp.
		newFollow.setMutual(0);
		newFollow.setDateline(Util.getTimeStamp());
		inst.db.save(newFollow);
	}
	
	public static void unfollow(Context context, int uid, int fuid) {
		DB inst = DB.getInstance(context);
		// Deletes every row for that pair, so duplicates left by repeated follow calls are removed
		// together.
		inst.db.deleteByWhere(FollowUser.class, "uid="+ uid +" and followuid="+ fuid);
	}
	
	// just one profile of myself
	public static void clearProfile(Context context) {
		DB inst = DB.getInstance(context);
		inst.db.deleteAll(UserProfile.class);
	}
	
	// save profile
	public static void saveProfile(Context context, UserProfile profile) {
		DB inst = DB.getInstance(context);
		inst.db.save(profile);
	}
	
	public static UserProfile getProfile(Context context) {
		DB inst = DB.getInstance(context);
		// Returns the first stored profile, or null when none is saved.
		List<UserProfile> res = inst.db.findAll(UserProfile.class);
		if (res != null && res.size() > 0) {
			return res.get(0);
		} else {
			return null;
		}
	}
	
}
