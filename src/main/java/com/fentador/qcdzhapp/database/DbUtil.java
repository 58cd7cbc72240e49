/*
 * Runs queries on the local dictionary database and returns the rows as JSON text. The constructor
 * creates the dict table if needed and seeds it only when it is empty. queryAll delegates to
 * queryAllById, which builds the SQL, checks every spliced name against NAME and then runs it with
 * the values bound. queryAllById closes the database on each of its return paths.
 */
package com.fentador.qcdzhapp.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentador.qcdzhapp.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * 本地数据库（baseDB.db）的查询，结果为JSON；第一次打开时建表并写入基础数据
 */
public class DbUtil {

    /** 本地库的字典表：type 字典类别（area 地区、certType 证件类型），parent 上级编码 */
    private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS dict (type TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, parent TEXT)";
    /** 基础数据 */
    private static final String[][] ROWS = {{"area", "410000", "河南省", ""}, {"area", "410100", "郑州市", "410000"},
            {"area", "410102", "中原区", "410100"}, {"area", "410103", "二七区", "410100"}, {"area", "410300", "洛阳市", "410000"},
            {"certType", "1", "居民身份证", ""}, {"certType", "2", "护照", ""}, {"certType", "3", "港澳居民来往内地通行证", ""}};
    /** 表名、列名只能是字母数字下划线 */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Supplied by the caller; queryAllById closes it, so an instance cannot run a second query.
     */
    private final SQLiteDatabase db;

    public DbUtil(SQLiteDatabase db) {
        this.db = db;
        db.execSQL(SCHEMA);
        // Seeding is skipped whenever the table already has rows, so reopening never duplicates
        // the base data.
        if (count("dict") == 0) {
            for (String[] row : ROWS) {
                // Each row binds four values to the four placeholders; an empty parent marks a
                // top-level entry.
                db.execSQL("INSERT INTO dict (type, code, name, parent) VALUES (?, ?, ?, ?)", row);
            }
        }
    }

    /**
     * 查询表中全部数据
     *
     * @param itemName       显示名的列（空时查全部列）
     * @param controllerName 值的列
     */
    public String queryAll(String table, String itemName, String controllerName) {
        return queryAllById(table, itemName, controllerName, null, new String[0], new String[0]);
    }

    /**
     * 按条件查询：colNames[i] = colValues[i]，orderBy 排序列（可为空）
     */
    public String queryAllById(String table, String itemName, String controllerName, String orderBy,
                               String[] colNames, String[] colValues) {
        StringBuilder sql = new StringBuilder("SELECT ");
        String columns = join(itemName, controllerName);
        // join drops empty names, and when both are empty every column is selected.
        sql.append(columns.isEmpty() ? "*" : columns).append(" FROM ").append(table);
        for (int k = 0; k < colNames.length; k++) {
            // Table "dict", items "name" and "code", colNames {"type"} and orderBy "code" build
            // "SELECT name, code FROM dict WHERE type = ? ORDER BY code", with colValues bound in
            // order.
            sql.append(k == 0 ? " WHERE " : " AND ").append(colNames[k]).append(" = ?");
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // Names are spliced into the SQL text, so each must be a single identifier; passing "name,
        // code" as itemName fails here.
        if (!valid(table) || !valid(orderBy) || !valid(itemName) || !valid(controllerName) || !valid(colNames)) {
            db.close();
            return "{\"msg\":\"查询条件有误，查询失败！\"}";
        }
        JSONArray array = new JSONArray();
        try {
            // A missing table is reported separately as the -1 case instead of reaching rawQuery.
            if (count(table) < 0) {
                return "{\"msg\":\"表不存在，查询失败！\"}";
            }
            try (Cursor c = db.rawQuery(sql.toString(), colValues)) {
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int k = 0; k < c.getColumnCount(); k++) {
                        // Every column is read as text; a NULL column gives null, which org.json's
                        // put drops, so that key is absent from the row.
                        row.put(c.getColumnName(k), c.getString(k));
                    }
                    array.put(row);
                }
            }
        } catch (JSONException | RuntimeException e) {
            LogUtil.e("查询失败：" + e.getMessage());
            return "{\"msg\":\"查询失败！\"}";
        } finally {
            db.close();
        }
        // Success returns an array ("[]" when nothing matches), while each error returns an object
        // with msg, so callers can tell them apart by the first character.
        return array.toString();
    }

    /**
     * 表的行数，表不存在时 -1
     */
    private int count(String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            if (!c.moveToFirst()) {
                return -1;
            }
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static String join(String a, String b) {
        boolean hasA = a != null && !a.isEmpty(), hasB = b != null && !b.isEmpty();
        // ("name", null) gives "name"; (null, "") gives "".
        return hasA && hasB ? a + ", " + b : hasA ? a : hasB ? b : "";
    }

    private static boolean valid(String... names) {
        for (String n : names) {
            // Null and empty names pass this check; orderBy and the column names are then left out
            // of the SQL.
            if (n != null && !n.isEmpty() && !NAME.matcher(n).matches()) {
                return false;
            }
        }
        return true;
    }
}
