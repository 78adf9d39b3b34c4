/*
 * Shows a thread's posts. Position 0 is the opening post, rendered as HTML in a WebView together
 * with the thread's view and reply counts. Every other position is a plain-text reply with author
 * and relative date. The thread object is used only for those header counts, and the inflater is
 * supplied by the caller rather than built here. A new row is inflated for each call.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.ForumPost;

import java.util.List;

public class AdapterThreadPostList extends BaseAdapter {

    private List<ForumPost> postList;
    private Context context;

    /**
     * Source of the view and reply counts in the first-post header. It must be set before position
     * 0 is drawn.
     */
    private BBSThread thread;

    private LayoutInflater inflater;

    public AdapterThreadPostList(Context context, List<ForumPost> postList, BBSThread thread, LayoutInflater inflater) {
        setInflater(inflater);
        setContext(context);
        setPostList(postList);
        setThread(thread);
    }

    public List<ForumPost> getPostList() {
        return postList;
    }

    public void setPostList(List<ForumPost> postList) {
        this.postList = postList;
    }

    @Override
    public int getCount() {
        return postList.size();
    }

    @Override
    public Object getItem(int position) {
        return postList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForumPost post = postList.get(position);
        View view;
        // 第一楼显示主贴内容
        if (position == 0) {
            view = inflater.inflate(R.layout.listview_forum_post_first, parent, false);

            TextView author = (TextView) view.findViewById(R.id.post_author);
            author.setText(post.getAuthor());
            TextView views = (TextView) view.findViewById(R.id.post_views);
            // The counts come from the thread object, not from the post being displayed.
            views.setText("阅读：" + this.getThread().getViews());
            TextView commends = (TextView) view.findViewById(R.id.post_commend);
            commends.setText("评论：" + this.getThread().getReplies());

            WebView webView = (WebView) view.findViewById(R.id.threadcontent);

            WebSettings webSettings = webView.getSettings();
            // Turns on JavaScript, wide viewport with overview mode, app cache, DOM storage,
            // database and geolocation. These settings are applied each time the first row is
            // built.
            webSettings.setJavaScriptEnabled(true);
            webView.requestFocus();
            webSettings.setUseWideViewPort(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setGeolocationEnabled(true);

            // Geolocation data is kept in the app's private "database" directory, which getDir
            // creates if it does not exist.
            String dir = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setGeolocationDatabasePath(dir);
            webSettings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // The progress callback only logs the WebView's measured height through Util.debug and
            // changes nothing on screen.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    int height = view.getMeasuredHeight();
                    Util.debug("height -> " + height);
                }

            });

            // CSS注入
            String ini_css = "" +
                    "<style>\n" +
                    "@font-face {font-weight: normal;font-style: normal;}\n" +
                    "*{background:#ffffff;}\n" +
                    "html{background:#FFFFFF;margin:0;padding:0}\n" +
                    "body{background:#FFFFFF;margin:0;padding:0}\n" +
                    "img{max-width: 100%;margin:10px 0;}\n" +
                    "#art-cont{font-family:sans-serif, Arial;line-height: 1.8;font-size:17px;padding:10px;overflow:hidden;color:#333;}\n" +
                    "#art-cont p{display: block;width: 100%;margin:0;padding:0;overflow:hidden;color:#333;}\n" +
                    "#video{overflow: hidden;text-align:center;margin:15px;}\n" +
                    "#artisnone{display: block;text-align: center;padding: 40px 0;font-weight: 500;}\n" +
                    "</style>";
            // 加载HTML模板
            String show_html = "" +
                    "<!DOCTYPE html>\n" +
                    "<html lang='zh'>\n" +
                    "<head>\n" +
                    "<meta charset='utf-8'>\n" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1,maximum-scale=1,user-scalable=no'>\n" +
                    "<meta name='description' content=''>\n" +
                    "<meta name='author' content=''>\n" +
                    "<title>" + post.getSubject() + "</title>\n" +
                    ini_css +
                    "</head>\n" +
                    "<body>\n" +
                    "<div id='art-cont'>" + post.getMessage() + "</div>\n" +
                    "</body>\n" +
                    "</html>";
            // The subject and message are concatenated into the template without escaping.
            // Relative URLs in the post resolve against Api.WebViewBaseUrl.
            webView.loadDataWithBaseURL(Api.WebViewBaseUrl, show_html, "text/html", "UTF-8", null);
        } else {
            // 回复
            view = inflater.inflate(R.layout.listview_forum_post, parent, false);

            TextView author = (TextView) view.findViewById(R.id.post_author);
            author.setText("作者：" + post.getAuthor());
            TextView msg = (TextView) view.findViewById(R.id.post_message);
            // Reply text is set as plain text, so any markup in it appears literally instead of
            // being rendered.
            msg.setText(post.getMessage());
            TextView date = (TextView) view.findViewById(R.id.post_date);
            // The reply's dateline is shown as the string returned by Util.dateDiff.
            date.setText(Util.dateDiff(post.getDateline()));
        }
        return view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public BBSThread getThread() {
        return thread;
    }

    public void setThread(BBSThread thread) {
        this.thread = thread;
    }
}
