/*
 * Confirmation dialog for switching to another account. getInstance builds it for the given
 * activity, onCreate inflates the layout and picks the tip text from the stored Facebook binding
 * flag, and dismiss clears the static instance so the next getInstance builds a fresh one.
 * Confirming wipes the saved credentials and binding flag, starts LoginSDKActivity for a result
 * and closes both this dialog and the binding dialog.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obriBex.sdk.LoginSDKActivity;
import com.obriBex.sdk.R;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.ResourceUtils;
import com.obriBex.sdk.f.SharePrefs;

/**
 * 切换账号页面
 *
 */
public final class ChangeAccountDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Reset to null by dismiss, so a later getInstance with another activity builds a new dialog
	 * bound to that activity.
	 */
	private static ChangeAccountDialog instance = null;
	private Activity activity = null;
	private final String logTag = Constants.logTag;

	/** 本地存储是否已经绑定facebook */
	private String fbBind;
	private Button closeButton;
	/** "转到"按钮 ，"取消"按钮*/
	private Button goButton, cancelButton;
	/** 切换账户提示文字 */
	private TextView tipText;

	private ChangeAccountDialog(Activity activity) {
		super(activity, ResourceUtils.getStyleId(activity,
				"sdkOverseaDialogStyle"));
		this.activity = activity;
	}

	public static ChangeAccountDialog getInstance(Activity activity) {
		if (instance == null) {
			instance = new ChangeAccountDialog(activity);
			instance.setCanceledOnTouchOutside(false);
		}
		return instance;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Defaults to an empty string when nothing is stored, so an unbound account keeps the
		// layout's default tip.
		fbBind = (String) SharePrefs.get(activity, "fbBind", "");
		View view = LayoutInflater.from(getContext()).inflate(
				ResourceUtils.getLayoutId(getContext(), "sdk_change_account"),
				null);
		this.setContentView(
				view,
				new ViewGroup.LayoutParams(ResourceUtils.getDimenPixelSize(getContext(),
						"layout_dialog_width"), ResourceUtils
						.getDimenPixelSize(getContext(),
								"layout_login_main_dialog_height")));
		// Views are found by tag, and onClick compares the same tags to tell the buttons apart.
		goButton = (Button) view.findViewWithTag("btn_account_go");
		goButton.setOnClickListener(this);
		cancelButton = (Button) view.findViewWithTag("btn_account_cancel");
		cancelButton.setOnClickListener(this);
		closeButton = (Button) view.findViewWithTag("btn_tip_close");
		closeButton.setOnClickListener(this);
		tipText = (TextView) view.findViewWithTag("tv_account_str");
		//如果账户已经绑定facebook显示切换账户文字介绍
		if (fbBind.equals("1")) {
			tipText.setText(R.string.sdk_account_tips2);
		}

	}

	@Override
	public final void onClick(View v) {
		if (v.getTag().equals("btn_account_go")) {
			//清空登录信息，跳到登录页面让其登录新的账号
			SharePrefs.remove(activity, "userName");
			SharePrefs.remove(activity, "userPassword");
			SharePrefs.remove(activity, "loginToken");
			SharePrefs.remove(activity, "loginUid");
			SharePrefs.remove(activity, "facebookToken");
			SharePrefs.remove(activity, "facebookId");
			SharePrefs.remove(activity, "fbBind");
			Intent intent = new Intent(activity, LoginSDKActivity.class);
			activity.startActivityForResult(intent, 999);
			ChangeAccountDialog.this.dismiss();
			// getInstance creates a binding dialog if none exists before dismissing it; dismissing
			// either dialog clears its singleton.
			FbBindDialog.getInstance(activity).dismiss();
		} else if (v.getTag().equals("btn_account_cancel")
				|| v.getTag().equals("btn_tip_close")) {
			ChangeAccountDialog.this.dismiss();
		}

	}


	@Override
	public final void dismiss() {
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}
}
