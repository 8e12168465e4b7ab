/*
 * Runs login, registration and token verification through the user session and turns the session's
 * asynchronous replies into AuthCallback events. Each request method builds a UserInfo or passes a
 * token on, hands it to the session with this object as ResponseCallback and a string tag, and
 * returns the session's int result, or an early 400 or 500 from the checks before it. onResponse
 * later chooses the branch by that tag. The HTTP callbacks handle an access token exchange:
 * onRedirect reads the token from the redirect location and either reports it or logs in with it
 * at once, while onFailure, onComplete and onSuccess report through onAccessTokenFailed. All
 * events go through one listener, which setCallback wraps and cleanup detaches.
 */
package com.belrazo.binder.board;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.ResponseDetailCode;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthService extends AuthServiceBase
implements ResponseCallback, HttpCallback {
    private static final Logger logger = LoggerFactory.getLogger(AuthService.class);

    /**
     * Handle of an HTTP token request; onFailure, onComplete and onSuccess each set it back to
     * null.
     */
    private HttpManager tokenRequest;
    private BinderManager client;
    /**
     * Adapter around the caller's AuthCallback, set by setCallback. It stays null until a non-null
     * callback is given, which is why every event below is guarded by a null check.
     */
    private AuthCallback listener;

    public AuthService(BinderManager client) {
        tokenRequest = null;
        this.client = null;
        listener = null;

        // No request is sent here. The client may be null, and in that case each request method
        // returns 500.
        this.client = client;
    }

    @Override
    public void setCallback(AuthCallback x) {
        // A null argument is ignored, so an earlier listener stays in place. Each non-null call
        // wraps the new callback in a fresh AuthCallbackAdapter.
        if (x != null) {
            listener = new AuthCallbackAdapter(x);
        }
    }

    @Override
    public void cleanup() {
        // Clears the callback held inside the adapter rather than the listener field, so the null
        // checks in the handlers below still see a listener.
        if (listener != null) {
            ((AuthCallbackAdapter)listener).setCallback((AuthCallback) null);
        }
    }

    /**
     * register with user email, first name, last name, pass word and device ID
     */
    @Override
    public int register(String email, String fname, String lname, String password, String deviceId) {
        // Email and password must be non-empty. They are checked before the client, so bad input
        // gives 400 even when there is no client; first name, last name and device ID are
        // optional.
        if ((StringUtils.isEmpty(email) == true) || (StringUtils.isEmpty(password) == true)) {
            return 400;
        }

        if (this.client == null) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        // Lowercased with a fixed English locale so the result does not depend on the device
        // locale, for example the Turkish dotted and dotless i.
        userInfoBuilder.setEmail(email.toLowerCase(Locale.ENGLISH));
        String name1 = "";
        if (StringUtils.isNotEmpty(fname) == true) {
            userInfoBuilder.setFirstName(fname);
            name1 = fname;
        }

        String name2 = "";
        if (StringUtils.isNotEmpty(lname) == true) {
            userInfoBuilder.setLastName(lname);
            name2 = lname;
        }
        // Joins whichever name parts are present and trims the space: first name "Ana" with no
        // last name gives "Ana ", which is trimmed to "Ana". With both parts absent the name is
        // empty.
        userInfoBuilder.setName( (name1 + " " + name2).trim() );

        userInfoBuilder.setPassword(password);
        if (StringUtils.isNotEmpty(deviceId) == true) {
            userInfoBuilder.setDeviceId(deviceId);
        }

        // The "REGISTER" tag routes the reply to the registration branch of onResponse. The
        // returned int is the session's result for sending the request, and the outcome arrives
        // later through the listener.
        return this.client.getUserSession().register(userInfoBuilder.build(), (ResponseCallback) this, (Object) "REGISTER");
    }

    /**
     * login with user email and pass word
     */
    @Override
    public int login(String email, String password) {
        // Unlike register, only null is rejected here; an empty email or password is still sent to
        // the session.
        if ((email == null) || (password == null)) {
            return 400;
        }

        if (this.client == null) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setEmail(email.toLowerCase(Locale.ENGLISH));
        userInfoBuilder.setPassword(password);

        // Tagged "LOGIN", so the reply is reported through onLoginSucceeded or onLoginFailed.
        return this.client.getUserSession().login(userInfoBuilder.build(), (ResponseCallback) this, (Object) "LOGIN");
    }

    /**
     * verify access token
     */
    @Override
    public int verifyAccessToken(String token, String deviceId) {
        if (this.client == null) {
            return 500;
        }

        // The reply comes back tagged "VERIFY_TOKEN" and is reported as a login result. Success
        // here is RESPONSE_CONNECTION_TOKEN_VERIFIED, not RESPONSE_SUCCESS.
        return this.client.getUserSession().loginWithToken(token, deviceId, this, "VERIFY_TOKEN");
    }


    /**
     * verify access token
     */
    public int loginWithAccessToken(String token) {
        if (this.client == null) {
            return 500;
        }

        // Uses the same "VERIFY_TOKEN" tag as verifyAccessToken, so the immediate login started
        // from onRedirect ends in onLoginSucceeded or onLoginFailed rather than onTokenReceived.
        return this.client.getUserSession().loginWithAccessToken(token, this, "VERIFY_TOKEN");
    }

    @Override
    public void onResponse(Response response, OfflineRequest oreq, Object param) {
        // A null response is dropped and no event is sent. The param is the tag given when the
        // request was sent and must be a String, or the cast throws.
        if (response != null) {
            String name = (String) param;

            if ("LOGIN".equals(name) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        this.listener.onLoginSucceeded();
                    }
                }
                else {
                    // A client-side timeout reconnects the websocket with the session key and the
                    // current token, then retries the queued requests. The failure is still
                    // reported below.
                    if (response.getCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT) {
                        if ((response.hasDetailCode() == true) && (response.getDetailCode() == ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT)) {
                            this.client.getWebsocketClient().connectAtOnce(BinderManager.getSessionKey(), this.client.getUserSession().getToken());
                            this.client.getUserSession().retryPendingRequests();
                        }
                    }
                    else if (response.getCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                        if (listener != null) {
                            this.listener.onUpgradeRequired();
                        }
                    }

                    // The detail code is reported when present, except for a client timeout, which
                    // falls back to the top-level code. So after a client timeout, onLoginFailed
                    // receives the number of RESPONSE_ERROR_TIMEOUT.
                    if ((response.hasDetailCode() == true) && (response.getDetailCode() != ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT)) {
                        if (listener != null) {
                            this.listener.onLoginFailed(response.getDetailCode().getNumber(), response.getMessage());
                        }
                    } else {
                        if (listener != null) {
                            this.listener.onLoginFailed(response.getCode().getNumber(), response.getMessage());
                        }
                    }
                }
            }
            else if ("REGISTER".equals(name) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        this.listener.onRegisterSucceeded();
                    }
                }
                else {
                    if (response.getCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT) {
                        if ((response.hasDetailCode() == true) && (response.getDetailCode() == ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT)) {
                            this.client.getWebsocketClient().connectAtOnce(BinderManager.getSessionKey(), this.client.getUserSession().getToken());
                            this.client.getUserSession().retryPendingRequests();
                        }
                    }
                    if (response.getCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                        if (listener != null) {
                            this.listener.onUpgradeRequired();
                        }
                    }

                    // Registration reports any detail code, a client timeout included. After a
                    // client timeout, onRegisterFailed therefore gets the detail code's number,
                    // not the top-level code.
                    if (response.hasDetailCode() == true) {
                        if (listener != null) {
                            this.listener.onRegisterFailed(response.getDetailCode().getNumber(), response.getMessage());
                        }
                    } else {
                        if (listener != null) {
                            this.listener.onRegisterFailed(response.getCode().getNumber(), response.getMessage());
                        }
                    }
                }
            }
            else if ("VERIFY_TOKEN".equals(name) == true) {
                // Any code other than RESPONSE_CONNECTION_TOKEN_VERIFIED takes the failure path,
                // RESPONSE_SUCCESS included.
                if (response.getCode() == ResponseCode.RESPONSE_CONNECTION_TOKEN_VERIFIED) {
                    if (listener != null) {
                        this.listener.onLoginSucceeded();
                    }
                } else {
                    if (response.getCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT) {
                        if ((response.hasDetailCode() == true) && (response.getDetailCode() == ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT)) {
                            this.client.getWebsocketClient().connectAtOnce(BinderManager.getSessionKey(), this.client.getUserSession().getToken());
                            this.client.getUserSession().retryPendingRequests();
                        }
                    }
                    else if (response.getCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                        if (listener != null) {
                            this.listener.onUpgradeRequired();
                        }
                    }

                    // Chooses the code the same way as the login branch: the detail code, unless
                    // it is a client timeout.
                    if ((response.hasDetailCode() == true) && (response.getDetailCode() != ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT)) {
                        if (listener != null) {
                            this.listener.onLoginFailed(response.getDetailCode().getNumber(), response.getMessage());
                        }
                    } else {
                        if (listener != null) {
                            this.listener.onLoginFailed(response.getCode().getNumber(), response.getMessage());
                        }
                    }
                }
            }
            else if ("READSSOOPTIONS".equals(name) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    // A success that carries no user data still counts as a failure and is
                    // reported with 500.
                    if ((response.hasData() == true) && (response.getData().hasUser() == true)) {
                        UserInfo d = response.getData().getUser();
                        // The SSO options are wrapped in a Member that has no MeetProvider
                        // attached.
                        Member s = new Member(this.client);
                        s.setLoader((MeetProvider) null);
                        s.setUser(d, "");

                        if (listener != null) {
                            this.listener.onSsoOptionsLoaded(s);
                        }
                    } else {
                        if (listener != null) {
                            this.listener.onSsoOptionsFailed(500, "read user sso options failed");
                        }
                    }
                } else {
                    // Non-success replies report the detail code when present and the top-level
                    // code otherwise.
                    if (response.hasDetailCode() == true) {
                        if (listener != null) {
                            this.listener.onSsoOptionsFailed(response.getDetailCode().getNumber(), response.getMessage());
                        }
                    } else {
                        if (listener != null) {
                            this.listener.onSsoOptionsFailed(response.getCode().getNumber(), response.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(HttpManager request, Object ctx, String url, long current, long total) {
    }

    @Override
    public void onFailure(HttpManager request, Object ctx, String url, int code) {
        // Each HTTP outcome handler drops the token request handle before reporting.
        if (tokenRequest != null) {
            tokenRequest = null;
        }

        // Passes on the HTTP status code with a fixed message.
        if (listener != null) {
            this.listener.onAccessTokenFailed(code, "failed to get access token");
        }
    }

    @Override
    public void onComplete(HttpManager request, Object ctx, String url, int code) {
        if (tokenRequest != null) {
            tokenRequest = null;
        }

        if (listener != null) {
            this.listener.onAccessTokenFailed(code, "failed to get access token");
        }
    }

    @Override
    public void onSuccess(HttpManager request, Object ctx, String url, int code, String contentType, byte[] body) {
        if (tokenRequest != null) {
            tokenRequest = null;
        }

        // An empty content type or a missing body is reported with the HTTP code. Otherwise the
        // body is parsed as a protobuf Response, and that response's own code and message are
        // passed on.
        if ((StringUtils.isEmpty(contentType) == true) || (body == null)) {
            if (listener != null) {
                this.listener.onAccessTokenFailed(code, "failed to get access token");
            }
        } else {
            try {
                Response kaakResponse = Response
                        .parseFrom(body);

                if (listener != null) {
                    this.listener.onAccessTokenFailed(kaakResponse.getCode().getNumber(), kaakResponse.getMessage());
                }
            } catch (InvalidProtocolBufferException ex) {
                // A body that cannot be parsed is logged and reported with the HTTP code instead.
                logger.error(ex.toString());

                if (listener != null) {
                    this.listener.onAccessTokenFailed(code, "failed to get access token");
                }
            }
        }
    }

    @Override
    public void onRedirect(HttpManager request, Object ctx, String location, HttpResponse response) {
        // An empty location is reported as 404, since no token can be read from it.
        if (StringUtils.isEmpty(location) == true) {
            if (listener != null) {
                this.listener.onAccessTokenFailed(404, "token not found in redirect url");
            }
        } else {
            String accessToken = "";
            String openId = "";
            String expiresIn = "";

            // expects three "key=value" parts separated by '&'
            StringTokenizer accessTokenST = new StringTokenizer(location, "&");
            // Any other count of parts leaves all three values empty. Example:
            // "access_token=abc&openid=u7&expires_in=3600" gives accessToken "abc", openId "u7"
            // and expiresIn "3600".
            if (accessTokenST.countTokens() == 3) {
                String oauthToken = accessTokenST.nextToken();
                String oauthOpenId = accessTokenST.nextToken();
                String oauthExpireIn = accessTokenST.nextToken();

                // StringTokenizer skips empty tokens, so a part with no value, such as "openid=",
                // yields a single token and keeps its empty default.
                StringTokenizer token = new StringTokenizer(oauthToken, "=");
                if (token.countTokens() == 2) {
                    // The key is discarded and parts are taken by position, not by name, so their
                    // order in the location matters.
                    token.nextToken();
                    accessToken = token.nextToken();
                }

                StringTokenizer openid = new StringTokenizer(oauthOpenId, "=");
                if (openid.countTokens() == 2) {
                    openid.nextToken();
                    openId = openid.nextToken();
                }

                StringTokenizer expirin = new StringTokenizer(oauthExpireIn, "=");
                if (expirin.countTokens() == 2) {
                    expirin.nextToken();
                    expiresIn = expirin.nextToken();
                    if (StringUtils.isEmpty(expiresIn) == true) {
                        expiresIn = "0";
                    }
                }
            }

            // Only a String context is considered; a context of any other type is handled as if
            // there were none.
            String context = null;
            if (ctx != null) {
                if (ctx instanceof String) {
                    context = (String) ctx;
                }
            }
            // With this context, the token is used to log in at once instead of being handed to
            // the listener.
            if ((context != null) && (context.equals("LoginAfterGetAccessToken") == true)){
                loginWithAccessToken(accessToken);
            } else {
                if (listener != null) {
                    // expiresIn is parsed as a decimal long, so "3600" becomes 3600L.
                    this.listener.onTokenReceived(accessToken, openId, Long.parseLong(expiresIn));
                }
            }
        }
    }
}
