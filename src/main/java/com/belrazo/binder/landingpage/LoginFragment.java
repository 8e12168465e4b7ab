/*
 * Concrete login form that signs in through a two-step partner HTTP flow instead of the base auth
 * call. attemptLogin checks both fields, shows loading, and then either posts the login event
 * directly (user state already set) or sends a GET tagged "LOGIN" with the URL-encoded
 * credentials. HttpManager callbacks carry that tag back. A LOGIN response whose JSON code is
 * LOGIN_SUCCESS stores the org logo and POSTs the SAML response to startSSO, tagged "SSO_LOGIN".
 * The redirect from that POST supplies c_user and token cookies, which loginManager verifies. A
 * failure at either step dismisses progress and posts a LoginFailedRunnable through the handler.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.preference.AppPreferences;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends AbstractLoginFragment implements HttpCallback {
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Created in onCreate and nulled in onDestroy. The request paths check it for null, so late
     * callbacks after destroy send no follow-up request.
     */
    private HttpManager loginRequest;
    /**
     * Bound to the looper of the thread that constructs the fragment. Result runnables are posted
     * through it rather than run inside the HTTP callbacks.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the bus here and unregistered in onDestroy.
        BusHolder.getInstance().register(this);
        loginRequest = new HttpManager();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

    }

    @Override
    protected void initExtraViews(View rootView) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
        loginRequest = null;
    }

    @Override
    protected void attemptLogin() {
        // Unlike the base class, this version only hides the keyboard and does not disable
        // LoginHelper.
        UiUtils.hideSoftKeyboard(getHostActivity(), emailEdit);

        String emailStr = emailEdit.getText().toString();
        boolean isVaild = !TextUtils.isEmpty(emailStr);
        if (!isVaild) {
            emailEdit.requestFocus();
            return;
        } else {
            String passwordStr = passwordEdit.getText().toString();
            isVaild = !TextUtils.isEmpty(passwordStr);
            if (!isVaild) {
                passwordEdit.requestFocus();
                return;
            }
        }

        String passwordStr = passwordEdit.getText().toString();
        ProgressHud.showLoading(getHostActivity());
        // When user state is already set, no request is sent; the type-1 login event is posted
        // while the loading indicator stays up.
        if (BinderApplicationDelegate.isUserStateSet()) {
            super.postLoginEvent();
        } else {
            if (loginRequest != null) {
                try {
                    String url = String.format("%s/api/login?email=%s&password=%s&CLIENT_SECRET=YOUR_CLIENT_SECRET", ServerConfig.partnerUrl("https://sso.example"),
                            URLEncoder.encode(emailStr, "UTF-8"), URLEncoder.encode(passwordStr, "UTF-8"));
                    Log.d(TAG, "onLoginTapped(), sending login request");
                    // The "LOGIN" tag comes back as ctx in every callback and marks this as the
                    // first step.
                    loginRequest.get(url, null, this, "LOGIN");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch only
                    // logs; the loading indicator would remain shown.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onProgress(HttpManager httpMgr, Object ctx, String urlString, long contentLength, long totallength) {
    }

    @Override
    public void onFailure(HttpManager httpMgr, Object ctx, String urlString, int errCode) {
        // Both steps fail the same way, and errCode is not consulted. Any other tag is ignored.
        String type = (String) ctx;
        if ("LOGIN".equals(type)) {
            handleLoginFailure();
        } else if ("SSO_LOGIN".equals(type)) {
            handleLoginFailure();
        }
    }

    @Override
    public void onComplete(HttpManager httpMgr, Object ctx, String urlString, int contentLength) {
    }

    @Override
    public void onSuccess(HttpManager httpMgr, Object ctx, String mediatype, int len, String url, byte[] responseBytes) {
        // Routes the response body to the handler for whichever step the tag names.
        String type = (String) ctx;
        if ("LOGIN".equals(type)) {
            handlePartnerLoginResponse(len, responseBytes);
        } else if ("SSO_LOGIN".equals(type)) {
            handleSsoLoginResponse(len, responseBytes);
        }
    }

    @Override
    public void onRedirect(HttpManager httpMgr, Object ctx, String urlString, HttpResponse response) {
        String type = (String) ctx;
        // Only redirects from the SSO_LOGIN POST are inspected.
        if ("SSO_LOGIN".equals(type)) {
            // the SSO redirect carries the session in its cookies
            Header[] headers = response.getHeaders("Set-Cookie");
            if (headers != null) {
                String token = null;
                String cUser = null;
                // Scans every element of every Set-Cookie header. A later cookie with the same
                // name overwrites an earlier value.
                for (Header h : headers) {
                    HeaderElement[] elements = h.getElements();
                    if (elements != null) {
                        for (HeaderElement elem : elements) {
                            String name = elem.getName();
                            String value = elem.getValue();
                            if ("token".equals(name)) {
                                token = value;
                            } else if ("c_user".equals(name)) {
                                cUser = value;
                            }
                        }
                    }
                }

                // Verification runs only when both cookies are non-empty and a login manager is
                // set. The verify result code reaches the handler's thread inside a
                // LoginResultRunnable.
                if (!TextUtils.isEmpty(cUser) && !TextUtils.isEmpty(token)) {
                    if (loginManager != null) {
                        int nRet = loginManager.verifyAccessToken(cUser, token);
                        handler.post(new LoginResultRunnable(this, nRet));
                    }
                }
            }
        }
    }

    private void handleSsoLoginResponse(int len, byte[] responseBytes) {
        // Does nothing once the fragment is detached or finishing. Otherwise it always dismisses
        // progress; len of 400 or more counts as failure, and any smaller value leaves completion
        // to onRedirect.
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            if (len >= 400) {
                handleLoginFailure();
            }
        }
    }

    private void handlePartnerLoginResponse(int len, byte[] responseBytes) {
        // len of 400 or more fails. A null or empty body does nothing, so progress stays shown.
        if (len >= 400) {
            handleLoginFailure();
        } else {
            if (responseBytes != null && responseBytes.length > 0) {
                try {
                    String response = new String(responseBytes, "UTF-8");
                    Log.d(TAG, "onPartnerLoginReponse(), response = " + response);

                    // A missing code field throws JSONException, which leads to failure, and so
                    // does any code other than LOGIN_SUCCESS.
                    JSONObject obj = new JSONObject(response);
                    String code = obj.getString("code");
                    Log.d(TAG, "onPartnerLoginReponse(), code = " + code);
                    if ("LOGIN_SUCCESS".equals(code)) {
                        handleLoginSuccess(obj);
                    } else {
                        handleLoginFailure();
                    }
                } catch (UnsupportedEncodingException e) {
                    // A decoding error is only logged, with no failure callback.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleLoginFailure();
                }
            }
        }
    }

    private void handleLoginSuccess(JSONObject obj) throws UnsupportedEncodingException, JSONException {
        // All four fields are required. A missing one throws JSONException, which propagates to
        // handlePartnerLoginResponse and is reported there as a failure.
        if (obj != null && !super.isDetachedOrFinishing()) {
            String saml_response = obj.getString("saml_response");
            String idpid = obj.getString("idpid");
            String partnerid = obj.getString("partnerid");
            String logo = obj.getString("org_logo");

            Log.d(TAG, "onPartnerLoginSuccess(), saml_response received");
            Log.d(TAG, "onPartnerLoginSuccess(), idpid = " + idpid);
            Log.d(TAG, "onPartnerLoginSuccess(), partnerid = " + partnerid);
            Log.d(TAG, "onPartnerLoginSuccess(), org_logo = " + logo);

            // Persists the organisation logo value under the org_logo key in AppPreferences.
            AppPreferences.putString("org_logo", logo);

            String url = String.format("%s/sp/startSSO?idpid=%s&partnerid=%s", ServerConfig.serverUrl, idpid, partnerid);
            Log.d(TAG, "onPartnerLoginSuccess(), post url: " + url);

            if (loginRequest != null) {
                // The body is form-encoded as SAMLResponse=<url-encoded value>, sent as UTF-8
                // bytes with a matching Content-Type header.
                StringBuffer data = new StringBuffer().append("SAMLResponse=").append(URLEncoder.encode(saml_response, "UTF-8"));
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                loginRequest.postBytes(url, data.toString().getBytes("UTF-8"), headers, this, "SSO_LOGIN");
            }
        }
    }

    private void handleLoginFailure() {
        // Skipped when the fragment is detached or finishing, so no UI is touched after it leaves.
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            handler.post(new LoginFailedRunnable(this));
        }
    }
}
