// Stand-in for the persistence framework's DataObject, which can't be had: only what the project calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rows per table, each row a map from column name to value. */
public class DataObject {
    private HashMap tables = new HashMap();

    public void setRows(String tableName, List rows) {
        tables.put(tableName, rows);
    }

    /** That column of the table's first matching row; null when none. */
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        List rows = (List) tables.get(tableName);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map row = (Map) rows.get(i);
            if (criteria.matches(row)) {
                return row.get(columnName);
            }
        }
        return null;
    }
}
