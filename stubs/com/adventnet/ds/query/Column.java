// Stand-in for the persistence framework's Column, which can't be had: only what the valve calls.
package com.adventnet.ds.query;

public class Column {
    String columnName;

    /** The table is the one that DataObject.getValue names. */
    public static Column getColumn(String tableName, String columnName) {
        Column column = new Column();
        column.columnName = columnName;
        return column;
    }
}
