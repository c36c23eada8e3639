/*
 * Handles the server's reply to a LiveOps login request. A network exception, an unparsable body
 * or a body without a user object all end in LiveOpsUser.loginFailed with the listener. Otherwise
 * it builds a new static LiveOpsUser and keeps a separate JSON copy of the server's user. It then
 * fills in device targeting fields that are missing or stale (country, language, model, platform,
 * OS release), saves the targeting data and reports success to the listener.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.util.Locale;

import org.json.JSONObject;

class LoginResponseCallback implements ILiveOpsHTTPSCallback {
    private final ConnectionEventListener listener;

    private final Context context;

    LoginResponseCallback(ConnectionEventListener connectionEventListener, Context context) {
        this.listener = connectionEventListener;
        this.context = context;
    }

    @Override
    public void callback(String responseString, Exception excpt) {
        // A transport exception skips parsing, and the early return also skips the isOnLogin reset
        // at the end of this method.
        if (excpt != null) {
            Log.e("LiveOpsUser", new StringBuilder("Exception raised: ").append(excpt.getMessage()).toString());
            LiveOpsUser.loginFailed(this.listener);
            return;
        }
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // A response without a user object throws and lands in the outer catch, which tells the
            // listener the login failed.
            JSONObject userObj = responseObj.getJSONObject("user");
            LiveOpsUser.staticUser = new LiveOpsUser();
            LiveOpsUser.staticUser.setResponse(this.context, userObj);
            // Reparsing the text gives a JSONObject independent of userObj, holding the user as
            // the server sent it before the targeting fields below change.
            LiveOpsUser.reflectLiveopsUserOnServer = new JSONObject(userObj.toString());
            LiveOpsLogger.logging(this.context, "LiveOpsUser", new StringBuilder("login succeded: ").append(LiveOpsUser.staticUser.getString("objectId")).toString(), 2, false);
            try {
                String gp1 = Locale.getDefault().getCountry();
                // Country is rewritten when it is absent, empty or differs from the current
                // default locale, so a stored "KR" becomes "US" after the device locale changes.
                // Each change goes to shared preferences through setTargetData2SP and to
                // staticUser.
                if (!LiveOpsUser.staticUser.has("gp1") || LiveOpsUser.staticUser.getString("gp1") == null || LiveOpsUser.staticUser.getString("gp1").equals("") || !LiveOpsUser.staticUser.getString("gp1").equals(gp1)) {
                    LiveOpsUser.setTargetData2SP(this.context, "gp1", gp1);
                    LiveOpsUser.staticUser.put("gp1", gp1);
                }
                String gp4 = Locale.getDefault().getLanguage();
                if (!LiveOpsUser.staticUser.has("gp4") || LiveOpsUser.staticUser.getString("gp4") == null || LiveOpsUser.staticUser.getString("gp4").equals("") || !LiveOpsUser.staticUser.getString("gp4").equals(gp4)) {
                    LiveOpsUser.setTargetData2SP(this.context, "gp4", gp4);
                    LiveOpsUser.staticUser.put("gp4", gp4);
                }
                // Unlike country and language, the model is only filled when missing: an existing
                // value stays even if Build.MODEL differs, and an empty Build.MODEL writes
                // nothing.
                if (!LiveOpsUser.staticUser.has("gp5") || LiveOpsUser.staticUser.getString("gp5") == null || LiveOpsUser.staticUser.getString("gp5").equals("")) {
                    String modelName = "";
                    if (!(Build.MODEL == null || Build.MODEL.equalsIgnoreCase(""))) {
                        modelName = Build.MODEL;
                    }
                    if (!modelName.equals("")) {
                        LiveOpsUser.setTargetData2SP(this.context, "gp5", modelName);
                        LiveOpsUser.staticUser.put("gp5", modelName);
                    }
                }
                String gp7 = "android";
                if (!LiveOpsUser.staticUser.has("gp7") || LiveOpsUser.staticUser.getString("gp7") == null || LiveOpsUser.staticUser.getString("gp7").equals("") || !LiveOpsUser.staticUser.getString("gp7").equals(gp7)) {
                    LiveOpsUser.setTargetData2SP(this.context, "gp7", gp7);
                    LiveOpsUser.staticUser.put("gp7", gp7);
                }
                // The release gets an "a_" prefix, so release 8.1.0 is stored as "a_8.1.0". Like
                // the model, it is written only when absent.
                if (!LiveOpsUser.staticUser.has("ap10") || LiveOpsUser.staticUser.getString("ap10") == null || LiveOpsUser.staticUser.getString("ap10").equals("")) {
                    if (!(Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.equalsIgnoreCase(""))) {
                        String ap10 = new StringBuilder("a_").append(Build.VERSION.RELEASE).toString();
                        LiveOpsUser.setTargetData2SP(this.context, "ap10", ap10);
                        LiveOpsUser.staticUser.put("ap10", ap10);
                    }
                }
            } catch (Exception objError) {
                // A failure in one targeting step skips the remaining ones but still lets the
                // login count as successful.
                Log.w("LiveOps", new StringBuilder("Targeting data -Internal error: ").append(objError.getMessage()).toString());
                objError.printStackTrace();
            }
            LiveOpsUser.saveTargetData(this.context);
            LiveOpsUser.isOnLogin = false;
            // The success callback runs inside the outer try. If the listener throws, the catch
            // below logs it and calls loginFailed with the same listener.
            if (this.listener != null) {
                this.listener.onConnectionResponse(true);
            }
        } catch (Exception error) {
            Log.e("LiveOpsUser", new StringBuilder("Exception raised while set staticUser: ").append(error.getMessage()).toString());
            LiveOpsUser.loginFailed(this.listener);
        }
        // Reached on success and on parse failure, so isOnLogin is cleared whenever the response
        // got past the exception check.
        LiveOpsUser.isOnLogin = false;
    }
}
