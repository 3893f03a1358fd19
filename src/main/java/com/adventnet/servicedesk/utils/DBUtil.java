package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/** The one place that reaches the database, at the JDBC URL in the db.url setting. */
public final class DBUtil {

    /** The statement's rows as column-name maps; none for an update. */
    public static ArrayList query(String sql, Object... params) throws SQLException {
        String url = System.getProperty("db.url", "jdbc:h2:./servicedesk;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        try (Connection con = DriverManager.getConnection(url); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ArrayList rows = new ArrayList();
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    HashMap row = new HashMap();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** The first row's one selected column; null when there is no row. */
    public static Object getValue(String sql, Object... params) throws SQLException {
        ArrayList rows = query(sql, params);
        return rows.isEmpty() ? null : ((HashMap) rows.get(0)).values().iterator().next();
    }
}
