/*
 * Dialog for binding the logged-in account to Facebook, kept as a singleton that dismiss clears.
 * onCreate shows the bound or unbound state from the stored flag; the bind button starts a
 * Facebook login through LoginDialog, and the switch button opens ChangeAccountDialog.
 * bindFacebook reads the saved account and Facebook credentials from preferences, logs them as a
 * query string with tokens masked, and posts them as a form to the binding URL. The server's code
 * then decides whether the stored flag becomes "1" and the button is disabled, or a toast or
 * dialog reports the outcome.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obriBex.sdk.R;
import com.obriBex.sdk.billing.FacebookManager;
import com.obriBex.sdk.billing.ServerConfig;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.ResourceUtils;
import com.obriBex.sdk.f.SharePrefs;
import com.obriBex.sdk.f.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Facebook账户绑定页面
 */
public final class FbBindDialog extends Dialog implements View.OnClickListener {

    private static FbBindDialog instance = null;
    private Activity activity = null;
    private final String logTag = Constants.logTag;
    /**
     * Copied from ServerConfig when this dialog is constructed.
     */
    String serverUrl = ServerConfig.facebookBindingUrl;
	String deviceId = "";
	String userName = "";
	String loginToken = "";
	String loginUid = "";
	String channel = Constants.channel;
	String operator = Constants.operator;
	String facebookAccessToken = "";
	String facebookUserId = "";
    /**
     * Filled by bindFacebook; the LinkedHashMap keeps insertion order, so the logged string lists
     * fields in the order they are sent.
     */
    Map<String, String> params;
	List<String> paramKeys;
    /*绑定facebook账号*/
    private Button bindButton;
    /*Facebook图标文字说明*/
    private TextView facebookStatusText;
    private String fbBind;
    
    /**
     * Facebook账户管理类
     */
    private FacebookManager facebookManager = FacebookManager.getInstance();

    private FbBindDialog(Activity activity) {
        super(activity, ResourceUtils.getStyleId(activity, "sdkOverseaDialogStyle"));
        this.activity = activity;
    }

    public static FbBindDialog getInstance(Activity activity) {
        if (instance == null) {
            instance = new FbBindDialog(activity);
            instance.setCanceledOnTouchOutside(false);
        }
        return instance;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(
                ResourceUtils.getLayoutId(getContext(), "sdk_bind_account"), null);
        this.setContentView(view, new ViewGroup.LayoutParams(
                        ResourceUtils.getDimenPixelSize(getContext(), "layout_dialog_width"), 
                        ResourceUtils.getDimenPixelSize(getContext(), "layout_login_main_dialog_height")));
        fbBind = (String) SharePrefs.get(activity, "fbBind", "");
        //绑定facebook账号
        bindButton = (Button) view.findViewWithTag("sdk_btn_bind");
        bindButton.setOnClickListener(this);
        //绑定账号介绍
        facebookStatusText = (TextView) view.findViewWithTag("tv_bind_facebook");
        //账户切换
        view.findViewWithTag("btn_change_account").setOnClickListener(this);
        //FB绑定状态判断显示
        if(fbBind.equals("1")){
        	facebookStatusText.setText(R.string.sdk_has_bind);
        	bindButton.setBackgroundResource(R.drawable.sdk_account_hasbind_btn);
            bindButton.setEnabled(false);
        }
    }

    @Override
    public final void onClick(View v) {
    	//绑定facebook
        if (v.getTag().equals("sdk_btn_bind")) {
            // Binding goes through LoginDialog's Facebook login with the "startBindFacebook"
            // marker; bindFacebook is not called here directly.
            LoginDialog.getInstance(activity).startFacebookLogin(activity, "startBindFacebook");
            CommonUtils.log(logTag, "startBindFacebook=");
        }//切换账号
        else if (v.getTag().equals("btn_change_account")) {
        	ChangeAccountDialog.getInstance(activity).show();
        }
    }
    
    /**
     * facebook账户绑定接口
     */
	public final void bindFacebook() {
		// Every value is read from preferences at call time, so it reflects the latest login and
		// Facebook sign-in; missing entries are sent as empty strings.
		userName = (String) SharePrefs.get(activity, "userName", "");
		loginToken = (String) SharePrefs.get(activity, "loginToken", "");
		loginUid = (String) SharePrefs.get(activity, "loginUid", "");
		String facebookId = (String) SharePrefs.get(activity, "facebookId", "");
		String facebookToken = (String) SharePrefs.get(activity, "facebookToken", "");
		deviceId = CommonUtils.getDeviceId(activity);
		
		params = new LinkedHashMap<String, String>();
		params.put("operator",operator);
        params.put("channel",channel);
        params.put("uid",loginUid);
        params.put("username",userName);
        params.put("device_id",deviceId);
        params.put("fb_id",facebookId);
        params.put("fb_access_token",facebookToken);
        params.put("token",loginToken);
        paramKeys = new ArrayList<String>();
        for(String key : params.keySet()){
        	paramKeys.add(key);
        }
        // Builds key=value pairs joined by '&' with no trailing separator; for example, three keys
        // give a=1&b=2&c=3. The string is only logged, and the request below adds the fields one
        // by one.
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i<paramKeys.size(); i++){
        	String key = paramKeys.get(i);
        	// 日志中隐藏令牌
        	String value = (key.equals("token") || key.equals("fb_access_token")) ? "***" : params.get(key);
        	if(i!=paramKeys.size()-1){
        		buffer.append(key+"="+value+"&");
        	}else{
        		buffer.append(key+"="+value);
        	}
        }
        CommonUtils.log(logTag, "stringBuffer:BindFacebook===" + buffer.toString());
		RequestParams entity = new RequestParams(serverUrl);
		// Sent as a form post with the same eight fields as the logged string, but with the real
		// token values.
		entity.addHeader("Content-Type", "application/x-www-form-urlencoded");
		entity.addBodyParameter("operator", operator);
		entity.addBodyParameter("channel", channel);
		entity.addBodyParameter("uid", loginUid);
		entity.addBodyParameter("username", userName);
		entity.addBodyParameter("device_id", deviceId);
		entity.addBodyParameter("fb_id", facebookId);
		entity.addBodyParameter("fb_access_token", facebookToken);
		entity.addBodyParameter("token", loginToken);
		x.http().post(entity, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				CommonUtils.log(logTag, "ex:===" + ex.toString());
				ToastUtils.showToast(activity, R.string.sdk_user_bindFBfaile);
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String result) {
				CommonUtils.log(logTag, "result:===" + result);
				try {
					// If the body is not JSON, lacks code, or code is not an Integer, the
					// exception goes to the catch below and the bind-failure toast is shown.
					int resultCode = (Integer) new JSONObject(result).get("code");
					//绑定成功
					if (resultCode == 0) {
						// Success stores the flag and updates the views before dismissing, which
						// also clears the singleton.
						SharePrefs.put(activity, "fbBind", "1");
						facebookStatusText.setText(R.string.sdk_has_bind);
						bindButton.setBackgroundResource(R.drawable.sdk_account_hasbind_btn);
						bindButton.setEnabled(false);
						FbBindDialog.this.dismiss();
						ToastUtils.showToast(activity, R.string.sdk_FBBindSuccess);
					}
					else if (resultCode == 100103) {
						ToastUtils.showToast(activity, R.string.sdk_user_dot_exist);
					}
					//用户已经绑定FB
					else if (resultCode == 100104) {
						CommonUtils.log(logTag, "code==100104");
						// An already-bound account gets the same local state as a success, but the
						// dialog stays open and a message dialog explains it.
						SharePrefs.put(activity, "fbBind", "1");
						facebookStatusText.setText(R.string.sdk_has_bind);
						bindButton.setBackgroundResource(R.drawable.sdk_account_hasbind_btn);
						bindButton.setEnabled(false);
						CommonUtils.showDialog(activity, R.string.sdk_user_isBindFB);
					}
					//用户绑定facebook失败
					else if(resultCode == 100105){
						CommonUtils.log(logTag, "code==100105");
						ToastUtils.showToast(activity, R.string.sdk_user_bindFBfaile);
					}
					//facebook账号无效
					else if(resultCode == 100106){
						ToastUtils.showToast(activity, R.string.sdk_user_invalidFB);
						CommonUtils.log(logTag, "code==100106");
					}
					//该FB已被其他账号绑定
					else if(resultCode == 100107){
						CommonUtils.log(logTag, "code==100107");
						CommonUtils.showDialog(activity, R.string.sdk_user_FBIDHasBind);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.log(logTag, "e.printStackTrace()");
					ToastUtils.showToast(activity, R.string.sdk_user_bindFBfaile);
				}
				
			}

		});
	}

    @Override
    public final void dismiss() {
        // Clearing the static instance means the next getInstance builds a new dialog, so the
        // views and the flag read in onCreate start fresh.
        super.dismiss();
        if (instance != null) {
            instance = null;
        }
    }
}
