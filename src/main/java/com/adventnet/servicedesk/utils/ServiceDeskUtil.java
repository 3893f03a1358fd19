/*
 * Answers user and licence questions: the logged-in user's id from the session principal, a user's
 * type, the cached GlobalConfig rows and the licence editions.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

import java.security.Principal;
import java.sql.SQLException;

import licence.LicenceServer;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;

public class ServiceDeskUtil {

    private static ServiceDeskUtil instance = new ServiceDeskUtil();

    /**
     * Null until the first getGlobalConfigCache call, then never reloaded, so later GlobalConfig
     * changes go unseen.
     */
    private DataObject globalConfig;

    public static ServiceDeskUtil getInstance() {
        return instance;
    }

    /** The user whose login Tomcat keeps in the request's session. */
    public Long getLoggedInUserID(Request request) throws SQLException {
        // false means no session is created; with no session or no principal the result is null,
        // as it is for a login name with no DeskUser row.
        Session session = request.getSessionInternal(false);
        Principal principal = session == null ? null : session.getPrincipal();
        if (principal == null) {
            return null;
        }
        return (Long) DBUtil.getValue("SELECT USERID FROM DeskUser WHERE LOGINNAME = ?", principal.getName());
    }

    /** The GlobalConfig rows, read once and kept. */
    public synchronized DataObject getGlobalConfigCache() throws SQLException {
        if (globalConfig == null) {
            DataObject rows = new DataObject();
            rows.setRows("GlobalConfig", DBUtil.query("SELECT * FROM GlobalConfig"));
            globalConfig = rows;
        }
        return globalConfig;
    }

    public String getUserType(Long userId) throws SQLException {
        return (String) DBUtil.getValue("SELECT USERTYPE FROM DeskUser WHERE USERID = ?", userId);
    }

    public boolean isTechnicianCheck(Long userId) throws SQLException {
        // An unknown user has a null type, which gives false.
        return "Technician".equals(getUserType(userId));
    }

    public boolean isSCPLicense() {
        return LicenceServer.hasEdition("SCP");
    }

    public static boolean isMSPLicense() {
        return LicenceServer.hasEdition("MSP");
    }

    public static boolean isMSPOrSCP() {
        // MSP is checked first, and SCP only when MSP is refused.
        return isMSPLicense() || getInstance().isSCPLicense();
    }
}
