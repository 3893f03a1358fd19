/*
 * Wraps each request so that code running later on the same thread can reach the wrapper, the raw
 * request and the account id through MSPThreadLocal.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/** Starts the thread's MSPThreadLocal map afresh for the request, with the session's account. */
public class MSPHttpRequestWrapper extends HttpServletRequestWrapper {

    public MSPHttpRequestWrapper(HttpServletRequest request) {
        super(request);
        HashMap map = new HashMap();
        map.put(MSPThreadLocal.SDREQUEST_WRAPPER, this);
        map.put(MSPThreadLocal.SERVLET_REQUEST, request);
        // false creates no session; without one the map has no account entry.
        HttpSession session = request.getSession(false);
        if (session != null) {
            map.put(MSPThreadLocal.ACCOUNTID, session.getAttribute("cli"));
        }
        MSPThreadLocal.set(map);
    }
}
