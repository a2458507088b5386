/*
 * Starts the JMX HTTP adaptor on a free port, taking its port and credentials from system
 * properties, registers a bean described by an inline descriptor, and reads its page over HTTP
 * with basic authentication. A second test shows that no port opens without descriptors or without
 * a password. The system properties are JVM-wide, so values set in one test remain for the other.
 */
package com.taobao.bulldozer.jmx;

import static com.taobao.bulldozer.ZooKeeperTestBase.await;
import static com.taobao.bulldozer.ZooKeeperTestBase.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class JmxServerTest {

    /**
     * Its getter supplies the "count" attribute that the descriptor declares read-only.
     */
    public static class Counter {
        public String getCount() {
            return "forty-two";
        }
    }

    /**
     * Declares the mbean's domain and its one String attribute; the registered name "counter" then
     * forms the object name bulldozer:name=counter.
     */
    private static final String DESCRIPTORS = "<?xml version=\"1.0\"?>\n"
            + "<mbeans-descriptors>\n"
            + "  <mbean name=\"Counter\" domain=\"bulldozer\" type=\"" + Counter.class.getName() + "\">\n"
            + "    <attribute name=\"count\" type=\"java.lang.String\" writeable=\"false\"/>\n"
            + "  </mbean>\n"
            + "</mbeans-descriptors>\n";

    private static HttpURLConnection open(int port, String page) throws Exception {
        // A bare connection with no Authorization header, used as-is for the 401 check.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + page).openConnection();
    }

    private static String get(int port, String page) throws Exception {
        HttpURLConnection connection = open(port, page);
        connection.setRequestProperty("Connection", "close"); // the adaptor keeps a kept-alive connection's login
        // Basic authentication: Base64 of user:password in ISO-8859-1, matching the properties
        // that the test sets.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.ISO_8859_1)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void adaptorShowsARegisteredBean() throws Exception {
        // freePort closes its socket first, so the adaptor can bind this port.
        int port = freePort();
        System.setProperty("vstore.management.jmx.port", String.valueOf(port));
        System.setProperty("vstore.management.jmx.user", "admin");
        System.setProperty("vstore.management.jmx.password", "secret");
        // The constructor reads the port, user and password properties, so they must be set before
        // it runs.
        JmxServer jmx = new JmxServer(new ByteArrayInputStream(DESCRIPTORS.getBytes(StandardCharsets.UTF_8)));
        jmx.registerMBean(new Counter(), "counter");

        // The adaptor starts asynchronously, so the index is polled; the link holds the object
        // name URL-encoded (%3A for ':' and %3D for '=').
        await("the adaptor lists the bean", () -> get(port, "/").contains("/ViewObjectRes//bulldozer%3Aname%3Dcounter"));
        // The attribute's value appears in the bean's page inside a PRE element.
        assertTrue(get(port, "/ViewObjectRes//bulldozer%3Aname%3Dcounter").contains("<PRE>forty-two</PRE>"));
        assertEquals("a request without the password is refused", 401,
                open(port, "/ViewObjectRes//bulldozer%3Aname%3Dcounter").getResponseCode());
    }

    @Test
    public void withoutDescriptorsOrCredentialsNoPortOpens() throws Exception {
        int port = freePort();
        System.setProperty("vstore.management.jmx.port", String.valueOf(port));
        // With no descriptor stream, no adaptor is started on the port.
        new JmxServer(null);
        // The user may remain from the other test, but without a password this second server must
        // not open the port either.
        System.clearProperty("vstore.management.jmx.password");
        new JmxServer(new ByteArrayInputStream(DESCRIPTORS.getBytes(StandardCharsets.UTF_8)));
        // Gives any adaptor that was started time to bind before the probe.
        Thread.sleep(500);
        try {
            get(port, "/");
            fail("port " + port + " is open");
        } catch (ConnectException expected) {
        }
    }
}
