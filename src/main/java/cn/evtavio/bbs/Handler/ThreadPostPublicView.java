/*
 * A reply composer for a forum thread: the inflated layout holds a text box, an image picker
 * button, a quote box and an image preview grid, and it sends a reply through Api.replayThread. A
 * tap on publish checks the isSending guard and the text, then builds a ForumPost from the token,
 * forumId, threadId and title. When the reply succeeds, selected images are uploaded one at a time
 * by upload_atta, and only then is the listener told. Callers must set refActivity before the
 * camera is tapped. They must also give the quote fields non-null values, through setMessage or
 * clearPublicStatus, before publish, because publish calls equals on them.
 */
package cn.evtavio.bbs.Handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Attachment;
import cn.evtavio.bbs.core.models.ForumPost;
import cn.evtavio.bbs.core.models.MessageReplayThread;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

import rx.functions.Action1;

public class ThreadPostPublicView extends FrameLayout {

    /**
     * The code handed to Matisse.forResult; the hosting activity gets the picked images back under
     * this code in its own result handling.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;

    private ImageView imgCamera;
    private ImageView imgEmoji;
    private ImageView imgAt;
    private TextView textView;
    private Button publicButton;
    private EditText postCont;
    private LinearLayout picReviewBox;
    private LinearLayout quoteBox;
    private TextView postSubject;
    private TextView quoteInfo;
    private GridView gridView;
    /**
     * The adapter's Uri list decides which images get uploaded, and the adapter also holds each
     * image's OK or FAILED status shown in the grid.
     */
    private AdapterPicGridReview adapter;
    private int forumId;
    private int threadId;
    private String title;
    private String quoterAuthor;
    private String quoterMessage;
    private int quoterPostId;
    private Token token;
    private ForumPost newPost;
    /**
     * Filled by the upload callbacks only for uploads that succeed, in index order, and set on
     * newPost once the whole chain has run.
     */
    private List<Attachment> attachments;
    /**
     * Set from replyResult.getNeedauth(), where 1 gives true and any other value gives false, and
     * passed on to the listener.
     */
    private Boolean isNeedAuth;

    /**
     * Needed by RxPermissions and Matisse in the camera handler; it is never set internally, so
     * setRefActivity must come first.
     */
    private Activity refActivity;
    /**
     * Kept as a field because the reply callback fills it and the last step of upload_atta reads
     * it later.
     */
    private MessageReplayThread replyResult;
    private IPluginPostPublicListener listener;

    public Boolean getSending() {
        return isSending;
    }

    public void setSending(Boolean sending) {
        isSending = sending;
    }

    /**
     * True from the moment publish sends until the listener is told of success or failure, so a
     * second tap in between only shows a warning.
     */
    private Boolean isSending = false;

    public ThreadPostPublicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view first, and initView must run before initEvent
        // because initEvent adds listeners to the views initView looks up.
        LayoutInflater.from(context).inflate(R.layout.thread_post_public_view, this);
        initView();
        initEvent();
    }


    /**
     * The token comes from the DB cache only if none was set, and the grid starts with an empty
     * Uri list.
     */
    public void initView(){
        if(token==null) {
            token = DB.getTokenFromCache(getContext());
        }
        this.imgCamera = (ImageView)this.findViewById(R.id.thread_public_btn_camera);
        this.imgEmoji = (ImageView)this.findViewById(R.id.thread_public_btn_emoji);
        this.imgAt = (ImageView)this.findViewById(R.id.thread_public_btn_at);
        // INVISIBLE rather than GONE, so these buttons keep their space in the toolbar.
        imgEmoji.setVisibility(View.INVISIBLE);
        imgAt.setVisibility(View.INVISIBLE);
        this.publicButton = (Button)this.findViewById(R.id.thread_public_btn_public);
        this.postCont = (EditText) this.findViewById(R.id.postCont);
        this.picReviewBox = (LinearLayout)this.findViewById(R.id.pic_review_box); //图片预览盒子
        this.quoteInfo =  (TextView)this.findViewById(R.id.quoteinfo) ; //引用消息显示
        this.quoteBox =  (LinearLayout)this.findViewById(R.id.quoteinfoBox) ; //引用消息显示盒子
        this.postSubject = (TextView) this.findViewById(R.id.post_subject); //标题
        this.gridView = (GridView) this.findViewById(R.id.pic_review_grid); //图片显示格子列表
        List<Uri> _iniUris = new ArrayList<>();
        // Created once here; clearImageSelectCache clears this list instead of replacing it.
        attachments = new ArrayList<>();
        adapter = new AdapterPicGridReview(getContext(),_iniUris);
        gridView.setAdapter(adapter);
    }

    public void initEvent(){
        this.imgCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Action1 gets true only when read storage is granted; without it the picker
                // never opens and only a debug line is written.
                RxPermissions.getInstance(getRefActivity()).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean){
                            // Lets the user pick up to 5 JPEG or PNG images, with the picks
                            // returned to refActivity under REQUEST_CODE_CHOOSE.
                            Matisse.from(getRefActivity())
                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                                    .countable(true)
                                    .maxSelectable(5)
                                    .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .forResult(REQUEST_CODE_CHOOSE);
                        }else {
                            Util.debug("获取权限失败");
                        }
                    }
                });
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Each tap flips the cell's close icon between visible and gone, and sets a fresh
                // click listener that captures this tap's position.
                ImageView _closer = (ImageView) view.findViewById(R.id.review_pic_close);
                if(_closer.getVisibility() == View.VISIBLE){
                    _closer.setVisibility(View.GONE);
                }else{
                    _closer.setVisibility(View.VISIBLE);
                }
                _closer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Exceptions from delItem are caught and printed, so a bad position
                            // does not crash the view.
                            adapter.delItem(position);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        this.publicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sending check comes before the empty-text check, so a tap during a send
                // never moves focus to the text box.
                if (isSending) {
                    Util.alert(getContext(),"正在发送回复中，请勿重复点击");
                } else if (postCont.getText().toString().equals("")) {
                    Util.alert(getContext(), "请先填写您的回复内容");
                    postCont.requestFocus();
                } else {

                    //1:token ready
                    if (token==null) token = DB.getTokenFromCache(getContext());

                    // Set before the network call, so taps made while the request is in flight are
                    // refused.
                    setSending(true);
                    Util.alert(getContext(),"回复发送中...");
                    newPost = new ForumPost();
                    newPost.setSubject(title);
                    newPost.setMessage(postCont.getText().toString());
                    // token.getUid() must be a numeric string, since Integer.valueOf parses it for
                    // both authorid and uid.
                    newPost.setAuthorid(Integer.valueOf(token.getUid()));
                    newPost.setAuthor(token.getUser());
                    newPost.setFid(forumId);
                    newPost.setTid(threadId);
                    newPost.setUid(Integer.valueOf(token.getUid()));
                    // One empty Attachment is added for each selected image, so the reply request
                    // carries the image count. On success these are dropped and later replaced by
                    // the uploaded attachments.
                    if (adapter.getUriList() != null && adapter.getUriList().size() > 0) {
                        for (int i = 0; i < adapter.getUriList().size(); i++) {
                            Attachment _a = new Attachment();
                            newPost.addAttachment(_a);
                        }
                    }
                    //nail quoteInfo
                    HashMap<String, String> _qInfo = null;
                    // Quote data is sent only when all three fields are set; for example, author
                    // "a", message "b" and postId 0 send null.
                    if (!quoterAuthor.equals("") && !quoterMessage.equals("") && quoterPostId != 0) {
                        _qInfo = new HashMap<>();
                        _qInfo.put("author", quoterAuthor);
                        _qInfo.put("message", quoterMessage);
                        _qInfo.put("postid", String.valueOf(quoterPostId));
                    }

                    Api.replayThread(token.getAccess_token(), newPost, _qInfo, new AjaxCallBack(){
                        @Override
                        public void onSuccess(Object o) {
                            super.onSuccess(o);
                            // The reply's pid and dateline are copied onto newPost because each
                            // attachment upload is tied to that pid.
                            replyResult = JSON.parseObject(o.toString(),MessageReplayThread.class);
                            Util.debug(JSON.toJSONString(replyResult));
                            newPost.setPid(replyResult.getPid());
                            newPost.setDateline(replyResult.getDateline());
                            if(adapter.getUriList() != null && adapter.getUriList().size() > 0){
                                // The placeholders are removed and the chain starts at index 0;
                                // the listener is told at the end of upload_atta, not here.
                                newPost.setAttachments(null);
                                Util.alert(getContext(),"开始上传附件");
                                upload_atta(0);
                                //上传附件回调后执行回调
                            }else {
                                if(listener != null){
                                    // The quote map is built before clearPublicStatus resets the
                                    // quote fields; in the other order it would always be null.
                                    HashMap<String, String> _qInfo = null;
                                    if (!quoterAuthor.equals("") && !quoterMessage.equals("") && quoterPostId != 0) {
                                        _qInfo = new HashMap<>();
                                        _qInfo.put("author", quoterAuthor);
                                        _qInfo.put("message", quoterMessage);
                                        _qInfo.put("postid", String.valueOf(quoterPostId));
                                    }
                                    // The soft keyboard is hidden before the text is cleared and
                                    // the listener is told.
                                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(postCont.getWindowToken(), 0);
                                    clearPublicStatus();
                                    setSending(false);
                                    isNeedAuth = (replyResult.getNeedauth()==1)?true:false;
                                    listener.afterReplayPostSucess(newPost,_qInfo,isNeedAuth);
                                }
                            }

                        }
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            // Only the sending flag is reset on failure, so the text, quote and
                            // images stay for a retry.
                            setSending(false);
                            if(listener != null){
                                listener.afterReplayPostFailed(errorNo,strMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads run one after another through recursion: each upload callback calls
     * upload_atta(index+1) whether it succeeded or failed. With 3 images, indexes 0, 1 and 2
     * upload and index 3 finishes. If the adapter list is empty, nothing happens at all, and the
     * sending flag stays true.
     */
    public void upload_atta(final int index){
        if(adapter.getUriList() != null && adapter.getUriList().size()>0){
            if(index >=adapter.getUriList().size() ){
                // This is the end of the chain; the quote map is built here before
                // clearPublicStatus wipes the fields it reads.
                HashMap<String, String>  _qInfo = null;
                if (!quoterAuthor.equals("") && !quoterMessage.equals("") && quoterPostId != 0) {
                    _qInfo = new HashMap<>();
                    _qInfo.put("author",quoterAuthor);
                    _qInfo.put("message",quoterMessage);
                    _qInfo.put("postid",String.valueOf(quoterPostId));
                }
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(postCont.getWindowToken(), 0);
                clearPublicStatus();
                // Only images that uploaded are in attachments; the failed ones are marked FAILED
                // in the grid and left out.
                newPost.setAttachments(attachments);
                setSending(false);
                isNeedAuth = (replyResult.getNeedauth()==1)?true:false;
                listener.afterReplayPostSucess(newPost,_qInfo,isNeedAuth);
            }else {
                Uri uri = adapter.getUriList().get(index);
                // The Uri returned by Util.yasuoPic is the one uploaded, not the original picked
                // Uri.
                Uri dUri=Util.yasuoPic(getContext(), uri);
                // The upload uses the pid that the reply response gave newPost, so it must not run
                // before onSuccess has set it.
                Api.UploadThreadAttachment(getContext(),token.getAccess_token(),token.getUid(),forumId,threadId,newPost.getPid(),dUri,new AjaxCallBack(){
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        Attachment attachment = JSON.parseObject(o.toString(),Attachment.class);
                        attachments.add(attachment);
                        adapter.setStatus(index, AdapterPicGridReview.IMAGE_SHOW_STATUS_OK);
                        adapter.notifyDataSetChanged();
                        upload_atta(index+1);
                    }
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // A failed upload does not stop the chain; only this image's status turns
                        // FAILED.
                        adapter.setStatus(index, AdapterPicGridReview.IMAGE_SHOW_STATUS_FAILED);
                        adapter.notifyDataSetChanged();
                        upload_atta(index+1);
                    }
                });
            }
        }
    }

    /**
     * 获取回复引用内容
     * @param postId
     * @param qAuthor
     * @param qMessage
     * @return
     */
    public String quoteWrap(int postId,String qAuthor,String qMessage){
        // Builds a BBCode quote block whose link points at the quoted post. For example, postId 12
        // with threadId 34 gives pid=12&ptid=34 in the url, followed by the grey author name and
        // then the message.
        return "[quote][size=2][url=forum.php?mod=redirect&goto=findpost&pid="+postId+"&ptid="+threadId+"][color=#999999]"+qAuthor+"[/color][/url][/size]"+qMessage+"[/quote]";
    };

    /**
     * 添加一张图片
     * @param uri
     */
    public void addReviewPic(Uri uri){
        // notifyDataSetChanged is needed so the grid redraws with the added image.
        adapter.addUri(uri);
        adapter.notifyDataSetChanged();
    }

    /**
     * 添加多张图片
     * @param uriList
     */
    public void addReviewPics(List<Uri> uriList){
        // Adds to the current list, unlike setReviewsPics, which replaces it.
        adapter.addUriList(uriList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 借用内部adapter实现更新图片预览的工作
     * @param uriList
     */
    public void setReviewsPics(List<Uri> uriList){
        // Replaces the whole preview list, so earlier picks are dropped from both the grid and the
        // upload.
        adapter.setUriList(uriList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置消息内容
     * @param qPostid
     * @param qAuthor
     * @param qMessage
     */
    public void setMessage(int qPostid,String qAuthor,String qMessage){
        // If either the author or the message is empty, all quote state is reset to empty and 0
        // and the box is hidden. Otherwise all three are stored and the author and message are
        // shown joined with no separator.
        if (qAuthor.equals("") || qMessage.equals("")) {
            setQuoterPostId(0);
            setQuoterMessage("");
            setQuoterAuthor("");
            quoteInfo.setText("");
            quoteBox.setVisibility(View.GONE);
        } else {
            setQuoterMessage(qMessage);
            setQuoterAuthor(qAuthor);
            setQuoterPostId(qPostid);
            quoteInfo.setText(qAuthor + qMessage);
            quoteBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题
     * @param title
     */
    public void setSubject(String title){
        // The title is kept so that publish can use it as the new post's subject.
        this.title = title;
        postSubject.setText(title);
    }

    /**
     * Resets to empty strings and 0 rather than null, so the equals checks at the next publish
     * still work. It does not hide quoteBox or clear the images.
     */
    public void clearPublicStatus(){
        postCont.setText("");
        setQuoterPostId(0);
        setQuoterAuthor("");
        setQuoterMessage("");
    }

    /**
     * Drops newPost, the uploaded attachments and the grid items. Since upload_atta reads newPost,
     * this belongs after the upload chain has finished.
     */
    public void clearImageSelectCache(){
        newPost =null;
        attachments.clear();
        adapter.clearAllItem();
        adapter.notifyDataSetChanged();
    }

    public EditText getPostCont() {
        return postCont;
    }

    /**
     * The publish handler reads this field at tap time, so after a replacement it reads the new
     * EditText.
     */
    public void setPostCont(EditText postCont) {
        this.postCont = postCont;
    }

    public ImageView getImgCamera() {
        return imgCamera;
    }

    /**
     * The click listener stays on the view found in initView; replacing the field does not move
     * it.
     */
    public void setImgCamera(ImageView imgCamera) {
        this.imgCamera = imgCamera;
    }

    public ImageView getImgEmoji() {
        return imgEmoji;
    }

    public void setImgEmoji(ImageView imgEmoji) {
        this.imgEmoji = imgEmoji;
    }

    public ImageView getImgAt() {
        return imgAt;
    }

    public void setImgAt(ImageView imgAt) {
        this.imgAt = imgAt;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public Button getPublicButton() {
        return publicButton;
    }

    public void setPublicButton(Button publicButton) {
        this.publicButton = publicButton;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public IPluginPostPublicListener getListener() {
        return listener;
    }

    /**
     * With no listener, a reply without images still clears the form and resets the flag, but
     * nobody is told.
     */
    public void setListener(IPluginPostPublicListener listener) {
        this.listener = listener;
    }

    public Activity getRefActivity() {
        return refActivity;
    }

    public void setRefActivity(Activity refActivity) {
        this.refActivity = refActivity;
    }

    public String getQuoterAuthor() {
        return quoterAuthor;
    }

    public void setQuoterAuthor(String quoterAuthor) {
        this.quoterAuthor = quoterAuthor;
    }

    public String getQuoterMessage() {
        return quoterMessage;
    }

    public void setQuoterMessage(String quoterMessage) {
        this.quoterMessage = quoterMessage;
    }

    public int getQuoterPostId() {
        return quoterPostId;
    }

    public void setQuoterPostId(int quoterPostId) {
        this.quoterPostId = quoterPostId;
    }

    public Token getToken() {
        return token;
    }

    /**
     * A token set here is used as is; publish loads one from the cache only when this is null.
     */
    public void setToken(Token token) {
        this.token = token;
    }
}
