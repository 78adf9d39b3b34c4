/*
 * Composes and submits a new forum thread, then uploads the picked images to it one at a time.
 * onCreate reads the forum id and initView loads the cached login token and the views; with no
 * token the user is sent to LoginReg, and with no usable forum ChoseForumActivity is opened.
 * initData fetches the forum's thread types into two spinners, and their selections become the
 * thread's type ids. The publish button validates the input, sets isSending and calls
 * publicThread. The server's response supplies threadId, postId and needAuth, which upload_atta
 * uses for each attachment before the screen finishes.
 */
package cn.evtavio.bbs.Handler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumType;
import cn.evtavio.bbs.core.models.MessagePublicThread;
import cn.evtavio.bbs.core.models.NewThread;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

import rx.functions.Action1;

public class FaTie extends BbsBaseActivity {

    /**
     * Request code handed to Matisse. onActivityResult matches it together with RESULT_OK to read
     * the picked image URIs.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * onActivityResult compares this with the result code, not the request code. Its branch reads
     * the new forum id from the "fid" extra.
     */
    private static final int REQUEST_CODE_CHOSE_FORUM = 201;
    /**
     * Result code set on success when the thread needs no review, carrying the result, fid, tid
     * and pid extras.
     */
    private static final int REQUEST_CODE_FATIE_SUCCESS = 300;
    private static final int REQUEST_CODE_FATIE_FAILED = 301;

    private GridView gridView;
    private AdapterPicGridReview adapter;
    private TextView forumName;
    private LinearLayout typesBox;
    private EditText threadMessage;
    private EditText threadSubject;
    private LinearLayout leftTopMenu;
    private Button publicButton;
    private Spinner spinner_1;
    private Spinner spinner_2;
    private ImageView imgCamera;
    private ImageView imgEmoji;
    private ImageView imgAt;

    /**
     * A value of 0 means no forum was passed, and onCreate then asks for one.
     */
    private int forumId;
    private Forum forum;
    /**
     * threadId and postId come from the create-thread response and address every attachment upload
     * in upload_atta.
     */
    private int threadId;
    private int postId;

    private List<ForumType> forumTypes1;
    private List<ForumType> forumTypes2;
    /**
     * Labels shown by the spinners. Index 0 holds a placeholder, so label i matches forumTypes1 or
     * forumTypes2 entry i - 1.
     */
    private List<String> data_types1;
    private List<String> data_types2;
    private ForumType selectedType1;
    private ForumType selectedType2;
    private ArrayAdapter<String> adapter1;
    private ArrayAdapter<String> adapter2;

    private Token token;

    /**
     * Set before a create request. It is cleared when the request fails, when no images follow, or
     * after the last image upload; while it is true, the publish button only shows a warning.
     */
    private Boolean isSending = false;
    /**
     * Copied from the response. A value of 1 makes the screen finish without a result, after
     * showing the needs-review message.
     */
    private int needAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_fa_tie_v19);
        } else {
            setContentView(R.layout.activity_fa_tie);
        }
        Intent intent = getIntent();
        // The extra key here is "forumid"; a missing key yields 0.
        forumId = intent.getExtras().getInt("forumid");
        forum = DB.getForum(this, forumId);
        // initView also loads the token, so it must run before the token check below.
        initView();
        // 没有登录凭据时先去登录，本页关闭
        if (token == null) {
            startActivity(new Intent(this, LoginReg.class));
            finish();
            return;
        }
        // initData needs the type lists and typesBox that initView created.
        initEvent();
        initData();
        //如果未指定版块，则要求选择版块
        if (forumId == 0 || forum == null) {
            Util.debug("call step1: 调用 chose forum 回调");
            step1_chose_forum();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<Uri> selected = Matisse.obtainResult(data);
            // Each non-null URI is appended to the preview grid, and the grid is refreshed once
            // after the loop.
            if (selected != null && selected.size() != 0) {
                for (int i=0; i<selected.size(); i++) {
                    Uri u = selected.get(i);
                    if (u != null) {
                        adapter.addUri(u);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // Returns so that an image-pick result never reaches the forum switch below.
            return;
        }
        switch (resultCode) {
            case REQUEST_CODE_CHOSE_FORUM:
                //提取forumId
                forumId = data.getExtras().getInt("fid");
                //更新forum
                forum = DB.getForum(this, forumId);
                // An id not found in the local database leaves the label unchanged and loads no
                // types.
                if (forum != null) {
                    Util.debug("选定了栏目 " + forumId + " " + forum.getName());
                    forumName.setText("版块：" + forum.getName());
                    // Reloads the thread types for the newly chosen forum, replacing the spinner
                    // contents.
                    initData();
                }
                break;
        }
    }

    /**
     * STEP1: 选定栏目
     */
    public void step1_chose_forum () {
        Intent intent = new Intent(this, ChoseForumActivity.class);
        // Started with request code 1. The chosen forum comes back through the result-code switch
        // in onActivityResult.
        startActivityForResult(intent, 1);
    }

    public void initView() {
        // Views are looked up only when a cached token exists; without one onCreate opens the
        // login screen instead and goes no further.
        token = DB.getTokenFromCache(this);
        if (token != null) {
            forumName = (TextView) findViewById(R.id.public_thread_forum_name);
            if (forum != null) {
                forumName.setText("版块：" + forum.getName());
            }
            typesBox = (LinearLayout) findViewById(R.id.thread_types_box);
            leftTopMenu = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);
            imgCamera = (ImageView) findViewById(R.id.thread_public_btn_camera);
            imgEmoji = (ImageView) findViewById(R.id.thread_public_btn_emoji);
            imgAt = (ImageView) findViewById(R.id.thread_public_btn_at);
            //emoji and @ buttons are hidden
            imgEmoji.setVisibility(View.INVISIBLE);
            imgAt.setVisibility(View.INVISIBLE);
            publicButton = (Button) findViewById(R.id.thread_public_btn_public);
            threadMessage = (EditText) findViewById(R.id.public_thread_message);
            threadSubject = (EditText) findViewById(R.id.public_thread_subject);

            //attachements init
            gridView = (GridView) findViewById(R.id.pic_review_grid);
            // The grid adapter owns the picked-image list, and later code reads it back through
            // getUriList.
            List<Uri> _iniUris = new ArrayList<>();
            adapter = new AdapterPicGridReview(this, _iniUris);
            gridView.setAdapter(adapter);

            //sepnner init
            forumTypes1 = new ArrayList<>();
            forumTypes2 = new ArrayList<>();
            data_types1 = new ArrayList<>();
            data_types2 = new ArrayList<>();

            spinner_1 = (Spinner) findViewById(R.id.thread_type1);
            spinner_2 = (Spinner) findViewById(R.id.thread_type2);
        }
    }

    public void initEvent() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Tapping an image toggles its close icon. The icon's click listener then removes
                // the item at position i, captured from this tap.
                ImageView _closer = (ImageView) view.findViewById(R.id.review_pic_close);
                if (_closer.getVisibility() == View.VISIBLE) {
                    _closer.setVisibility(View.GONE);
                } else {
                    _closer.setVisibility(View.VISIBLE);
                }
                _closer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Errors from delItem are printed and swallowed, so a bad index does
                            // not crash the screen.
                            adapter.delItem(i);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });


        leftTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only after READ_EXTERNAL_STORAGE is granted; a refusal does
                // nothing.
                RxPermissions.getInstance(FaTie.this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            // Each pick allows at most five JPEG or PNG images. Results arrive in
                            // onActivityResult under REQUEST_CODE_CHOOSE and are appended to those
                            // already in the grid.
                            Matisse.from(FaTie.this)
                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                                    .countable(true)
                                    .maxSelectable(5)
                                    .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .forResult(REQUEST_CODE_CHOOSE);
                        }
                    }
                });
            }
        });

        publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty subject, empty message, then a send already in
                // progress. The first failing check shows its message and stops. A subject of
                // spaces passes, since only the exact empty string is rejected.
                if (threadSubject.getText().toString().equals("")) {
                    Util.alert(FaTie.this, getResources().getString(R.string.please_enter_thread_title));
                    threadSubject.requestFocus();
                } else if (threadMessage.getText().toString().equals("")) {
                    Util.alert(FaTie.this, getResources().getString(R.string.please_enter_thread_content));
                    threadMessage.requestFocus();
                } else if (isSending) {
                    Util.alert(FaTie.this, getResources().getString(R.string.donot_repeat_public_thread));
                } else {
                    // The flag is set before the request, so repeated taps are refused until a
                    // callback clears it.
                    setSending(true);
                    Util.alert(FaTie.this, getResources().getString(R.string.start_public_thread));
                    NewThread newThread = new NewThread();
                    newThread.setFid(forumId);
                    newThread.setAuthor(token.getUser());
                    // The token's uid is parsed with Integer.valueOf, so a non-numeric uid throws
                    // NumberFormatException here.
                    newThread.setAuthorid(Integer.valueOf(token.getUid()));
                    newThread.setSubject(threadSubject.getText().toString());
                    newThread.setMessage(threadMessage.getText().toString());
                    newThread.setDate(Util.getTimeStamp());
                    // Type ids are set only when a real spinner entry was chosen; the placeholder
                    // leaves them unset.
                    if (selectedType1 != null) newThread.setTypeid(selectedType1.getTypeid());
                    if (selectedType2 != null) newThread.setTypeid2(selectedType2.getTypeid());
                    publicThread(newThread);
                }
            }
        });
    }

    public void publicThread(NewThread newThread) {
        Api.CreateThread(token.getAccess_token(), newThread, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                //提交数据成功，此时可能在验证中
                Util.debug("fatie ok => " + o.toString());
                // The response yields tid, pid and needauth, which are stored in fields for the
                // upload chain.
                MessagePublicThread msg = JSON.parseObject(o.toString(), MessagePublicThread.class);
                threadId = msg.getTid();
                postId = msg.getPid();
                needAuth = msg.getNeedauth();
                // With no images, the flow ends here: sending is cleared and the screen finishes.
                // A success result is set only when needAuth is not 1.
                if (adapter.getUriList() == null || adapter.getUriList().size() <= 0) {
                    //如果图片列表为空，则进行成功弹窗并返回上一级
                    setSending(false);
                    if (needAuth == 1) {
                        Util.alert(FaTie.this, getResources().getString(R.string.public_thread_needauth));
                        finish();
                    } else {
                        Util.alert(FaTie.this, getResources().getString(R.string.public_thread_sucessed));
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("result", 1);
                        bundle.putInt("fid", forumId);
                        bundle.putInt("tid", threadId);
                        bundle.putInt("pid", postId);
                        intent.putExtras(bundle);
                        setResult(REQUEST_CODE_FATIE_SUCCESS, intent);
                        finish();
                    }
                } else {
                    //进入图片的上传，由于存在先后顺序，因此使用递归进行
                    Util.alert(FaTie.this, getResources().getString(R.string.ready_upload_attachments));
                    // Starts the upload chain at index 0; each upload's callback starts the next
                    // index.
                    upload_atta(0);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug("fatie error => " + errorNo + ":" + strMsg);
                // Clearing the flag lets the user press publish again after any failure.
                setSending(false);
                // Codes 401 and 404 get their own messages; any other code shows the generic
                // failure.
                switch (errorNo) {
                    case 401: Util.alert(FaTie.this, getResources().getString(R.string.public_thread_now_in_auth));
                        break;
                    case 404: Util.alert(FaTie.this, getResources().getString(R.string.public_bannded_message));
                        break;
                    default: Util.alert(FaTie.this, getResources().getString(R.string.public_thread_failed));
                        break;
                }
            }
        });
    }

    /**
     * Uploads the image at index, then recurses from its callback, so uploads run strictly one
     * after another. With three images, indexes 0, 1 and 2 upload in turn; index 3 is not below
     * size 3, so the screen finishes as in the no-image branch of publicThread. A failed upload is
     * marked FAILED and the chain still moves on, so one bad image does not stop the rest.
     * isSending stays true for the whole chain.
     */
    private void upload_atta(final int index) {
        if (adapter.getUriList() != null && adapter.getUriList().size() > 0) {
            // Past the last image, the same finish logic runs as in the no-image path of
            // publicThread.
            if (index >= adapter.getUriList().size()) {
                setSending(false);
                if (needAuth == 1) {
                    Util.alert(FaTie.this, getResources().getString(R.string.public_thread_needauth));
                    finish();
                } else {
                    Util.alert(FaTie.this, getResources().getString(R.string.public_thread_sucessed));
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("result", 1);
                    bundle.putInt("fid", forumId);
                    bundle.putInt("tid", threadId);
                    bundle.putInt("pid", postId);
                    intent.putExtras(bundle);
                    setResult(REQUEST_CODE_FATIE_SUCCESS, intent);
                    finish();
                }
            } else {
                final Uri uri = adapter.getUriList().get(index);
                // The upload sends the URI returned by Util.yasuoPic, not the picked one.
                Uri dUri = Util.yasuoPic(this, uri);
                Api.UploadThreadAttachment(this, token.getAccess_token(), token.getUid(), forumId, threadId, postId,
                        dUri, new AjaxCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        // Marks the preview cell as uploaded before moving on to the next image.
                        adapter.setStatus(index, AdapterPicGridReview.IMAGE_SHOW_STATUS_OK);
                        adapter.notifyDataSetChanged();
                        upload_atta(index + 1);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        switch (errorNo) {
                            // Code 413 shows a size message; other codes show the generic upload
                            // failure.
                            case 413:
                                Util.alert(FaTie.this, getResources().getString(R.string.upload_attachemnts_outof_range));
                                break;
                            default:
                                Util.alert(FaTie.this, getResources().getString(R.string.upload_attachments_failed));
                                break;
                        }
                        adapter.setStatus(index, AdapterPicGridReview.IMAGE_SHOW_STATUS_FAILED);
                        adapter.notifyDataSetChanged();
                        upload_atta(index + 1);
                    }
                });
            }
        }
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // The second argument is passed as 0, as it stands.
        Api.getForumType(forumId, 0, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // All four lists are cleared first, so types from a previously chosen forum do not
                // linger.
                forumTypes1.clear();
                forumTypes2.clear();
                data_types1.clear();
                data_types2.clear();
                List<ForumType> forumTypes = JSON.parseArray(o.toString(), ForumType.class);
                if (forumTypes != null && forumTypes.size() > 0) {
                    typesBox.setVisibility(View.VISIBLE);
                    //如果有主题分类，则展示spinner
                    data_types1.add("--主题1--");
                    data_types2.add("--主题2--");
                    for (int i = 0; i < forumTypes.size(); i++) {
                        ForumType _ft = forumTypes.get(i);
                        //输出主题json内容
                        Util.debug(JSON.toJSONString(_ft));
                        // A types value of 1 goes to the first spinner and 2 to the second; any
                        // other value is skipped. For example, [A(1), B(2), C(1)] gives labels
                        // placeholder, A, C for the first spinner and placeholder, B for the
                        // second.
                        if (_ft.getTypes() == 1) {
                            forumTypes1.add(_ft);
                            data_types1.add(_ft.getName());
                        } else if (_ft.getTypes() == 2){
                            forumTypes2.add(_ft);
                            data_types2.add(_ft.getName());
                        }
                    }
                    updateSpinner();
                } else {
                    // With no types, the whole box is hidden and both selections stay as they
                    // were.
                    typesBox.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    public void updateSpinner() {
        // New adapters are built on each call, so the spinners show the label lists that initData
        // has just rebuilt.
        adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_types1);
        adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_types2);

        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_1.setAdapter(adapter1);
        spinner_2.setAdapter(adapter2);

        spinner_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder. Any other position i maps to forumTypes1 entry i
                // - 1, so position 2 in the example above picks C.
                if (i == 0) {
                    selectedType1 = null;
                } else {
                    selectedType1 = forumTypes1.get(i - 1);
                    Util.debug(selectedType1.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    selectedType2 = null;
                } else {
                    selectedType2 = forumTypes2.get(i - 1);
                    Util.debug(selectedType2.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clears the second type when this spinner loses its selection. The first
                // spinner's handler leaves selectedType1 alone in that case.
                selectedType2 = null;
            }
        });
    }

    public Boolean getSending() {
        return isSending;
    }

    /**
     * The publish flow changes isSending only through this setter.
     */
    public void setSending(Boolean sending) {
        isSending = sending;
    }
}
