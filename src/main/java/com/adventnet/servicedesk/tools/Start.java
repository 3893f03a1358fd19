/*
 * Builds and starts an embedded Tomcat with one root context whose single servlet prints every
 * request attribute and parameter as name=value lines, so a client can see what the Host valve
 * set. /login needs any authenticated user through BASIC against a MemoryRealm read from the file
 * named by the users property; main blocks until the server shuts down.
 */
package com.adventnet.servicedesk.tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/** Starts Tomcat with the valve on the Host, BASIC login on /login and a page that shows what the valve sets. */
public class Start {

    public static Tomcat start(int port) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.setPort(port);
        // getConnector creates the connector on the set port; port 0 lets the system choose one,
        // which callers read back from the connector.
        tomcat.getConnector();
        // On the Host pipeline the valve runs for every request before the context's pipeline, and
        // so before the authenticator.
        tomcat.getHost().getPipeline().addValve(new LoginCookiesValveBase());
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "page", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain;charset=UTF-8");
                PrintWriter out = resp.getWriter();
                for (Object name : Collections.list(req.getAttributeNames())) {
                    out.println(name + "=" + req.getAttribute((String) name));
                }
                for (Object name : Collections.list(req.getParameterNames())) {
                    out.println(name + "=" + req.getParameter((String) name));
                }
            }
        });
        context.addServletMappingDecoded("/", "page");
        SecurityCollection login = new SecurityCollection();
        login.addPattern("/login");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(login);
        // "**" stands for any authenticated user, whatever the role.
        constraint.addAuthRole("**");
        constraint.setAuthConstraint(true);
        context.addConstraint(constraint);
        LoginConfig config = new LoginConfig();
        config.setAuthMethod("BASIC");
        context.setLoginConfig(config);
        // addContext reads no descriptor, so no authenticator comes from the login config; it is
        // added here by hand.
        context.getPipeline().addValve(new BasicAuthenticator());
        MemoryRealm realm = new MemoryRealm();
        realm.setPathname(System.getProperty("users"));
        context.setRealm(realm);
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws LifecycleException {
        start(Integer.getInteger("port", 8080)).getServer().await();
    }
}
