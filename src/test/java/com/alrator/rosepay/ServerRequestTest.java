/*
 * Checks against a local HTTP server that ServerRequest.get reads a reply spread over several
 * lines to its end and parses it as JSON.
 */
package com.alrator.rosepay;

import com.alrator.rosepay.backend.ServerRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
    @Test
    public void getReadsTheWholeReply() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // The line breaks inside the JSON mean a reader that stops after the first line would
            // lose the second bill.
            byte[] reply = "{\"bills\":\n[\"BILL-0001\",\n\"BILL-0002\"]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        try {
            ServerRequest request = new ServerRequest("http://127.0.0.1:" + http.getAddress().getPort() + "/bills");
            // get runs on a daemon thread joined for at most 10 seconds, so a read that never ends
            // fails the assertion instead of hanging the test run.
            Thread get = new Thread(request::get);
            get.setDaemon(true);
            get.start();
            get.join(10000);
            assertFalse("get() goes on reading", get.isAlive());
            assertEquals("BILL-0002", request.getServerResponse().getJSONArray("bills").getString(1));
        } finally {
            http.stop(0);
        }
    }
}
