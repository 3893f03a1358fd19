/*
 * Finds the default helpdesk: the HELPDESKID of a Helpdesk row flagged ISDEFAULT, or null when
 * none is flagged.
 */
package com.manageengine.mdh;

import com.adventnet.servicedesk.utils.DBUtil;

import java.sql.SQLException;

public class MDHSettings {

    private static MDHSettings instance = new MDHSettings();

    public static MDHSettings getInstance() {
        return instance;
    }

    public Long getDefaultHelpdeskId() throws SQLException {
        return (Long) DBUtil.getValue("SELECT HELPDESKID FROM Helpdesk WHERE ISDEFAULT");
    }
}
