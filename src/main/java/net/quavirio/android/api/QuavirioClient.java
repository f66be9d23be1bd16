package net.quavirio.android.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuavirioClient {

	private String endpoint;

	public String getEndpoint() {
		return endpoint;
	}

	public QuavirioClient(String endpoint) {
		// A null endpoint falls back to the default base URL, and a trailing slash is added so
		// that paths like "api/auth/forgot" can be appended directly.
		this.endpoint = endpoint != null ? endpoint : "https://api.example/";
		if (!this.endpoint.endsWith("/")) {
			this.endpoint += "/";
		}
	}

	/**
	 * API call: Login
	 *
	 * @param email Email address
	 * @param password Credential
	 *
	 * @return Login information
	 *
	 * @throws LoginError
	 */
	public JSONObject acquireToken(String email, String password) throws IOException, JSONException, LoginError {
		FormBody.Builder body = new FormBody.Builder();
		body.add("email", email);
		body.add("password", password);
		body.add("type", "android");
		JSONObject response = this.httpPost(this.endpoint + "api/auth/token_acquire", body.build());
		// Login failures come back as JSON with success false and a message, not as HTTP errors,
		// so the flag has to be checked here.
		if (!response.getBoolean("success")) {
			throw new LoginError(response.getString("message"));
		}
		return response;
	}

	/**
	 * API call: Facebook Login
	 *
	 * @param facebook_token Access token (from facebook)
	 *
	 * @return Login information
	 *
	 * @throws LoginError
	 */
	public JSONObject acquireTokenFacebook(String facebook_token) throws IOException, JSONException, LoginError {
		FormBody.Builder body = new FormBody.Builder();
		body.add("facebook_token", facebook_token);
		body.add("type", "android");
		JSONObject response = httpPost(this.endpoint + "api/auth/token_acquire", body.build());
		if (!response.getBoolean("success")) {
			throw new LoginError(response.getString("message"));
		}
		return response;
	}

	/**
	 * API call: Forgot password
	 *
	 * @param email Email address
	 *
	 * @return Successful request
	 *
	 * @throws LoginError
	 */
	public boolean sendForgotLink(String email) throws IOException, JSONException, LoginError {
		FormBody.Builder body = new FormBody.Builder();
		body.add("email", email);
		JSONObject response = this.httpPost(this.endpoint + "api/auth/forgot", body.build());
		if (!response.getBoolean("success")) {
			throw new LoginError(response.getString("message"));
		}
		return true;
	}

	/**
	 * API call: Check inviation code
	 *
	 * @param firstname First name of user
	 * @param code Invitation code
	 *
	 * @return Successful check
	 *
	 * @throws LoginError
	 */
	public boolean inviteCheck(String firstname, String code) throws IOException, JSONException, LoginError {
		FormBody.Builder body = new FormBody.Builder();
		body.add("firstname", firstname);
		body.add("code", code);
		JSONObject response = this.httpPost(this.endpoint + "api/auth/invite_check", body.build());
		if (!response.getBoolean("success")) {
			throw new LoginError(response.getString("message"));
		}
		return true;
	}

	/**
	 * API call: Logout
	 *
	 * @param token Authentication token
	 *
	 * @return Successful logout
	 */
	public boolean invalidateToken(String token) throws IOException, JSONException {
		FormBody.Builder body = new FormBody.Builder();
		body.add("token", token);
		JSONObject response = this.httpPost(this.endpoint + "api/auth/token_invalidate", body.build());
		// Unlike the other calls, a failed logout is reported as false instead of a LoginError.
		return response.getBoolean("success");
	}

	/**
	 * API call: Navigation
	 *
	 * @param token Authentication token
	 *
	 * @return Navigation entries
	 *
	 * @throws LoginError
	 */
	public JSONArray getNavigation(String token) throws IOException, JSONException, LoginError {
		// The token is concatenated into the query string as is, so characters that are special in
		// URLs reach the server unencoded.
		JSONObject response = this.httpGet(this.endpoint + "api/navigation/get?token=" + token);
		if (!response.getBoolean("success")) {
			throw new LoginError(response.getString("message"));
		}
		return response.getJSONArray("navigation");
	}

	/**
	 * HTTP: POST
	 *
	 * @param url Request URL
	 * @param body Request body
	 *
	 * @return Response body
	 *
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject httpPost(String url, RequestBody body) throws IOException, JSONException {
		Request request = new Request.Builder()
			.url(url)
			.post(body)
			.build();
		// A new OkHttpClient is built on every call, so no connection pool or cache is shared
		// between requests.
		OkHttpClient c = new OkHttpClient();
		Response response = null;

		try {
			// Blocking call: run it off the main thread, because Android rejects network I/O on
			// the UI thread.
			response = c.newCall(request).execute();
			// A non-JSON body, such as an HTML error page, makes this throw JSONException; the
			// HTTP status code is never checked.
			return new JSONObject(response.body().string());
		} finally {
			// The response stays null when execute throws, so it is only closed once it exists.
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * HTTP: GET
	 *
	 * @param url Request URL
	 *
	 * @return Response body
	 *
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject httpGet(String url) throws IOException, JSONException {
		Request request = new Request.Builder()
			.url(url)
			.build();
		OkHttpClient c = new OkHttpClient();
		Response response = null;

		try {
		  response = c.newCall(request).execute();
			return new JSONObject(response.body().string());
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	public static class LoginError extends Exception
    {
      public LoginError(String string)
      {
          super(string);
      }
    }

	/**
	 * Each line gets "\n" appended, so the result always ends with a newline unless the stream is
	 * empty. An unknown encoding falls back to the platform default charset.
	 */
	protected static String convertStreamToString(InputStream is, String encoding) throws IOException {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(is, encoding));
		} catch (UnsupportedEncodingException e) {
			reader = new BufferedReader(new InputStreamReader(is));
		}
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}
}
