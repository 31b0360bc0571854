/*
 * Starts a Google sign-in flow with the Play Services GoogleApiClient and, when the sign-in
 * activity returns, passes the account's result to a caller's callback and saves the account id
 * and ID token in shared preferences. signIn stores the activity, client and callback, then
 * launches the sign-in activity. handleSignInResult reads the returned Intent and depends on that
 * stored state, so signIn must run first on the same instance. connect and disconnect act on
 * whatever client the last signIn built.
 */
package com.obriBex.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obriBex.sdk.e.DoneCallback;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.SharePrefs;

public final  class GoogleSignInHelper {

    /**
     * Static, so every signIn call replaces the activity and client used by handleSignInResult,
     * connect and disconnect.
     */
    private static  Activity activity ;
    private static  GoogleApiClient  apiClient;
    private static GoogleSignInHelper instance = null;
    final static String logTag = Constants.logTag;
    private DoneCallback signInCallback;


    /**
     * Lazily creates the object on the first call and returns that same object afterwards, so the
     * stored callback belongs to it.
     */
    public static GoogleSignInHelper getInstance(){
        if (instance == null) {
            instance = new GoogleSignInHelper();
        }
        return instance;
    }
    /**
     * Requests email, user id and an ID token for the given web client ID. The client is built but
     * not connected here; connect does that separately.
     */
    public  final void signIn(Activity mActivity, String WEB_CLIENT_ID, DoneCallback callback){
        activity = mActivity ;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken(WEB_CLIENT_ID)
                .build();


        apiClient =  new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(new GoogleConnectionCallbacks())
                .addOnConnectionFailedListener(new GoogleConnectionFailedListener())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Stored before the intent is launched because handleSignInResult reads it once the
        // sign-in activity returns.
        this.signInCallback = callback ;
        Intent signInIntent =  Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The result comes back through the activity's onActivityResult with request code 9001,
        // and its Intent must then be passed to handleSignInResult.
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Only a successful result with a non-null account reaches the callback. A null or
     * unsuccessful result produces only the first two log lines, and the callback is not called.
     */
    public final void handleSignInResult(Intent data){
        CommonUtils.log( logTag, "handleSignInResult执行了");
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        CommonUtils.log( logTag, "handleSignInResult==result" + (result != null && result.isSuccess()));
        if(result != null ){
            if(result.isSuccess()){
                CommonUtils.log( logTag, "handleSignInResult-->success");
                GoogleSignInAccount acct = result.getSignInAccount();
                if( acct != null ){
                    String name = acct.getDisplayName();
                    String email = acct.getEmail();
                    // String.valueOf turns a missing photo Uri into the text "null" rather than
                    // throwing.
                    String headimage = String.valueOf(acct.getPhotoUrl());
                    String id = acct.getId();
                    String idToken = acct.getIdToken();


                    // onDone runs before the id and token are stored, so code inside it that reads
                    // these preference keys still sees the earlier values.
                    signInCallback.onDone();
                    SharePrefs.put(activity, "google_uid", id);
                    SharePrefs.put(activity,"google_token", idToken);

                    CommonUtils.log( logTag, "用户名是:" + name + " ,用户email是:" + email + " ,用户头像是:" + headimage
                            + " ,用户Id是:" + id );

                }else{
                    // Reached only when the result succeeded but carried no account.
                    CommonUtils.log( logTag, "failed,result is :" + result.getStatus());
                }
            }
        }

    }


    /**
     * Does nothing until signIn has built a client.
     */
    public static void  connect() {
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Skips a client that was never connected.
     */
    public static void disconnect() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }







    /**
     * Both callbacks only log, and no connection event changes state or reaches the sign-in
     * callback.
     */
    private final class GoogleConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks{

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            CommonUtils.log( logTag, "google登录-->onConnected,bundle==" + bundle );
        }

        @Override
        public void onConnectionSuspended(int i) {
            CommonUtils.log( logTag, "google登录-->onConnectionSuspended,i==" + i );
        }
    }

    private final class GoogleConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            CommonUtils.log( logTag, "google登录-->onConnectionFailed,connectionResult==" + connectionResult );
        }
    }










}
