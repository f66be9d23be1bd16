/*
 * Signs a user in, either with the e-mail and password typed into the form or with a Facebook
 * access token, and also sends a forgotten-password link and checks an invite code. Each button
 * handler starts an ApiTask. The task builds a client from the endpoint kept in the "auth"
 * preferences and runs one call off the UI thread. Back on the UI thread it shows the server's
 * message for a LoginError, a generic connection message for any other exception, or else hands
 * the result to onSuccess. A successful LoginTask stores token and slug in the same preferences,
 * then opens MainActivity and finishes this screen.
 */
package net.quavirio.android.frontend;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import net.quavirio.android.R;
import net.quavirio.android.api.QuavirioClient;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	/**
	 * Takes the result of the Facebook login
	 */
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The callback has to be registered before loginFacebook runs. On success only the token
		// string goes to LoginTask, so LoginTask takes its single-argument Facebook path.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				new LoginTask().execute(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				showMessage(getString(R.string.facebook_cancel));
			}

			@Override
			public void onError(FacebookException error) {
				showMessage(error.getMessage());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the Facebook callbacks registered in onCreate never fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private String text(int id) {
		// Throws ClassCastException if the id is not an EditText in this layout. An empty field
		// yields an empty string, not null.
		return ((EditText) findViewById(id)).getText().toString();
	}

	private void showMessage(String message) {
		// The null listener means the dismiss button only closes the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(R.string.dismiss), null).show();
	}

	public void login(View view) {
		// Two arguments select the password login in LoginTask.call.
		new LoginTask().execute(text(R.id.email), text(R.id.password));
	}

	public void loginFacebook(View view) {
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
	}

	public void forgot(View view) {
		new ApiTask<Boolean>() {
			protected Boolean call(QuavirioClient client, String... args) throws Exception {
				return client.sendForgotLink(args[0]);
			}

			protected void onSuccess(Boolean sent) {
				showMessage(getString(R.string.forgot_sent));
			}
		}.execute(text(R.id.email));
	}

	public void inviteCheck(View view) {
		new ApiTask<Boolean>() {
			protected Boolean call(QuavirioClient client, String... args) throws Exception {
				return client.inviteCheck(args[0], args[1]);
			}

			protected void onSuccess(Boolean valid) {
				showMessage(getString(R.string.invite_valid));
			}
		}.execute(text(R.id.firstname), text(R.id.invite_code));
	}

	/**
	 * Runs one API call off the UI thread; a LoginError shows the server's message
	 */
	public abstract class ApiTask<T> extends AsyncTask<String, String, T> {
		/**
		 * Set on the background thread and read in onPostExecute. While it stays null, the result
		 * goes to onSuccess, even when that result is null.
		 */
		protected Exception exception;

		protected abstract T call(QuavirioClient client, String... args) throws Exception;

		protected abstract void onSuccess(T result);

		protected T doInBackground(String... args) {
			try {
				// If no endpoint is stored, the client is built with null.
				SharedPreferences authdata = getSharedPreferences("auth", MODE_PRIVATE);
				return call(new QuavirioClient(authdata.getString("endpoint", null)), args);
			} catch (Exception e) {
				exception = e;
			}
			// Reached only after an exception, which onPostExecute checks before it looks at the
			// result.
			return null;
		}

		protected void onPostExecute(T result) {
			// LoginError is tested before the general non-null case so that refusals show the
			// server's text instead of the connection message.
			if (exception instanceof QuavirioClient.LoginError) {
				showMessage(exception.getMessage());
			} else if (exception != null) {
				showMessage(getString(R.string.err_connection));
			} else {
				onSuccess(result);
			}
		}
	}

	/**
	 * Logs in with e-mail and password, or with a Facebook access token alone
	 */
	public class LoginTask extends ApiTask<JSONObject> {
		protected JSONObject call(QuavirioClient client, String... args) throws Exception {
			// The argument count chooses the path: one argument is the Facebook token passed by
			// the callback, two are the e-mail and password passed by login.
			return args.length == 1 ? client.acquireTokenFacebook(args[0]) : client.acquireToken(args[0], args[1]);
		}

		protected void onSuccess(JSONObject login) {
			// MainActivity and MainFragment read the login information from here
			getSharedPreferences("auth", MODE_PRIVATE).edit()
				.putString("token", login.optString("token"))
				.putString("slug", login.optString("slug"))
				.commit();
			// commit() writes synchronously, so token and slug are stored before MainActivity
			// starts. finish() keeps Back from returning to the login form.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
	}
}
