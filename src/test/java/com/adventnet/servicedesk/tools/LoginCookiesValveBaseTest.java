/*
 * Starts the server once on a free port, seeds one shared database, then sends real requests
 * through an HttpClient and checks the branding cookies, attributes and redirects the valve
 * produces. Valve methods behind licence checks, which all refuse here, are reached by reflection
 * with mocked requests and responses, and the helper, thread-local and wrapper checks call those
 * classes directly. Every test reads the rows seeded in start.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.adventnet.servicedesk.utils.DBUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** Over HTTP where the valve runs; the parts that the licence checks guard are called directly. */
public class LoginCookiesValveBaseTest {

    /**
     * 31,536,000 seconds, the max-age the branding and portal cookies carry.
     */
    private static final int YEAR = 365 * 24 * 60 * 60;
    private static int port;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty cookie jar and
     * no session; within one test the jar returns cookies, and that decides which responses brand
     * again.
     */
    private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private HttpServletRequest request = mock(HttpServletRequest.class);
    private HttpServletResponse response = mock(HttpServletResponse.class);

    @BeforeClass
    public static void start() throws Exception {
        File users = File.createTempFile("users", ".xml");
        Files.writeString(users.toPath(), "<tomcat-users><user username='bob' password='pw' roles='r'/>"
                + "<user username='gone' password='pw' roles='r'/></tomcat-users>");
        // Start reads this property for its realm, so it must be set before Start.start.
        System.setProperty("users", users.getPath());
        // Port 0 picks a free port, and the real one is read back from the connector.
        port = Start.start(0).getConnector().getLocalPort();
        DBUtil.query("INSERT INTO Account VALUES (1, 'acme', NULL, 'a.png', 'ah.png', FALSE),"
                + " (2, 'beta', ?, NULL, NULL, FALSE), (3, NULL, NULL, 'm.png', NULL, TRUE)", "127.0.0.1:" + port);
        // gone belongs to account 99, which has no Account row, for the clearing test.
        DBUtil.query("INSERT INTO DeskUser VALUES (10, 'bob', 'Requester', 1), (11, 'gone', 'Requester', 99), (20, 'tech', 'Technician', NULL)");
        DBUtil.query("INSERT INTO GlobalConfig VALUES ('LOGINPAGE', 'SHOWDOMAIN', 'MSP_Account')");
        DBUtil.query("INSERT INTO CxPortal (PORTALURL) VALUES ('acme1'), ('a')");
        DBUtil.query("INSERT INTO ApprovalDetails VALUES (30, 20, 'k1')");
        DBUtil.query("INSERT INTO Helpdesk VALUES (40, TRUE), (41, FALSE)");
    }

    private HttpRequest.Builder at(String host, String path) {
        return HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + path));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(at("localhost", path));
    }

    private void login(String user) throws Exception {
        String basic = Base64.getEncoder().encodeToString((user + ":pw").getBytes());
        // A 200 from /login means the realm accepted the user, and the session cookie now kept by
        // the client carries that login to later requests.
        assertEquals(200, send(at("localhost", "/login").header("Authorization", "Basic " + basic)).statusCode());
    }

    /** The branding cookies that a response sets, Expires left out. */
    private static String cookies(HttpResponse<String> response) {
        // JSESSIONID and the time-dependent Expires part are dropped so that the result can be
        // compared with fixed text.
        return response.headers().allValues("Set-Cookie").stream().filter(c -> !c.startsWith("JSESSIONID"))
                .map(c -> c.replaceAll("; Expires=[^;]*", "")).collect(Collectors.joining("\n"));
    }

    /**
     * For example, branding(YEAR, "2", "", "", "beta") starts with "cli=2; Max-Age=31536000;
     * Path=/" and ends with the oname line, in the order the valve sends the cookies.
     */
    private static String branding(int maxAge, String... values) {
        String[] names = {"cli", "limg", "himg", "oname"};
        String expected = "";
        for (int i = 0; i < names.length; i++) {
            expected += (i == 0 ? "" : "\n") + names[i] + "=" + values[i] + "; Max-Age=" + maxAge + "; Path=/";
        }
        return expected;
    }

    /**
     * setAccessible reaches private methods; each call uses a new valve, and an exception thrown
     * inside arrives wrapped in InvocationTargetException.
     */
    private void callValve(String name, Object... args) throws Exception {
        for (Method method : LoginCookiesValveBase.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(new LoginCookiesValveBase(), args);
            }
        }
    }

    @Test
    public void brandsFromUrlOncePerAccount() throws Exception {
        HttpResponse<String> acme = get("/acme/x");
        assertEquals(branding(YEAR, "1", "a.png", "ah.png", "acme"), cookies(acme));
        assertTrue(List.of(acme.body().split("\n")).containsAll(List.of("cli=1", "limg=a.png", "himg=ah.png", "ACCOUNT_URIL=1")));
        // The jar already sends cli=1 back, so the same account gets no cookies a second time.
        assertEquals("", cookies(get("/acme/y")));
        assertEquals(branding(YEAR, "2", "", "", "beta"), cookies(get("/beta")));
        assertEquals(branding(YEAR, "2", "", "", "beta"), cookies(send(at("127.0.0.1", "/"))));
    }

    @Test
    public void fallsBackToMspOrganization() throws Exception {
        // With no account in the URL and no login, branding comes from account 3, and its null
        // header image and login URL come out empty.
        assertEquals(branding(YEAR, "3", "m.png", "", ""), cookies(get("/")));
    }

    @Test
    public void brandsWithUsersAccountAfterLogin() throws Exception {
        login("bob");
        assertEquals(branding(YEAR, "1", "a.png", "ah.png", "acme"), cookies(get("/")));
    }

    @Test
    public void clearsCookiesWhenUsersAccountIsGone() throws Exception {
        login("gone");
        // A login whose account has no row gets all four cookies emptied with Max-Age 0, which
        // deletes them.
        assertEquals(branding(0, "", "", "", ""), cookies(get("/")));
    }

    @Test
    public void redirectsAccountLoginUrlToRoot() throws Exception {
        HttpResponse<String> acme = get("/acme");
        // HttpClient does not follow redirects by default, so the 302 itself is seen, with the
        // branding cookies on it.
        assertEquals(302, acme.statusCode());
        assertEquals("/", acme.headers().firstValue("Location").get());
        assertEquals(branding(YEAR, "1", "a.png", "ah.png", "acme"), cookies(acme));
        assertEquals(200, get("/nosuch").statusCode());
    }

    @Test
    public void decodesBodyAsUtf8() throws Exception {
        HttpResponse<String> page = send(at("localhost", "/x").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=Zo%C3%AB")));
        // The percent-encoded bytes come out as the expected name only when the body is decoded as
        // UTF-8.
        assertTrue(page.body().contains("name=Zoë\n"));
    }

    @Test
    public void licenceChecksRefuse() {
        assertFalse(ServiceDeskUtil.getInstance().isSCPLicense());
        assertFalse(ServiceDeskUtil.isMSPLicense());
        assertFalse(ServiceDeskUtil.isMSPOrSCP());
    }

    @Test
    public void redirectsKnownPortalLinkAndCountsAccess() throws Exception {
        // Only the first URI may redirect: the verify with anyString allows exactly one
        // sendRedirect across all four, and the counter ends at 1.
        for (String uri : new String[]{"/portal/acme1", "/portal/nosuch", "/portal/a", "/portal/acme1/"}) {
            when(request.getRequestURI()).thenReturn(uri);
            callValve("handleCxportalURLRedirection", request, response);
        }
        verify(response).sendRedirect(anyString());
        verify(response).sendRedirect("/cxportal/acme1");
        assertEquals(1L, DBUtil.getValue("SELECT ACCESSCOUNT FROM CxPortal WHERE PORTALURL = 'acme1'"));
    }

    @Test
    public void setsPortalCookieForAYearAndDeletesItForTechnicians() throws Exception {
        when(request.getParameter("cxPortalId")).thenReturn("p1");
        callValve("handleForCustomerPortal", request, response, null);
        callValve("handleForCustomerPortal", request, response, 20L);
        // verify without a count means once, so the attribute is expected for one of the two calls
        // only.
        verify(request).setAttribute("cxPortalId", "p1");
        ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
        verify(response, times(2)).addCookie(cookies.capture());
        List<Cookie> sent = cookies.getAllValues();
        assertEquals("p1", sent.get(0).getValue());
        assertEquals(YEAR, sent.get(0).getMaxAge());
        // The null user keeps the cookie for a year, while technician 20 gets Max-Age 0, which
        // deletes it.
        assertEquals(0, sent.get(1).getMaxAge());
    }

    @Test
    public void findsApproverAndDefaultHelpdesk() throws Exception {
        // A null approval id matches any APPROVALID through COALESCE, so the key alone finds
        // approver 20.
        assertEquals(Long.valueOf(20), RequestMLAUtil.getInstance().getApproverId(null, "k1"));
        assertTrue(ServiceDeskUtil.getInstance().isTechnicianCheck(20L));
        assertEquals(Long.valueOf(40), MDHSettings.getInstance().getDefaultHelpdeskId());
        MDHThreadLocal.setHelpdeskId(40L);
        // A new thread sees null while this thread keeps 40, so the value is held per thread.
        assertNull(Executors.newSingleThreadExecutor().submit(MDHThreadLocal::getHelpdesk).get());
        assertEquals(Long.valueOf(40), MDHThreadLocal.getHelpdesk());
    }

    @Test
    public void wrapperGivesTheThreadTheSessionsAccount() {
        HttpSession session = mock(HttpSession.class);
        when(request.getSession(false)).thenReturn(session);
        when(session.getAttribute("cli")).thenReturn("7");
        MSPHttpRequestWrapper wrapper = new MSPHttpRequestWrapper(request);
        // The session holds the string "7", and getAccountId is expected to return it as Long 7.
        assertEquals(Long.valueOf(7), MSPThreadLocal.getAccountId());
        assertSame(wrapper, MSPThreadLocal.get().get(MSPThreadLocal.SDREQUEST_WRAPPER));
    }

    @Test
    public void threadLocalKeepsAMapPerThread() throws Exception {
        MSPThreadLocal.get().put(MSPThreadLocal.ACCOUNTID, "5");
        assertEquals(Long.valueOf(5), MSPThreadLocal.getAccountId());
        // get hands back this thread's map for editing in place, while another thread starts with
        // an empty one.
        assertTrue(Executors.newSingleThreadExecutor().submit(MSPThreadLocal::get).get().isEmpty());
        MSPThreadLocal.remove();
        // After remove, getAccountId is expected to throw NumberFormatException instead of
        // returning null.
        assertThrows(NumberFormatException.class, MSPThreadLocal::getAccountId);
    }
}
