/*
 * Builds REST requests for a PgSQL table route (/v1/pgdb/rest/{table}) and raises App Inventor
 * events with the outcome. Each data block first checks its arguments and validateConfig() on the
 * calling thread, then builds the URL on a background thread through AsynchUtil and passes it to
 * the inherited executeRequest with a lambda that fires the matching success event. QuerySimple,
 * GetOne, List and Count only call Query with fixed arguments. The properties read and write
 * fields held by CloudBaseCore, so every request uses whatever values are set at the time it
 * starts. parseTotalCount works out the count that QuerySuccess reports.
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

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CloudBase PgSQL REST API extension.
 * CloudBase PgSQL REST API扩展
 *
 * This extension uses the CloudBase gateway PgSQL route:
 * /v1/pgdb/rest/{table}[?query]
 */
@DesignerComponent(version = 1,
    versionName = "1.0",
    description = "CloudBase PgSQL REST API扩展",
    category = ComponentCategory.EXTENSION,
    nonVisible = true)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBasePgSQL extends CloudBaseCore {

    /**
     * Passes the container to CloudBaseCore, which keeps the shared configuration fields that the
     * properties below read and write.
     */
    public CloudBasePgSQL(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBasePgSQL Created");
    }

    // ==================== 属性 Properties ====================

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
    public void EnvironmentId(String environmentId) {
        // The value is stored as given, with no trimming or check; validateConfig() runs only when
        // a data operation starts.
        super.environmentId = environmentId;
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
    public void AccessToken(String accessToken) {
        super.accessToken = accessToken;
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
    public void Region(String region) {
        // The designer default is "domestic", and the description names "international" as the
        // other choice, but this setter stores any string unchanged.
        super.region = region;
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
    public void Timeout(int timeout) {
        // Holds milliseconds; the designer editor allows only non-negative integers, but a value
        // set from blocks is not checked here.
        super.timeout = timeout;
    }

    // ==================== 数据操作 Data Operations ====================

    @SimpleFunction(description = "简单查询。table: 表名, where: WHERE条件(如 \"name=eq.张三&age=gte.18\")")
    public void QuerySimple(String table, String where) {
        // Blank select and orderBy, and zero limit and offset, each leave that parameter out of
        // the URL, so this is an unfiltered-shape query with only the WHERE part.
        Query(table, where, "", "", 0, 0);
    }

    @SimpleFunction(description = "完整查询。table: 表名, where: WHERE条件, select: 选择字段, orderBy: 排序, limit: 限制数量, offset: 偏移量")
    public void Query(final String table, final String where, final String select,
                      final String orderBy, final int limit, final int offset) {
        // The table is checked before the configuration, so an empty table name reports error code
        // -1 even when the environment is not set; no request starts after either early return.
        if (table == null || table.trim().isEmpty()) {
            reportError("Query", -1, "表名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }

        // The URL is built and sent off the calling thread; any exception thrown here is caught
        // below and reported under "Query" with code -1.
        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder url = new StringBuilder();
                url.append(getBaseUrl()).append("/v1/pgdb/rest/").append(encodePathSegment(table.trim()));

                boolean hasQuery = false;

                if (where != null && !where.trim().isEmpty()) {
                    // The whole WHERE string is URL-encoded and then = and & are put back, so they
                    // still split keys, values and conditions, while spaces and non-ASCII text are
                    // escaped. For example, "name=eq.Tom Lee&age=gte.18" becomes
                    // "name=eq.Tom+Lee&age=gte.18". An = or & inside a value is also left
                    // unescaped.
                    url.append("?").append(URLEncoder.encode(where.trim(), "UTF-8")
                        .replace("%3D", "=").replace("%26", "&"));
                    hasQuery = true;
                }

                if (select != null && !select.trim().isEmpty()) {
                    // hasQuery picks "?" for the first parameter and "&" for every later one. For
                    // example, Query("users", "age=gte.18", "id,name", "", 10, 0) gives
                    // .../users?age=gte.18&select=id%2Cname&limit=10.
                    url.append(hasQuery ? "&" : "?");
                    url.append("select=").append(URLEncoder.encode(select, "UTF-8"));
                    hasQuery = true;
                }

                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    url.append(hasQuery ? "&" : "?");
                    url.append("order=").append(URLEncoder.encode(orderBy, "UTF-8"));
                    hasQuery = true;
                }

                // A limit or offset of zero or below is left out of the URL rather than sent.
                if (limit > 0) {
                    url.append(hasQuery ? "&" : "?");
                    url.append("limit=").append(limit);
                    hasQuery = true;
                }

                if (offset > 0) {
                    url.append(hasQuery ? "&" : "?");
                    // hasQuery is not updated here because offset is always the last parameter
                    // appended.
                    url.append("offset=").append(offset);
                }

                String requestUrl = url.toString();
                Log.d("CloudBase", "PgSQL Query URL: " + requestUrl);

                executeRequest("GET", requestUrl, null, "Query", (responseCode, response, total, affectedRows) -> {
                    // The count from the callback is used only when it is positive; otherwise
                    // parseTotalCount reads it from the response body.
                    QuerySuccess(responseCode, response, parseTotalCount(response, total));
                });
            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Query error", e);
                reportError("Query", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    @SimpleFunction(description = "插入记录。table: 表名, data: JSON数据（JSON对象或JSON数组）")
    public void Insert(final String table, final String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Insert", -1, "表名不能为空");
            return;
        }
        if (data == null || data.trim().isEmpty()) {
            reportError("Insert", -1, "数据不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }

        String payload = data.trim();
        try {
            // Only the first character decides which JSON type to parse. The parsed object is
            // thrown away, because this step only rejects malformed JSON before any request
            // starts. Text that starts with neither bracket is rejected outright.
            if (payload.startsWith("[")) {
                new JSONArray(payload);
            } else if (payload.startsWith("{")) {
                new JSONObject(payload);
            } else {
                reportError("Insert", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("Insert", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim());
                Log.d("CloudBase", "PgSQL Insert URL: " + url);

                // The trimmed payload is sent, and the format check above runs on the calling
                // thread.
                executeRequest("POST", url, payload, "Insert", (responseCode, response, total, affectedRows) -> {
                    InsertSuccess(responseCode, response, affectedRows);
                });
            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Insert error", e);
                reportError("Insert", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    @SimpleFunction(description = "更新记录。table: 表名, where: WHERE条件(必须提供), data: 更新的JSON数据")
    public void Update(final String table, final String where, final String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Update", -1, "表名不能为空");
            return;
        }
        // An empty WHERE is refused so that a PATCH can never reach the table without a filter.
        if (where == null || where.trim().isEmpty()) {
            reportError("Update", -1, "WHERE条件不能为空，以防止误更新全部数据");
            return;
        }
        if (data == null || data.trim().isEmpty()) {
            reportError("Update", -1, "更新数据不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }

        try {
            // Only a JSON object is accepted here; a JSON array makes the constructor throw. The
            // untrimmed data string is what gets sent.
            new JSONObject(data);
        } catch (Exception e) {
            reportError("Update", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // The WHERE string is encoded the same way as in Query, keeping = and & as
                // separators.
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim()) + "?"
                    + URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");
                Log.d("CloudBase", "PgSQL Update URL: " + url);

                executeRequest("PATCH", url, data, "Update", (responseCode, response, total, affectedRows) -> {
                    UpdateSuccess(responseCode, response, affectedRows);
                });
            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Update error", e);
                reportError("Update", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    @SimpleFunction(description = "删除记录。table: 表名, where: WHERE条件(必须提供)")
    public void Delete(final String table, final String where) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Delete", -1, "表名不能为空");
            return;
        }
        // As with Update, a filter is required so that a DELETE cannot target the whole table.
        if (where == null || where.trim().isEmpty()) {
            reportError("Delete", -1, "WHERE条件不能为空，以防止误删除全部数据");
            return;
        }
        if (!validateConfig()) {
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim()) + "?"
                    + URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");
                Log.d("CloudBase", "PgSQL Delete URL: " + url);

                executeRequest("DELETE", url, null, "Delete", (responseCode, response, total, affectedRows) -> {
                    // Only the response code and affected rows are passed on; the response body is
                    // not forwarded.
                    DeleteSuccess(responseCode, affectedRows);
                });
            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Delete error", e);
                reportError("Delete", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    @SimpleFunction(description = "取第一条记录。table: 表名, where: WHERE条件, select: 字段列表, orderBy: 排序")
    public void GetOne(String table, String where, String select, String orderBy) {
        // A limit of 1 with offset 0 returns at most one row, chosen by orderBy when it is given.
        Query(table, where, select, orderBy, 1, 0);
    }

    @SimpleFunction(description = "获取整表前N条数据。table: 表名, limit: 返回数量，<=0时不限制")
    public void List(String table, int limit) {
        // A limit of zero or below is dropped by Query, so the whole table is requested.
        Query(table, "", "", "", limit, 0);
    }

    @SimpleFunction(description = "统计记录数量。table: 表名, where: WHERE条件(可为空)")
    public void Count(String table, String where) {
        // Sends select=count. A response such as [{"count":42}] is turned into totalCount 42 by
        // parseTotalCount.
        Query(table, where, "count", "", 0, 0);
    }

    // Uses the known total when positive, otherwise infers it from the response body.
    private static int parseTotalCount(String response, int headerCount) {
        // Zero and negative values both count as "unknown" and fall through to reading the body.
        if (headerCount > 0) {
            return headerCount;
        }
        if (response == null || response.trim().isEmpty()) {
            return 0;
        }

        try {
            String trimmed = response.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                // A single-element array whose object has a "count" key gives that value. An
                // ordinary row with a column named "count" is read the same way. Any other array
                // gives its length, so [{"id":1},{"id":2}] gives 2.
                if (array.length() == 1 && array.opt(0) instanceof JSONObject) {
                    JSONObject item = array.getJSONObject(0);
                    if (item.has("count")) {
                        return item.optInt("count", 0);
                    }
                }
                return array.length();
            }

            if (!trimmed.startsWith("{")) {
                return 0;
            }

            JSONObject obj = new JSONObject(trimmed);
            // Keys are checked in the order totalCount, total, count, then the length of a "data"
            // or "rows" array. For example, {"total":5,"data":[...]} gives 5 whatever the array
            // length.
            if (obj.has("totalCount")) {
                return obj.optInt("totalCount", 0);
            }
            if (obj.has("total")) {
                return obj.optInt("total", 0);
            }
            if (obj.has("count")) {
                return obj.optInt("count", 0);
            }

            JSONArray data = obj.optJSONArray("data");
            if (data != null) {
                return data.length();
            }
            JSONArray rows = obj.optJSONArray("rows");
            if (rows != null) {
                return rows.length();
            }
        } catch (Exception e) {
            // Bad JSON is logged rather than raised, and the method then returns 0.
            Log.w("CloudBase", "Failed to infer PgSQL query total count from response", e);
        }

        return 0;
    }

    // ==================== 事件 Events ====================

    @SimpleEvent(description = "查询成功。responseCode: HTTP响应码, data: JSON结果, totalCount: 总记录数")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // The arguments are passed in this order to the block's QuerySuccess handler. This is
        // called from inside the executeRequest callback, not directly by the data blocks.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data, totalCount);
    }

    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入后的数据, affectedRows: 影响行数")
    public void InsertSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data, affectedRows);
    }

    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 更新后的数据, affectedRows: 影响行数")
    public void UpdateSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "UpdateSuccess", responseCode, data, affectedRows);
    }

    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, affectedRows: 影响行数")
    public void DeleteSuccess(int responseCode, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, affectedRows);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // Raises the failure event with the operation name, such as "Query" or "Delete", plus the
        // code and message.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
