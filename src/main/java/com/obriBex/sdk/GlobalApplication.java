/*
 * Sets up process-wide services when the app starts: it initialises the xUtils framework, then
 * configures and starts the Adjust attribution SDK from manifest meta-data. It also registers
 * lifecycle callbacks that forward each activity's resume and pause to Adjust, so Adjust's session
 * tracking follows whichever screen is in front.
 */
package com.obriBex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;

import org.xutils.x;

public class GlobalApplication extends Application {
	private final String logTag = Constants.logTag;
	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
		
		String appToken = CommonUtils.getMetaData(getApplicationContext(), "Adjust_AppToken");
		String enviroment = CommonUtils.getMetaData(getApplicationContext(), "Adjust_Enviroment");
		// Only the exact meta-data value "production" selects the production environment; other
		// strings fall back to sandbox.
		if(enviroment.equals("production")){
			enviroment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		}else{
			enviroment = AdjustConfig.ENVIRONMENT_SANDBOX;
		}
		
		AdjustConfig config = new AdjustConfig(this, appToken, enviroment);
		config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			@Override
			public void onAttributionChanged(AdjustAttribution attribution) {
			}
		});
		config.setLogLevel(LogLevel.VERBOSE);
		Adjust.onCreate(config);
		Adjust.setEnabled(true);
		registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());
	}

	/**
	 * Resumes and pauses go to Adjust, stops are only logged, and the other lifecycle events are
	 * ignored.
	 */
	private static final class AdjustActivityCallbacks implements ActivityLifecycleCallbacks {
		@Override
		public final void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}
		
		@Override
		public final void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}
		
		@Override
		public final void onActivityStopped(Activity activity) {
			CommonUtils.log(Constants.logTag, "currentactivity==="+activity);

		}
		@Override
		public final void onActivityCreated(Activity activity,
				Bundle savedInstanceState) {
		}
		
		@Override
		public final void onActivityDestroyed(Activity activity) {
		}
		
		@Override
		public final void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
			
		}
		@Override
		public final void onActivityStarted(Activity activity) {
			
		}
	}

}
