// Part of the stand-in for the CloudBase HTTP gateway: the PostgREST-style table routes
// (/v1/rdb/rest/{table} and /v1/pgdb/rest/{table}) on one local database over JDBC.
package cloudbase.gateway;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filters col=op.value (eq, neq, gt, gte, lt, lte, like with *, in.(a,b), is.null), select= a
 * column list or count, order=col.asc|desc, limit and offset; GET, POST, PATCH and DELETE.
 * Values are statement parameters; table and column names are checked against the database's.
 */
final class RestTables {
  private static final Map<String, String> OPERATORS = Map.of(
      "eq", "=", "neq", "<>", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=", "like", "LIKE");
  private static final Set<String> RESERVED = Set.of("select", "order", "limit", "offset");

  private final Driver driver;
  private final String url;
  private final Properties properties = new Properties();
  private final String quote;

  private RestTables(Driver driver, String url, String quote) {
    this.driver = driver;
    this.url = url;
    this.quote = quote;
    properties.setProperty("user", "cloudbase");
    properties.setProperty("password", "cloudbase");
  }

  // The drivers are called directly: Robolectric's class loader hides them from DriverManager.
  static RestTables mariadb() {
    return new RestTables(new org.mariadb.jdbc.Driver(), "jdbc:mariadb://localhost:3306/cloudbase", "`");
  }

  static RestTables postgresql() {
    return new RestTables(new org.postgresql.Driver(),
        "jdbc:postgresql://localhost:5432/cloudbase?stringtype=unspecified", "\"");
  }

  Gateway.Reply handle(String method, String table, List<String[]> query, String body, String prefer)
      throws Exception {
    try (Connection connection = driver.connect(url, properties)) {
      Set<String> columns = columns(connection, table);
      if (columns.isEmpty()) {
        return Gateway.error(404, "TABLE_NOT_FOUND", "表不存在: " + table);
      }
      List<String> params = new ArrayList<>();
      String where = where(columns, query, params);
      JSONArray rows;
      int status = 200;
      if (method.equals("GET")) {
        String select = Gateway.param(query, "select");
        String fields = select == null || select.equals("*") ? "*"
            : select.equals("count") ? "COUNT(*) AS count" : names(columns, select.split(","), false);
        String order = Gateway.param(query, "order");
        String limit = Gateway.param(query, "limit");
        String offset = Gateway.param(query, "offset");
        String sql = "SELECT " + fields + " FROM " + quote(table) + where
            + (order == null ? "" : " ORDER BY " + names(columns, order.split(","), true))
            + (limit == null && offset == null ? "" : " LIMIT " + (limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit)))
            + (offset == null ? "" : " OFFSET " + Integer.parseInt(offset));
        rows = query(connection, sql, params);
        long total = ((Number) query(connection, "SELECT COUNT(*) AS n FROM " + quote(table) + where, params)
            .getJSONObject(0).get("n")).longValue();
        // The range always starts at 0 even when offset is given, whereas PostgREST numbers it
        // from the offset, giving 10-14/100 for offset=10 and limit=5.
        return reply(200, rows, prefer, (rows.length() == 0 ? "*" : "0-" + (rows.length() - 1)) + "/" + total);
      } else if (method.equals("POST")) {
        status = 201;
        rows = new JSONArray();
        JSONArray objects = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        connection.setAutoCommit(false);
        for (int i = 0; i < objects.length(); i++) {
          JSONObject object = objects.getJSONObject(i);
          List<String> keys = new ArrayList<>(object.keySet());
          String sql = "INSERT INTO " + quote(table) + " (" + names(columns, keys.toArray(new String[0]), false)
              + ") VALUES (" + "?,".repeat(keys.size()).replaceAll(",$", "") + ") RETURNING *";
          rows.put(query(connection, sql, values(object, keys)).getJSONObject(0));
        }
        connection.commit();
      } else if (method.equals("PATCH")) {
        JSONObject changes = new JSONObject(body);
        List<String> keys = new ArrayList<>(changes.keySet());
        List<String> setParams = values(changes, keys);
        connection.setAutoCommit(false);
        rows = query(connection, "SELECT * FROM " + quote(table) + where + " FOR UPDATE", params);
        setParams.addAll(params);
        StringBuilder set = new StringBuilder();
        for (String key : keys) {
          set.append(set.length() == 0 ? "" : ", ").append(names(columns, new String[] {key}, false)).append(" = ?");
        }
        execute(connection, "UPDATE " + quote(table) + " SET " + set + where, setParams);
        connection.commit();
        // The returned rows are the rows read before the update with the request's JSON values
        // laid over them, so stored types, triggers and defaults don't show, unlike PostgREST,
        // which returns the rows as stored.
        for (int i = 0; i < rows.length(); i++) {
          for (String key : keys) {
            rows.getJSONObject(i).put(key, changes.get(key));
          }
        }
      } else if (method.equals("DELETE")) {
        rows = query(connection, "DELETE FROM " + quote(table) + where + " RETURNING *", params);
      } else {
        return Gateway.error(405, "METHOD_NOT_ALLOWED", method);
      }
      return reply(status, rows, prefer, "*/" + rows.length());
    } catch (SQLException e) {
      return Gateway.error(400, e.getSQLState() == null ? "SQL_ERROR" : e.getSQLState(), e.getMessage());
    }
  }

  private static Gateway.Reply reply(int status, JSONArray rows, String prefer, String contentRange) {
    // Without return=representation every method answers 204 with no body, GET and POST included;
    // PostgREST always returns rows for GET and answers a minimal POST with 201.
    boolean representation = prefer.contains("return=representation");
    return new Gateway.Reply(representation ? status : 204,
        representation ? rows.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0],
        prefer.contains("count=exact") ? contentRange : null);
  }

  private Set<String> columns(Connection connection, String table) throws Exception {
    Set<String> columns = new LinkedHashSet<>();
    try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(), table, null)) {
      while (rs.next()) {
        if (rs.getString("TABLE_NAME").equals(table)) {
          columns.add(rs.getString("COLUMN_NAME"));
        }
      }
    }
    return columns;
  }

  private String quote(String name) {
    return quote + name + quote;
  }

  /** Quoted, checked column names; with ordering, each may end in .asc or .desc. */
  private String names(Set<String> columns, String[] names, boolean ordering) {
    StringBuilder list = new StringBuilder();
    for (String name : names) {
      String direction = "";
      if (ordering && name.matches(".+\\.(asc|desc)")) {
        direction = name.substring(name.lastIndexOf('.')).equals(".desc") ? " DESC" : " ASC";
        name = name.substring(0, name.lastIndexOf('.'));
      }
      if (!columns.contains(name.trim())) {
        throw new IllegalArgumentException("列不存在: " + name);
      }
      list.append(list.length() == 0 ? "" : ", ").append(quote(name.trim())).append(direction);
    }
    return list.toString();
  }

  private String where(Set<String> columns, List<String[]> query, List<String> params) {
    StringBuilder where = new StringBuilder();
    for (String[] filter : query) {
      if (RESERVED.contains(filter[0])) {
        continue;
      }
      int dot = filter[1].indexOf('.');
      String op = dot < 0 ? "" : filter[1].substring(0, dot);
      String value = filter[1].substring(dot + 1);
      String condition;
      if (OPERATORS.containsKey(op)) {
        condition = OPERATORS.get(op) + " ?";
        params.add(op.equals("like") ? value.replace('*', '%') : value);
      } else if (op.equals("in") && value.startsWith("(") && value.endsWith(")")) {
        // Values are split on every comma with no quoting, whereas PostgREST accepts double-quoted
        // values that contain commas.
        String[] values = value.substring(1, value.length() - 1).split(",");
        condition = "IN (" + "?,".repeat(values.length).replaceAll(",$", "") + ")";
        params.addAll(List.of(values));
      } else if (op.equals("is") && value.equals("null")) {
        condition = "IS NULL";
      } else {
        throw new IllegalArgumentException("不支持的过滤条件: " + filter[0] + "=" + filter[1]);
      }
      where.append(where.length() == 0 ? " WHERE " : " AND ")
          .append(names(columns, new String[] {filter[0]}, false)).append(' ').append(condition);
    }
    return where.toString();
  }

  private static List<String> values(JSONObject object, List<String> keys) throws Exception {
    List<String> values = new ArrayList<>();
    for (String key : keys) {
      values.add(object.isNull(key) ? null : String.valueOf(object.get(key)));
    }
    return values;
  }

  private static PreparedStatement prepare(Connection connection, String sql, List<String> params)
      throws Exception {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < params.size(); i++) {
      if (params.get(i) == null) {
        statement.setNull(i + 1, Types.NULL);
      } else {
        statement.setString(i + 1, params.get(i));
      }
    }
    return statement;
  }

  private static void execute(Connection connection, String sql, List<String> params) throws Exception {
    try (PreparedStatement statement = prepare(connection, sql, params)) {
      statement.executeUpdate();
    }
  }

  private static JSONArray query(Connection connection, String sql, List<String> params) throws Exception {
    JSONArray rows = new JSONArray();
    try (PreparedStatement statement = prepare(connection, sql, params);
         ResultSet rs = statement.executeQuery()) {
      ResultSetMetaData meta = rs.getMetaData();
      while (rs.next()) {
        JSONObject row = new JSONObject();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          Object value = rs.getObject(i);
          row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
        }
        rows.put(row);
      }
    }
    return rows;
  }
}
