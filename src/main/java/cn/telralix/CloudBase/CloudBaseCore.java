/*
 * Gives every CloudBase component its shared settings and its HTTP path to the gateway. Callers
 * check settings with validateConfig, build a URL from getBaseUrl and the encoding helpers, then
 * pass it to executeRequest. executeRequest sends it with the effective token and, on a 2xx reply,
 * posts the callback to the UI thread. Every failure goes through reportError to the subclass's
 * RequestFailed event on the UI thread, whether it comes from validation, an HTTP status or an
 * exception. The environment ID and token come from a linked Auth component when its values are
 * non-empty, otherwise from this component.
 */
package cn.telralix.CloudBase;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有 CloudBase 组件的基类：配置属性、Auth组件关联和HTTP网关请求
 */
public abstract class CloudBaseCore extends AndroidNonvisibleComponent {

    protected String environmentId = "";
    protected String accessToken = "";
    protected String region = "domestic";
    protected int timeout = 10000;
    protected String deviceId;
    /**
     * Decided once at construction from the package-name prefix and not changed afterwards here.
     */
    protected boolean isPlatformValid;
    protected Context context;

    // 关联的Auth组件，其非空的环境ID和AccessToken优先于本组件的
    private CloudBaseAuth authComponent;

    protected CloudBaseCore(ComponentContainer container) {
        // The form passed to super is the one reportError and executeRequest use to reach the UI
        // thread.
        super(container.$form());
        context = container.$context();
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 平台校验：仅 www.platform.example 平台打包的应用可用
        isPlatformValid = context.getPackageName().startsWith("example.platform.");
    }

    // ==================== 属性 Properties ====================

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "CloudBase环境ID")
    public String EnvironmentId() {
        return environmentId;
    }

    @DesignerProperty(editorType = "string", defaultValue = "")
    @SimpleProperty
    public void EnvironmentId(String environmentId) {
        // Stored as given. A null ID reads as empty in getEffectiveEnvironmentId, so
        // validateConfig reports it at call time.
        this.environmentId = environmentId;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "AccessToken")
    public String AccessToken() {
        return accessToken;
    }

    @DesignerProperty(editorType = "string", defaultValue = "")
    @SimpleProperty
    public void AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "服务器地域：domestic(国内)或international(海外)")
    public String Region() {
        return region;
    }

    @DesignerProperty(editorType = "string", defaultValue = "domestic")
    @SimpleProperty
    public void Region(String region) {
        this.region = region;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "HTTP请求超时时间（毫秒）")
    public int Timeout() {
        return timeout;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "10000")
    @SimpleProperty
    public void Timeout(int timeout) {
        // Zero or negative values are stored too. The getter then returns a value other than the
        // one getEffectiveTimeout uses.
        this.timeout = timeout;
    }

    @DesignerProperty(editorType = "component:cn.telralix.CloudBase.CloudBaseAuth")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "设置Auth组件引用，自动获取环境ID和AccessToken")
    public void CloudBaseAuth(CloudBaseAuth authComponent) {
        // Null unlinks. The Auth's fields are read again on every call, so later changes to its ID
        // or token apply to this component's next request.
        this.authComponent = authComponent;
    }

    // ==================== 请求事件 ====================

    public abstract void RequestFailed(String operation, int errorCode, String errorMessage);

    // ==================== 配置 ====================

    protected String getEffectiveEnvironmentId() {
        // Example: Auth ID "demo-env" and own ID "another-env" give "demo-env". An Auth with an
        // empty token leaves the own token, as ConfigTest checks.
        return preferAuth(authComponent == null ? null : authComponent.environmentId, environmentId);
    }

    protected String getEffectiveAccessToken() {
        return preferAuth(authComponent == null ? null : authComponent.accessToken, accessToken);
    }

    /**
     * The Auth value wins only when it is non-null and non-empty. The result is never null, so
     * callers can test isEmpty directly.
     */
    private static String preferAuth(String authValue, String ownValue) {
        if (authValue != null && !authValue.isEmpty()) {
            return authValue;
        }
        return ownValue == null ? "" : ownValue;
    }

    protected int getEffectiveTimeout() {
        // HttpURLConnection treats 0 as waiting forever and throws on a negative value, so
        // anything not positive becomes the 10000 ms default.
        return timeout > 0 ? timeout : 10000;
    }

    protected String getBaseUrl() {
        // Only the exact string "international" selects the international host. Any other value,
        // including a different case or null, selects the domestic one.
        String host = "international".equals(region)
            ? ".api.intl.tcloudbasegateway.com" : ".api.tcloudbasegateway.com";
        // The effective environment ID is the leading host label, so a linked Auth's ID also
        // chooses the host.
        return "https://" + getEffectiveEnvironmentId() + host;
    }

    /**
     * 检查环境ID和AccessToken是否已配置；未配置时以调用它的方法名作为操作名报告错误
     */
    protected boolean validateConfig() {
        // Frame 1 is the method that called validateConfig, and its name becomes the reported
        // operation. ConfigTest sees Count report as "Query", so the name follows the method that
        // runs the check, not the block the user called.
        String operation = new Throwable().getStackTrace()[1].getMethodName();
        // The environment ID is checked first, so when both are missing only its message is
        // reported.
        String missing = getEffectiveEnvironmentId().isEmpty() ? "环境ID未配置"
            : getEffectiveAccessToken().isEmpty() ? "AccessToken未配置" : null;
        if (missing != null) {
            reportError(operation, -1, missing);
        }
        // Returns false after the event is already posted, so a caller only needs to return.
        return missing == null;
    }

    /**
     * 记录错误并在UI线程触发RequestFailed，可从任意线程调用
     */
    protected void reportError(String operation, int errorCode, String errorMessage) {
        Log.d("CloudBase", operation + " failed (" + errorCode + "): " + errorMessage);
        // Activity.runOnUiThread runs the action at once when it is already on the UI thread; from
        // a request thread it posts the action.
        form.runOnUiThread(() -> RequestFailed(operation, errorCode, errorMessage));
    }

    // ==================== 工具方法 ====================

    protected static String appendQueryParam(String url, String name, String value)
            throws UnsupportedEncodingException {
        // Example: "…/items" with limit and "1" gives "…/items?limit=1", and a second call joins
        // with "&". A null value becomes an empty one.
        return url + (url.contains("?") ? "&" : "?") + name + "="
            + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    protected static String encodePathSegment(String segment) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, where a space becomes "+", which in a path means a
        // literal plus. Example: "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc"; the real
        // plus was already %2B. "/" is encoded too, so a path must be split into segments first.
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /**
     * 按点分路径（如 "data.user.id"）读取JSON中的值，不存在时返回null
     */
    protected static String extractJsonValue(String json, String path) throws JSONException {
        // The text must be a JSON object at the top. An array or invalid text throws JSONException
        // rather than returning null.
        Object value = new JSONObject(json);
        for (String key : path.split("\\.")) {
            // A path that runs into a non-object ends with null. Example: {"data":{"user":5}} with
            // "data.user.id" reaches 5, then stops.
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        // JSON null becomes Java null, and other values come back as text: 7 gives "7", and an
        // object gives its JSON.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * 空参数为 "{}"，JSON对象或数组原样返回，其他内容抛出异常
     */
    protected static String normalizeJsonPayload(String params) throws JSONException {
        String text = params == null ? "" : params.trim();
        if (text.isEmpty()) {
            return "{}";
        }
        if (text.startsWith("[")) {
            // Parsing and writing back rejects invalid JSON and returns compact text, so " { "a" :
            // 1 } " becomes {"a":1}.
            return new JSONArray(text).toString();
        }
        if (text.startsWith("{")) {
            return new JSONObject(text).toString();
        }
        // Bare values such as 5, "x" or a=2 end here, since only objects and arrays are accepted.
        throw new JSONException("需要JSON对象或数组");
    }

    /**
     * 带AccessToken向网关发送请求（在后台线程调用）。2xx时在UI线程回调，
     * Content-Range中 "/" 之后的数字同时作为totalCount和affectedRows；其他情况报告RequestFailed。
     */
    protected void executeRequest(String method, String url, String body, String operation,
                                  RequestCallback callback) {
        // Stays null if the URL or openConnection throws, so finally skips disconnect.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The token is sent even when empty; only a prior validateConfig call keeps that from
            // happening.
            connection.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Asks the gateway for the exact match count in Content-Range and for the affected
            // rows in the body. The success callback depends on both.
            connection.setRequestProperty("Prefer", "count=exact,return=representation");
            connection.setConnectTimeout(getEffectiveTimeout());
            connection.setReadTimeout(getEffectiveTimeout());

            // A null or empty body opens no output stream, so those requests go out without a
            // body.
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(
                    connection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(body);
                // Closing flushes and ends the body, which has to happen before getResponseCode
                // reads the reply.
                writer.close();
            }

            int responseCode = connection.getResponseCode();
            boolean success = responseCode >= 200 && responseCode < 300;
            String responseText = readStreamAsText(success
                ? connection.getInputStream() : connection.getErrorStream());

            if (success) {
                // Example: "0-2/3" gives 3, passed as both totalCount and affectedRows. A total
                // that is not a number throws, and the catch below then reports -1 although the
                // HTTP call succeeded.
                int count = parseContentRangeTotal(connection.getHeaderField("Content-Range"));
                // The lambda captures only the code, text and count. It runs after finally has
                // disconnected, so it never touches the connection.
                form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText, count, count));
            } else {
                // A non-empty error body, often the gateway's JSON message, is passed on unchanged
                // as the message.
                reportError(operation, responseCode,
                    responseText.isEmpty() ? "HTTP Error " + responseCode : responseText);
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and parse errors all end here with code -1. The exception's
            // message can be null.
            Log.e("CloudBase", operation + " error", e);
            reportError(operation, -1, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int parseContentRangeTotal(String contentRange) {
        // The header reads "start-end/total". "0-1/3" gives 3, while a missing header or a total
        // of "*" gives 0.
        if (contentRange == null || contentRange.indexOf('/') < 0) {
            return 0;
        }
        String total = contentRange.substring(contentRange.indexOf('/') + 1).trim();
        return total.equals("*") ? 0 : Integer.parseInt(total);
    }

    protected static String readStreamAsText(InputStream stream) throws IOException {
        // A null stream, which getErrorStream can return, reads as an empty string, so callers
        // fall back to their HTTP-code message.
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        String line;
        // Lines are joined without separators. JSON parsing is unaffected, since JSON strings
        // cannot hold raw line breaks.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }
}
