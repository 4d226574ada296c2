package cn.telralix.CloudBase;

import android.net.Uri;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CloudBase 文件存储扩展模块（3.0版本）
 * 
 * 功能：文件上传、下载、获取访问链接、删除存储文件
 * 
 * 属性（继承自 CloudBaseCore）：
 * 1. EnvironmentId - CloudBase环境ID
 * 2. AccessToken - 访问令牌
 * 3. Region - 服务器地域
 * 4. Timeout - HTTP请求超时时间（毫秒）
 * 5. CloudBaseAuth - 绑定Auth组件引用，自动获取EnvironmentId和AccessToken
 */
@DesignerComponent(
    version = 3,
    versionName = "3.0",
    description = "腾讯CloudBase文件存储扩展，支持上传、下载、获取访问链接和删除文件。",
    helpUrl = "https://www.docs.example/reference/extensions/CloudBase.html#Storage",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_storage.png"
)
@SimpleObject(external = true)
@UsesPermissions(
    permissionNames = "android.permission.INTERNET, " +
                     "android.permission.READ_EXTERNAL_STORAGE, " +
                     "android.permission.WRITE_EXTERNAL_STORAGE"
)
public class CloudBaseStorage extends CloudBaseCore {
    
    // cloudObjectId缓存：cloudPath -> cloudObjectId
    private final Map<String, String> fileIdCache = new ConcurrentHashMap<>();

    // cloudObjectId 前缀（cloud://.../），由已知的 cloudObjectId 推得
    private String cloudPathPrefix = "";

    // 文件下载链接缓存：cloudObjectId/cloudPath -> downloadUrl
    private final Map<String, String> downloadUrlCache = new ConcurrentHashMap<>();
    
    // ==================== 构造函数 ====================
    
    public CloudBaseStorage(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseStorage Created");
    }

    /**
     * Each getter and setter pair below reads or writes the matching protected field of
     * CloudBaseCore directly, with no checks of its own.
     */
    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "CloudBase环境ID"
    )
    public String EnvironmentId() {
        return super.environmentId;
    }

    @Override
    @DesignerProperty(
        editorType = "string",
        defaultValue = ""
    )
    @SimpleProperty
    public void EnvironmentId(String value) {
        super.environmentId = value;
    }

    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "AccessToken"
    )
    public String AccessToken() {
        return super.accessToken;
    }

    @Override
    @DesignerProperty(
        editorType = "string",
        defaultValue = ""
    )
    @SimpleProperty
    public void AccessToken(String value) {
        super.accessToken = value;
    }

    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "服务器地域：domestic(国内)或international(海外)"
    )
    public String Region() {
        return super.region;
    }

    @Override
    @DesignerProperty(
        editorType = "string",
        defaultValue = "domestic"
    )
    @SimpleProperty
    public void Region(String value) {
        super.region = value;
    }

    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "HTTP请求超时时间（毫秒）"
    )
    public int Timeout() {
        return super.timeout;
    }

    @Override
    @DesignerProperty(
        editorType = "non_negative_integer",
        defaultValue = "10000"
    )
    @SimpleProperty
    public void Timeout(int value) {
        super.timeout = value;
    }

    /**
     * Overridden only to carry this component's designer annotations; the binding itself is done
     * by the parent's setter.
     */
    @Override
    @DesignerProperty(
        editorType = "component:cn.telralix.CloudBase.CloudBaseAuth"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "设置Auth组件引用，自动获取环境ID和AccessToken"
    )
    public void CloudBaseAuth(CloudBaseAuth auth) {
        super.CloudBaseAuth(auth);
    }
    
    // ==================== 方法 ====================
    
    /**
     * 上传文件到CloudBase云存储
     * 
     * @param cloudPath 云端文件路径（如：folder/file.jpg）
     * @param filePath 本地文件路径
     */
    @SimpleFunction(description = "上传本地文件到云存储。cloudPath 是云端相对路径，如 folder/file.jpg；filePath 是手机本地文件路径，支持 /storage/...、file://、content://。成功后 UploadSuccess 的 data 里包含 cloudObjectId 和 downloadUrl。")
    public void UploadFile(String cloudPath, String filePath) {
        // Null or blank inputs are rejected on the calling thread before any background work
        // starts, so no request is sent.
        if (cloudPath == null || cloudPath.trim().isEmpty()) {
            reportError("UploadFile", -1, "云端路径不能为空");
            return;
        }
        if (filePath == null || filePath.trim().isEmpty()) {
            reportError("UploadFile", -1, "本地文件路径不能为空");
            return;
        }
        // validateConfig comes from the parent; when it returns false the call ends here without
        // starting a thread.
        if (!validateConfig()) return;

        // Trimmed copies are captured as finals for the background lambda, and the caches are
        // later keyed by this trimmed path.
        final String finalCloudPath = cloudPath.trim();
        final String finalFilePath = filePath.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                // An empty file is an error before any request, so the service is never asked for
                // upload info for zero bytes.
                byte[] fileBytes = readLocalFileBytes(finalFilePath);
                if (fileBytes == null || fileBytes.length == 0) {
                    throw new IllegalArgumentException("文件内容不能为空");
                }

                // Order matters: uploadToStorage needs the signed uploadUrl and authorization from
                // getUploadInfo, and the cache is filled only after the PUT succeeds, so a failed
                // upload leaves no id or link cached.
                JSONObject uploadInfo = getUploadInfo(finalCloudPath);
                int statusCode = uploadToStorage(uploadInfo, fileBytes);
                cacheFileInfo(finalCloudPath, uploadInfo);
                // The upload info object becomes the event payload with the PUT status added; for
                // example a 200 from storage yields upload_status_code 200 next to whatever id and
                // download fields the service returned.
                uploadInfo.put("upload_status_code", statusCode);
                final String responseData = uploadInfo.toString();
                // Events are raised on the UI thread because this lambda runs on a worker thread.
                form.runOnUiThread(() -> UploadSuccess(statusCode, responseData));
            } catch (Exception e) {
                Log.e("CloudBase", "UploadFile error", e);
                form.runOnUiThread(() -> reportError("UploadFile", -1, "上传文件失败: " + e.getMessage()));
            }
        });
    }
    
    /**
     * 下载文件（通过downloadUrl）
     *
     * @param cloudPath 云端路径（如：folder/file.jpg）或上传成功返回的 cloudObjectId
     * @param localFilePath 本地保存路径
     */
    @SimpleFunction(description = "下载云文件并保存到手机。cloudPath: 云端路径(如 folder/file.jpg)或 UploadSuccess 返回的 cloudObjectId。localFilePath: 本地保存路径，支持 /storage/...、file://、content://")
    public void DownloadFile(String cloudPath, String localFilePath) {
        if (cloudPath == null || cloudPath.trim().isEmpty()) {
            reportError("DownloadFile", -1, "云端路径不能为空");
            return;
        }
        if (localFilePath == null || localFilePath.trim().isEmpty()) {
            reportError("DownloadFile", -1, "本地保存路径不能为空");
            return;
        }
        if (!validateConfig()) return;

        // These trimmed values, not the raw inputs, are what DownloadSuccess echoes back.
        final String finalCloudPath = cloudPath.trim();
        final String finalLocalPath = localFilePath.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                // getDownloadUrl may answer from cache, or make up to two service calls (id
                // resolution, then download info) before the file GET starts.
                String downloadUrl = getDownloadUrl(finalCloudPath);
                long bytes = downloadToLocalFile(downloadUrl, finalLocalPath);
                // The event always reports 200; the real status was already required to be 2xx
                // inside downloadToLocalFile.
                form.runOnUiThread(() -> DownloadSuccess(200, finalCloudPath, finalLocalPath, bytes));
            } catch (Exception e) {
                Log.e("CloudBase", "DownloadFile error", e);
                form.runOnUiThread(() -> reportError("DownloadFile", -1, "下载文件失败: " + e.getMessage()));
            }
        });
    }
    
    /**
     * 获取文件临时访问链接
     * 
     * @param cloudPath 云端文件路径（如：folder/file.jpg）或 cloudObjectId
     */
    @SimpleFunction(description = "获取文件的临时访问链接，可以在Image图像组件中预览在线图片url。cloudPath: 云端路径或 cloudObjectId。成功后触发 GetUrlSuccess 事件。")
    public void GetFileUrl(String cloudPath) {
        if (cloudPath == null || cloudPath.trim().isEmpty()) {
            reportError("GetFileUrl", -1, "云端路径不能为空");
            return;
        }
        if (!validateConfig()) return;

        final String finalCloudPath = cloudPath.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                // A URL cached for this exact string is returned without a request, so repeated
                // calls for the same path cost nothing.
                final String downloadUrl = getDownloadUrl(finalCloudPath);
                form.runOnUiThread(() -> GetUrlSuccess(200, downloadUrl));
            } catch (Exception e) {
                Log.e("CloudBase", "GetFileUrl error", e);
                reportError("GetFileUrl", -1, "获取文件链接失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 删除云端文件
     * 
     * @param cloudPath 云端文件路径（如：folder/file.jpg）或 cloudObjectId
     */
    @SimpleFunction(description = "删除云文件。cloudPath: 云端路径(如 folder/file.jpg)或 UploadSuccess 返回的 cloudObjectId")
    public void DeleteFile(String cloudPath) {
        if (cloudPath == null || cloudPath.trim().isEmpty()) {
            reportError("DeleteFile", -1, "云端路径不能为空");
            return;
        }
        if (!validateConfig()) return;

        final String finalCloudPath = cloudPath.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                String fileId = resolveCloudObjectId(finalCloudPath);
                // The delete endpoint takes an array of objects; only one entry is sent here.
                JSONArray bodyArray = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("cloudObjectId", fileId);
                bodyArray.put(item);

                String url = getBaseUrl() + "/v1/storages/delete-objects";
                Log.d("CloudBase", "DeleteFile URL: " + url);
                // The lambda passed to executeRequest receives its results and is the only place
                // the caches are purged, so entries stay if it is never called.
                executeRequest("POST", url, bodyArray.toString(), "DeleteFile", (responseCode, data, totalCount, affectedRows) -> {
                    // 删除成功后清除该文件在两个缓存中的 id 和链接（按路径或 id 删除皆然）
                    downloadUrlCache.keySet().removeIf(key -> key.equals(finalCloudPath)
                            || key.equals(fileId) || fileId.equals(fileIdCache.get(key)));
                    // This runs after the URL purge because that purge reads fileIdCache to match
                    // path keys; reversing the two would leave path-keyed URLs behind. Every path
                    // whose cached id equals the deleted id is dropped, so a later lookup
                    // re-resolves.
                    fileIdCache.values().removeIf(fileId::equals);
                    DeleteFileSuccess(responseCode, data);
                });
            } catch (Exception e) {
                Log.e("CloudBase", "DeleteFile error", e);
                reportError("DeleteFile", -1, "删除文件失败: " + e.getMessage());
            }
        });
    }
    
    // ==================== 工具方法 ====================

    private byte[] readLocalFileBytes(String filePath) throws IOException {
        InputStream inputStream = null;
        try {
            String trimmed = filePath.trim();
            if (trimmed.startsWith("content://") || trimmed.startsWith("android.resource://")) {
                inputStream = context.getContentResolver().openInputStream(Uri.parse(trimmed));
            } else {
                if (trimmed.startsWith("file://")) {
                    trimmed = trimmed.substring("file://".length());
                }
                inputStream = new FileInputStream(new File(trimmed));
            }

            // openInputStream may return null, so a null stream becomes an explicit error;
            // FileInputStream throws instead when the file is missing.
            if (inputStream == null) {
                throw new IllegalArgumentException("无法打开本地文件: " + filePath);
            }

            // The whole file is buffered in memory in 8 KB chunks because uploadToStorage writes a
            // single byte array, so heap use grows with file size.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            return buffer.toByteArray();
        } finally {
            // Closing in finally releases the stream on both success and read failure.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Asks the service for upload credentials for one objectId and returns the first result, which
     * must carry uploadUrl and authorization for uploadToStorage to use.
     */
    private JSONObject getUploadInfo(String cloudPath) throws IOException, JSONException {
        JSONArray bodyArray = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("objectId", cloudPath);
        bodyArray.put(item);

        String url = getBaseUrl() + "/v1/storages/get-objects-upload-info";
        Log.d("CloudBase", "GetUploadInfo URL: " + url);

        String response = sendHttpRequest("POST", url, bodyArray.toString());
        // The body must be a JSON array; anything else makes JSONArray throw a JSONException,
        // which the callers' catch blocks report.
        JSONArray resultArray = new JSONArray(response);
        if (resultArray.length() == 0) {
            throw new IllegalStateException("获取上传信息失败: 返回为空");
        }
        JSONObject uploadInfo = resultArray.getJSONObject(0);
        // A per-item code field signals a service-side error even on HTTP 2xx; its message, or the
        // code itself when message is absent, becomes the exception text.
        if (uploadInfo.has("code")) {
            throw new IllegalStateException(uploadInfo.optString("message", uploadInfo.optString("code")));
        }
        if (!uploadInfo.has("uploadUrl") || !uploadInfo.has("authorization")) {
            throw new IllegalStateException("获取上传信息失败: 缺少 uploadUrl 或 authorization");
        }
        return uploadInfo;
    }

    private String resolveCloudObjectId(String cloudPath) throws IOException, JSONException {
        if (cloudPath.startsWith("cloud://")) {
            return cloudPath;
        }
        String cached = fileIdCache.get(cloudPath);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        // 已知前缀时直接拼接，否则通过上传信息接口解析
        if (!cloudPathPrefix.isEmpty()) {
            return cloudPathPrefix + cloudPath;
        }
        // The upload-info endpoint is used here only to learn the id; cacheFileInfo also records
        // the prefix, so later paths skip this call.
        JSONObject uploadInfo = getUploadInfo(cloudPath);
        cacheFileInfo(cloudPath, uploadInfo);
        // cloudObjectId is preferred, with fileId as the alternate field; if both are missing the
        // path cannot be resolved and an exception follows.
        String cloudObjectId = uploadInfo.optString("cloudObjectId",
                uploadInfo.optString("fileId", "")).trim();
        if (!cloudObjectId.isEmpty()) {
            return cloudObjectId;
        }
        throw new IllegalStateException("无法解析云端路径: " + cloudPath);
    }

    /**
     * Stores the id and download URL from a service response under the trimmed path, and the URL
     * under the id too, so later lookups succeed by either key.
     */
    private void cacheFileInfo(String path, JSONObject responseData) {
        String safePath = path == null ? "" : path.trim();
        String cloudObjectId = responseData.optString("cloudObjectId", "").trim();
        if (cloudObjectId.isEmpty()) {
            cloudObjectId = responseData.optString("fileId", "").trim();
        }
        // downloadUrlEncoded is preferred over downloadUrl, the same choice getDownloadUrl makes.
        String downloadUrl = responseData.optString("downloadUrlEncoded", "").trim();
        if (downloadUrl.isEmpty()) {
            downloadUrl = responseData.optString("downloadUrl", "").trim();
        }
        // Empty keys or values are never stored, so a response lacking fields caches nothing
        // rather than empty strings.
        if (!safePath.isEmpty() && !cloudObjectId.isEmpty()) {
            fileIdCache.put(safePath, cloudObjectId);
        }
        if (!safePath.isEmpty() && !downloadUrl.isEmpty()) {
            downloadUrlCache.put(safePath, downloadUrl);
        }
        if (!cloudObjectId.isEmpty() && !downloadUrl.isEmpty()) {
            downloadUrlCache.put(cloudObjectId, downloadUrl);
        }
        if (!cloudObjectId.isEmpty() && cloudPathPrefix.isEmpty()) {
            int prefixEnd = cloudObjectId.indexOf("/", "cloud://".length());
            // indexOf returns -1 when no slash follows the scheme, which leaves the prefix empty
            // so resolution keeps asking the service.
            if (prefixEnd > 0) {
                cloudPathPrefix = cloudObjectId.substring(0, prefixEnd + 1);
            }
        }
    }

    private String getDownloadUrl(String cloudPathOrObjectId) throws IOException, JSONException {
        // A cached URL is returned without contacting the service, so an entry from an earlier
        // upload or lookup is reused as-is until DeleteFile removes it. Keys are the exact trimmed
        // string the caller passed.
        String cached = downloadUrlCache.get(cloudPathOrObjectId);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        // On a cache miss the string is first resolved to an id, because the download-info
        // endpoint is keyed by cloudObjectId. The URL fetched below is returned but not stored
        // here.
        String cloudObjectId = resolveCloudObjectId(cloudPathOrObjectId);
        JSONArray bodyArray = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("cloudObjectId", cloudObjectId);
        bodyArray.put(item);

        String url = getBaseUrl() + "/v1/storages/get-objects-download-info";
        Log.d("CloudBase", "GetFileUrl URL: " + url);

        String response = sendHttpRequest("POST", url, bodyArray.toString());
        JSONArray resultArray = new JSONArray(response);
        if (resultArray.length() == 0) {
            throw new IllegalStateException("获取下载URL失败: 返回为空");
        }
        JSONObject downloadInfoObj = resultArray.getJSONObject(0);
        // Same error convention as getUploadInfo: an item with a code field is a failure.
        if (downloadInfoObj.has("code")) {
            throw new IllegalStateException(downloadInfoObj.optString("message", downloadInfoObj.optString("code")));
        }
        String downloadUrl = downloadInfoObj.optString("downloadUrlEncoded", "").trim();
        if (downloadUrl.isEmpty()) {
            downloadUrl = downloadInfoObj.optString("downloadUrl", "").trim();
        }
        if (downloadUrl.isEmpty()) {
            throw new IllegalStateException("获取下载URL失败: 返回中缺少 downloadUrl");
        }
        return downloadUrl;
    }

    /**
     * Streams a GET of the download URL straight to the target without buffering the whole body,
     * and returns the number of bytes written.
     */
    private long downloadToLocalFile(String downloadUrl, String localFilePath) throws IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL urlObj = new URL(downloadUrl);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(getEffectiveTimeout());
            connection.setReadTimeout(getEffectiveTimeout());

            // The status is checked before the output is opened, so a failed download never
            // creates or truncates the local file.
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                String errorResponse = readStreamAsText(connection.getErrorStream());
                throw new IllegalStateException(errorResponse.isEmpty()
                        ? "下载文件失败: HTTP " + statusCode
                        : errorResponse);
            }

            inputStream = connection.getInputStream();

            String trimmed = localFilePath.trim();
            if (trimmed.startsWith("content://")) {
                outputStream = context.getContentResolver().openOutputStream(Uri.parse(trimmed));
                if (outputStream == null) {
                    throw new IllegalArgumentException("无法打开本地保存路径: " + localFilePath);
                }
            } else {
                if (trimmed.startsWith("file://")) {
                    trimmed = trimmed.substring("file://".length());
                }
                File targetFile = new File(trimmed);
                File parent = targetFile.getParentFile();
                // A failed mkdirs is reported as its own error naming the directory, before any
                // output stream is opened.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IllegalArgumentException("无法创建本地目录: " + parent.getAbsolutePath());
                }
                // FileOutputStream replaces any existing file at this path.
                outputStream = new FileOutputStream(targetFile);
            }

            // Counted as a long so a download past 2 GB does not overflow the total.
            long bytesWritten = 0;
            byte[] data = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                outputStream.write(data, 0, bytesRead);
                bytesWritten += bytesRead;
            }
            outputStream.flush();
            return bytesWritten;
        } finally {
            // Streams close in reverse order of opening, then the connection is released, whether
            // the copy finished or threw.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a JSON request with the parent's bearer token and returns the body text for any 2xx
     * status; any other status throws with the error body, or "HTTP Error" plus the code when that
     * body is empty.
     */
    private String sendHttpRequest(String method, String url, String body) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(getEffectiveTimeout());
            connection.setReadTimeout(getEffectiveTimeout());

            // A body is written only when non-empty; setDoOutput must come before getOutputStream
            // for the write to be allowed.
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(
                        connection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(body);
                writer.flush();
                writer.close();
            }

            int responseCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so for non-2xx codes
            // the error stream is read instead.
            InputStream responseStream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = readStreamAsText(responseStream);

            if (responseCode >= 200 && responseCode < 300) {
                return responseText;
            }
            throw new IllegalStateException(responseText.isEmpty()
                    ? "HTTP Error " + responseCode
                    : responseText);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * PUTs the raw bytes to the signed uploadUrl using the authorization string the service
     * issued, not the bearer token, and returns the 2xx status.
     */
    private int uploadToStorage(JSONObject uploadInfo, byte[] fileBytes) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(uploadInfo.getString("uploadUrl"));
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", uploadInfo.getString("authorization"));
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setConnectTimeout(getEffectiveTimeout());
            connection.setReadTimeout(getEffectiveTimeout());
            connection.setDoOutput(true);

            // The security token and file metadata headers are added only when the service
            // supplied them; an absent field yields an empty string and no header.
            String token = uploadInfo.optString("token", "");
            if (!token.isEmpty()) {
                connection.setRequestProperty("X-Cos-Security-Token", token);
            }
            String meta = uploadInfo.optString("cloudObjectMeta", "");
            if (!meta.isEmpty()) {
                connection.setRequestProperty("X-Cos-Meta-Fileid", meta);
            }

            // The output is closed before getResponseCode, which completes the exchange; a non-2xx
            // status then throws with the storage error body.
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(fileBytes);
            outputStream.flush();
            outputStream.close();

            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                return statusCode;
            }

            String errorResponse = readStreamAsText(connection.getErrorStream());
            throw new IllegalStateException(errorResponse.isEmpty()
                    ? "上传到存储桶失败: HTTP " + statusCode
                    : errorResponse);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ==================== 事件 ====================
    
    /**
     * 上传文件成功
     */
    @SimpleEvent(description = "文件上传成功。responseCode: HTTP响应码, data: 上传结果数据(含 cloudObjectId 和 downloadUrl)")
    public void UploadSuccess(int responseCode, String data) {
        // Raised on the UI thread by UploadFile; data is the upload info JSON including
        // upload_status_code.
        EventDispatcher.dispatchEvent(this, "UploadSuccess", responseCode, data);
    }
    
    /**
     * 下载文件成功
     */
    @SimpleEvent(description = "文件下载成功。responseCode: HTTP响应码, cloudPath: 云端路径, localFilePath: 本地保存路径, bytesWritten: 写入字节数")
    public void DownloadSuccess(int responseCode, String cloudPath, String localFilePath, long bytesWritten) {
        // bytesWritten is the count returned by downloadToLocalFile, and responseCode is the fixed
        // 200 passed by DownloadFile.
        EventDispatcher.dispatchEvent(this, "DownloadSuccess", responseCode, cloudPath, localFilePath, bytesWritten);
    }
    
    /**
     * 获取文件链接成功
     */
    @SimpleEvent(description = "获取文件链接成功。responseCode: HTTP响应码, url: 临时访问链接")
    public void GetUrlSuccess(int responseCode, String url) {
        // url may come from the cache, so it can be a link returned by an earlier upload or
        // lookup.
        EventDispatcher.dispatchEvent(this, "GetUrlSuccess", responseCode, url);
    }
    
    /**
     * 删除文件成功
     */
    @SimpleEvent(description = "删除文件成功。responseCode: HTTP响应码, data: 删除结果数据")
    public void DeleteFileSuccess(int responseCode, String data) {
        // Fired from the executeRequest callback after both caches have been purged of the deleted
        // object.
        EventDispatcher.dispatchEvent(this, "DeleteFileSuccess", responseCode, data);
    }
    
    /**
     * 请求失败
     */
    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // Passes operation, errorCode and errorMessage through unchanged to the block event.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
