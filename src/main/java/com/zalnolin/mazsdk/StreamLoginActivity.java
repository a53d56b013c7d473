/*
 * Signs the user in to the stream, by e-mail and password or through a Facebook or Twitter helper.
 * Views are found by tag in a layout that is resolved by name. Every path ends in RestHelper.login
 * with a LoginCallback that remembers the network used. Success stores the account in StreamData
 * and closes the screen; failure leaves it open with a message.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs in to the stream by e-mail and password, or with Facebook or Twitter, and keeps the
 * account in StreamData.
 */
public class StreamLoginActivity extends Activity {

    private EditText mEmail;
    private EditText mPassword;
    private TextView mMessage;

    /**
     * Starts the screen from the given activity; the screen finishes itself after a successful
     * login.
     */
    public static void createAndShow(Activity activity) {
        activity.startActivity(new Intent(activity, StreamLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_login"));
        setTitle(StreamUtils.getInstance().getStringFromKey("mazsdk_login"));
        // Views are found by tag on the decor view, so the layout must carry these exact tag
        // strings.
        View root = getWindow().getDecorView();
        mEmail = (EditText) root.findViewWithTag("mazsdk_login_email");
        mPassword = (EditText) root.findViewWithTag("mazsdk_login_password");
        mMessage = (TextView) root.findViewWithTag("mazsdk_login_message");

        root.findViewWithTag("mazsdk_login_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed but the password is sent as typed. If either is empty, the
                // method stops here with a message and sends no request.
                String email = mEmail.getText().toString().trim();
                String password = mPassword.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    mMessage.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_login_empty_fields"));
                    return;
                }
                RestHelper.getInstance().login(StreamData.LoginNetworkType.EMAIL, email, password, new LoginCallback(StreamData.LoginNetworkType.EMAIL));
            }
        });
        root.findViewWithTag("mazsdk_login_facebook").setOnClickListener(new NetworkLogin(StreamData.LoginNetworkType.FACEBOOK));
        root.findViewWithTag("mazsdk_login_twitter").setOnClickListener(new NetworkLogin(StreamData.LoginNetworkType.TWITTER));
    }

    /**
     * Signs in to the network, then to the stream with the network's account.
     */
    private class NetworkLogin implements View.OnClickListener {
        private final StreamData.LoginNetworkType mNetwork;

        NetworkLogin(StreamData.LoginNetworkType network) {
            mNetwork = network;
        }

        @Override
        public void onClick(View v) {
            // Any network other than FACEBOOK gets the Twitter helper.
            final NetworkHelper helper = (mNetwork == StreamData.LoginNetworkType.FACEBOOK)
                    ? FacebookHelper.getInstance(StreamLoginActivity.this) : TwitterHelper.getInstance(StreamLoginActivity.this);
            // The stream login runs only when the helper calls back. It uses the helper's user
            // name with a null password, which RestHelper leaves out of the body for non-e-mail
            // networks.
            helper.doAuthentication(StreamLoginActivity.this, new Callable<Void>() {
                @Override
                public Void call() {
                    RestHelper.getInstance().login(mNetwork, helper.getUserName(), null, new LoginCallback(mNetwork));
                    return null;
                }
            });
        }
    }

    /**
     * Retrofit delivers these results on the main thread, so they can update the message view and
     * finish the activity.
     */
    private class LoginCallback implements Callback<Map<String, Object>> {
        private final StreamData.LoginNetworkType mNetwork;

        LoginCallback(StreamData.LoginNetworkType network) {
            mNetwork = network;
        }

        @Override
        public void success(Map<String, Object> account, Response response) {
            // The name and e-mail come from the server's answer, not from the fields the user
            // typed. They are stored under the network this callback was created for.
            StreamData.getInstance().setUser((String) account.get("user_name"), (String) account.get("email"), mNetwork);
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            mMessage.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_login_failed"));
        }
    }
}
