/*
 * Exposes a document database's REST endpoints as App Inventor blocks. Each data function checks
 * its inputs on the calling thread, reports bad input through reportError and returns early, then
 * builds a collection URL and calls executeRequest on a background thread via AsynchUtil. The
 * collection-name check always runs before validateConfig, so a blank name is reported even when
 * configuration is also missing. Success callbacks are lambdas that forward to the matching event
 * method. Query and count results pass through parseDocumentCount, which turns the server total or
 * the response body into a document count.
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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Non-visual extension that declares only the INTERNET permission; the base URL and request
 * execution come from methods inherited from CloudBaseCore.
 */
@SimpleObject(external = true)
@DesignerComponent(
    version = 3,
    versionName = "3.0",
    description = "腾讯CloudBase文档型数据库(NoSQL)扩展，直接通过REST API操作文档数据库集合。"
                + "<a href=\"https://docs.cloudbase.net/http-api/database/query-documents\" target=\"_blank\">API文档</a>",
    iconName = "aiwebres/cloudbase_nosql.png",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    helpUrl = "https://www.extensions.example/reference/extensions/CloudBase.html#NoSQL"
)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseNoSQL extends CloudBaseCore {

    /**
     * All setup is done by the base constructor; this subclass keeps no fields of its own, so
     * every request reads its state through inherited methods.
     */
    public CloudBaseNoSQL(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseNoSQL Created");
    }

    /**
     * Redeclared so the designer shows a picker for an Auth component on this component; the body
     * only delegates to the base implementation.
     */
    @DesignerProperty(
        editorType = "component:cn.telralix.CloudBase.CloudBaseAuth"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "设置Auth组件引用，自动获取环境ID和AccessToken"
    )
    @Override
    public void CloudBaseAuth(CloudBaseAuth auth) {
        super.CloudBaseAuth(auth);
    }

    /**
     * Sends a GET to the collection's documents path; a null or blank queryJson sends no filter,
     * so the whole collection is requested. The filter text is not checked as JSON before it is
     * sent.
     */
    @SimpleFunction(description = "查询文档。collection: 集合名, queryJson: 查询条件JSON（如 {\"name\":\"张三\"}），可为空字符串查询全部")
    public void QueryDocs(final String collection, final String queryJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("QueryDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;

        final String col = collection.trim();
        // Null is folded to an empty string so the runnable can test for emptiness without a null
        // check.
        final String filter = queryJson == null ? "" : queryJson.trim();
        // Network work runs off the UI thread; the final locals captured here are the only inputs
        // the runnable reads.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // The instance and database segments are fixed to the literal (default); only
                    // the collection name varies, and it goes through encodePathSegment.
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    String url = base + "/collections/" + encodePathSegment(col) + "/documents";
                    if (!filter.isEmpty()) {
                        url = appendQueryParam(url, "filter", filter);
                    }
                    Log.d("CloudBase", "QueryDocs URL: " + url);
                    // The count comes from parseDocumentCount, which prefers the total reported by
                    // executeRequest. For example, a total of 0 with the body {"data":[{},{}]}
                    // yields 2.
                    executeRequest("GET", url, null, "Query", (code, data, total, affectedRows) ->
                        QuerySuccess(code, data, parseDocumentCount(data, total)));
                } catch (Exception e) {
                    Log.e("CloudBase", "QueryDocs error", e);
                    reportError("QueryDocs", -1, "查询失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Inserts one or many documents; the request body is always a JSON array, because any input
     * that is neither an object nor an array returns before a request is made.
     */
    @SimpleFunction(description = "插入文档。collection: 集合名, dataJson: 文档数据（JSON对象或JSON数组）")
    public void InsertDocs(final String collection, final String dataJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("InsertDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;
        // This check runs after validateConfig, so missing configuration is reported before empty
        // data.
        if (dataJson == null || dataJson.trim().isEmpty()) {
            reportError("InsertDocs", -1, "数据不能为空");
            return;
        }

        final String col = collection.trim();
        final String body;
        try {
            String text = dataJson.trim();
            // A single object is wrapped in a one-element array, so {"a":1} is sent as [{"a":1}].
            if (text.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(text));
                body = arr.toString();
            } else if (text.startsWith("[")) {
                // Parsed only so that a malformed array reaches the catch below; the trimmed text
                // is sent unchanged.
                new JSONArray(text);
                body = text;
            } else {
                reportError("InsertDocs", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("InsertDocs", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    String url = base + "/collections/" + encodePathSegment(col) + "/documents";
                    Log.d("CloudBase", "InsertDocs URL: " + url);
                    // The success lambda ignores total and affectedRows and forwards only the code
                    // and data.
                    executeRequest("POST", url, body, "Insert", (code, data, total, affectedRows) ->
                        InsertSuccess(code, data));
                } catch (Exception e) {
                    Log.e("CloudBase", "InsertDocs error", e);
                    reportError("InsertDocs", -1, "插入失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a PATCH with the filter as a query parameter and the update operators as the body;
     * both are required.
     */
    @SimpleFunction(description = "更新文档。collection: 集合名, queryJson: 查询条件(必须), updateJson: 更新操作（如 {\"$set\":{\"age\":20}}）")
    public void UpdateDocs(final String collection, final String queryJson, final String updateJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;
        // An empty filter is refused so that no PATCH is sent without a filter, which the message
        // says would update every document.
        if (queryJson == null || queryJson.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "查询条件不能为空，以防止误更新全部文档");
            return;
        }
        if (updateJson == null || updateJson.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "更新数据不能为空");
            return;
        }
        try {
            // This only checks that the text parses as a JSON object, so an array or a bare value
            // fails here. The untrimmed string is parsed, but the trimmed one is sent.
            new JSONObject(updateJson);
        } catch (Exception e) {
            reportError("UpdateDocs", -1, "更新数据JSON格式错误: " + e.getMessage());
            return;
        }

        final String col = collection.trim();
        final String filter = queryJson.trim();
        final String body = updateJson.trim();
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    String url = base + "/collections/" + encodePathSegment(col) + "/documents";
                    // Unlike QueryDocs, the filter is always appended, because the check above
                    // guarantees it is not empty.
                    url = appendQueryParam(url, "filter", filter);
                    Log.d("CloudBase", "UpdateDocs URL: " + url);
                    executeRequest("PATCH", url, body, "Update", (code, data, total, affectedRows) ->
                        UpdateSuccess(code, data));
                } catch (Exception e) {
                    Log.e("CloudBase", "UpdateDocs error", e);
                    reportError("UpdateDocs", -1, "更新失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Deletes by a document ID in the path rather than by a filter, so each call names one
     * document.
     */
    @SimpleFunction(description = "删除单个文档。collection: 集合名, documentId: 文档ID")
    public void DeleteDoc(final String collection, final String documentId) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("DeleteDoc", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;
        if (documentId == null || documentId.trim().isEmpty()) {
            reportError("DeleteDoc", -1, "文档ID不能为空");
            return;
        }

        final String col = collection.trim();
        final String docId = documentId.trim();
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    // The document ID is encoded the same way as the collection name.
                    String url = base + "/collections/" + encodePathSegment(col)
                        + "/documents/" + encodePathSegment(docId);
                    Log.d("CloudBase", "DeleteDoc URL: " + url);
                    // DELETE carries no body; the response data is passed to DeleteSuccess as it
                    // is.
                    executeRequest("DELETE", url, null, "Delete", (code, data, total, affectedRows) ->
                        DeleteSuccess(code, data));
                } catch (Exception e) {
                    Log.e("CloudBase", "DeleteDoc error", e);
                    reportError("DeleteDoc", -1, "删除失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Same GET as QueryDocs plus count=true. It also reports through QuerySuccess, so a handler
     * cannot tell a count from a query by the event alone.
     */
    @SimpleFunction(description = "统计文档数量。collection: 集合名, queryJson: 查询条件（可为空字符串统计全部）")
    public void CountDocs(final String collection, final String queryJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("CountDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;

        final String col = collection.trim();
        final String filter = queryJson == null ? "" : queryJson.trim();
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    String url = base + "/collections/" + encodePathSegment(col) + "/documents";
                    // count is appended first, so the filter, when present, comes after it.
                    url = appendQueryParam(url, "count", "true");
                    if (!filter.isEmpty()) {
                        url = appendQueryParam(url, "filter", filter);
                    }
                    Log.d("CloudBase", "CountDocs URL: " + url);
                    executeRequest("GET", url, null, "Count", (code, data, total, affectedRows) ->
                        QuerySuccess(code, data, parseDocumentCount(data, total)));
                } catch (Exception e) {
                    Log.e("CloudBase", "CountDocs error", e);
                    reportError("CountDocs", -1, "统计失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches a single document by ID with a GET that carries no filter.
     */
    @SimpleFunction(description = "获取单个文档。collection: 集合名, documentId: 文档ID")
    public void GetDoc(final String collection, final String documentId) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("GetDoc", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) return;
        if (documentId == null || documentId.trim().isEmpty()) {
            reportError("GetDoc", -1, "文档ID不能为空");
            return;
        }

        final String col = collection.trim();
        final String docId = documentId.trim();
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
                    String url = base + "/collections/" + encodePathSegment(col)
                        + "/documents/" + encodePathSegment(docId);
                    Log.d("CloudBase", "GetDoc URL: " + url);
                    // The count passed to QuerySuccess is fixed at 1 and not taken from the
                    // response, unlike in QueryDocs and CountDocs.
                    executeRequest("GET", url, null, "Get", (code, data, total, affectedRows) ->
                        QuerySuccess(code, data, 1));
                } catch (Exception e) {
                    Log.e("CloudBase", "GetDoc error", e);
                    reportError("GetDoc", -1, "获取文档失败: " + e.getMessage());
                }
            }
        });
    }

    // Uses the server-reported total when positive, otherwise derives a count from the response body.
    private static int parseDocumentCount(String responseData, int totalHint) {
        // Any positive total wins, so a hint of 5 returns 5 without reading the body; zero or a
        // negative total falls through.
        if (totalHint > 0) {
            return totalHint;
        }
        // A null or blank body counts as zero documents.
        if (responseData == null || responseData.trim().isEmpty()) {
            return 0;
        }
        try {
            JSONObject obj = new JSONObject(responseData.trim());
            // Top-level count keys are tried in this order and the first key present decides, even
            // when its value is not numeric, in which case optInt yields 0.
            String[] countKeys = new String[] {"total", "count", "totalCount", "TotalCount"};
            for (String key : countKeys) {
                if (obj.has(key)) {
                    return obj.optInt(key, 0);
                }
            }
            // Next a nested pager object is checked, with its own key order led by TotalCount;
            // {"pager":{"TotalCount":42}} returns 42.
            JSONObject pager = obj.optJSONObject("pager");
            if (pager != null) {
                String[] pagerKeys = new String[] {"TotalCount", "total", "count"};
                for (String key : pagerKeys) {
                    if (pager.has(key)) {
                        return pager.optInt(key, 0);
                    }
                }
            }
            // With no explicit count, the length of the first known list field is used, so
            // {"documents":[{},{},{}]} gives 3.
            String[] listKeys = new String[] {"data", "documents", "items", "docs", "records", "list", "results"};
            for (String key : listKeys) {
                JSONArray arr = obj.optJSONArray(key);
                if (arr != null) {
                    return arr.length();
                }
            }
            // As a last resort, the first top-level array found while iterating the keys is
            // counted.
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                Object value = obj.opt(it.next());
                if (value instanceof JSONArray) {
                    return ((JSONArray) value).length();
                }
            }
            // A parsed object with no array counts as 0 and skips the array parse below.
            return 0;
        } catch (Exception ignored) {
        }
        // Reached only when the body is not a JSON object; a top-level array such as [1,2] gives
        // 2, anything else gives 0.
        try {
            return new JSONArray(responseData.trim()).length();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Shared by QueryDocs, CountDocs and GetDoc, which differ only in how totalCount is computed.
     */
    @SimpleEvent(description = "查询/统计成功。responseCode: HTTP响应码, data: 返回数据, totalCount: 文档数量")
    public void QuerySuccess(final int responseCode, final String data, final int totalCount) {
        EventDispatcher.dispatchEvent(this, "QuerySuccess",
            responseCode, data, totalCount);
    }

    /**
     * Carries the server response for the array that InsertDocs sent; no count is extracted.
     */
    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入结果数据")
    public void InsertSuccess(final int responseCode, final String data) {
        EventDispatcher.dispatchEvent(this, "InsertSuccess",
            responseCode, data);
    }

    /**
     * Fired from the success callback in UpdateDocs; the affectedRows value from executeRequest is
     * not passed on.
     */
    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 更新结果数据")
    public void UpdateSuccess(final int responseCode, final String data) {
        EventDispatcher.dispatchEvent(this, "UpdateSuccess",
            responseCode, data);
    }

    /**
     * Fired only by DeleteDoc, after a successful request.
     */
    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, data: 删除结果数据")
    public void DeleteSuccess(final int responseCode, final String data) {
        EventDispatcher.dispatchEvent(this, "DeleteSuccess",
            responseCode, data);
    }

    /**
     * No method in this class calls this directly; validation and exception failures here go
     * through reportError.
     */
    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(final String operation, final int errorCode, final String errorMessage) {
        EventDispatcher.dispatchEvent(this, "RequestFailed",
            operation, errorCode, errorMessage);
    }
}
