/*
 * Shares the app's link on Facebook through one shared helper instance. init must run first with
 * the host Activity. It creates the CallbackManager, registers a login callback that retries
 * sharing after login succeeds, and builds the ShareDialog wired to shareCallback. The host
 * forwards activity results to onActivityResult so the SDK can deliver those callbacks.
 * openShareDialog first requests publish permission when a token exists without it; otherwise it
 * goes straight to share(), which prefers the native dialog and falls back to ShareApi.
 */
package ru.ellenor.caloriecounter.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.Session;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.utils.Utils;

public class FacebookHelper {

    private static FacebookHelper mInstance;
    private Activity mParentActivity;
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;
    private String mText;
    // Set by the SDK-3 screen SocialMwFragmentFacebook, which nothing opens; no session opens here.
    private static Session.StatusCallback mSessionListener;

    private static final String PERMISSION = "publish_actions";

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the state init sets.
     */
    public static FacebookHelper instance() {
        if (mInstance == null) {
            mInstance = new FacebookHelper();
        }
        return mInstance;
    }

    public static void setSessionListener(Session.StatusCallback listener) {
        mSessionListener = listener;
    }

    public CallbackManager callbackManager() {
        return mCallbackManager;
    }

    /**
     * Must run before openShareDialog or onActivityResult, since both use fields that are set only
     * here.
     */
    public void init(Activity activity) {
        mCallbackManager = CallbackManager.Factory.create();

        mParentActivity = activity;

        LoginManager.getInstance().registerCallback(instance().callbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After a login that asked for publish permission succeeds, the pending share is
                // retried.
                share();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(mParentActivity, mParentActivity.getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
            }
        });

        mShareDialog = new ShareDialog(mParentActivity);
        mShareDialog.registerCallback(instance().callbackManager(), shareCallback);
    }

    /**
     * Forwarding here is what makes the login and share callbacks registered in init fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when a current token exists and its permissions list publish_actions.
     */
    private boolean hasPublishPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PERMISSION);
    }

    public void openShareDialog(String text) {
        mText = text;

        // With a token but no publish permission, a login requesting it starts, and the login
        // callback in init calls share() on success. Without any token, share() runs directly.
        if (AccessToken.getCurrentAccessToken() != null) {
                if (hasPublishPermission()) {
                    share();
                } else {
                    LoginManager.getInstance().logInWithPublishPermissions(mParentActivity, Arrays.asList(PERMISSION));
                }
        } else {
            share();
        }
    }

    private void share() {
        Profile p = Profile.getCurrentProfile();

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(mParentActivity.getString(R.string.program_url)))
                .build();
        // Tries the native ShareDialog first, then ShareApi only when a profile and publish
        // permission both exist, and otherwise shows an error toast.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            mShareDialog.show(content);
        } else if (p != null && hasPublishPermission()) {
            ShareApi.share(content, shareCallback);
        } else {
            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.social_text_error), Toast.LENGTH_LONG).show();
        }
    }

    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.social_text_error), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Utils.trackScreen(mParentActivity, "SocialFacebookShare");

            Toast.makeText(mParentActivity, R.string.social_text_completed, Toast.LENGTH_SHORT).show();
            // The Facebook sharing bonus is granted only when checkBonuses returns 0 for it,
            // called with 4 * 86400 = 345600 and a daily interval.
            if (Bonus.checkBonuses(Bonus.FOR_SHARING_FACEBOOK, 4 * 86400, Bonus.INTERVAL_DAY) == 0) {
                BonusDialog.addBonus(mParentActivity, Bonus.FOR_SHARING_FACEBOOK);
            }
        }

    };
}
