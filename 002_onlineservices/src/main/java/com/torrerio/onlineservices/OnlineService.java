/*
 * Drives an online content service and its single-sign-on server over HTTP: login and logout,
 * registration by email or phone, password recovery, listing, deleting, publishing and sharing the
 * user's data and services, and handing uploads and downloads to helper classes. Most public calls
 * start a background thread that takes the OnlineService class lock, so jobs run one at a time,
 * and initHttp swaps in a fresh shared DefaultHttpClient before each job. Results reach the caller
 * through callback objects, called on that worker thread. Login stores the session id in
 * SharedPreferences, and the content calls read it back as the JSESSIONID cookie, so login must
 * complete first.
 */
package com.torrerio.onlineservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrerio.data.Charset;
import com.torrerio.utils.CommonHandler;
import com.torrerio.utils.EnumServiceType;
import com.torrerio.utils.MyContentOderBy;
import com.torrerio.utils.OderType;
import com.torrerio.utils.ServiceListOderBy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Nearly all state is static and shared by every instance and every thread. The instance fields
 * hold only what the download methods need inside their callbacks.
 */
public class OnlineService {
	private static String TAG = "OnlineService";
	/**
	 * Set by DownLoadFile and read later inside the download-id callback, so a second call can
	 * change it before the first callback runs.
	 */
	private Context context;


    /**
     * Used to open the preferences and for the network check in login; login skips the network
     * check while this is null.
     */
    private static Context appContext;

    /**
     * These paths and the data name are static and are read only when the id callbacks fire, so an
     * overlapping call replaces the values an earlier call will use.
     */
    private static String downloadPath;
    private static String uploadFilePath;
    private static String uploadDataName;

    private DownLoadFile.DownLoadListener downLoadListener;
    /**
     * Static, so the latest listener passed to the static UpLoadFile overload is the one every
     * pending upload callback receives.
     */
    private static UpLoadFile.UpLoadListener upLoadListener;

	/**
	 * Overwrites the shared appContext on every construction but opens the "OLAccountManager"
	 * preferences only once, while mSharedPreferences is still null.
	 */
	public OnlineService(Context context) {
        OnlineService.appContext = context;
        if (mSharedPreferences == null) {
            mSharedPreferences = appContext.getSharedPreferences("OLAccountManager", Context.MODE_PRIVATE);
        }
    }

    /**
     * Static counterpart of the constructor. One of the two must run before any call that reads
     * mSharedPreferences, such as httpGetDefault or getDefaultJsessionidCookie.
     */
    public static void init(Context context) {
        OnlineService.appContext = context;
        if (mSharedPreferences  == null){
            mSharedPreferences = appContext.getSharedPreferences("OLAccountManager", Context.MODE_PRIVATE);
        }
    }
    /**
     * The phone-registration page is fetched from here by sendSMSVerifyCodeWithPhoneNumber, and
     * its HTML and cookie are reused by registerWithPhone.
     */
    private static String smsPageUrl = "https://sso.torrerio.com/phoneregister?service=http://www.supermapol.com";
    private static String sendSmsUrl = "https://sso.torrerio.com/phoneregister";
    private static String phoneRegisterUrl = "https://sso.torrerio.com/phoneregister?service=http://www.supermapol.com";
    /**
     * registerWithEmail GETs this page for its hidden form fields, then POSTs the filled form to
     * registerPostUrl.
     */
    private static String registerPageUrl = "https://sso.torrerio.com/register?service=http://www.supermapol.com";
    private static String registerPostUrl = "https://sso.torrerio.com/register?service=http://www.supermapol.com";
    /**
     * Login uses this one URL for both the first GET of the login form and the POST of the
     * credentials.
     */
    private static String loginUrl = "https://sso.torrerio.com/login?service=http://www.supermapol.com/shiro-cas";
    /**
     * login sets these. sendThirdRequest later replaces userName with the email from the profile
     * reply, or with "" if that reply has no email.
     */
    private static String userName = "";
    private static String password = "";
    private static String nickName = "";
    public  String getNickName() {
        return nickName;
    }
    public  String getUserName() {
        return userName;
    }
    /**
     * The single client used by every request helper. initHttp and login shut it down and replace
     * it, which also discards its cookie store.
     */
    private static DefaultHttpClient httpClient = null;
    /**
     * Preferences file holding "username", "onlineSecretKey" (the JSESSIONID value) and
     * "currentDate", written at login and cleared at logout.
     */
    public static SharedPreferences mSharedPreferences;

    /**
     * 登陆结果的回调
     */
    private List<LoginCallback> loginCallbacks = new ArrayList<LoginCallback>();
    /**
     * 登录的回调函数，由登录接口传入
     */
    private static LoginCallback loginCallback = null;

    /**
     * Created on the first login and reset at the start of each attempt. The download and upload
     * methods read its cookie, so they need a prior login.
     */
    private static LoginState loginState = null;
    /**
     * Set true only when finalRequest gets a 200. logout does nothing while this is false.
     */
    private static boolean loggedIn = false;

    /**
     * Fetches one page of the user's datasets in one fixed directory, newest first, and passes the
     * raw JSON body to succeed.
     */
    public static void getAllUserSymbolyLibList(final int currentPage, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String url = "https://www.supermapol.com/web/datas.json";
                Map<String, String> params = new HashMap<>();
                params.put("orderBy", "LASTMODIFIEDTIME");
                params.put("orderType", "DESC");
                try {
                    // Query values are appended to the URL without encoding by httpGet, so the
                    // bracketed list is encoded here first.
                    params.put("dirIds", URLEncoder.encode("[\"89\"]", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("currentPage", currentPage + "");
                // The current time in milliseconds, so each request URL differs from the last.
                params.put("t", String.valueOf(getCurrentDate().getTime()));

                // httpGetDefault adds the JSESSIONID cookie saved at login.
                httpGetDefault(url, params, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("获取符号库数据失败");
                            return;
                        }
                        try {
                            // The body must be read inside the callback, because httpGet aborts
                            // the request right after this handler returns.
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            callBack.succeed(res, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("解析数据失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Same request as getAllUserSymbolyLibList, except that isNotInDir=true replaces the directory
     * filter.
     */
    public static void getAllUserDataList(final int currentPage, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {
                String url = "https://www.supermapol.com/web/datas.json";
                Map<String, String> params = new HashMap<>();
                params.put("orderBy", "LASTMODIFIEDTIME");
                params.put("orderType", "DESC");
                params.put("isNotInDir", "true");
                params.put("currentPage", currentPage + "");
                params.put("t", String.valueOf(getCurrentDate().getTime()));

                httpGetDefault(url, params, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("获取用户数据失败");
                            return;
                        }
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            callBack.succeed(res, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("解析数据失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Unpublishes one service of the given type built from the named data. It fetches the whole
     * data list, finds the data and service ids by file name and type, then PUTs the publish
     * status with a "false" body.
     */
    public static void deleteService(final String dataName, final EnumServiceType serviceType, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(dataName)){
            callBack.fail("数据名称不能为空");
            return;
        }
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {
                getDataList(new OnlineCallBack.CallBackString() {
                    @Override
                    public void onSucceed(Object data) {
                        onResult((String)data);
                    }

                    @Override
                    public void onError(String e) {
                        callBack.fail(e);
                    }

                    public void onResult(final String json) {
                        // This callback runs inside getDataList's job, which still holds the class
                        // lock. The new thread blocks on the lock until that job ends, then works
                        // with whatever shared client is current.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (OnlineService.class) {
                                    getServiceIdByName(json, dataName, serviceType, new CommonHandler.TwoArg<String, String>() {
                                        @Override
                                        public void handle(String dataId, String serviceId) {
                                            // Both are null when no file matches the name, when
                                            // the matching file has no service of this type, or
                                            // when the JSON fails to parse.
                                            if (dataId == null || serviceId == null) {
                                                callBack.fail("请输入正确的文件名");
                                                return;
                                            }
                                            String url = "https://www.supermapol.com/web/mycontent/datas/" + dataId + "/publishstatus.json";
                                            Map<String, String> params = new HashMap<>();
                                            params.put("serviceType", serviceType.name());
                                            params.put("dataServiceId", serviceId);
                                            // The ids go in the query string, the body is the
                                            // literal "false", and the cookie comes from the
                                            // stored session id.
                                            httpPut(url, params, getDefaultJsessionidCookieMap(), "false", new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                                                @Override
                                                public void handle(Boolean success, HttpResponse response) {
                                                    if (!success) {
                                                        callBack.fail("删除失败");
                                                        return;
                                                    }
                                                    boolean succeed = false;
                                                    try {
                                                        String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                                                        JSONObject obj = new JSONObject(res);
                                                        // getBoolean throws if "succeed" is missing. The
                                                        // JSONException is caught, succeed stays false, and
                                                        // the call is reported as a failure.
                                                        succeed = obj.getBoolean("succeed");
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (succeed) {
                                                        callBack.succeed("删除成功", null);
                                                    } else {
                                                        callBack.fail("删除失败");
                                                    }
                                                }
                                            });

                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Deletes the named data. It looks up the id in the full data list and then issues the DELETE
     * through deleteDataById.
     */
    public static void deleteData(final String dataName, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(dataName)){
            callBack.fail("数据名称不能为空");
            return;
        }
        getDataList(new OnlineCallBack.CallBackString() {
            @Override
            public void onSucceed(Object data) {
                onResult((String)data);
            }

            @Override
            public void onError(String e) {
                callBack.fail(e);
            }

            public void onResult(String json) {
                // dataName is matched against each fileName with ".zip" removed, so "roads" finds
                // "roads.zip".
                String dataId = getDataIdByName(json, dataName);
                if (dataId != null) {
                    // deleteDataById starts another initHttp thread. That thread waits for the
                    // lock that the current getDataList job still holds.
                    deleteDataById(dataId, callBack);
                } else {
                    callBack.fail("解析数据失败");
                }
            }
        });
    }

    /**
     * Sends a DELETE for one data id with the stored session cookie. The outcome comes from the
     * boolean "succeed" field of the reply.
     */
    private static void deleteDataById(final String dataId, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {
                String url = "https://www.supermapol.com/web/mycontent/datas/" + dataId + ".json";
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", getDefaultJsessionidCookie());
                httpDelete(url, null, headers, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("删除失败");
                            return;
                        }
                        boolean succeed = false;
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject obj = new JSONObject(res);
                            succeed = obj.getBoolean("succeed");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (succeed) {
                            callBack.succeed("删除成功", response);
                        } else {
                            callBack.fail("删除失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Last step of password recovery: posts the new password with the form fields from the page
     * that retrievePasswordThird stored. It does not call initHttp, so the server session rides in
     * the cookie store of the client created by retrievePassword. Any initHttp job run between the
     * steps replaces that client.
     */
    public static void retrievePasswordFourth(final String newPassword, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(newPassword)) {
            callBack.fail("新密码不能为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) {
                    // An absent field in the stored page becomes an empty value (see
                    // analysisParams). If no page is stored, only the new password is sent.
                    Map<String, String> params = analysisParams(loginPageHtml, "_eventId", "execution");
                    params.put("newpassword", newPassword);

                    httpPost("https://sso.torrerio.com/password?service=https://www.supermapol.com", params, null, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                        @Override
                        public void handle(Boolean success, HttpResponse response) {
                            if (!success) {
                                callBack.fail("修改密码失败");
                                return;
                            }
                            callBack.onParseResponse("修改密码成功", response);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Despite its name, this holds the latest password-recovery page. Each recovery step parses
     * the form tokens that the step before it stored here.
     */
    private static String loginPageHtml;
    /**
     * Filled by sendSMSVerifyCodeWithPhoneNumber. registerWithPhone refuses to run while the page
     * is null and sends the cookie back by hand.
     */
    private static String smsPageHtml;
    private static String smsCookie;
    /**
     * Third recovery step: posts the safe code with the tokens of the page stored by
     * retrievePasswordSecond, then stores the reply page for retrievePasswordFourth.
     */
    public static void retrievePasswordThird(final String safeCode, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(safeCode)) {
            callBack.fail("安全码不能为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) {
                    Map<String, String> params = analysisParams(loginPageHtml, "_eventId_proceed", "execution");
                    params.put("safecode", safeCode);

                    httpPost("https://sso.torrerio.com/password?service=https://www.supermapol.com", params, null, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                        @Override
                        public void handle(Boolean success, HttpResponse response) {
                            if (!success) {
                                callBack.fail("确认安全码失败");
                                return;
                            }
                            try {
                                // A 200 reply can still report a wrong code, so the page text is
                                // searched for the error marker before success is reported.
                                loginPageHtml = EntityUtils.toString(response.getEntity());
                                if (loginPageHtml != null && loginPageHtml.contains("安全码输入错误")){
                                    callBack.fail("安全码输入错误");
                                    return;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                callBack.fail("确认安全码失败");
                                return;
                            }
                            callBack.succeed("安全码验证成功", response);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Second recovery step: posts the account and the image verification code, then re-posts the
     * hidden fields of the reply page to trigger sending the safe code. isPhone selects PHONE_TYPE
     * or EMAIL_TYPE.
     */
    public static void retrievePasswordSecond(final String verifyCode, final String account, final boolean isPhone, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(account)) {
            callBack.fail("账号不能为空");
            return;
        }
        if (isEmptyStr(verifyCode)) {
            callBack.fail("验证码不能为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) {
                    // Reads the page that retrievePassword stored, so that call must come first.
                    Map<String, String> params = analysisParams(loginPageHtml, "_eventId_submit", "execution");
                    params.put("email", account);
                    params.put("verifycode", verifyCode);
                    params.put("userType", isPhone ? "PHONE_TYPE" : "EMAIL_TYPE");

                    httpPost("https://sso.torrerio.com/password?service=https://www.supermapol.com", params, null, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                        @Override
                        public void handle(Boolean success, HttpResponse response) {
                            if (!success) {
                                callBack.fail("发送验证码失败");
                                return;
                            }
                            Map<String, String> params = null;
                            try {
                                // The reply page carries the next form, including a hidden
                                // safecode input. Those hidden values are posted back unchanged,
                                // with no account fields.
                                params = analysisParams(EntityUtils.toString(response.getEntity()), "_eventId_send", "execution", "safecode");
                            } catch (IOException e) {
                                e.printStackTrace();
                                callBack.fail("注册失败");
                                return;
                            }
                            httpPost("https://sso.torrerio.com/password?service=https://www.supermapol.com", params, null, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                                @Override
                                public void handle(Boolean success, HttpResponse response) {
                                    if (!success) {
                                        callBack.fail("发送验证码失败");
                                        return;
                                    }
                                    try {
                                        // Stored for retrievePasswordThird. If reading fails, the
                                        // older page stays in place and success is still reported.
                                        loginPageHtml = EntityUtils.toString(response.getEntity());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    callBack.succeed("发送验证码成功", response);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * First recovery step: loads the recovery page, keeps its HTML for the later steps, then
     * fetches the verification-code image under the same session. The image response is passed to
     * succeed with no string.
     */
    public static void retrievePassword(final OnlineCallBack.CallBackBitmap callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String url = "https://sso.torrerio.com/password?service=https://www.supermapol.com";
                // An empty header map has the same effect as null here. No stored cookie is added,
                // unlike httpGetDefault.
                httpGet(url, null, new HashMap(), new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("发送验证码失败");
                            return;
                        }
                        try {
                            loginPageHtml = EntityUtils.toString(response.getEntity());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Map<String, String> headers = new HashMap<>();
                        // The JSESSIONID is read from the client's cookie store, which the page
                        // GET just filled.
                        headers.put("Cookie", getJsessionidCookie(response));
                        httpGet("https://sso.torrerio.com/verifycodeimage", null, headers, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                            @Override
                            public void handle(Boolean success, HttpResponse response) {
                                if (!success) {
                                    callBack.fail("发送验证码失败");
                                    return;
                                }
                                // The caller must read the image entity inside succeed, before
                                // httpGet aborts the request.
                                callBack.succeed(null, response);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Page 1 with size Integer.MAX_VALUE asks for every service in one page.
     * changeServiceVisiblity relies on this to search all ids.
     */
    private static void getServiceList(OnlineCallBack.CallBackString callBack) {
        getServiceList(1, Integer.MAX_VALUE, ServiceListOderBy.UPDATETIME, OderType.DESC, callBack);
    }

    public static void getServiceList(final int currentPage, final int pageSize, OnlineCallBack.CallBackString callBack) {
        getServiceList(currentPage, pageSize, ServiceListOderBy.UPDATETIME, OderType.DESC, callBack);
    }

    /**
     * Lists the user's services and checks that the requested page exists before passing the raw
     * JSON on.
     */
    private static void getServiceList(final int currentPage, final int pageSize, final ServiceListOderBy orderBy, final OderType orderType, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String url = "https://www.supermapol.com/web/mycontent/services.json";
                Map<String, String> params = new HashMap<>();
                params.put("t", String.valueOf(getCurrentDate().getTime()));
                params.put("currentPage", currentPage + "");
                params.put("pageSize", pageSize + "");
                params.put("orderBy", orderBy.name());
                params.put("orderType", orderType.name());

                httpGetDefault(url, params, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            String errorCode = getResponseErrorCode(response);
                            callBack.fail(errorCode);
                            return;
                        }
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject obj = new JSONObject(res);
                            int totalPage = obj.getInt("totalPage");
                            // With totalPage 2, page 3 fails while pages 1 and 2 succeed. An empty
                            // list reporting totalPage 0 makes page 1 fail as well.
                            if (totalPage >= currentPage) {
                                callBack.succeed(res, response);
                            } else {
                                callBack.fail("传入的页数大于总的页数,请传入一个适当的页数");
                            }
                            // Keeps a successful parse from falling through to the generic
                            // data-error failure below.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callBack.fail("返回数据错误");
                    }
                });
            }
        });
    }

    /**
     * Checks that the id appears in the full service list before changing its sharing. An unknown
     * id fails with no PUT sent.
     */
    public static void changeServiceVisiblity(final String serviceId, final boolean visible, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(serviceId)) {
            callBack.fail("id不能为空");
            return;
        }
        getServiceList(new OnlineCallBack.CallBackString() {
            @Override
            public void onSucceed(Object data) {
                onResult((String)data);
            }

            @Override
            public void onError(String e) {
                callBack.fail(e);
            }

            public void onResult(final String json) {
                // Not synchronized: it only scans the JSON. changeServiceMethod then queues its
                // own initHttp job.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isFound = false;
                        try {
                            JSONObject obj = new JSONObject(json);
                            JSONArray arr = obj.getJSONArray("content");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = (JSONObject) arr.get(i);
                                String id = o.optString("id");
                                // Ids are compared as strings. A missing "id" reads as "" and
                                // never equals the id checked above, which isEmptyStr has shown is
                                // not empty.
                                if (id.equals(serviceId)) {
                                    isFound = true;
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isFound) {
                            changeServiceMethod(serviceId, visible, callBack);
                        } else {
                            callBack.fail("请传入正确的服务id");
                        }
                    }
                }).start();
            }
        });
    }


    /**
     * PUTs the sharing setting for one service. Visible grants READ to the GUEST user entity, and
     * hidden sends an empty entity list.
     */
    private static void changeServiceMethod(final String serviceId, final boolean visible, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String permissionsStr = "";
                if (visible) {
                    permissionsStr = "[{\"entityType\":\"USER\",\"entityName\":\"GUEST\",\"permissionType\":\"READ\"}]";
                } else {
                    permissionsStr = "[]";
                }
                String url = "https://www.supermapol.com/web/services/sharesetting.json";
                // The id is inserted without quotes, so "42" with visible false gives
                // {"ids":[42],"entities":[]}.
                String data = "{\"ids\":[" + serviceId + "],\"entities\":" + permissionsStr + "}";

                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", getDefaultJsessionidCookie()); // 添加Cookie头信息
                httpPut(url, null, headers, data, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            String errorCode = getResponseErrorCode(response);
                            callBack.fail(errorCode);
                            return;
                        }
                        boolean succeed = false;
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject obj = new JSONObject(res);
                            succeed = obj.getBoolean("succeed");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (succeed) {
                            callBack.succeed("改变数据状态成功", response);
                        } else {
                            callBack.fail("改变数据状态失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets download sharing for one data item. Unlike the service variant, it does not check that
     * the id exists first.
     */
    public static void changeDataVisiblity(final String dataId, final boolean visible, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(dataId)) {
            callBack.fail("id不能为空");
            return;
        }
        final String url = "https://www.supermapol.com/web/mycontent/datas/" + dataId + "/sharesetting.json";
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String permissionsStr = null;
                if (visible) {
                    // The body is the whole permission array. GUEST with DOWNLOAD makes the data
                    // public, and an empty array removes every grant.
                    permissionsStr = "[{\"entityType\":\"USER\",\"entityName\":\"GUEST\",\"dataPermissionType\":\"DOWNLOAD\"}]";
                } else {
                    permissionsStr = "[]";
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", getDefaultJsessionidCookie()); // 添加Cookie头信息
                httpPut(url, null, headers, permissionsStr, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            String errorCode = getResponseErrorCode(response);
                            callBack.fail(errorCode);
                            return;
                        }
                        boolean succeed = false;
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject obj = new JSONObject(res);
                            succeed = obj.getBoolean("succeed");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (succeed) {
                            callBack.succeed("改变数据状态成功", response);
                        } else {
                            callBack.fail("改变数据状态失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Publishes the named data as a service of the given type. The data id is found by file name,
     * as in deleteData.
     */
    public static void publishService(final String dataName, final EnumServiceType serviceType, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(dataName)){
            callBack.fail("数据名称不能为空");
            return;
        }
        getDataList(new OnlineCallBack.CallBackString() {
            @Override
            public void onSucceed(Object data) {
                onResult((String)data);
            }

            @Override
            public void onError(String e) {
                callBack.fail(e);
            }

            public void onResult(String json) {
                String dataId = getDataIdByName(json, dataName);
                if (dataId != null) {
                    publishServiceById(dataId, serviceType, callBack);
                } else {
                    callBack.fail("解析数据失败");
                }
            }
        });
    }


    /**
     * Publishing takes two calls: a PUT to publishstatus.json with a "true" body, then a GET to
     * publishstatus.rjson with forPublish=true. Both replies must report succeed true.
     */
    private static void publishServiceById(final String dataId, final EnumServiceType serviceType, final OnlineCallBack.CallBackString callBack) {
        final String url = "https://www.supermapol.com/web/mycontent/datas/" + dataId + "/publishstatus.json";
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                Map<String, String> params = new HashMap<>();
                params.put("serviceType", serviceType.name());
                // A key "true" with an empty value puts "true=" among the query pairs, in HashMap
                // iteration order.
                params.put("true", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", getDefaultJsessionidCookie()); // 添加Cookie头信息
                httpPut(url, params, headers, "true", new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            String errorCode = getResponseErrorCode(response);
                            callBack.fail(errorCode);
                            return;
                        }
                        boolean succeed = false;
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject obj = new JSONObject(res);
                            succeed = obj.getBoolean("succeed");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!succeed) {
                            // The second request is sent only after the first reports succeed.
                            // Otherwise the chain stops here.
                            callBack.fail("第一次请求失败");
                            return;
                        }

                        String url = "https://www.supermapol.com/web/mycontent/datas/" + dataId + "/publishstatus.rjson";
                        Map<String, String> params = new HashMap<>();
                        params.put("serviceType", serviceType.name());
                        params.put("forPublish", "true");
                        httpGetDefault(url, params, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                            @Override
                            public void handle(Boolean success, HttpResponse response) {
                                if (!success) {
                                    String errorCode = getResponseErrorCode(response);
                                    callBack.fail(errorCode);
                                    return;
                                }
                                boolean succeed = false;
                                try {
                                    String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    JSONObject obj = new JSONObject(res);
                                    succeed = obj.getBoolean("succeed");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (succeed) {
                                    callBack.succeed("发布成功", response);
                                } else {
                                    callBack.fail("发布失败");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches every data item in one page, newest first. deleteData, deleteService and
     * publishService search this full list by name.
     */
    private static void getDataList(OnlineCallBack.CallBackString callBack) {
        getDataList(1, Integer.MAX_VALUE, MyContentOderBy.LASTMODIFIEDTIME, OderType.DESC, callBack);
    }

    public static void getDataList(final int currentPage, final int pageSize, OnlineCallBack.CallBackString callBack) {
        getDataList(currentPage, pageSize, MyContentOderBy.LASTMODIFIEDTIME, OderType.DESC, callBack);
    }

    /**
     * Lists the user's data items and passes the raw JSON to succeed. It makes no page-range
     * check, unlike getServiceList.
     */
    private static void getDataList(final int currentPage, final int pageSize, final MyContentOderBy orderBy, final OderType orderType, final OnlineCallBack.CallBackString callBack) {
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                String url = "https://www.supermapol.com/web/mycontent/datas.json";
                Map<String, String> params = new HashMap<>();
                params.put("t", String.valueOf(getCurrentDate().getTime()));
                params.put("currentPage", currentPage + "");
                params.put("pageSize", pageSize + "");
                params.put("orderBy", orderBy.name());
                params.put("orderType", orderType.name());

                httpGetDefault(url, params, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            // The code is appended with no separator, so a 404 gives "error
                            // Code404", unlike the "error Code:" prefix of getResponseErrorCode.
                            String errorCode = "error Code";
                            if (response != null)
                                errorCode += response.getStatusLine().getStatusCode() + "";
                            callBack.fail(errorCode);
                            return;
                        }
                        try {
                            String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                            callBack.succeed(res, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("解析数据失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Email registration: GET the register page for its hidden execution, _eventId and submit
     * values, add the user fields, then POST the form with the page's session cookie.
     */
    public static void registerWithEmail(final String email, final String nickname, final String password, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(email)) {
            callBack.fail("邮箱不能为空");
            return;
        }
        if (isEmptyStr(nickname)) {
            callBack.fail("昵称不能为空");
            return;
        }
        if (isEmptyStr(password)) {
            callBack.fail("密码不能为空");
            return;
        }
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                httpGet(registerPageUrl, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("注册失败");
                            return;
                        }
                        Map<String, String> formParams = null;
                        try {
                            // Inputs missing from the page are sent as empty values rather than
                            // left out.
                            formParams = analysisParams(EntityUtils.toString(response.getEntity()), "execution", "_eventId", "submit");
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("注册失败");
                            return;
                        }
                        formParams.put("email", email);
                        formParams.put("nickname", nickname);
                        formParams.put("password", password);

                        Map<String, String> headers = new HashMap<>();
                        // The cookie comes from the new client's store, which the page GET filled.
                        if (getJsessionidCookie(response) != null) {
                            headers.put("Cookie", getJsessionidCookie(response));
                        } else {
                            callBack.fail("there is no jsessionid,分析网页出错");
                            return;
                        }
                        httpPost(registerPostUrl, formParams, headers, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                            @Override
                            public void handle(Boolean success, HttpResponse response) {
                                if (!success) {
                                    callBack.fail("注册失败");
                                    return;
                                }
                                try {
                                    String resHtml = EntityUtils.toString(response.getEntity());
                                    // The server answers 200 for rejected input too, so duplicates
                                    // are found by searching the reply text.
                                    if (resHtml.contains("邮箱已注册")) {
                                        callBack.fail("邮箱已注册");
                                        return;
                                    }
                                    if (resHtml.contains("昵称已存在")) {
                                        callBack.fail("昵称已存在");
                                        return;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callBack.fail("注册失败");
                                    return;
                                }
                                callBack.succeed("验证邮件已发送到邮箱", response);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Phone registration: posts the SMS code and user fields with the form tokens and cookie saved
     * by sendSMSVerifyCodeWithPhoneNumber, which must succeed first in this process.
     */
    public static void registerWithPhone(final String phone, final String nickname, final String smsCode, final String password, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(phone)) {
            callBack.fail("手机号不能为空");
            return;
        }
        if (isEmptyStr(nickname)) {
            callBack.fail("昵称不能为空");
            return;
        }
        if (isEmptyStr(smsCode)) {
            callBack.fail("验证码不能为空");
            return;
        }
        if (isEmptyStr(password)) {
            callBack.fail("密码不能为空");
            return;
        }
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                // Null means no SMS page has been loaded successfully, so there are no form tokens
                // to send.
                if (smsPageHtml == null) {
                    callBack.fail("请先获取验证码");
                    return;
                }
                Map<String, String> params = analysisParams(smsPageHtml, "execution", "_eventId_register");
                params.put("phoneNumber", phone);
                params.put("nickname", nickname);
                params.put("SMSVerifyCode", smsCode);
                params.put("password", password);
                Map<String, String> headers = new HashMap<>();
                // initHttp has just replaced the client and its cookie store, so the SMS session
                // cookie must be sent explicitly.
                headers.put("Cookie", smsCookie);
                httpPost(phoneRegisterUrl, params, headers, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("注册失败");
                            return;
                        }
                        try {
                            String resHtml = EntityUtils.toString(response.getEntity());
                            if (resHtml.contains("手机号已注册")) {
                                callBack.fail("手机号已注册");
                                return;
                            }
                            if (resHtml.contains("昵称已存在")) {
                                callBack.fail("昵称已存在");
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("注册失败");
                            return;
                        }
                        callBack.succeed("注册成功", response);
                    }
                });
            }
        });
    }

    /**
     * Loads the phone-registration page, keeps its HTML and JSESSIONID for registerWithPhone, then
     * posts the phone number with the page's send event to request the SMS.
     */
    public static void sendSMSVerifyCodeWithPhoneNumber(final String phoneNumber, final OnlineCallBack.CallBackString callBack) {
        if (isEmptyStr(phoneNumber)) {
            callBack.fail("手机号不能为空");
            return;
        }
        initHttp(new CommonHandler.EmptyArg() {
            @Override
            public void handle() {

                httpGet(smsPageUrl, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                    @Override
                    public void handle(Boolean success, HttpResponse response) {
                        if (!success) {
                            callBack.fail("获取验证码失败");
                            return;
                        }
                        Map<String, String> params = null;
                        try {
                            // Cleared first, so that a failed read leaves it null and
                            // registerWithPhone refuses to run.
                            smsPageHtml = null;
                            smsPageHtml = EntityUtils.toString(response.getEntity());
                            params = analysisParams(smsPageHtml, "execution", "_eventId_send");
                            smsCookie = getJsessionidCookie(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.fail("获取验证码失败");
                            return;
                        }
                        params.put("phoneNumber", phoneNumber);

                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cookie", smsCookie);
                        httpPost(sendSmsUrl, params, headers, null, new CommonHandler.TwoArg<Boolean, HttpResponse>() {
                            @Override
                            public void handle(Boolean success, HttpResponse response) {
                                if (!success) {
                                    callBack.fail("获取验证码失败");
                                    return;
                                }
                                callBack.succeed("验证码发送成功", response);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Starts a three-step single-sign-on login on a background thread under the class lock. The
     * callback passed here receives the outcome, and success ends with the session id saved to
     * preferences.
     */
    public static void login(String userName, String password, LoginCallback callback) {
        loginCallback = callback;
        // Only when both are null does it return, and then without any callback. A single null
        // value goes on to the login.
        if (userName == null && password == null)
            return;
        if (loginState == null)
            loginState = new LoginState();

        OnlineService.userName = userName;
        OnlineService.password = password;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) {
                    // The network check runs only when a context was set. Its failure is delivered
                    // through the handler, not directly.
                    if (appContext != null){
                        boolean isNetworkConnected = isNetworkConnected(appContext);
                        if (!isNetworkConnected){
                            Log.e("MapSdk", "无网络连接");
                            printInfo("无网络连接", LOGIN_FAILED);
                            return;
                        }
                    }
                    // A fresh client with an empty cookie store, so no cookies from an earlier
                    // session leak into this attempt.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown(); // 释放资源
                        httpClient = null;
                    }
                    loginState.reset();
                    initHttpClient();
                    // Each step reports its own failure and returns false, which stops the chain.
                    // sendThirdRequest reports success through finalRequest.
                    if (sendFirstRequest()) {
                        if (sendSecondRequest()) {
                            sendThirdRequest();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Ends the portal session on a background thread. On success it wipes the stored account data
     * and drops the shared client.
     */
    public static void logout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) {
                    HttpGet httpget = new HttpGet("http://www.supermapol.com/services/security/logout");
                    httpget.setHeader("Cookie", getDefaultJsessionidCookie());
                    try {
                        // Does nothing unless a login succeeded in this process and the client
                        // still exists.
                        if (loggedIn && httpClient != null) {
                            HttpResponse response = httpClient.execute(httpget);
                            // Only a 301 counts as success. Redirects are not followed, because
                            // createClient disables them.
                            if (response.getStatusLine().getStatusCode() == 301) {
                                // After this the stored key is "", so later default requests send
                                // the cookie "JSESSIONID=".
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.clear();
                                editor.commit();
                                editor.putString("onlineSecretKey", "");//将JSESSIONID设置为空串
                                editor.commit();
                                httpClient.getConnectionManager().shutdown();
                                httpClient = null;
                                loggedIn = false;
                                System.out.println("注销成功");
                            } else {
                                Log.e("OnlineLogout", "注销失败");
                            }
                        } else {
                            System.out.println("you don't login online");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (httpget != null) {
                            httpget.abort();
                        }
                    }
                }
            }
        }).start();
    }

	/**
	 * Only null and "" count as empty, so a string of spaces passes.
	 */
	private static boolean isEmptyStr(String name) {
		if (name == null || name.equals(""))
			return true;
		else
			return false;
	}

	/**
	 * Builds a client only when none exists. Callers that need a fresh one set httpClient to null
	 * first. Both timeouts are in milliseconds.
	 */
	private static void initHttpClient() {
		if (httpClient == null) {
			httpClient = OnlineService.CloseableHttpClientFactory.getInstance().createClient();
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 50000);
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 50000);
		}
	}

    /**
     * Message what-values that the handler maps to loginFailed and loginSuccess.
     */
    private final static int LOGIN_FAILED = 12306;
    private final static int LOGIN_SUCCESS = 12307;
    /**
     * 登录的回调
     */
    public interface LoginCallback {
        /**
         * 登录成功
         */
        void loginSuccess();

        /**
         * 登录失败
         *
         * @param error 错误信息
         */
        void loginFailed(String error);

    }

    /**
     * Hands a login failure to the handler's thread. Only the no-network path uses it, while the
     * other login failures call the callback directly on the worker thread.
     */
    private static void printInfo(String info, int what) {
        Message msg = handler.obtainMessage(what);
        msg.obj = info;
        handler.sendMessage(msg);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, so
     * OnlineService must first be loaded on a thread that has a Looper, such as the main thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_FAILED: {
                    if (loginCallback != null) {
                        loginCallback.loginFailed((String)msg.obj);
                    }
                    break;
                }
                case LOGIN_SUCCESS: {
                    if (loginCallback != null) {
                        loginCallback.loginSuccess();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Returns false for a null context, for no active network, and for a network that is
     * unavailable or not connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = null;
        if (context != null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (cm != null && cm.getActiveNetworkInfo() != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (!info.isAvailable() || !info.isConnected()) {
                Log.e("Devices", "Network isn't available");
                return false;
            }
            Log.i("Devices", "Network is available");
            return true;
        } else {
            Log.e("Devices", "Network isn't available");
            return false;
        }
    }

    /**
     * Values carried from one login step to the next: the hidden lt, execution and _eventId tokens
     * from the login form, the "JSESSIONID=value" cookie string, and the Location header returned
     * by the credential POST.
     */
    static class LoginState {
        public String ltToken;
        public String execution;
        public String eventId;
        public String jsessionCookie;
        public String redirectLocation;

        public void reset() {
            ltToken = null;
            execution = null;
            eventId = null;
            jsessionCookie = null;
            redirectLocation = null;
        }
    }

    /**
     * Adds only an Accept-Language header, unlike the String overload, which sets a form
     * Content-Type.
     */
    private static HttpGet getHttpGet(URI uri) {
        HttpGet httpget = new HttpGet();
        httpget.setURI(uri);
        httpget.setHeader("Accept-Language", "zh-CN,zh;q=0.9");
        return httpget;

    }

    private static HttpPut getHttpPut(URI uri) {
        HttpPut httpput = new HttpPut();
        httpput.setURI(uri);
        httpput.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return httpput;
    }

    private static HttpDelete getHttpDelete(URI uri) {
        HttpDelete httpdelete = new HttpDelete();
        httpdelete.setURI(uri);
        httpdelete.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return httpdelete;
    }

    /**
     * Step one: GET the login form with redirects off, so the 200 page and its session cookie are
     * seen directly. Returns true only when the cookie and the form tokens were captured.
     */
    private static boolean sendFirstRequest() {
        HttpGet httpGet = null;
        boolean isSuccess = false;
        try {
            httpGet = getHttpGet(new URI(loginUrl));
            httpGet.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse response = httpClient.execute(httpGet);
            isSuccess = analysisResponseContent(response);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } catch (IOException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } finally {
            if (httpGet != null) {
                httpGet.abort();
            }
        }
        return isSuccess;
    }

    /**
     * Reads the session id from the client's cookie store, not from the response headers. When
     * several JSESSIONID cookies exist, the last one listed wins.
     */
    private static boolean analysisResponseContent(HttpResponse response){
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        String jsessionid = null;
        for (Cookie cookie : cookies) {
            if ("JSESSIONID".equals(cookie.getName())) {
                jsessionid = cookie.getName() + "=" + cookie.getValue();
            }
        }
        if (jsessionid == null || jsessionid.isEmpty()) {
            String error = "there is no jsessionid,分析网页出错";
            if (loginCallback != null)
                loginCallback.loginFailed(error);
            return false;
        }
        loginState.jsessionCookie = jsessionid;
        String content = "";
        try {
            content = EntityUtils.toString(response.getEntity(), Charset.UTF8.name());
            if (response.getStatusLine().getStatusCode() == 200) {
                Document document = Jsoup.parse(content);
                // attr returns the value of the first matching input, or "" when there is none, so
                // a changed form yields empty tokens instead of an error.
                Elements select = document.select("input[name=lt]");
                loginState.ltToken = select.attr("value");
                select = document.select("input[name=_eventId]");
                loginState.eventId = select.attr("value");
                select = document.select("input[name=execution]");
                loginState.execution = select.attr("value");
                return true;
            } else {
                if (loginCallback != null) {
                    String error = "Error Code " + response.getStatusLine().getStatusCode();
                    loginCallback.loginFailed(error);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } catch (IOException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        }
        return false;
    }

    /**
     * Step two: POST the credentials with the tokens from step one. Success is judged only by a
     * Location header in the reply.
     */
    private static boolean sendSecondRequest() {
        HttpPost httpPost = getHttpPost(loginUrl);
        httpPost.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
        formParams.add(new BasicNameValuePair("username", userName));
        formParams.add(new BasicNameValuePair("password", password));
        // The server expects the lt, execution and _eventId values from the form it served in step
        // one.
        formParams.add(new BasicNameValuePair("lt", loginState.ltToken));
        formParams.add(new BasicNameValuePair("execution", loginState.execution));
        formParams.add(new BasicNameValuePair("_eventId", loginState.eventId));
        try {
            httpPost.setHeader("Cookie", loginState.jsessionCookie);
            httpPost.setEntity(new UrlEncodedFormEntity(formParams));
            HttpResponse response = httpClient.execute(httpPost);
            loginState.redirectLocation = getLocation(response);
            // The code treats a reply with no Location header as rejected credentials.
            if (loginState.redirectLocation == null) {
                String error = "用户名或用户密码错误";
                if (loginCallback != null)
                    loginCallback.loginFailed(error);
                return false;
            } else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } finally {
            if (httpPost != null) {
                httpPost.abort();
            }
        }
        return false;
    }

    /**
     * The request is built as an HttpPost, so the cast holds. If the URL is malformed, the request
     * is returned without a URI.
     */
    private static HttpPost getHttpPost(String url) {
        HttpRequestBase httpRequest = new HttpPost();
        try {
            httpRequest.setURI(new URI(url));
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.9");
            httpRequest.setHeader("Connection", "keep-alive");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (HttpPost) httpRequest;
    }

    private static HttpGet getHttpGet(String url) {
        HttpGet httpRequest = new HttpGet();
        try {
            httpRequest.setURI(new URI(url));
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpRequest;
    }

    /**
     * Returns the first Location header, or null when there is none.
     */
    private static String getLocation(HttpResponse response) {
        if (response.getHeaders("Location").length == 0) {
            return null;
        }
        return response.getHeaders("Location")[0].getValue();
    }
    /**
     * Step three: follow the redirect from step two by hand, take the new JSESSIONID, load the
     * user profile, save the session to preferences, then check the home page through
     * finalRequest.
     */
    private static void sendThirdRequest() {
        HttpGet httpget = getHttpGet(loginState.redirectLocation);
        try {
            // The response is not inspected. Only the cookies it leaves in the client's store are
            // used.
            HttpResponse execute = httpClient.execute(httpget);
            String secretKey = null;
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            // This value becomes "onlineSecretKey", which every later default request sends as its
            // JSESSIONID.
            for (Cookie cookie : cookies) {
                if ("JSESSIONID".equals(cookie.getName())) {
                    loginState.jsessionCookie = cookie.getName() + "=" + cookie.getValue();
                    secretKey = cookie.getValue();
                }
            }
            String onlineResultJosnString = "";
            // Input that matches the email pattern is looked up as an email, and anything else as
            // a nickname.
            if (checkEmail(userName))
                onlineResultJosnString = connServerResult("https://www.supermapol.com/web/users/online.rjson?email=" + URLEncoder.encode(userName, "UTF-8"), loginState.jsessionCookie);
            else
                onlineResultJosnString = connServerResult("https://www.supermapol.com/web/users/online.rjson?nickname=" + URLEncoder.encode(userName, "UTF-8"), loginState.jsessionCookie);

            initUserName(onlineResultJosnString);
            if (appContext != null){

                String currentDateString  = DateFormatString(getCurrentDate());
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // The first commit clears earlier entries, so the file holds only the three keys
                // written next.
                editor.clear();
                editor.commit();
                editor.putString("username", userName);
                editor.putString("onlineSecretKey", secretKey);
                editor.putString("currentDate", currentDateString);
                editor.commit();
            }
            finalRequest();
        } catch (Exception e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } finally {
            httpget.abort();
        }
    }

    /**
     * Final login step: GET the home page with the new session cookie. A 200 sets loggedIn and
     * calls loginSuccess, and any other status is reported as an error code.
     */
    private static void finalRequest() {
        HttpGet httpget = null ;
        try {
            httpget = getHttpGet(
                    new URI("https://www.supermapol.com/"));
            httpget.setHeader("Cookie", loginState.jsessionCookie);
            HttpResponse httpResponse = httpClient.execute(httpget);
            if (httpResponse.getStatusLine().getStatusCode()==200) {
                loggedIn = true;
                System.out.println("登录成功");
                if (loginCallback != null)
                    loginCallback.loginSuccess();
            } else if (loginCallback != null) {
                loginCallback.loginFailed("Error Code " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } catch (IOException e) {
            e.printStackTrace();
            if (loginCallback != null)
                loginCallback.loginFailed("登录失败");
        } finally {
            if (httpget != null) {
                httpget.abort();
            }
        }
    }

    /**
     * Formats in the default time zone, as year-month-day hour:minute:second. A new formatter each
     * call avoids sharing a SimpleDateFormat between threads.
     */
    private static String DateFormatString(Date dt) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(dt);
    }

    /**
     * Copies the nickname and email from the profile reply into the static fields. A reply that
     * fails to parse leaves both fields as they were.
     */
    private static void initUserName(String onlineResultJosnString)
    {
        JSONObject jsonOnlineResults;
        try
        {
            jsonOnlineResults = new JSONObject(onlineResultJosnString);
            String nicknameTmp = null;
            if (null == nicknameTmp)
            {
                // Both checks always pass, since each temp value is null. optString gives "" for a
                // missing key, so a missing nickname or email clears the field.
                nickName = jsonOnlineResults.optString("nickname").toString().trim();
            }
            String emailTmp = null;
            if (null == emailTmp)
            {
                userName = jsonOnlineResults.optString("email").toString().trim();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static Date getCurrentDate() {//获取当前时间
        Date now = new Date();
        return now;
    }

    /**
     * Decides whether the login name is an email, which selects the profile query parameter in
     * sendThirdRequest.
     */
    private static boolean checkEmail(String email) {
        boolean flag = false;
        try
        {
            if (null == email || "".equals(email))
            {
                return false;
            }
            // The local part is runs of letters and digits, each optionally followed by one of
            // '-', '|', '_' or '.', and ends on a letter or digit. After '@' come dotted labels
            // and a final label of two or more letters. Input without '@' fails.
            String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();

        }
        catch (Exception e)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * GETs a URL with the given cookie and returns the body only on 200. Other statuses and
     * exceptions return null.
     */
    private static String connServerResult(String connTmp, String jsessionCookie)
    {
        HttpGet httpGetTemp = new HttpGet(connTmp);
        String sResult = null;
        HttpResponse response = null;
        try
        {
            httpGetTemp.setHeader("Cookie",jsessionCookie);

            response = httpClient.execute(httpGetTemp);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                sResult = EntityUtils.toString(response.getEntity());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally{
            httpGetTemp.abort();
        }
        return sResult;
    }

    /**
     * Supplies the HTTP clients. It keeps one factory instance and builds a new client on every
     * createClient call.
     */
    static class CloseableHttpClientFactory {

        private static CloseableHttpClientFactory instance = null;

        private CloseableHttpClientFactory() {
        }

        /**
         * Lazy creation without its own lock. Its callers reach it through initHttpClient under
         * the OnlineService class lock.
         */
        public static CloseableHttpClientFactory getInstance() {
            if (instance == null) {
                instance = new CloseableHttpClientFactory();
                if (appContext != null){
                    mSharedPreferences = appContext.getSharedPreferences("OLAccountManager", Context.MODE_PRIVATE);
                }
            }
            return instance;
        }

        /**
         * 创建不自动跳转的HttpClient
         */
        public synchronized DefaultHttpClient createClient() {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLTrustAllSocketFactory.create(), 443));
            // Each client gets its own connection manager, so shutting down a replaced client
            // releases only its own connections.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient defaultHttpClient = null;
            defaultHttpClient = new DefaultHttpClient(cm, params);
            // Refusing every redirect hands 3xx replies back to the caller. Login reads the
            // Location header itself and logout checks for a 301.
            defaultHttpClient.setRedirectHandler(new RedirectHandler() {
                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    return false;
                }

                @Override
                public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                    return null;
                }
            });
            return defaultHttpClient;
        }

        static class SSLTrustAllSocketFactory extends SSLSocketFactory {

            private SSLContext sslContext;

            /**
             * Creates a new {@link SSLTrustAllSocketFactory} instance.
             */
            public SSLTrustAllSocketFactory(KeyStore truststore) throws Throwable {
                // The parent receives an empty keystore, but the sockets handed out below come
                // from sslContext, not from the parent.
                super(truststore);

                try {
                    this.sslContext = SSLContext.getInstance("TLS");
                    // 使用系统默认的证书校验
                    this.sslContext.init(null, null, null);

                    setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            /**
             * Builds the https socket factory from an empty in-memory keystore. Any failure is
             * printed and null is returned.
             */
            public static SSLSocketFactory create() {
                try {
                    KeyStore k = KeyStore.getInstance(KeyStore.getDefaultType());
                    k.load(null, null);

                    SSLTrustAllSocketFactory f = new SSLTrustAllSocketFactory(k);

                    return f;


                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                    UnknownHostException {

                // Layered sockets, used when a connection is upgraded, are also created by
                // sslContext's factory.
                return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

            }

            @Override
            public Socket createSocket() throws IOException {
                return this.sslContext.getSocketFactory().createSocket();
            }

            public class SSLTrustAllManager implements X509TrustManager {
                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            }
        }

    }

    /**
     * 下载请求
     * @param dataId 数据id
     * @param downPath 下载到本地后保存的路径
     */
    public void DownLoadFile(Context context,String dataId,String downPath) {
        // Needs a prior login: loginState supplies the session cookie and is null until login
        // runs.
        this.context = context;
        OnlineService.downloadPath = downPath;
        new GetDownLoadID(loginState.jsessionCookie,dataId, new GetDownLoadID.GetDownLoadIDCallback() {
            @Override
            public void DownLoadID(String downLoadID) {

                // Reads downloadPath and context when the id arrives, not when the call was made.
                new DownLoadFile(OnlineService.this.context,downLoadID,downloadPath,loginState.jsessionCookie,null).downLoad();
            }
        });

    }
    public void DownLoadFile(Context context,String dataId,String downPath,DownLoadFile.DownLoadListener downLoadListener)
    {
        this.context = context;
        OnlineService.downloadPath = downPath;
        // Same flow as the overload above, with progress reported to the given listener.
        this.downLoadListener = downLoadListener;
        new GetDownLoadID(loginState.jsessionCookie,dataId, new GetDownLoadID.GetDownLoadIDCallback() {
            @Override
            public void DownLoadID(String downLoadID) {

                new DownLoadFile(OnlineService.this.context,downLoadID,downloadPath,loginState.jsessionCookie,OnlineService.this.downLoadListener).downLoad();
            }
        });
    }

    /**
     * 上传
     * @param dataName 数据名称
     * @param filePath 数据路径
     */
    public void UpLoadFile(String dataName,String filePath)
    {
        // Stored statically and read in the callback, so the last call's path and name win if
        // calls overlap.
        OnlineService.uploadFilePath = filePath;
        OnlineService.uploadDataName = dataName;
        new GetUpLoadID(loginState.jsessionCookie, dataName, new GetUpLoadID.GetUpLoadIDCallback() {
            @Override
            public void UpLoadID(String upLoadID) {
                // run() is called directly in the callback instead of being started on a new
                // thread.
                new UpLoadFile(uploadFilePath,uploadDataName,upLoadID,loginState.jsessionCookie).run();
            }
        });
    }
    public static void UpLoadFile(String dataName,String filePath,UpLoadFile.UpLoadListener upLoadListener)
    {
        uploadFilePath = filePath;
        uploadDataName = dataName;
        // Replaces the listener that any upload still waiting for its id will receive.
        OnlineService.upLoadListener = upLoadListener;
        new GetUpLoadID(loginState.jsessionCookie, dataName, new GetUpLoadID.GetUpLoadIDCallback() {
            @Override
            public void UpLoadID(String upLoadID) {
                new UpLoadFile(uploadFilePath,uploadDataName,upLoadID,loginState.jsessionCookie,OnlineService.upLoadListener).run();
            }
        });
    }

    /**
     * Returns the id of the first item whose fileName, with ".zip" removed, equals dataName. Files
     * without ".zip" are skipped. Returns null when nothing matches or the JSON fails.
     */
    private static String getDataIdByName(String json, String dataName) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("content");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String name = o.optString("fileName", null);
                if (name != null && name.endsWith(".zip")) {
                    // Removes the four characters of ".zip", so "roads.zip" becomes "roads".
                    name = name.substring(0, name.length() - 4);
                    if (name.equals(dataName)) {
                        String id = o.optString("id");
                        return id;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports the dataID and serviceID of the first service of the given type under the first file
     * that matches by name. The callback is always called exactly once, with two nulls when
     * nothing is found.
     */
    private static void getServiceIdByName(String json, String dataName, EnumServiceType type, CommonHandler.TwoArg<String,String> callBack) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("content");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String name = o.optString("fileName", null);
                if (name != null && name.endsWith(".zip")) {
                    name = name.substring(0, name.length() - 4);
                    if (name.equals(dataName)) {
                        JSONArray arrServices = o.optJSONArray("dataItemServices");
                        for (int j = 0; arrServices != null && j < arrServices.length(); j++) {
                            JSONObject oo = arrServices.getJSONObject(j);
                            String serviceType = oo.optString("serviceType");
                            if (serviceType.equals(type.name())) {
                                String sid = oo.optString("serviceID");
                                String did = oo.optString("dataID");
                                callBack.handle(did, sid);
                                return;
                            }
                        }
                        // Only the first file with a matching name is searched. A later duplicate
                        // name is never checked.
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callBack.handle(null, null);
    }

    /**
     * Runs a job on a new thread. Any requests the job chains inside its own callbacks run
     * synchronously on this thread, so the whole chain holds the lock.
     */
    private static void initHttp(final CommonHandler.EmptyArg action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineService.class) { // each job replaces the shared client, so jobs take turns
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown(); // 释放资源
                        httpClient = null;
                    }
                    initHttpClient();

                    // Calls that queue another initHttp from inside this action get a thread that
                    // waits until this whole action returns.
                    action.handle();
                }
            }
        }).start();
    }

    private static void httpGetDefault(String url, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        httpGetDefault(url, null, null, callBack);
    }

    /**
     * Adds the stored session id as the Cookie header and replaces any Cookie already in the map.
     * It writes into the caller's map when one is given.
     */
    private static void httpGetDefault(String url, Map<String, String> params, Map<String, String> headers, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        if (headers == null)
            headers = new HashMap<>();
        // Before any login the key is missing, so the header becomes "JSESSIONID=".
        headers.put("Cookie", "JSESSIONID=" + mSharedPreferences.getString("onlineSecretKey", ""));
        httpGet(url, params, headers, callBack);
    }

    private static void httpGet(String url, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        httpGet(url, null, null, callBack);
    }

    /**
     * Runs a GET synchronously on the calling thread. A 200 gives (true, response), any other
     * status gives (false, response), and exceptions give (false, null).
     */
    static void httpGet(String url, Map<String, String> params, Map<String, String> headers, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        HttpGet httpget = null;
        try {
            if (params != null) {
                // Pairs are joined in map order and the trailing '&' is cut, so {a=1, b=2} gives
                // "?a=1&b=2". Values are not encoded here.
                url += "?";
                for (String name : params.keySet()) {
                    url += name + "=" + params.get(name) + "&";
                }
                url = url.substring(0, url.length() - 1);
            }
            httpget = getHttpGet(new URI(url));
            if (headers != null) {
                for (String name : headers.keySet()) {
                    httpget.setHeader(name, headers.get(name));
                }
            }
            httpget.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse response = httpClient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == 200) {
                callBack.handle(true, response);
            }else{
                callBack.handle(false, response);
            }
            return;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs after the callback returns, so callbacks must finish reading
            // the entity inside handle.
            if (httpget != null) {
                httpget.abort();
            }
        }
        callBack.handle(false, null);
    }

    /**
     * Runs a POST synchronously, with params sent as a UTF-8 form body. A malformed URL is
     * absorbed by getHttpPost, so only IOException is caught here.
     */
    private static void httpPost(String url, Map<String, String> params, Map<String, String> headers, String rawData, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        HttpPost httpPost = null;
        try {
            httpPost = getHttpPost(url);
            if (params != null) {
                List<BasicNameValuePair> formParams = new ArrayList<>();
                for (String name : params.keySet())
                    formParams.add(new BasicNameValuePair(name, params.get(name)));
                httpPost.setEntity(new UrlEncodedFormEntity(formParams, "utf-8"));
            }
            if (headers != null) {
                for (String name : headers.keySet()) {
                    httpPost.setHeader(name, headers.get(name));
                }
            }

            // When both are given, the raw body replaces the form body set above.
            if (rawData != null) {
                httpPost.setEntity(new StringEntity(rawData));
            }
            httpPost.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                callBack.handle(true, response);
            }else{
                callBack.handle(false, response);
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpPost != null) {
                httpPost.abort();
            }
        }
        callBack.handle(false, null);
    }

    private static void httpPut(String url, Map<String, String> params, Map<String, String> headers, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        httpPut(url, params, headers, null, callBack);
    }

    /**
     * Runs a PUT synchronously. params go in the query string as in httpGet, and data is sent as a
     * plain string body under the form Content-Type from getHttpPut.
     */
    private static void httpPut(String url, Map<String, String> params, Map<String, String> headers, String data, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        HttpPut httpPut = null;
        try {
            if (params != null) {
                url += "?";
                for (String name : params.keySet()) {
                    url += name + "=" + params.get(name) + "&";
                }
                url = url.substring(0, url.length() - 1);
            }
            httpPut = getHttpPut(new URI(url));
            if (data != null) {
                httpPut.setEntity(new StringEntity(data));
            }

            if (headers != null) {
                for (String name : headers.keySet()) httpPut.setHeader(name, headers.get(name));
            }
            httpPut.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse response = httpClient.execute(httpPut);
            if (response.getStatusLine().getStatusCode() == 200) {
                callBack.handle(true, response);
            }else{
                callBack.handle(false, response);
            }
            return;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpPut != null) {
                httpPut.abort();
            }
        }
        callBack.handle(false, null);
    }

    /**
     * Runs a DELETE synchronously, with the same query building and result rules as httpGet.
     */
    private static void httpDelete(String url, Map<String, String> params, Map<String, String> headers, CommonHandler.TwoArg<Boolean, HttpResponse> callBack) {
        HttpDelete httpDelete = null;
        try {
            if (params != null) {
                url += "?";
                for (String name : params.keySet()) {
                    url += name + "=" + params.get(name) + "&";
                }
                url = url.substring(0, url.length() - 1);
            }
            httpDelete = getHttpDelete(new URI(url));
            if (headers != null) {
                for (String name : headers.keySet())
                    httpDelete.setHeader(name, headers.get(name));
            }
            httpDelete.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse response = httpClient.execute(httpDelete);
            if (response.getStatusLine().getStatusCode() == 200) {
                callBack.handle(true, response);
            }else{
                callBack.handle(false, response);
            }
            return;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpDelete != null) {
                httpDelete.abort();
            }
        }
        callBack.handle(false, null);
    }

    /**
     * The response argument is not read. The value comes from the shared client's cookie store,
     * and "" is returned when there is no session id.
     */
    private static String getJsessionidCookie(HttpResponse response){
        String jsessionid = getJsessionid(response);
        if (jsessionid == null)
            return "";
        else
            return "JSESSIONID="+jsessionid;
    }

    /**
     * getString falls back to "", so the result is "JSESSIONID=" before login or after logout.
     */
    private static String getDefaultJsessionidCookie(){
        String jsessionid = mSharedPreferences.getString("onlineSecretKey", "");
        if (jsessionid == null){
            return "";
        }else{
            return "JSESSIONID="+jsessionid;
        }
    }

    private static Map<String, String> getDefaultJsessionidCookieMap(){
        Map<String, String> map = new HashMap<>();
        map.put("Cookie", getDefaultJsessionidCookie());
        return map;
    }

    /**
     * Returns the last JSESSIONID value in the client's cookie store, or null when it is absent or
     * empty.
     */
    private static String getJsessionid(HttpResponse response) {
        String jsessionid = null;
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if ("JSESSIONID".equals(cookie.getName())) {
                jsessionid = cookie.getValue();
            }
        }
        if (jsessionid == null || jsessionid.isEmpty()){
            return null;
        }

        return jsessionid;
    }

    /**
     * Collects the value attribute of the first input with each given name. Names with no match
     * map to "". Null HTML gives an empty map, so callers then send only the fields they add.
     */
    private static Map<String, String> analysisParams(String html, String... paramNames) {
        Map<String, String> params = new HashMap<>();
        if (html == null)
            return params;
        Document doc = Jsoup.parse(html);
        for (String name : paramNames) {
            String value = new String();
            Elements elements = doc.select("input[name=" + name + "]");
            value = elements.attr("value");
            if (value == null || value.isEmpty()) {
                params.put(name, "");
            } else
                params.put(name, value);
        }
        return params;
    }

    /**
     * Formats a failure for callbacks: a 401 reply gives "error Code:401", and a null response
     * gives "error Code:".
     */
    private static String getResponseErrorCode(HttpResponse response){
        String errorCode = "error Code:";
        if (response != null)
            errorCode += response.getStatusLine().getStatusCode() + "";
        return errorCode;
    }
}
