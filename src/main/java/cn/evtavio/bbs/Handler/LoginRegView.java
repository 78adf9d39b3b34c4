/*
 * Login form view that inflates one of two layouts by API level, collects user name, password and
 * an optional security question with its answer, and calls Api.getToken. On success it stores the
 * token, fetches the user profile, stores that too, and only then reports success through the
 * listener. Any failure in either request shows an alert and calls onLoginFailed. The back control
 * hides the view and tells the listener, which must be set before these events for the host to
 * hear of them.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Token;
import cn.evtavio.bbs.core.models.UserProfile;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class LoginRegView extends LinearLayout {

    private EditText inputUser,inputPassword;
    private Button loginButton;
    private RelativeLayout btnBack;
    /**
     * Parsed from the last successful getToken response and handed to onLoginSucess once the
     * profile has been saved.
     */
    private Token token;
    private Spinner safeQuestionSpinner;
    private LinearLayout safeAnswerBox;
    private EditText safeAnswer;
    private ArrayAdapter<String> spinerAdapter;
    /**
     * Spinner entries; an entry's position is the question index sent to the server, with position
     * 0 meaning no question.
     */
    private List<String> data_types;
    /**
     * Current spinner position, 0 when nothing or the first entry is selected.
     */
    private int seqIndex;
    /**
     * Answer text sent with seqIndex; taken from the answer box on every login, even when seqIndex
     * is 0.
     */
    private String seqString;
    private IPluginLoginRegListener listener;

    public LoginRegView(Context context, AttributeSet attr) {
        super(context, attr);
        // KITKAT (API 19) and later use the _v19 layout; both layouts must define every id looked
        // up in initView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LayoutInflater.from(context).inflate(R.layout.login_reg_view_v19, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.login_reg_view, this);
        }
        // initView must run first, since initEvent attaches listeners to the views it finds.
        initView();
        initEvent();
    }

    public void initView() {
        inputUser = (EditText) findViewById(R.id.loginview_input_user);
        inputPassword = (EditText) findViewById(R.id.loginview_input_pwd);
        loginButton = (Button) findViewById(R.id.loginview_btn_login);
        btnBack = (RelativeLayout) findViewById(R.id.plugin_loginref_tophead_left);
        safeQuestionSpinner = (Spinner) findViewById(R.id.loginview_spinner);
        safeAnswerBox = (LinearLayout) findViewById(R.id.safe_answer_box);
        safeAnswer = (EditText) findViewById(R.id.loginview_input_safeAnswer);

        // Entry order fixes the indexes 0 to 7 sent as seqIndex, so reordering or inserting
        // entries changes what the server receives for each question.
        data_types = new ArrayList<String>();
        data_types.add("无安全问题");
        data_types.add("母亲的名字");
        data_types.add("爷爷的名字");
        data_types.add("父亲出生的城市");
        data_types.add("您其中一位老师的名字");
        data_types.add("您个人计算机的型号");
        data_types.add("您最喜欢的餐馆名字");
        data_types.add("驾驶执照最后四位数字");

        spinerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, data_types);
        spinerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        safeQuestionSpinner.setAdapter(spinerAdapter);
    }

    public void initEvent() {
        safeQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 hides the answer box and drops its focus; any other position shows it
                // and moves focus to it.
                if (i == 0) {
                    safeAnswerBox.setVisibility(View.GONE);
                    safeAnswer.clearFocus();
                } else {
                    safeAnswerBox.setVisibility(View.VISIBLE);
                    safeAnswer.requestFocus();
                }
                seqIndex = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                safeAnswerBox.setVisibility(View.GONE);
                // Nothing selected is treated like the no-question entry.
                seqIndex = 0;
            }
        });

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view hides itself before notifying; LoginReg responds by finishing.
                setVisibility(GONE);
                if (listener != null) {
                    listener.afterCloseLoginRegPlugin();
                }
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // compareTo("") returns 0 only for the empty string, so a field holding only
                // spaces passes this check.
                if (0 == inputUser.getText().toString().compareTo("") || 0 == inputPassword.getText().toString().compareTo("")) {
                    Util.alert(getContext(), getResources().getString(R.string.alert_userpwd_cannotbeempty));
                    return;
                }

                // An answer is demanded only when a question other than position 0 is chosen.
                if (seqIndex > 0 && 0 == safeAnswer.getText().toString().compareTo("")) {
                    Util.alert(getContext(), "请填写您的安全问题");
                    return;
                }

                seqString = safeAnswer.getText().toString();
                String userName = inputUser.getText().toString();
                String userPwd = inputPassword.getText().toString();
                Api.getToken(userName, userPwd, seqIndex, seqString, new AjaxCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        token = JSON.parseObject(o.toString(), Token.class);
                        // The stored token is cleared and rewritten from the response before the
                        // profile request starts.
                        DB.clearToken(getContext());
                        DB.saveToken(getContext(), token);
                        getProfile(token);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // A failure reported with errorNo 200 shows no alert and does not call the
                        // listener.
                        if (errorNo != 200) {
                            Util.alert(getContext(), getResources().getString(R.string.alert_login_failed));
                            if (null != listener) {
                                listener.onLoginFailed();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Second login step; on success it alerts and passes the token field, not tk, to
     * onLoginSucess, which from the login button are the same object.
     */
    public void getProfile(Token tk) {
        Api.getUserProfile(tk.getAccess_token(), tk.getUid(), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                UserProfile profile = JSON.parseObject(o.toString(), UserProfile.class);
                DB.clearProfile(getContext());
                DB.saveProfile(getContext(), profile);
                Util.alert(getContext(), getResources().getString(R.string.alert_login_success));
                if (null != listener) {
                    listener.onLoginSucess(token);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A failed profile fetch is reported as a failed login even though the new token
                // is already stored.
                Util.alert(getContext(), getResources().getString(R.string.alert_login_failed));
                if (null != listener) {
                    listener.onLoginFailed();
                }
            }
        });
    }

    public IPluginLoginRegListener getListener() {
        return listener;
    }

    public void setListener(IPluginLoginRegListener listener) {
        this.listener = listener;
    }

    public RelativeLayout getBtnBack() {
        return btnBack;
    }

    public void setBtnBack(RelativeLayout btnBack) {
        this.btnBack = btnBack;
    }
}
