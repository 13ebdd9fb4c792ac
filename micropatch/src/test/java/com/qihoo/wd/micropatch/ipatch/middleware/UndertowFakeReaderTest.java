/*
 * Each test assigns probe, then sends a raw request. The deployed servlet runs probe on Undertow's
 * thread with the request and its exchange, and writes the returned string as the response body.
 * send writes the whole request in one go, reads until the server closes, and returns only the
 * body. This lets a test see the captured JSON and what the application can still read in one
 * string.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import static org.junit.Assert.assertEquals;

import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.spec.HttpServletRequestImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Undertow's request capture and the two Undertow body readers, on a real embedded Undertow servlet
 * (127.0.0.1:19310): each test sets what the servlet does with its request and exchange.
 */
public class UndertowFakeReaderTest {
    private static final int PORT = 19310;

    interface Probe {
        String run(HttpServletRequest req, HttpServerExchange exchange) throws Exception;
    }

    /**
     * volatile because the test thread writes it and Undertow's worker thread reads it.
     */
    static volatile Probe probe;
    private static Undertow server;

    public static class ProbeServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) {
            try {
                // The cast to Undertow's request class gives the HttpServerExchange that the
                // middleware and readers work on.
                byte[] out = probe.run(req, ((HttpServletRequestImpl) req).getExchange()).getBytes(StandardCharsets.UTF_8);
                // With the length set, the response body is the probe's bytes as they are, which
                // send can cut out after the header end.
                resp.setContentLength(out.length);
                resp.getOutputStream().write(out);
            } catch (Exception e) {
                // service here declares no checked exceptions, so a failing probe is rethrown
                // unchecked. The response is then not the expected string, and the assertion
                // fails.
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(UndertowFakeReaderTest.class.getClassLoader()).setContextPath("/").setDeploymentName("probe")
                .addServlet(Servlets.servlet("probe", ProbeServlet.class).addMapping("/probe")));
        manager.deploy();
        // Listens on the loopback address only, at the fixed PORT that send connects to.
        server = Undertow.builder().addHttpListener(PORT, "127.0.0.1").setHandler(manager.start()).build();
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Sends the request in one write, so a short body arrives with the head. */
    private static String send(String head, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server close after its response, so readAll ends at -1
            // instead of waiting.
            out.write((head + "Host: 127.0.0.1\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
            String response = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
            // Adding 4 skips the "\r\n\r\n" that ends the response head.
            return response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String post(String body) throws Exception {
        // body.length() counts characters, which equals the byte count only for ASCII bodies like
        // those sent here.
        return send("POST /probe HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n", body);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) {
            all.write(b, 0, n);
        }
        return all.toByteArray();
    }

    @Test
    public void theUndertowCaptureTakesTheIpAndTheBodyAndLeavesTheBodyToTheApplication() throws Exception {
        probe = (req, exchange) -> {
            JSONObject json = new UndertowMiddleware().parseRequest(exchange);
            return json.getJSONObject("conn").getJSONObject("source").get("ipv4") + "|" + json.getJSONObject("request_obj").get("body")
                    + "|" + new String(readAll(req.getInputStream()), StandardCharsets.UTF_8);
        };
        // The body appears in the capture and again in the application's own read, so capturing
        // does not consume it.
        assertEquals("127.0.0.1|a=1&b=2|a=1&b=2", post("a=1&b=2"));

        // The application has begun the body: the rest is in the stream's own buffer.
        probe = (req, exchange) -> {
            InputStream in = req.getInputStream();
            char first = (char) in.read();
            JSONObject json = new UndertowMiddleware().parseRequest(exchange);
            return first + "|" + json.getJSONObject("request_obj").get("body") + "|" + new String(readAll(in), StandardCharsets.UTF_8);
        };
        // The application read 'a' before the capture. The capture then sees "=1&b=2", and the
        // application's later reads still get the same remainder.
        assertEquals("a|=1&b=2|=1&b=2", post("a=1&b=2"));
    }

    @Test
    public void readersOfOneBodyKeepTheirOwnState() throws Exception {
        probe = (req, exchange) -> {
            byte[] b = new byte[64];
            UndertowFakeReader first = new UndertowFakeReader(exchange, req.getInputStream());
            UndertowFakeReader second = new UndertowFakeReader(exchange, req.getInputStream());
            com.qihoo.wd.micropatch.common.UndertowFakeReader third = new com.qihoo.wd.micropatch.common.UndertowFakeReader(exchange, req.getInputStream());
            com.qihoo.wd.micropatch.common.UndertowFakeReader fourth = new com.qihoo.wd.micropatch.common.UndertowFakeReader(exchange, req.getInputStream());
            return second.read(b) + "," + second.read(b) + "," + first.read(b) + " " + fourth.read(b) + "," + fourth.read(b) + "," + third.read(b);
        };
        // "a=1" is 3 bytes. second reads 3, then -1, while first still reads 3 afterwards, so each
        // reader keeps its own position. The two classes in the common package behave the same
        // way.
        assertEquals("3,-1,3 3,-1,3", post("a=1"));
    }

    @Test
    public void anEmptyOrUnreadableBodyEndsTheReadAndLeavesTheStreamAsItWas() throws Exception {
        probe = (req, exchange) -> {
            byte[] b = new byte[64];
            return new UndertowFakeReader(exchange, req.getInputStream()).read(b) + ","
                    + new com.qihoo.wd.micropatch.common.UndertowFakeReader(exchange, req.getInputStream()).read(b) + ","
                    + req.getInputStream().isFinished() + "," + new String(readAll(req.getInputStream()), StandardCharsets.UTF_8);
        };
        // A GET with no body gives -1 from both readers. The stream stays unfinished and reads as
        // empty.
        assertEquals("-1,-1,false,", send("GET /probe HTTP/1.1\r\n", ""));
        // A chunked body is not one the readers can follow.
        assertEquals("-1,-1,false,hello", send("POST /probe HTTP/1.1\r\nTransfer-Encoding: chunked\r\n", "5\r\nhello\r\n0\r\n\r\n"));
    }
}
