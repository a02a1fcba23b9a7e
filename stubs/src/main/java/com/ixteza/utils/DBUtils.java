/*
 * Stand-in for the utility library's database helpers; not the platform's code. Reads JDBC
 * metadata.
 */
package com.ixteza.utils;

import com.ixteza.utils.xml.XDocument;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class DBUtils {

    /** The tables of the database, but the SQL information schema, as &lt;tables&gt;&lt;table name="…"/&gt;&lt;/tables&gt;. */
    public static XDocument listTables(Connection conn) throws SQLException {
        XDocument list = new XDocument("<tables/>");
        ResultSet tables = conn.getMetaData().getTables(null, null, "%", new String[] { "TABLE", "BASE TABLE" });
        while (tables.next()) {
            if ("INFORMATION_SCHEMA".equalsIgnoreCase(tables.getString("TABLE_SCHEM"))) {
                continue;
            }
            Element table = list.getDocument().createElement("table");
            table.setAttribute("name", tables.getString("TABLE_NAME"));
            list.getRootNode().appendChild(table);
        }
        tables.close();
        return list;
    }

    /** The columns of the table, with their type, size and whether they take null. */
    public static XDocument listColumns(Connection conn, String tableName) throws SQLException {
        XDocument list = new XDocument("<columns/>");
        list.getRootNode().setAttribute("table", tableName);
        ResultSet columns = conn.getMetaData().getColumns(null, null, tableName, "%");
        while (columns.next()) {
            Element column = list.getDocument().createElement("column");
            column.setAttribute("name", columns.getString("COLUMN_NAME"));
            column.setAttribute("type", columns.getString("TYPE_NAME"));
            column.setAttribute("size", columns.getString("COLUMN_SIZE"));
            column.setAttribute("nullable", String.valueOf(columns.getInt("NULLABLE") == java.sql.DatabaseMetaData.columnNullable));
            list.getRootNode().appendChild(column);
        }
        columns.close();
        return list;
    }
}
