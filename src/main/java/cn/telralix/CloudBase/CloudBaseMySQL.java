/*
 * Exposes REST-style CRUD on a CloudBase relational table as App Inventor blocks. Each public
 * operation validates its inputs and the inherited configuration on the calling thread. It then
 * builds a URL under /v1/rdb/rest/<table> on a background thread and hands it to the inherited
 * executeRequest with a callback that raises the matching success event. QuerySimple, GetOne, List
 * and Count are thin wrappers that fix some of Query's arguments. Query's callback runs the
 * response through resolveTotalCount, which prefers a positive count supplied by executeRequest
 * over one inferred from the body. Input errors and thrown exceptions go to the inherited
 * reportError with code -1.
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
 * 腾讯 CloudBase MySQL数据库扩展
 * 提供关系型数据库的增删改查能力
 */
@DesignerComponent(version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase MySQL数据库扩展，提供完整的CRUD操作。" +
                  "支持查询、插入、更新、删除等操作。" +
                  "<a href=\"https://docs.cloudbase.net/http-api/mysqldb/query-records\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.docs.example/reference/extensions/CloudBase.html#MySQL",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_mysql.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseMySQL extends CloudBaseCore {

    public CloudBaseMySQL(ComponentContainer container) {
        // Only forwards the container to CloudBaseCore.
        super(container);
        Log.d("CloudBase", "CloudBaseMySQL Created");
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

    // ==================== 数据库操作方法 ====================

    /**
     * 简单查询表数据
     *
     * @param tableName 表名
     * @param where WHERE条件（如 "name=eq.张三&age=gte.18"）
     */
    @SimpleFunction(description = "简单查询。table: 表名, where: WHERE条件(如 \"name=eq.张三&age=gte.18\")")
    public void QuerySimple(String tableName, String where) {
        // Empty select and orderBy plus zero limit and offset mean Query adds no parameters beyond
        // the where clause.
        Query(tableName, where, "", "", 0, 0);
    }

    /**
     * 完整查询表数据
     *
     * @param tableName 表名
     * @param where WHERE条件
     * @param select 选择字段
     * @param orderBy 排序
     * @param limit 返回记录数量
     * @param offset 偏移量
     */
    @SimpleFunction(description = "完整查询。table: 表名, where: WHERE条件, select: 选择字段, orderBy: 排序, limit: 限制数量, offset: 偏移量")
    public void Query(final String tableName, String where, String select, 
            String orderBy, int limit, int offset) {
        // Checked on the calling thread; a blank table name stops here without touching the
        // configuration or the network.
        if (tableName == null || tableName.trim().isEmpty()) {
            reportError("Query", -1, "表名不能为空");
            return;
        }

        if (!validateConfig()) return;

        final String table = tableName.trim();
        // Of the three texts, only where is trimmed when appended; select and orderBy are trimmed
        // only for the emptiness test.
        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                         .append("/v1/rdb/rest/")
                         .append(encodePathSegment(table));

                // Tracks whether '?' has been written, so the first parameter gets '?' and every
                // later one '&'. Example: select "id" and limit 5 with an empty where give
                // ?select=id&limit=5.
                boolean hasParam = false;
                
                // 添加WHERE条件
                if (where != null && !where.trim().isEmpty()) {
                    urlBuilder.append("?");
                    // The where text is URL-encoded as a whole, then '=' and '&' are restored, so
                    // the caller's key=value pairs stay separate query parameters while other
                    // characters are escaped. For example, "a=eq.x y&b=gt.1" becomes
                    // "a=eq.x+y&b=gt.1". A literal '=' or '&' inside a value is therefore sent
                    // unescaped.
                    urlBuilder.append(URLEncoder.encode(where.trim(), "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&"));
                    hasParam = true;
                }

                // 添加SELECT
                if (select != null && !select.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    // Unlike where, select is fully encoded, so "id,name" is sent as
                    // select=id%2Cname.
                    urlBuilder.append("select=").append(URLEncoder.encode(select, "UTF-8"));
                    hasParam = true;
                }

                // 添加ORDER
                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    // Encoded like select; a value such as "age.desc" passes through unchanged
                    // because URLEncoder leaves letters and dots alone.
                    urlBuilder.append("order=").append(URLEncoder.encode(orderBy, "UTF-8"));
                    hasParam = true;
                }

                // 添加LIMIT
                if (limit > 0) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("limit=").append(limit);
                    hasParam = true;
                }

                // 添加OFFSET
                if (offset > 0) {
                    // Offset is the last parameter, so hasParam is not updated afterwards.
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("offset=").append(offset);
                }

                String url = urlBuilder.toString();
                Log.d("CloudBase", "Query URL: " + url);
                
                // GET with no body; the callback passes headerCount to resolveTotalCount and
                // ignores rowCount.
                executeRequest("GET", url, null, "Query",
                    (responseCode, responseBody, headerCount, rowCount) -> {

                        int totalCount = resolveTotalCount(responseBody, headerCount);
                        QuerySuccess(responseCode, responseBody, totalCount);
                    });
            } catch (Exception e) {
                // Also covers the UnsupportedEncodingException that URLEncoder.encode declares,
                // reported like any other failure.
                Log.e("CloudBase", "Query error", e);
                reportError("Query", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    /**
     * 插入数据
     *
     * @param tableName 表名
     * @param data JSON格式的数据
     */
    @SimpleFunction(description = "插入记录。table: 表名, data: JSON数据")
    public void Insert(final String tableName, String data) {
        if (tableName == null || tableName.trim().isEmpty()) {
            reportError("Insert", -1, "表名不能为空");
            return;
        }

        // Whitespace-only data counts as empty.
        if (data == null || data.trim().isEmpty()) {
            reportError("Insert", -1, "数据不能为空");
            return;
        }

        if (!validateConfig()) return;

        final String table = tableName.trim();
        // The trimmed text is both validated and sent as the request body.
        final String payload = data.trim();

        // 验证JSON格式
        try {
            // Only the first character picks the parser, and the parsed value is discarded, so
            // this is a syntax check only; either a single object or an array such as
            // [{...},{...}] may be sent.
            if (payload.startsWith("[")) {
                new JSONArray(payload);
            } else if (payload.startsWith("{")) {
                new JSONObject(payload);
            } else {
                // Text that starts with neither '[' nor '{' after trimming, such as 42 or abc, is
                // rejected without parsing.
                reportError("Insert", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("Insert", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                         .append("/v1/rdb/rest/")
                         .append(encodePathSegment(table));

                String url = urlBuilder.toString();
                Log.d("CloudBase", "Insert URL: " + url);
                
                executeRequest("POST", url, payload, "Insert",
                    (responseCode, responseBody, headerCount, rowCount) -> {
                        // The affectedRows event argument is the rowCount supplied by
                        // executeRequest; headerCount is ignored.
                        InsertSuccess(responseCode, responseBody, rowCount);
                    });
            } catch (Exception e) {
                Log.e("CloudBase", "Insert error", e);
                reportError("Insert", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    /**
     * 更新数据
     *
     * @param tableName 表名
     * @param where WHERE条件
     * @param data JSON格式的更新数据
     */
    @SimpleFunction(description = "更新记录。table: 表名, where: WHERE条件(必须提供), data: 更新的JSON数据")
    public void Update(final String tableName, String where, String data) {
        if (tableName == null || tableName.trim().isEmpty()) {
            reportError("Update", -1, "表名不能为空");
            return;
        }

        // A blank where clause is refused, so the PATCH URL always carries at least one query
        // parameter.
        if (where == null || where.trim().isEmpty()) {
            reportError("Update", -1, "WHERE条件不能为空，以防止误更新全部数据");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            reportError("Update", -1, "更新数据不能为空");
            return;
        }

        if (!validateConfig()) return;

        final String table = tableName.trim();
        final String whereClause = where.trim();
        // Unlike Insert, the update body is not trimmed and may not be an array. Only a JSON
        // object passes the check below.
        // 验证JSON格式
        try {
            new JSONObject(data);
        } catch (Exception e) {
            reportError("Update", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                         .append("/v1/rdb/rest/")
                         .append(encodePathSegment(table))
                         .append("?");

                // Same encoding as Query: escape everything, then restore '=' and '&'.
                urlBuilder.append(URLEncoder.encode(whereClause, "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&"));

                String url = urlBuilder.toString();
                Log.d("CloudBase", "Update URL: " + url);
                
                // PATCH sends the untrimmed data that passed the object check; the callback
                // reports rowCount as affectedRows.
                executeRequest("PATCH", url, data, "Update",
                    (responseCode, responseBody, headerCount, rowCount) -> {
                        UpdateSuccess(responseCode, responseBody, rowCount);
                    });
            } catch (Exception e) {
                Log.e("CloudBase", "Update error", e);
                reportError("Update", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    /**
     * 删除数据
     *
     * @param tableName 表名
     * @param where WHERE条件
     */
    @SimpleFunction(description = "删除记录。table: 表名, where: WHERE条件(必须提供)")
    public void Delete(final String tableName, String where) {
        if (tableName == null || tableName.trim().isEmpty()) {
            reportError("Delete", -1, "表名不能为空");
            return;
        }

        // As in Update, a where clause is mandatory, so DELETE is never sent to the bare table
        // URL.
        if (where == null || where.trim().isEmpty()) {
            reportError("Delete", -1, "WHERE条件不能为空，以防止误删除全部数据");
            return;
        }

        if (!validateConfig()) return;

        final String table = tableName.trim();
        final String whereClause = where.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                         .append("/v1/rdb/rest/")
                         .append(encodePathSegment(table))
                         .append("?");

                urlBuilder.append(URLEncoder.encode(whereClause, "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&"));

                String url = urlBuilder.toString();
                Log.d("CloudBase", "Delete URL: " + url);
                
                // No request body; only the status and rowCount reach DeleteSuccess, and the
                // response body is dropped.
                executeRequest("DELETE", url, null, "Delete",
                    (responseCode, responseBody, headerCount, rowCount) -> {
                        DeleteSuccess(responseCode, rowCount);
                    });
            } catch (Exception e) {
                Log.e("CloudBase", "Delete error", e);
                reportError("Delete", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取单条记录
     *
     * @param tableName 表名
     * @param where WHERE条件
     * @param select 选择字段
     * @param orderBy 排序
     */
    @SimpleFunction(description = "取第一条记录。table: 表名, where: WHERE条件, select: 字段列表, orderBy: 排序")
    public void GetOne(String tableName, String where, String select, String orderBy) {
        // limit 1 with offset 0 asks for at most one row; QuerySuccess still delivers the whole
        // response text.
        Query(tableName, where, select, orderBy, 1, 0);
    }

    /**
     * 获取整表数据
     *
     * @param tableName 表名
     * @param limit 返回数量，<=0 时不限制
     */
    @SimpleFunction(description = "获取整表前N条数据。table: 表名, limit: 返回数量，<=0时不限制")
    public void List(String tableName, int limit) {
        // where, select and orderBy are empty, so only a positive limit adds a parameter.
        Query(tableName, "", "", "", limit, 0);
    }

    /**
     * 统计记录数
     *
     * @param tableName 表名
     * @param where WHERE条件（可为空）
     */
    @SimpleFunction(description = "统计记录数量。table: 表名, where: WHERE条件(可为空)")
    public void Count(String tableName, String where) {
        // Sends select=count; resolveTotalCount then reads the value from a response such as
        // [{"count":N}].
        Query(tableName, where, "count", "", 0, 0);
    }

    /**
     * Chooses the totalCount for QuerySuccess. A positive headerCount wins outright; otherwise the
     * body is parsed. A one-element array whose object has "count" yields that value, so
     * [{"count":42}] gives 42. Any other array yields its length, so [{"id":1},{"id":2}] gives 2.
     * An object is checked for totalCount, total and count, then for the lengths of data or rows,
     * in that order.
     */
    private static int resolveTotalCount(String responseBody, int headerCount) {
        if (headerCount > 0) {
            return headerCount;
        }
        // A blank body gives 0 without parsing.
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return 0;
        }
        try {
            String trimmed = responseBody.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                // A single-row result that has its own count column is also read through this
                // branch.
                if (array.length() == 1 && array.opt(0) instanceof JSONObject) {
                    JSONObject maybeCount = array.getJSONObject(0);
                    if (maybeCount.has("count")) {
                        return maybeCount.optInt("count", 0);
                    }
                }
                return array.length();
            }
            // Bodies that are neither arrays nor objects are not parsed and count as 0.
            if (!trimmed.startsWith("{")) {
                return 0;
            }
            JSONObject jsonObj = new JSONObject(trimmed);
            if (jsonObj.has("totalCount")) {
                return jsonObj.optInt("totalCount", 0);
            }
            if (jsonObj.has("total")) {
                return jsonObj.optInt("total", 0);
            }
            if (jsonObj.has("count")) {
                return jsonObj.optInt("count", 0);
            }
            // optJSONArray returns null when the key is missing or not an array, so a non-array
            // data value falls through to rows.
            JSONArray data = jsonObj.optJSONArray("data");
            if (data != null) {
                return data.length();
            }
            JSONArray rows = jsonObj.optJSONArray("rows");
            if (rows != null) {
                return rows.length();
            }
        } catch (Exception e) {
            // Malformed JSON is only logged as a warning; control reaches the final return of 0
            // instead of failing the query.
            Log.w("CloudBase", "Failed to infer query total count from response", e);
        }
        return 0;
    }

    // ==================== 事件 ====================

    @SimpleEvent(description = "查询成功。responseCode: HTTP响应码, data: JSON结果, totalCount: 总记录数。接口未返回总数头时，会用返回数组长度兜底；select=count时读取count字段。")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // totalCount comes from resolveTotalCount, so 0 can mean either an empty result or a count
        // that could not be determined.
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
        // Carries no data argument, unlike InsertSuccess and UpdateSuccess.
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, affectedRows);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // No method in this class raises this event directly.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
