/*
 * A Tomcat valve that, per request, sets or expires account branding cookies and mirrors the
 * account id and images into request and session attributes. invoke resolves the logged-in user
 * and their requester account, then picks an account from the host name, the first path segment,
 * an approval key or a global login-page setting, and hands it to setAccountImage. When account
 * cookies are not allowed it expires them instead. Under an SCP license it may first redirect
 * short portal URLs and record a portal id cookie. It may then wrap the request and passes control
 * to the next valve unless the response is already committed.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class LoginCookiesValveBase extends ValveBase{

    private static Logger logger = Logger.getLogger(LoginCookiesValveBase.class.getName());

    @Override
    public void initInternal() throws LifecycleException {
        super.initInternal();
    }

    /**
     * Takes the four cookies for the account from the cookie table and adds them to the response.
     * It then copies the account id and both images into request and session attributes. A missing
     * key gives a NullPointerException, which reaches the catch in invoke.
     */
    private void setAccountImage(HttpServletRequest request, HttpServletResponse response, Long accountId) throws Exception{
        Hashtable loginHash = MSPDeskUtil.getInstance().getLoginCookies(accountId);
        logger.log(Level.FINE, "loginhash::: {0}", loginHash);
       
        Cookie acc_id = (Cookie) loginHash.get("ACC_ID_C");
        Cookie log_img = (Cookie) loginHash.get("LOG_IMG_C");
        Cookie head_img = (Cookie) loginHash.get("HEAD_IMG_C");
        Cookie login_uri = (Cookie) loginHash.get("Login_URI_C");

        // Root path makes the browser send these cookies to every context, not only the one
        // serving this request.
        acc_id.setPath("/");
        log_img.setPath("/");
        head_img.setPath("/");
        login_uri.setPath("/");

        response.addCookie(acc_id);
        response.addCookie(log_img);
        response.addCookie(head_img);
        response.addCookie(login_uri);
        Long accId = (Long)loginHash.get("ACC_ID");
        request.setAttribute("cli", accId.toString());
        request.setAttribute("limg",loginHash.get("LOG_IMG"));
        request.setAttribute("himg",loginHash.get("HEAD_IMG"));

        // Creating the session if needed stores "cli", which later requests check so the lookup in
        // invoke is not repeated.
        HttpSession sess = request.getSession(true);
        sess.setAttribute("cli", accId.toString());
        sess.setAttribute("limg", loginHash.get("LOG_IMG"));
        sess.setAttribute("himg", loginHash.get("HEAD_IMG"));
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        HttpServletRequest req = request;
        HttpServletResponse resp = response;
        // The encoding has to be set before any request parameter is read by the calls below, or
        // it has no effect.
        req.setCharacterEncoding("UTF-8");
        String requestURI = req.getRequestURI();
        // getSession() with no argument creates a session when none exists, so ssn is not null
        // here.
        HttpSession ssn = req.getSession();

        try {
            MSPDeskUtil.getInstance().handleForAccountURI(req, resp);
            Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                handleCxportalURLRedirection(req, resp);
                handleForCustomerPortal(req, resp, userId);                
            }
            Long userAccount = null;
            if (userId != null) {
                userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            }
            if (MSPDeskUtil.getInstance().canSetAccountCookies(userAccount)) {
                Long accountId = getAccIDFromRequest(req);
                boolean updateCookieVal = false;
                // True only when the session already holds an account id that differs from the one
                // resolved now. For example, session "cli" is "5" and the request resolves to 7,
                // so the cookies are rewritten for 7.
                if (ssn.getAttribute("cli") != null && accountId != null && (!ssn.getAttribute("cli").equals(accountId.toString()))) {
                    updateCookieVal = true;
                }
                logger.log(Level.FINE, "updateCookieVal-> {0}", updateCookieVal);
                // Only for the root context, and only when the session has no account yet or the
                // account changed.
                if ("".equals(req.getContextPath()) && (ssn.getAttribute("cli") == null || updateCookieVal)) {
                    if (accountId == null) {
                        // Fallback when the request names no account: if the LOGINPAGE/SHOWDOMAIN
                        // global setting is "MSP_Account", the MSP organization's account is used.
                        Criteria domainCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", 0);
                        domainCrit = domainCrit.and(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOWDOMAIN", 0);
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                        String domainParameter = (String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", domainCrit);
                        if (domainParameter != null && domainParameter.equals("MSP_Account")) {
                            accountId = AccountUtil.getInstance().getMSPOrganization();
                        }
                    }
                    if (accountId != null) {
                        logger.log(Level.FINE, "Accountid::: {0} and request path is :::::::::::::::::::::::::::: {1}", new Object[]{accountId, req.getContextPath()});
                        setAccountImage(req, resp, accountId);
                        req.setAttribute("ACCOUNT_URIL", accountId);
                    }
                }
                // On the first request of a session that has a logged-in user, records the user id
                // and sends cookies for that user's own requester account as well.
                if (ssn.getAttribute("loggedInUser") == null && userId != null) {
                    ssn.setAttribute("loggedInUser", userId.toString());
                    if (userAccount != null) {
                        setAccountImage(req, resp, userAccount);
                    }
                }
            } else {
                clearAccountCookie(response);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while invoking LoginCookiesValve", ex);
        }
        // Every servlet path except "/ntlmv2" gets the underlying servlet request wrapped in
        // MSPHttpRequestWrapper.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            HttpServletRequest servletRequest = request.getRequest();
            String servletPath = servletRequest.getServletPath();
            logger.log(Level.FINE, "servletPath:::{0}", servletPath);
            if (servletPath == null || !servletPath.equals("/ntlmv2")) {
                request.setRequest(new MSPHttpRequestWrapper(servletRequest));
            } 
        }
        // Reached even after an exception above, not after a redirect.
        if (!response.isAppCommitted()) {
            getNext().invoke(request, response);
        }
    }

    /**
     * Default lifetime is one year in seconds: 365*24*60*60 = 31,536,000.
     */
    public Cookie setCookie(String cookieName,String value){
        return setCookie(cookieName, value, 365 * 24 * 60 * 60);
    }

    /**
     * A maxAge of 0 tells the browser to delete the cookie, which is how clearAccountCookie and
     * the technician branch of handleForCustomerPortal expire cookies.
     */
    public Cookie setCookie(String cookieName,String value,int maxAge){
        Cookie cookie = new Cookie(cookieName,value);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /**
     * Each expired cookie gets path "/" because a browser deletes a cookie only when the path
     * matches the one it was set with.
     */
    private void clearAccountCookie(HttpServletResponse response){
        Cookie acc_id = setCookie("cli","",0);
        Cookie log_img = setCookie("limg","",0);
        Cookie head_img = setCookie("himg","",0);
        Cookie login_uri = setCookie("oname","",0);

        acc_id.setPath("/");
        log_img.setPath("/");
        head_img.setPath("/");
        login_uri.setPath("/");

        response.addCookie(acc_id);
        response.addCookie(log_img);
        response.addCookie(head_img);
        response.addCookie(login_uri);
    }

    /**
     * Lookups run in order: host name alone, then host:port, then the first path segment. For MSP
     * approval links, a non-technician approver's account replaces whatever was found.
     */
    private Long getAccIDFromRequest(HttpServletRequest req) throws Exception{
        Long accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName());
        if(accountId == null){
            accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName()+":"+req.getServerPort());
        }
        logger.log(Level.FINE,"accountID from login web url is :{0}",accountId);
        String servletPath = req.getServletPath();
        logger.log(Level.FINE,"From LoginCookiesValve URL: {0}", servletPath);
        // For example, "/acme/login" splits into ["", "acme", "login"], so "acme" is looked up.
        // "/index.do" yields "index.do", which contains a dot and is skipped.
        String[] segments = servletPath.split("/");
        if(accountId == null && segments.length > 1 && segments[1] != null && segments[1].indexOf(".") == -1){
            accountId = AccountUtil.getInstance().getAccountForLoginUrl(segments[1]);
        }
        if (ServiceDeskUtil.isMSPLicense()&&"Request".equals(req.getParameter("MODULE"))&&req.getParameter("approval_id")!=null&&req.getParameter("KEY")!=null ) {
            // The thread's helpdesk id is switched to the default for these lookups and restored
            // in finally, so later code on this thread sees the original id.
            Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
            try {
                String key = req.getParameter("KEY");
                Long approverID = RequestMLAUtil.getInstance().getApproverId(null, key);
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                boolean isRequester = !"Technician".equals(ServiceDeskUtil.getInstance().getUserType(approverID));
                if (isRequester) {
                    accountId = AccountUtil.getInstance().getRequesterAccount(approverID);
                }
                logger.log(Level.FINE, "accountID for approval login Page :{0}", accountId);
            } catch (Exception er) {
                logger.log(Level.SEVERE, "Exception occurred while getting user based account id for login page :{0}", er);
            } finally {
                MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
            }
        }
        return accountId;
    }

    private void handleForCustomerPortal(HttpServletRequest request, HttpServletResponse response, Long userId) throws Exception {
        Cookie portalCookie = null;
        // A technician gets the cxPortalId cookie expired. Anyone else gets it set for a year from
        // the cxPortalId parameter, also copied to a request attribute. With no parameter, no
        // cookie is sent.
        if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            portalCookie = setCookie("cxPortalId", "", 0);
        } else {
            String cxPortalId = request.getParameter("cxPortalId");
            if (cxPortalId != null) {
                request.setAttribute("cxPortalId", cxPortalId);
                portalCookie = setCookie("cxPortalId", cxPortalId);
            }
        }
        if (portalCookie != null) {
            response.addCookie(portalCookie);
        }
    }
    
    private void handleCxportalURLRedirection(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // matches() tests the whole URI: "/portal/" followed by 2 to 60 letters or digits.
        // "/portal/acme1" matches, while "/portal/acme/x" and "/portal/a" do not.
        String cxPortalUrlRegex = "/portal/[A-Za-z0-9]{2,60}";
        String uri = request.getRequestURI();
        if (uri != null && uri.startsWith("/portal/") && uri.matches(cxPortalUrlRegex)) {
            // Index 8 skips the eight characters of "/portal/", so "/portal/acme1" gives "acme1"
            // and redirects to "/cxportal/acme1".
            String portalUrl = uri.substring(8);
            if (MSPDeskUtil.getInstance().isCxPortalURL(portalUrl)) {
                MSPDeskUtil.getInstance().trackCxPortalAccess(portalUrl);
                String redirectionURL = "/cxportal/" + portalUrl;
                response.sendRedirect(redirectionURL);
            }
        }
    }
}
