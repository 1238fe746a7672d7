/*
 * Tests the LocalGateway proxy route against a fake upstream. A NanoHTTPD server is set as the
 * JVM's HTTP proxy through the http.proxyHost and http.proxyPort system properties, so requests
 * the gateway forwards to chat.deepseek.com reach that server. Each target URL is
 * base64url-encoded after /__proxy/. The test checks that an upstream error keeps its status, that
 * the token file's contents are sent as a Bearer token, and that hosts outside the allow-list are
 * refused.
 */
package net.ai.mt.web.gateway;

import android.content.Context;
import android.util.Base64;

import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.ai.mt.store.base.DataDirs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalGatewayTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalGateway gw;
    private NanoHTTPD upstream;

    /**
     * Clears the proxy properties so they don't leak into other tests, then stops both servers.
     */
    @After public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (gw != null) gw.stop();
        if (upstream != null) upstream.stop();
    }

    private HttpURLConnection get(String target) throws Exception {
        // URL_SAFE | NO_WRAP yields no '+', '/' or line breaks, so the encoded target stays a
        // single path segment.
        String b64 = Base64.encodeToString(target.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        return (HttpURLConnection) new URL("http://127.0.0.1:" + gw.getListeningPort() + "/__proxy/" + b64).openConnection();
    }

    private static String body(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void proxiedUpstreamErrorKeepsItsStatus() throws Exception {
        // chat.deepseek.com is reached through an HTTP proxy on this machine, which answers as
        // the upstream would: a rate-limit error, echoing the Authorization it received.
        upstream = new NanoHTTPD("127.0.0.1", 0) {
            @Override public Response serve(IHTTPSession s) {
                // Because the request comes through a proxy, getUri holds the full absolute URL.
                // NanoHTTPD stores header names in lower case, so the header is looked up as
                // "authorization".
                return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, "text/plain",
                        "too frequent " + s.getUri() + " " + s.getHeaders().get("authorization"));
            }
        };
        // Port 0 lets the system pick a free port, which is read back through getListeningPort.
        upstream.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(upstream.getListeningPort()));
        FileWriter fw = new FileWriter(DataDirs.modelFile(ctx, "companion_token.txt"));
        fw.write("tok-12345678");
        fw.close();
        gw = new LocalGateway(ctx, LocalGateway.freePort());
        gw.start(5000, true);

        HttpURLConnection c = get("http://chat.deepseek.com/api/x");
        // HttpURLConnection gives the body of a status of 400 or more only through getErrorStream.
        assertEquals(429, c.getResponseCode());
        // The echoed header shows that the gateway added "Bearer " followed by the token file's
        // contents.
        assertEquals("too frequent http://chat.deepseek.com/api/x Bearer tok-12345678", body(c.getErrorStream()));

        // Hosts outside the allow-list are refused before any request goes out.
        c = get("http://example.com/api/x");
        // 403 is returned for a host that is not on the allow-list.
        assertEquals(403, c.getResponseCode());
    }
}
