/*
 * Maps a login URL, a login web address or a user to an account id, and finds the MSP
 * organization; each method is a single DBUtil look-up that returns the first matching row's
 * ACCOUNTID.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtil;

import java.sql.SQLException;

/** Account look-ups; each answers null where no row matches. */
public class AccountUtil {

    private static AccountUtil instance = new AccountUtil();

    public static AccountUtil getInstance() {
        return instance;
    }

    public Long getAccountForLoginWebUrl(String webUrl) throws SQLException {
        return (Long) DBUtil.getValue("SELECT ACCOUNTID FROM Account WHERE LOGINWEBURL = ?", webUrl);
    }

    public Long getAccountForLoginUrl(String loginUrl) throws SQLException {
        return (Long) DBUtil.getValue("SELECT ACCOUNTID FROM Account WHERE LOGINURL = ?", loginUrl);
    }

    public Long getRequesterAccount(Long userId) throws SQLException {
        return (Long) DBUtil.getValue("SELECT ACCOUNTID FROM DeskUser WHERE USERID = ?", userId);
    }

    public Long getMSPOrganization() throws SQLException {
        // With several flagged rows, the one the database returns first wins.
        return (Long) DBUtil.getValue("SELECT ACCOUNTID FROM Account WHERE ISMSPORG");
    }
}
