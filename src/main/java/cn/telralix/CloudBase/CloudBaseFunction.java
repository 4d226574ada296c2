/*
 * Calls a named CloudBase cloud function over HTTP and reports the result as App Inventor events.
 * CallFunction checks the name and the configuration and normalizes the JSON parameters on the
 * calling thread. It then builds the request URL and sends a POST on a background thread through
 * the inherited executeRequest, whose callback raises FunctionSuccess. Problems found before or
 * while starting the request go to the inherited reportError with code -1.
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

/**
 * 腾讯 CloudBase 云函数扩展
 * 提供调用云端函数的能力
 */
@DesignerComponent(version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase云函数扩展，支持调用云端函数。" +
                  "<a href=\"https://docs.cloudbase.net/http-api/functions/云函数\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.docs.example/reference/extensions/CloudBase.html#Function",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_function.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseFunction extends CloudBaseCore {

    /**
     * Only forwards the container to CloudBaseCore; this class keeps no state of its own.
     */
    public CloudBaseFunction(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseFunction Created");
    }

    // ==================== 配置属性 ====================

    @Override
    @DesignerProperty(editorType = "component:cn.telralix.CloudBase.CloudBaseAuth")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "设置Auth组件引用，自动获取环境ID和AccessToken")
    public void CloudBaseAuth(CloudBaseAuth authComponent) {
        // Delegates unchanged to CloudBaseCore; the override only carries the designer and
        // property annotations for this component.
        super.CloudBaseAuth(authComponent);
    }

    // ==================== 云函数方法 ====================

    /**
     * 调用云函数
     *
     * @param functionName 函数名
     * @param params JSON格式的参数（可为空字符串）
     */
    @SimpleFunction(description = "调用云函数。functionName: 函数名, params: JSON参数(可为空)")
    public void CallFunction(final String functionName, final String params) {
        // A null, empty or whitespace-only name is rejected here, before the configuration check
        // and before any background work.
        if (functionName == null || functionName.trim().isEmpty()) {
            reportError("CallFunction", -1, "函数名不能为空");
            return;
        }

        if (!validateConfig()) return;

        final String fn = functionName.trim();

        String requestBody = null;
        try {
            // Normalization runs synchronously, so a payload that fails it is reported at once and
            // no background task is started.
            requestBody = normalizeJsonPayload(params);
        } catch (Exception e) {
            reportError("CallFunction", -1, "参数必须是有效的JSON格式: " + e.getMessage());
            return;
        }

        // requestBody is assigned twice, so it is not effectively final; this final copy is what
        // the lambda below can capture.
        final String body = requestBody;

        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl());
                urlBuilder.append("/v1/functions/");
                // The trimmed name becomes the last path segment, e.g. " hello " is sent to base +
                // /v1/functions/hello.
                urlBuilder.append(encodePathSegment(fn));

                String url = urlBuilder.toString();
                Log.d("CloudBase", "CallFunction URL: " + url);
                
                executeRequest("POST", url, body, "CallFunction",
                    (responseCode, responseBody, headerCount, rowCount) -> {
                        // headerCount and rowCount from the callback are ignored; only the status
                        // code and the response body reach FunctionSuccess.
                        FunctionSuccess(responseCode, responseBody);
                    });
            } catch (Exception e) {
                // Catches failures while building the URL or starting the request inside the
                // background task, reported with code -1.
                Log.e("CloudBase", "CallFunction error", e);
                reportError("CallFunction", -1, "调用云函数失败: " + e.getMessage());
            }
        });
    }

    // ==================== 事件 ====================

    @SimpleEvent(description = "云函数调用成功。responseCode: HTTP响应码, data: 函数返回的数据")
    public void FunctionSuccess(int responseCode, String data) {
        EventDispatcher.dispatchEvent(this, "FunctionSuccess", responseCode, data);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // No method in this class raises this event directly.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
