/*
 * Wraps the CloudBase HTTP authentication API as a non-visible component. Each block method checks
 * its arguments on the caller's thread, then builds a JSON body and a URL tagged with client_id,
 * and sends it on a background thread. Two request helpers share one shape: open the connection,
 * set headers and timeouts, write the body, then read the status and text. They differ only in
 * whether they add a Bearer Authorization header or an x-captcha-token header. Success replies
 * come back on the UI thread to a callback that raises an event; for sign-up, sign-in and refresh,
 * the callback first stores the access token, refresh token and user id. The stored access token
 * is what later authorized calls send, so a sign-in must come before the user-management methods.
 */
package cn.telralix.CloudBase;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Designer metadata marks this as a non-visible extension, and the INTERNET permission is declared
 * because every operation makes an HTTP call.
 */
@DesignerComponent(version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase身份认证扩展，完整覆盖登录注册、验证码、Token管理和用户管理接口。"
        + "<a href=\"https://docs.cloudbase.net/http-api/auth/auth-sign-in\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.platform.example/reference/extensions/CloudBase.html#Auth",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_auth.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseAuth extends CloudBaseCore {

  // 会话Token存储
  private String refreshToken = "";
  /**
   * Both session fields start as empty strings rather than null, so RefreshAccessToken can call
   * isEmpty without a null check. Only storeSessionTokens writes them, and SignOut and
   * DeleteAccount reset them.
   */
  private String userId = "";

  /**
   * The base constructor receives the container; the request code below reads the inherited form,
   * environmentId, deviceId and accessToken, none of which is declared here.
   */
  public CloudBaseAuth(ComponentContainer container) {
    super(container);
    Log.d("CloudBase", "CloudBaseAuth Created");
  }

  /**
   * Re-declared to attach the designer and block annotations and delegates to the base setter; the
   * environment id becomes the client_id query parameter on every endpoint URL below.
   */
  @Override
  @DesignerProperty(editorType = "string", defaultValue = "")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "CloudBase环境ID")
  public void EnvironmentId(String environmentId) {
    super.EnvironmentId(environmentId);
  }

  /**
   * Delegates to the base setter; the description names domestic and international, and no check
   * on other values is made here.
   */
  @Override
  @DesignerProperty(editorType = "string", defaultValue = "domestic")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "服务器地域：domestic(国内)或international(海外)")
  public void Region(String region) {
    super.Region(region);
  }

  /**
   * Maps a null base field to an empty string so blocks never receive null; storeSessionTokens
   * fills it after a successful sign-in and SignOut or DeleteAccount empty it.
   */
  @Override
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "访问令牌，登录成功后自动存储")
  public String AccessToken() {
    return super.accessToken != null ? super.accessToken : "";
  }

  /**
   * Empty until a sign-up, sign-in or refresh reply carries a refresh_token; no setter is declared
   * here, so blocks can only read it.
   */
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "刷新令牌，登录成功后自动存储")
  public String RefreshToken() {
    return refreshToken;
  }

  /**
   * Filled from the first non-empty id found by extractUserId, so it stays empty when a reply
   * carries no recognised id field.
   */
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "用户ID，登录成功后自动存储")
  public String UserId() {
    return userId;
  }

  /**
   * Delegates to the base setter; both request helpers apply getEffectiveTimeout separately to
   * connecting and to reading, so a slow request can run longer than this one value.
   */
  @Override
  @DesignerProperty(editorType = "non_negative_integer", defaultValue = "10000")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "HTTP请求超时时间（毫秒）")
  public void Timeout(int timeout) {
    super.Timeout(timeout);
  }

  // ==================== 注册 ====================

  @SimpleFunction(description = "用户注册(邮箱)。email: 邮箱, verificationToken: 验证码token, username: 用户名(可选), password: 密码(可选)")
  public void SignUpWithEmail(final String email, final String verificationToken,
                               final String username, final String password) {
    // Every public operation opens with this gate: when isPlatformValid is false it reports code
    // 999 and sends nothing, before any argument checks run.
    if (!isPlatformValid) {
      reportError("SignUp", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    // Validation runs on the caller's thread before any work is queued, so a blank email such as "
    // " is rejected with -1 and no request is made.
    if (email == null || email.trim().isEmpty()) {
      reportError("SignUp", -1, "邮箱不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignUp", -1, "验证码token不能为空");
      return;
    }

    // The network call blocks, so it runs on a background thread; building the JSON is inside the
    // try so a put failure is reported like any other failure.
    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("email", email.trim());
        requestBody.put("verification_token", verificationToken.trim());
        // Optional fields are left out of the body entirely when null or blank, rather than sent
        // as empty strings.
        if (username != null && !username.trim().isEmpty()) {
          requestBody.put("username", username.trim());
        }
        if (password != null && !password.trim().isEmpty()) {
          requestBody.put("password", password.trim());
        }

        // executeAuthRequest sends no Authorization header, since no session exists before
        // sign-up.
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/signup", "client_id", environmentId);
        Log.d("CloudBase", "SignUp URL: " + url);

        // A null device id means no x-device-id header here. The callback runs on the UI thread
        // and stores the tokens before SignUpSuccess fires, so handlers can read AccessToken at
        // once.
        executeAuthRequest("POST", url, requestBody.toString(), "SignUp", null,
            (code, data) -> {
              storeSessionTokens(data);
              SignUpSuccess();
            });
      } catch (Exception e) {
        // Catches exceptions raised while building the body or URL; failures inside the request
        // helper are caught and reported there.
        Log.e("CloudBase", "SignUp error", e);
        reportError("SignUp", -1, "注册失败: " + e.getMessage());
      }
    });
  }

  /**
   * Same flow as SignUpWithEmail except the identifier goes in phone_number; the number is sent
   * trimmed, with no format check here.
   */
  @SimpleFunction(description = "用户注册(手机号)。phoneNumber: 手机号(如+86 13000000000), verificationToken: 验证码token, username: 用户名(可选), password: 密码(可选)")
  public void SignUpWithPhone(final String phoneNumber, final String verificationToken,
                               final String username, final String password) {
    if (!isPlatformValid) {
      reportError("SignUp", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      reportError("SignUp", -1, "手机号不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignUp", -1, "验证码token不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("phone_number", phoneNumber.trim());
        requestBody.put("verification_token", verificationToken.trim());
        if (username != null && !username.trim().isEmpty()) {
          requestBody.put("username", username.trim());
        }
        if (password != null && !password.trim().isEmpty()) {
          requestBody.put("password", password.trim());
        }

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/signup", "client_id", environmentId);
        Log.d("CloudBase", "SignUp URL: " + url);

        executeAuthRequest("POST", url, requestBody.toString(), "SignUp", null,
            (code, data) -> {
              storeSessionTokens(data);
              SignUpSuccess();
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignUp error", e);
        reportError("SignUp", -1, "注册失败: " + e.getMessage());
      }
    });
  }

  // ==================== 登录 ====================

  @SimpleFunction(description = "用户登录(用户名/密码)。username: 用户名, password: 密码")
  public void SignInWithPassword(final String username, final String password) {
    if (!isPlatformValid) {
      reportError("SignIn", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (username == null || username.trim().isEmpty()) {
      reportError("SignIn", -1, "用户名不能为空");
      return;
    }
    // Both values are trimmed before the check and before sending, so a password of only spaces
    // counts as empty.
    if (password == null || password.trim().isEmpty()) {
      reportError("SignIn", -1, "密码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("username", username.trim());
        requestBody.put("password", password.trim());

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/signin", "client_id", environmentId);
        Log.d("CloudBase", "SignIn URL: " + url);

        // Sign-in passes the inherited deviceId, so the helper adds an x-device-id header whenever
        // that value is non-blank.
        executeAuthRequest("POST", url, requestBody.toString(), "SignIn", deviceId,
            (code, data) -> {
              storeSessionTokens(data);
              SignInSuccess();
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignIn error", e);
        reportError("SignIn", -1, "登录失败: " + e.getMessage());
      }
    });
  }

  /**
   * Uses the same signin path as password sign-in; only the body differs, carrying the
   * verification_token that VerificationCodeVerified delivers after VerifyVerificationCode.
   */
  @SimpleFunction(description = "用户登录(验证码)。verificationToken: 验证码token")
  public void SignInWithVerification(final String verificationToken) {
    if (!isPlatformValid) {
      reportError("SignIn", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignIn", -1, "验证码token不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("verification_token", verificationToken.trim());

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/signin", "client_id", environmentId);
        Log.d("CloudBase", "SignIn URL: " + url);

        executeAuthRequest("POST", url, requestBody.toString(), "SignIn", deviceId,
            (code, data) -> {
              storeSessionTokens(data);
              SignInSuccess();
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignIn error", e);
        reportError("SignIn", -1, "登录失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "用上次登录保存的RefreshToken刷新AccessToken")
  public void RefreshAccessToken() {
    if (!isPlatformValid) {
      reportError("RefreshToken", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    // refreshToken is never null, so isEmpty is enough; it is empty before any successful sign-in
    // and after SignOut or DeleteAccount.
    if (refreshToken.isEmpty()) {
      reportError("RefreshToken", -1, "没有可用的刷新令牌，请先登录");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        // The grant_type value asks grant-token for a fresh token pair; this request carries no
        // Authorization header.
        requestBody.put("grant_type", "refresh_token");
        // The field is read when the background task runs, not when RefreshAccessToken was called.
        requestBody.put("refresh_token", refreshToken);

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/grant-token", "client_id", environmentId);
        Log.d("CloudBase", "RefreshToken URL: " + url);

        executeAuthRequest("POST", url, requestBody.toString(), "RefreshToken", null,
            (code, data) -> {
              // storeSessionTokens keeps the old refresh token when the reply carries none,
              // because it only overwrites with non-empty values.
              storeSessionTokens(data);
              RefreshTokenSuccess();
            });
      } catch (Exception e) {
        Log.e("CloudBase", "RefreshToken error", e);
        reportError("RefreshToken", -1, "刷新令牌失败: " + e.getMessage());
      }
    });
  }

  // ==================== 图片验证码 ====================

  @SimpleFunction(description = "获取图片验证码。返回包含base64图片(Picture属性可直接显示)、token(用于VerifyCaptchaData)和过期时间")
  public void GetCaptchaData() {
    if (!isPlatformValid) {
      reportError("GetCaptchaData", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    // Checks the effective environment id rather than the raw field, and the URL below uses the
    // same getter.
    if (getEffectiveEnvironmentId().isEmpty()) {
      reportError("GetCaptchaData", -1, "环境ID未配置");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/captcha/data", "client_id",
            getEffectiveEnvironmentId());
        Log.d("CloudBase", "GetCaptchaData URL: " + url);

        // An empty JSON object is the body; the reply text goes straight to CaptchaDataSuccess and
        // nothing is stored.
        executeAuthRequest("POST", url, "{}", "GetCaptchaData", null,
            (code, data) -> CaptchaDataSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "GetCaptchaData error", e);
        reportError("GetCaptchaData", -1, "获取验证码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "校验图片验证码。captchaToken为GetCaptchaData返回的token，userInput为用户看到图片后输入的验证码文本。成功后返回captcha_token用于SendVerificationCode")
  public void VerifyCaptchaData(final String captchaToken, final String userInput) {
    if (!isPlatformValid) {
      reportError("VerifyCaptchaData", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (captchaToken == null || captchaToken.trim().isEmpty()) {
      reportError("VerifyCaptchaData", -1, "captchaToken不能为空");
      return;
    }
    if (userInput == null || userInput.trim().isEmpty()) {
      reportError("VerifyCaptchaData", -1, "验证码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        // The server's field names are token for the captcha token and key for the text the user
        // read from the image.
        requestBody.put("token", captchaToken.trim());
        requestBody.put("key", userInput.trim());

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/captcha/data/verify", "client_id",
            getEffectiveEnvironmentId());
        Log.d("CloudBase", "VerifyCaptchaData URL: " + url);

        executeAuthRequest("POST", url, requestBody.toString(), "VerifyCaptchaData", null,
            (code, data) -> CaptchaVerified(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "VerifyCaptchaData error", e);
        reportError("VerifyCaptchaData", -1, "验证码校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== 验证码 ====================

  @SimpleFunction(description = "发送邮箱或短信验证码。email和phoneNumber二选一，captchaToken为VerifyCaptchaData返回的captcha_token(可为空表示不需要图片验证)")
  public void SendVerificationCode(final String email, final String phoneNumber,
                                    final String captchaToken) {
    if (!isPlatformValid) {
      reportError("SendVerificationCode", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    boolean hasEmail = email != null && !email.trim().isEmpty();
    boolean hasPhone = phoneNumber != null && !phoneNumber.trim().isEmpty();
    if (hasEmail == hasPhone) {
      reportError("SendVerificationCode", -1, "邮箱和手机号必须二选一");
      return;
    }

    // A null captcha token becomes empty, which the helper treats as absent, so no x-captcha-token
    // header is sent.
    final String finalCaptchaToken = captchaToken == null ? "" : captchaToken.trim();

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        // target is always ANY in this request; only the email or phone_number field varies.
        requestBody.put("target", "ANY");
        // hasEmail is assigned once, so the lambda can capture it; the earlier check guarantees
        // phoneNumber is non-blank in the else branch.
        if (hasEmail) {
          requestBody.put("email", email.trim());
        } else {
          requestBody.put("phone_number", phoneNumber.trim());
        }

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/verification", "client_id", environmentId);

        // 需要额外发送x-captcha-token头
        sendAuthRequestWithCaptcha("POST", url, requestBody.toString(), "SendVerificationCode",
            deviceId, finalCaptchaToken,
            (code, data) -> VerificationCodeSent(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "SendVerificationCode error", e);
        reportError("SendVerificationCode", -1, "发送验证码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "验证邮箱或短信验证码。verificationId: 发送接口返回的ID, verificationCode: 用户输入的验证码")
  public void VerifyVerificationCode(final String verificationId, final String verificationCode) {
    if (!isPlatformValid) {
      reportError("VerifyVerificationCode", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (verificationId == null || verificationId.trim().isEmpty()) {
      reportError("VerifyVerificationCode", -1, "verificationId不能为空");
      return;
    }
    if (verificationCode == null || verificationCode.trim().isEmpty()) {
      reportError("VerifyVerificationCode", -1, "验证码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        // The verification_id comes from the VerificationCodeSent reply; the reply to this call
        // holds the verification_token used by sign-up, sign-in and ResetPassword.
        requestBody.put("verification_id", verificationId.trim());
        requestBody.put("verification_code", verificationCode.trim());

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/verification/verify", "client_id",
            environmentId);

        executeAuthRequest("POST", url, requestBody.toString(),
            "VerifyVerificationCode", deviceId,
            (code, data) -> VerificationCodeVerified(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "VerifyVerificationCode error", e);
        reportError("VerifyVerificationCode", -1, "验证码校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== 匿名登录 ====================

  @SimpleFunction(description = "匿名登录")
  public void SignInAnonymously() {
    if (!isPlatformValid) {
      reportError("SignInAnonymously", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }

    // No argument checks: the body is an empty object and the returned tokens are stored like a
    // normal sign-in.
    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/signin/anonymously", "client_id",
            environmentId);

        executeAuthRequest("POST", url, "{}", "SignInAnonymously", deviceId,
            (code, data) -> {
              storeSessionTokens(data);
              AnonymousSignInSuccess();
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignInAnonymously error", e);
        reportError("SignInAnonymously", -1, "匿名登录失败: " + e.getMessage());
      }
    });
  }

  // ==================== 密码管理 ====================

  @SimpleFunction(description = "重置密码。email和phoneNumber二选一，verificationToken来自验证码校验接口")
  public void ResetPassword(final String email, final String phoneNumber,
                             final String newPassword, final String verificationToken) {
    if (!isPlatformValid) {
      reportError("ResetPassword", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    boolean hasEmail = email != null && !email.trim().isEmpty();
    boolean hasPhone = phoneNumber != null && !phoneNumber.trim().isEmpty();
    // Same one-of rule as SendVerificationCode: exactly one of email or phone must be non-blank.
    if (hasEmail == hasPhone) {
      reportError("ResetPassword", -1, "邮箱和手机号必须二选一");
      return;
    }
    if (newPassword == null || newPassword.trim().isEmpty()) {
      reportError("ResetPassword", -1, "新密码不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("ResetPassword", -1, "verificationToken不能为空");
      return;
    }

    // No Authorization header is sent; the verification token serves as proof of identity, so a
    // reset works while signed out.
    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("new_password", newPassword.trim());
        requestBody.put("verification_token", verificationToken.trim());
        if (hasEmail) {
          requestBody.put("email", email.trim());
        } else {
          requestBody.put("phone_number", phoneNumber.trim());
        }

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/reset", "client_id", environmentId);

        executeAuthRequest("POST", url, requestBody.toString(), "ResetPassword", deviceId,
            (code, data) -> ResetPasswordSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "ResetPassword error", e);
        reportError("ResetPassword", -1, "重置密码失败: " + e.getMessage());
      }
    });
  }

  // ==================== 用户管理 ====================

  @SimpleFunction(description = "获取当前登录用户信息")
  public void GetCurrentUser() {
    if (!isPlatformValid) {
      reportError("GetCurrentUser", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    // checkReady reports and returns false when the environment id or the access token is empty,
    // so this call does not start without a token.
    if (!checkReady("GetCurrentUser")) {
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/user/me", "client_id", environmentId);

        // GET with a null body; sendAuthRequest adds the Bearer header from
        // getEffectiveAccessToken.
        sendAuthRequest("GET", url, null, "GetCurrentUser", deviceId,
            (code, data) -> CurrentUserSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "GetCurrentUser error", e);
        reportError("GetCurrentUser", -1, "获取当前用户失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "退出当前登录")
  public void SignOut() {
    if (!isPlatformValid) {
      reportError("SignOut", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!checkReady("SignOut")) {
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/user/signout", "client_id", environmentId);

        sendAuthRequest("POST", url, "{}", "SignOut", deviceId,
            (code, data) -> {
              // 清空本地Token
              super.accessToken = "";
              // Local state is cleared only inside the success callback, so a sign-out the server
              // rejects leaves the stored tokens in place.
              refreshToken = "";
              userId = "";
              SignOutSuccess(code, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignOut error", e);
        reportError("SignOut", -1, "退出登录失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "修改密码（需已登录）。oldPassword: 旧密码, newPassword: 新密码(8-64位)")
  public void UpdatePassword(final String oldPassword, final String newPassword) {
    if (!isPlatformValid) {
      reportError("UpdatePassword", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!checkReady("UpdatePassword")) {
      return;
    }
    if (oldPassword == null || oldPassword.trim().isEmpty()) {
      reportError("UpdatePassword", -1, "旧密码不能为空");
      return;
    }
    if (newPassword == null || newPassword.trim().isEmpty()) {
      reportError("UpdatePassword", -1, "新密码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        requestBody.put("old_password", oldPassword.trim());
        requestBody.put("new_password", newPassword.trim());

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/user/password", "client_id",
            environmentId);
        Log.d("CloudBase", "UpdatePassword URL: " + url);

        // PATCH is one of the two methods for which sendAuthRequest writes a body; the reply is
        // passed to UpdatePasswordSuccess without touching the stored tokens.
        sendAuthRequest("PATCH", url, requestBody.toString(), "UpdatePassword", deviceId,
            (code, data) -> UpdatePasswordSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "UpdatePassword error", e);
        reportError("UpdatePassword", -1, "修改密码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "修改用户信息（需已登录）。nickname/username/avatarUrl都可为空表示不修改")
  public void UpdateUserInfo(final String nickname, final String username, final String avatarUrl) {
    if (!isPlatformValid) {
      reportError("UpdateUserInfo", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!checkReady("UpdateUserInfo")) {
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestBody = new JSONObject();
        if (nickname != null && !nickname.trim().isEmpty()) {
          requestBody.put("nickname", nickname.trim());
        }
        if (username != null && !username.trim().isEmpty()) {
          requestBody.put("username", username.trim());
        }
        if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
          requestBody.put("avatar_url", avatarUrl.trim());
        }

        // The check runs on the background thread after trimming, so three blank arguments are
        // rejected here and no request goes out.
        if (requestBody.length() == 0) {
          reportError("UpdateUserInfo", -1, "至少需要提供一个要修改的字段");
          return;
        }

        String url = appendQueryParam(getBaseUrl() + "/auth/v1/user/basic/edit", "client_id",
            environmentId);
        Log.d("CloudBase", "UpdateUserInfo URL: " + url);

        sendAuthRequest("POST", url, requestBody.toString(), "UpdateUserInfo", deviceId,
            (code, data) -> UpdateUserInfoSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "UpdateUserInfo error", e);
        reportError("UpdateUserInfo", -1, "修改用户信息失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "注销当前用户（永久删除账号，不可恢复，需已登录）")
  public void DeleteAccount() {
    if (!isPlatformValid) {
      reportError("DeleteAccount", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!checkReady("DeleteAccount")) {
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/user/me", "client_id", environmentId);
        Log.d("CloudBase", "DeleteAccount URL: " + url);

        // Same /user/me path as GetCurrentUser but with DELETE and a null body; sendAuthRequest
        // would skip a body for DELETE in any case.
        sendAuthRequest("DELETE", url, null, "DeleteAccount", deviceId,
            (code, data) -> {
              // 清空本地Token
              super.accessToken = "";
              refreshToken = "";
              // As in SignOut, the session is cleared only after a 2xx reply.
              userId = "";
              DeleteAccountSuccess(code, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "DeleteAccount error", e);
        reportError("DeleteAccount", -1, "注销用户失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "检查当前AccessToken是否有效（需已登录）。成功返回token信息，失败表示token已过期")
  public void ValidateToken() {
    if (!isPlatformValid) {
      reportError("ValidateToken", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!checkReady("ValidateToken")) {
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(getBaseUrl() + "/auth/v1/token/introspect", "client_id",
            environmentId);
        Log.d("CloudBase", "ValidateToken URL: " + url);

        // A 2xx reply means the server accepted the stored token; a rejection arrives through
        // reportError with the HTTP status as its code.
        sendAuthRequest("GET", url, null, "ValidateToken", deviceId,
            (code, data) -> ValidateTokenSuccess(code, data));
      } catch (Exception e) {
        Log.e("CloudBase", "ValidateToken error", e);
        reportError("ValidateToken", -1, "Token校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== 事件 ====================

  @SimpleEvent(description = "注册成功。AccessToken/RefreshToken/UserId已自动存储")
  public void SignUpSuccess() {
    // Each event method forwards its arguments to EventDispatcher under its own name; the request
    // helpers call them on the UI thread.
    EventDispatcher.dispatchEvent(this, "SignUpSuccess");
  }

  @SimpleEvent(description = "登录成功。AccessToken/RefreshToken/UserId已自动存储")
  public void SignInSuccess() {
    EventDispatcher.dispatchEvent(this, "SignInSuccess");
  }

  @SimpleEvent(description = "刷新Token成功。AccessToken/RefreshToken已自动更新")
  public void RefreshTokenSuccess() {
    EventDispatcher.dispatchEvent(this, "RefreshTokenSuccess");
  }

  @SimpleEvent(description = "图片验证码获取成功。responseCode: HTTP响应码, data: 包含data(图片base64)、token(用于VerifyCaptchaData)、expires_in(过期秒数)")
  public void CaptchaDataSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CaptchaDataSuccess", responseCode, data);
  }

  @SimpleEvent(description = "图片验证码校验成功。responseCode: HTTP响应码, data: 包含captcha_token(用于SendVerificationCode)、expires_in(过期秒数)")
  public void CaptchaVerified(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CaptchaVerified", responseCode, data);
  }

  @SimpleEvent(description = "验证码发送成功。responseCode: HTTP响应码, data: 包含verification_id等信息")
  public void VerificationCodeSent(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "VerificationCodeSent", responseCode, data);
  }

  @SimpleEvent(description = "验证码校验成功。responseCode: HTTP响应码, data: 包含verification_token等信息")
  public void VerificationCodeVerified(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "VerificationCodeVerified", responseCode, data);
  }

  @SimpleEvent(description = "匿名登录成功。AccessToken已自动存储")
  public void AnonymousSignInSuccess() {
    EventDispatcher.dispatchEvent(this, "AnonymousSignInSuccess");
  }

  @SimpleEvent(description = "重置密码成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void ResetPasswordSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "ResetPasswordSuccess", responseCode, data);
  }

  @SimpleEvent(description = "获取当前用户成功。responseCode: HTTP响应码, data: 当前用户信息JSON")
  public void CurrentUserSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CurrentUserSuccess", responseCode, data);
  }

  @SimpleEvent(description = "退出登录成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void SignOutSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "SignOutSuccess", responseCode, data);
  }

  @SimpleEvent(description = "修改密码成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void UpdatePasswordSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "UpdatePasswordSuccess", responseCode, data);
  }

  @SimpleEvent(description = "修改用户信息成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void UpdateUserInfoSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "UpdateUserInfoSuccess", responseCode, data);
  }

  @SimpleEvent(description = "注销用户成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void DeleteAccountSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "DeleteAccountSuccess", responseCode, data);
  }

  @SimpleEvent(description = "Token校验成功。responseCode: HTTP响应码, data: 包含token_type、client_id、sub等token信息")
  public void ValidateTokenSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "ValidateTokenSuccess", responseCode, data);
  }

  /**
   * The codes passed to reportError in this file are -1 for local checks and exceptions, 999 for
   * the platform gate, and the HTTP status for non-2xx replies.
   */
  @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
  public void RequestFailed(String operation, int errorCode, String errorMessage) {
    EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
  }

  // ==================== 内部方法 ====================

  /**
   * 检查环境ID和Token是否已配置
   */
  private boolean checkReady(String operation) {
    // Environment id is checked before the token, so when both are missing only the environment
    // error is reported.
    if (getEffectiveEnvironmentId().isEmpty()) {
      reportError(operation, -1, "环境ID未配置");
      return false;
    }
    if (getEffectiveAccessToken().isEmpty()) {
      reportError(operation, -1, "AccessToken未配置");
      return false;
    }
    return true;
  }

  /**
   * 从JSON响应中提取Token字段
   * 依次尝试顶层、data 和 tokens 子对象
   */
  private String extractTokenField(String jsonStr, String fieldName) {
    // For fieldName access_token the paths are access_token, data.access_token and
    // tokens.access_token; the first non-empty value wins, so a top-level value hides a nested
    // one.
    String[] paths = {fieldName, "data." + fieldName, "tokens." + fieldName};
    for (String path : paths) {
      try {
        // An exception raised for one path is swallowed below and the next path is tried, so one
        // odd shape does not stop the search.
        String value = extractJsonValue(jsonStr, path);
        if (value != null && !value.isEmpty()) {
          return value;
        }
      } catch (Exception e) {
        // 继续尝试下一个路径
      }
    }
    // An empty string, not null, means not found, which storeSessionTokens tests with isEmpty.
    return "";
  }

  /**
   * 从JSON响应中提取userId
   * 支持 user_id / uid / user.id 以及 data 包装
   */
  private String extractUserId(String jsonStr) {
    // Top-level user_id is tried first, then uid, then nested user.id, and any top-level form is
    // preferred over the data-wrapped ones.
    String[] paths = {"user_id", "uid", "user.id", "data.user_id", "data.uid", "data.user.id"};
    for (String path : paths) {
      try {
        String value = extractJsonValue(jsonStr, path);
        if (value != null && !value.isEmpty()) {
          return value;
        }
      } catch (Exception e) {
        // 继续尝试下一个路径
      }
    }
    return "";
  }

  /**
   * 自动存储登录/注册/刷新返回的Token
   */
  private void storeSessionTokens(String jsonStr) {
    // Null or blank bodies, such as a 2xx reply with no content, leave every stored value
    // unchanged.
    if (jsonStr == null || jsonStr.trim().isEmpty()) {
      return;
    }

    // 自动存储AccessToken
    String newAccessToken = extractTokenField(jsonStr, "access_token");
    // Each field is written only when non-empty, so a reply with access_token but no user id keeps
    // the previous UserId.
    if (!newAccessToken.isEmpty()) {
      super.accessToken = newAccessToken;
      Log.d("CloudBase", "AccessToken auto-stored");
    }

    // 自动存储RefreshToken
    String newRefreshToken = extractTokenField(jsonStr, "refresh_token");
    if (!newRefreshToken.isEmpty()) {
      refreshToken = newRefreshToken;
      Log.d("CloudBase", "RefreshToken auto-stored");
    }

    // 自动存储UserId
    String newUserId = extractUserId(jsonStr);
    if (!newUserId.isEmpty()) {
      userId = newUserId;
      Log.d("CloudBase", "UserId auto-stored: " + userId);
    }
  }

  /**
   * 发送认证请求（带x-captcha-token头，不带Authorization头）
   */
  private void sendAuthRequestWithCaptcha(String method, String urlStr, String requestBody,
                                           String operation, String deviceId, String captchaToken,
                                           ResponseHandler callback) {
    // Declared outside the try so the finally block can close and disconnect whatever was opened
    // before a failure.
    HttpURLConnection connection = null;
    BufferedReader reader = null;

    try {
      URL urlObj = new URL(urlStr);
      connection = (HttpURLConnection) urlObj.openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      // Both timeouts use the same getEffectiveTimeout value.
      connection.setConnectTimeout(getEffectiveTimeout());
      connection.setReadTimeout(getEffectiveTimeout());

      // Null or blank device id and captcha token are left out as headers rather than sent empty.
      if (deviceId != null && !deviceId.trim().isEmpty()) {
        connection.setRequestProperty("x-device-id", deviceId.trim());
      }
      if (captchaToken != null && !captchaToken.trim().isEmpty()) {
        connection.setRequestProperty("x-captcha-token", captchaToken.trim());
      }

      // setDoOutput has to be set before getOutputStream. A null or "" body writes nothing, and
      // the request goes out without one.
      if (requestBody != null && !requestBody.isEmpty()) {
        connection.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(
            connection.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(requestBody);
        writer.flush();
        // Closing the writer finishes the request body before getResponseCode is called.
        writer.close();
      }

      // getResponseCode sends the request if it has not gone yet and blocks until the status line
      // arrives or the read timeout expires.
      int responseCode = connection.getResponseCode();

      InputStream inputStream;
      // Any status from 200 to 299 counts as success. For others the body comes from the error
      // stream, which can be null; the check below handles that case.
      if (responseCode >= 200 && responseCode < 300) {
        inputStream = connection.getInputStream();
      } else {
        inputStream = connection.getErrorStream();
      }

      StringBuilder response = new StringBuilder();
      if (inputStream != null) {
        reader = new BufferedReader(
            new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        // readLine strips line breaks, so a body sent over several lines reaches the callback as
        // one line with the breaks removed.
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }

      final String responseText = response.toString();

      if (responseCode >= 200 && responseCode < 300) {
        // The callback is posted to the UI thread, so the token fields are written and the events
        // raised there rather than on the worker.
        form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText));
      } else {
        // An error reply with an empty body becomes text like "HTTP Error 401"; otherwise the
        // server's body is passed as the message, and the status is the error code.
        final String errorMsg = responseText.isEmpty()
            ? "HTTP Error " + responseCode : responseText;
        form.runOnUiThread(() -> reportError(operation, responseCode, errorMsg));
      }
    } catch (Exception e) {
      // Covers malformed URLs, connection failures and timeouts, all reported with code -1 and the
      // exception message.
      Log.e("CloudBase", operation + " with captcha error", e);
      reportError(operation, -1, "认证请求异常: " + e.getMessage());
    } finally {
      // Cleanup failures are only logged, so they never replace the outcome already reported.
      try {
        if (reader != null) reader.close();
        if (connection != null) connection.disconnect();
      } catch (Exception e) {
        Log.e("CloudBase", "Cleanup error", e);
      }
    }
  }

  /**
   * 发送认证请求（不带Authorization头和x-captcha-token头）
   */
  private void executeAuthRequest(String method, String urlStr, String requestBody,
                                  String operation, String deviceId, ResponseHandler callback) {
    // Passing a null captcha token makes the shared helper skip the x-captcha-token header, which
    // gives the plain unauthenticated request.
    sendAuthRequestWithCaptcha(method, urlStr, requestBody, operation, deviceId, null, callback);
  }

  /**
   * 发送带Authorization头的认证请求，仅POST/PATCH写入请求体
   */
  private void sendAuthRequest(String method, String urlStr, String requestBody,
                                String operation, String deviceId, ResponseHandler callback) {
    HttpURLConnection connection = null;
    BufferedReader reader = null;

    try {
      URL urlObj = new URL(urlStr);
      connection = (HttpURLConnection) urlObj.openConnection();
      connection.setRequestMethod(method);
      // The Bearer value is read at send time from getEffectiveAccessToken; callers pass
      // checkReady first, so it was non-empty when they checked.
      connection.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setConnectTimeout(getEffectiveTimeout());
      connection.setReadTimeout(getEffectiveTimeout());

      if (deviceId != null && !deviceId.trim().isEmpty()) {
        connection.setRequestProperty("x-device-id", deviceId.trim());
      }

      // A body is written only for POST or PATCH, so a body passed with GET or DELETE is not sent.
      if (requestBody != null && !requestBody.isEmpty()
          && ("POST".equals(method) || "PATCH".equals(method))) {
        connection.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(
            connection.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(requestBody);
        writer.flush();
        writer.close();
      }

      int responseCode = connection.getResponseCode();

      InputStream inputStream;
      if (responseCode >= 200 && responseCode < 300) {
        inputStream = connection.getInputStream();
      } else {
        inputStream = connection.getErrorStream();
      }

      StringBuilder response = new StringBuilder();
      if (inputStream != null) {
        reader = new BufferedReader(
            new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }

      final String responseText = response.toString();

      // Same 2xx rule as the captcha helper; the reply text goes to the callback on the UI thread.
      if (responseCode >= 200 && responseCode < 300) {
        form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText));
      } else {
        final String errorMsg = responseText.isEmpty()
            ? "HTTP Error " + responseCode : responseText;
        form.runOnUiThread(() -> reportError(operation, responseCode, errorMsg));
      }
    } catch (Exception e) {
      Log.e("CloudBase", operation + " error", e);
      // Exceptions such as timeouts or refused connections are reported on the UI thread with code
      // -1.
      form.runOnUiThread(() -> reportError(operation, -1, "认证请求异常: " + e.getMessage()));
    } finally {
      try {
        if (reader != null) reader.close();
        // disconnect runs after the reader is closed, on success and on failure alike.
        if (connection != null) connection.disconnect();
      } catch (Exception e) {
        Log.e("CloudBase", "Cleanup error", e);
      }
    }
  }

}
