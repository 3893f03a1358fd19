/*
 * Serves account branding and portal links: getLoginCookies turns an account's row into one-year
 * cookies, canSetAccountCookies tells whether a user's account still exists, handleForAccountURI
 * redirects a bare login path, and the portal methods check and count customer-portal URLs. Every
 * query goes through DBUtil, and the instance keeps no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPDeskUtil {

    private static MSPDeskUtil instance = new MSPDeskUtil();

    public static MSPDeskUtil getInstance() {
        return instance;
    }

    /** The account's id and images ("" for null) and, under those keys + "_C", its cookies, kept for a year. */
    public Hashtable getLoginCookies(Long accountId) throws SQLException {
        // get(0) needs the account to exist, and with no row it throws IndexOutOfBoundsException;
        // COALESCE keeps each value non-null so toString below cannot fail.
        Hashtable loginHash = new Hashtable((HashMap) DBUtil.query("SELECT ACCOUNTID ACC_ID, COALESCE(LOGINIMAGE, '') LOG_IMG,"
                + " COALESCE(HEADERIMAGE, '') HEAD_IMG, COALESCE(LOGINURL, '') \"Login_URI\" FROM Account WHERE ACCOUNTID = ?", accountId).get(0));
        // Pairs of result key and cookie name: for account 1 the loop makes cli=1, limg=a.png,
        // himg=ah.png and oname=acme, each put back under its key plus "_C", such as ACC_ID_C.
        String[] cookies = {"ACC_ID", "cli", "LOG_IMG", "limg", "HEAD_IMG", "himg", "Login_URI", "oname"};
        for (int i = 0; i < cookies.length; i += 2) {
            Cookie cookie = new Cookie(cookies[i + 1], loginHash.get(cookies[i]).toString());
            cookie.setMaxAge(365 * 24 * 60 * 60);
            loginHash.put(cookies[i] + "_C", cookie);
        }
        return loginHash;
    }

    public boolean canSetAccountCookies(Long userAccount) throws SQLException {
        // True for a null account or one that has an Account row, and false for an id such as 99
        // that has none.
        return userAccount == null || DBUtil.getValue("SELECT ACCOUNTID FROM Account WHERE ACCOUNTID = ?", userAccount) != null;
    }

    /** An account's login URL, "/acme" or "/acme/", goes to the context root. */
    public void handleForAccountURI(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException {
        String[] segments = req.getServletPath().split("/");
        // "/acme/x" splits into three segments and is not redirected, and an unknown name also
        // gets no redirect.
        if (segments.length == 2 && AccountUtil.getInstance().getAccountForLoginUrl(segments[1]) != null) {
            resp.sendRedirect(req.getContextPath() + "/");
        }
    }

    public boolean isCxPortalURL(String portalUrl) throws SQLException {
        return DBUtil.getValue("SELECT PORTALURL FROM CxPortal WHERE PORTALURL = ?", portalUrl) != null;
    }

    public void trackCxPortalAccess(String portalUrl) throws SQLException {
        // A URL with no row changes nothing.
        DBUtil.query("UPDATE CxPortal SET ACCESSCOUNT = ACCESSCOUNT + 1 WHERE PORTALURL = ?", portalUrl);
    }
}
