/*
 * Static helpers used across the app: logging and toasts, relative time text, avatar URLs, the
 * app's single private settings file, version lookup, APK install, resolving and shrinking picked
 * images, stripping tags, and filtering forums by the viewer's group. The only state kept between
 * calls is the settings file, which BBSConfig also reads and writes through getSetting and
 * getSettingEditor.
 */
package cn.evtavio.bbs.core.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Util {

    /**
     * Name of the one SharedPreferences file that holds all app settings.
     */
    private static String settingName = "bbs_setting";

    // 游客的用户组
    private static int guestGroupId = 7;

    // 压缩后图片的最长边
    private static int maxPicSide = 1280;

    public static void debug(String msg) {
        Log.d("BBS", msg);
    }

    public static void jsdebug(String msg) {
        Log.d("BBS-JS", msg);
    }

    public static void alert(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // 多久以前
    public static String dateDiff(int dateline) {
        // Counts elapsed seconds. A dateline in the future gives a negative diff and so reads as
        // the first, "just now" case.
        long diff = System.currentTimeMillis() / 1000 - dateline;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            return (diff / 60) + "分钟前";
        } else if (diff < 86400) {
            // Integer division truncates: 5400 seconds (90 minutes) gives 1 hour.
            return (diff / 3600) + "小时前";
        } else if (diff < 30 * 86400) {
            return (diff / 86400) + "天前";
        }
        // Past 30 days (2,592,000 seconds) the calendar date is shown instead. The 1000L makes the
        // multiplication long, because seconds times 1000 overflows an int.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateline * 1000L));
    }

    public static int getTimeStamp() {
        // Seconds since the epoch as an int, the same unit dateDiff expects.
        return (int) (System.currentTimeMillis() / 1000);
    }

    // size: small|middle|big
    public static String getAvator(String uid, String size) {
        return Api.staticHost + "/uc_server/avatar.php?uid=" + uid + "&size=" + size;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static SharedPreferences getSetting(Context context) {
        return context.getSharedPreferences(settingName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSettingEditor(Context context) {
        return getSetting(context).edit();
    }

    // 标记没有设置之前都算第一次访问
    public static boolean isFirstAccessApp(Context context) {
        // The key defaults to false, so this stays true until setFirstAccessFlag has stored true.
        return !getSetting(context).getBoolean("first_access", false);
    }

    public static void setFirstAccessFlag(Context context) {
        getSettingEditor(context).putBoolean("first_access", true).commit();
    }

    public static PackageInfo getVersionInfo(Context context) {
        try {
            // Returns null only if the package manager cannot find the app's own package, so
            // callers must handle null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 打开安装程序
    public static void installApk(Context context, String dir, String fileName) {
        File file = new File(dir, fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N on, file URIs cannot be handed to other apps, so a FileProvider content
        // URI is used. Its authority, the package name plus .fileprovider, must match the provider
        // declared for the app.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer. The read grant lets
        // the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    // file: 直接取路径, content: 查询 _data 列
    public static String getRealFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme is treated as a bare file path.
        if (scheme == null || scheme.equals("file")) {
            return uri.getPath();
        }
        String path = null;
        if (scheme.equals("content")) {
            // Only the DATA column is asked for. A scheme other than file or content, an empty
            // result or a missing column all leave path null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    // 压缩图片到缓存目录，失败时返回原图
    public static Uri yasuoPic(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int side = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            // Doubles the sample size until the longest side fits maxPicSide. For example, a
            // 4000×3000 photo goes 1 → 2 (2000) → 4 (1000) and is decoded at about 1000×750.
            while (side / sample > maxPicSide) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A failed decode returns the original URI, as does any exception below.
            if (bitmap == null) {
                return uri;
            }

            // Writes the copy to a new temp file in the cache directory at JPEG quality 80. The
            // bitmap is then recycled because only the file is returned.
            File file = File.createTempFile("yasuo", ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            bitmap.recycle();
            return Uri.fromFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return uri;
        }
    }

    // 去掉html标签
    public static String StripHT(String html) {
        if (html == null) {
            return "";
        }
        // Removes everything from a < to the next > and leaves entities as they are, so "<p> Hi
        // &amp; bye </p>" becomes "Hi &amp; bye".
        return html.replaceAll("<[^>]*>", "").trim();
    }

    // 用户可以浏览的版块，没有登录算游客
    public static List<Forum> getAllowedForum(List<Forum> forums, UserProfile profile) {
        List<Forum> res = new ArrayList<>();
        if (forums == null) {
            return res;
        }
        // A null profile means the user is not logged in, so the guest group is used.
        int groupid = (profile == null) ? guestGroupId : profile.getGroupid();
        for (Forum f : forums) {
            List<Integer> perm = f.getViewPermGroupList();
            // An empty permission list opens the forum to every group. The input order is kept.
            if (perm.isEmpty() || perm.contains(groupid)) {
                res.add(f);
            }
        }
        return res;
    }
}
