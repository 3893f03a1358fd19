// Stand-in for the persistence framework's Criteria, which can't be had: only what the valve calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Map;

/** Conditions that must all hold; the valve's comparator is 0, equal, the only one here. */
public class Criteria {
    private ArrayList conditions = new ArrayList();

    public Criteria(Column column, Object value, int comparator) {
        and(column, value, comparator);
    }

    public Criteria and(Column column, Object value, int comparator) {
        conditions.add(new Object[]{column.columnName, value});
        return this;
    }

    /** Whether the row, keyed by column name, matches every condition. */
    public boolean matches(Map row) {
        for (Object condition : conditions) {
            Object[] pair = (Object[]) condition;
            if (!pair[1].equals(row.get(pair[0]))) {
                return false;
            }
        }
        return true;
    }
}
