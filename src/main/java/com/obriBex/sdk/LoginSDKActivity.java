/*
 * Hosts the SDK login flow. On creation it shows a non-cancelable loading dialog, checks Google
 * Play services, reads any saved uid and token from shared preferences and then requests
 * permissions. Once the permission callback fires, it either opens the login dialog for a first
 * login or logs in directly with the saved credentials. The lifecycle methods show and hide the
 * singleton LoginDialog and connect or disconnect GoogleSignInHelper, onActivityResult routes
 * Facebook and Google sign-in results to their helpers, and the back key asks for confirmation
 * before finishing and clearing the session.
 */
package com.obriBex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obriBex.sdk.billing.FacebookManager;
import com.obriBex.sdk.billing.GoogleSignInHelper;
import com.obriBex.sdk.dialog.LoginDialog;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.PermissionHelper;
import com.obriBex.sdk.f.ResourceUtils;
import com.obriBex.sdk.f.SessionUtil;
import com.obriBex.sdk.f.SharePrefs;
import com.obriBex.sdk.f.ToastUtils;

public class LoginSDKActivity extends Activity{
	private final String logTag = Constants.logTag;
	// 加载dialog
	ProgressDialog loadingDialog;
	AppEventsLogger facebookLogger;
	String loginUid;
	String loginToken;
	String pendingMessage = "";
	/** Facebook账户管理类 */
	private FacebookManager facebookManager = FacebookManager.getInstance();
	/** Google账户管理类 */
	private GoogleSignInHelper googleSignInHelper = GoogleSignInHelper.getInstance();
	/**
	 * Shared by onCreate and onRequestPermissionsResult; it depends on loginUid and loginToken
	 * having been loaded in onCreate, because an empty uid is what marks a first login.
	 */
	private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
		@Override
		public final void onGranted(int requestCode) {
			switch (requestCode) {
			case PermissionHelper.REQUEST_CODE:{
				CommonUtils.log(logTag, "loginUid=LoginSDKActivity=" + loginUid);
				if(TextUtils.isEmpty(loginUid)){
					//第一次登录显示登录dialog
					LoginDialog.getInstance(LoginSDKActivity.this).show();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}else{
					//非第一次登录直接调取登录接口
					CommonUtils.log(logTag, "自动登录");
					LoginDialog.getInstance(LoginSDKActivity.this).loginWithToken(loginUid, loginToken);
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
				
			}
			default:
				break;
			}
		}
	};
	/**
	 * Cleared in onCreate when Play services are unavailable; the flow still continues to the
	 * permission step, and only a toast warns the user.
	 */
	boolean googlePlayAvailable = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance brought to the front of an existing task finishes at once and skips the
		// SDK's setup.
		if((getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
				>0){
			finish();
		}else{
			View layout = LayoutInflater.from(getApplicationContext()).inflate(
					ResourceUtils.getLayoutId(getApplicationContext(), "sdk_login_activity"), null);
			setContentView(layout);
			String loadingMessage = getString(R.string.sdk_loading);
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(loadingMessage);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			//google play service是否可用
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(this);
	        // When the problem is user-resolvable, the system error dialog is shown over the
	        // loading dialog; in every non-success case Google is marked unavailable.
	        if(result != ConnectionResult.SUCCESS) {
	            if(googleAPI.isUserResolvableError(result)) {
	                googleAPI.getErrorDialog(this, result,
	                        2404).show();
	            }
	            googlePlayAvailable = false;
	        }
			if(!googlePlayAvailable){
				CommonUtils.log(logTag, "该设备不支持google服务");
				ToastUtils.showToast(this, R.string.sdk_not_support_googlePlay);
			}
			facebookLogger = AppEventsLogger.newLogger(this);
			loginUid = (String) SharePrefs.get(this, "loginUid", "");
			loginToken = (String) SharePrefs.get(this, "loginToken", "");
			// LoginDialog reads the Google web client id that the game hands to onLogin from here
			if (getIntent().hasExtra("googleWebId")) SharePrefs.put(this, "googleWebId", getIntent().getStringExtra("googleWebId"));

			// Kept after the preference reads because the callback chooses between first login and
			// auto-login from loginUid.
			PermissionHelper.requestPermission(this, permissionCallback);
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// The system result is passed on with the same callback used in onCreate, so both paths
		// share one handler.
		PermissionHelper.requestPermissionsResult(this, requestCode, permissions,
	            grantResults, permissionCallback);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the disconnect in onStop, so the Google helper follows the activity's
		// visible period.
		GoogleSignInHelper.connect();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Coming back to the foreground reshows the login dialog and drops the loading spinner.
		if(LoginDialog.getInstance(this) != null){
			LoginDialog.getInstance(this).show();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here and reshowing in onResume keeps the dialog from staying up while the
		// activity is not visible.
		if(LoginDialog.getInstance(this) != null){
			LoginDialog.getInstance(this).dismiss();
		}
		GoogleSignInHelper.disconnect();
		CommonUtils.log(logTag, "LoginActivity===== onStop");
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (LoginDialog.getInstance(this) != null) {
			LoginDialog.getInstance(this).dismiss();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		CommonUtils.log(logTag, "LoginActivity===== onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理facebook或google账户登录结果
		if (facebookManager != null && facebookManager.callbackManager != null) {
			facebookManager.callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == 9001){
			googleSignInHelper.handleSignInResult(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys are left alone; for back the activity stays open until the user confirms in
		// the dialog, and the method returns false for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			String message = getString(R.string.sdk_onKeyDown_message);
			String confirm = getString(R.string.sdk_confirm);
			String cancel = getString(R.string.sdk_cancel);
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(R.string.sdk_onKeyDown_title);
			dialog.setMessage(message);
			dialog.setButton(confirm, exitClickListener);
			dialog.setButton2(cancel, exitClickListener);
			dialog.show();
		}
		return false;
	}
	
	/**
	 * Shared by both dialog buttons; only the positive button acts, finishing the activity and
	 * then clearing session state and cache through SessionUtil.
	 */
	DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
				{
					LoginSDKActivity.this.finish();
					SessionUtil.clearSession();
					SessionUtil.clearCache();
					break;
				}
				default:
					break;
			}
		}
	};
}
