/*
 * Starts the example once under the agent and sends raw HTTP requests over sockets, so URIs reach
 * the server exactly as written. One test checks that an RCE report carries the request it ran in,
 * for Tomcat, Jetty and the WebLogic path. Another checks that the WebLogic application can still
 * read the body. A third checks that the vendor endpoints pass harmless requests, block attacks
 * and report them in order. All tests share one output, so reports filters it by logger text and a
 * marker.
 */
package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Request capture (Tomcat, Jetty, the WebLogic stand-in) in the reports of other plugins, and the
 * Seeyon and Yongyou plugins on their stand-in endpoints, through the example with the agent.
 */
public class RequestReportTest {
    private static final int TOMCAT = 18410;
    /**
     * The example serves Jetty on the Tomcat port plus two.
     */
    private static final int JETTY = TOMCAT + 2;
    private static ChildJvm example;

    @BeforeClass
    public static void startExample() throws Exception {
        example = ChildJvm.startExample(TOMCAT, "-XX:+AllowRedefinitionToAddDeleteMethods", ChildJvm.agentOption("debug=2"));
    }

    @AfterClass
    public static void stopExample() {
        example.close();
    }

    @Test
    public void aCommandReportCarriesTheRequestItRanIn() throws Exception {
        // Each row is a port, a path, and the component name the report must carry; the WebLogic
        // path is served on the Tomcat port.
        Object[][] servers = {{TOMCAT, "/cmd", "tomcat"}, {JETTY, "/cmd", "jetty"}, {TOMCAT, "/weblogic/cmd", "weblogic"}};
        for (Object[] server : servers) {
            String name = (String) server[2];
            String uri = server[1] + "?c=echo%20" + name;
            // The report must then hold the raw request line, the X-Probe header that send always
            // adds, and the form body.
            assertTrue(send((Integer) server[0], "POST", uri, "application/x-www-form-urlencoded", "payload=" + name).startsWith("HTTP/1.1 200"));
            assertTrue(example.output(), example.await("\"value\":[\"echo " + name + "\"]", 1, 10));
            // Takes the first matching line; the name inside the value keeps rows from matching
            // each other's reports.
            String report = reports("RCEPlugin] - {", "\"value\":[\"echo " + name + "\"]").get(0);
            assertTrue(report, report.contains("\"components\":[\"" + name + "\"]"));
            assertTrue(report, report.contains("\"raw_url\":\"" + uri + "\""));
            assertTrue(report, report.contains("POST " + uri + " HTTP/1.1"));
            // Lowercased because the captured header name's case may differ from what was sent.
            assertTrue(report, report.toLowerCase().contains("x-probe: capture"));
            assertTrue(report, report.contains("payload=" + name));
        }
    }

    @Test
    public void aWebLogicApplicationStillReadsTheBodyThroughItsReader() throws Exception {
        // Capturing the body for reports must not consume it: the application still reads "hello".
        String response = send(TOMCAT, "POST", "/weblogic/echo", "text/plain", "hello");
        assertTrue(response, response.startsWith("HTTP/1.1 200") && response.contains("read: hello"));
    }

    @Test
    public void vendorEndpointsAreReportedAndBlockedAndHarmlessRequestsPass() throws Exception {
        String[] harmless = {
                "POST /seeyon/wpsAssistServlet?fileId=s&realFileType=.doc", "GET /seeyon/s.css", "POST /seeyon/ajax.do hello",
                "GET /seeyon/webmail.do?filePath=s.doc", "GET /servlet/~ic/example.VendorServlets$ServerTime"};
        String[] attacks = {
                "GET /seeyon/htmlofficeservlet?fileId=a.doc", "POST /seeyon/wpsAssistServlet?fileId=s&realFileType=.jsp",
                "GET /seeyon/main.do/..;/s.css", "POST /seeyon/ajax.do x.jsp",
                "GET /seeyon/webmail.do?filePath=../../../../etc/passwd", "GET /servlet/~aim/bsh.servlet.BshServlet"};
        for (String request : harmless) {
            assertTrue(request, sendVendor(request).startsWith("HTTP/1.1 200"));
        }
        for (String request : attacks) {
            String response = sendVendor(request);
            assertTrue(request + ": " + response, response.startsWith("HTTP/1.1 500") && response.contains("MPENG_BLOCK"));
        }
        // After waiting for one SecurityPlugin line per attack, every such line is gathered with
        // an empty marker, so any report from a harmless request would lengthen the list and fail
        // the equality.
        assertTrue(example.output(), example.await("SecurityPlugin] - {", attacks.length, 10));
        List<String> reported = new ArrayList<String>();
        for (String report : reports("SecurityPlugin] - {", "")) {
            assertTrue(report, report.contains("\"should_block\":true"));
            // Keeps only the raw_url value; a line without one stays whole and then fails the
            // comparison.
            reported.add(report.replaceAll(".*\"raw_url\":\"([^\"]*)\".*", "$1"));
        }
        List<String> expected = new ArrayList<String>();
        for (String request : attacks) {
            // The URI is the second space-separated word of each request.
            expected.add(request.split(" ")[1]);
        }
        assertEquals(expected, reported);
    }

    /** "METHOD uri [text]": a POST to ajax.do sends text gzip-compressed as "arguments", other POSTs send it "X" as the body. */
    private static String sendVendor(String request) throws Exception {
        String[] parts = request.split(" ");
        if (!parts[1].endsWith("ajax.do")) {
            // Other endpoints get the body "X" on a POST and an empty body on a GET.
            return send(TOMCAT, parts[0], parts[1], "application/octet-stream", parts[0].equals("POST") ? "X" : "");
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(parts[2].getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps each gzip byte to one char and back, so URL-encoding with the same
        // charset preserves the exact compressed bytes.
        String arguments = URLEncoder.encode(new String(gz.toByteArray(), StandardCharsets.ISO_8859_1), "ISO-8859-1");
        return send(TOMCAT, "POST", parts[1], "application/x-www-form-urlencoded",
                "managerName=noteManager&managerMethod=addNote&arguments=" + arguments);
    }

    /** Sends one request in a single write, as it stands (no normalising of the URI), and answers the whole response. */
    private static String send(int port, String method, String uri, String contentType, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Content-Length uses the body's char count, which equals its byte count in
            // ISO-8859-1. Connection: close makes the server end the stream, so the read loop
            // below stops.
            socket.getOutputStream().write((method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Probe: capture\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body)
                    .getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                response.write(buf, 0, n);
            }
            // The whole response, status line and headers included, so callers can test
            // startsWith("HTTP/1.1 200").
            return response.toString("UTF-8");
        }
    }

    private static List<String> reports(String logger, String marker) {
        List<String> found = new ArrayList<String>();
        // Every line holding both strings, in output order.
        for (String line : Arrays.asList(example.output().split("\n"))) {
            if (line.contains(logger) && line.contains(marker)) {
                found.add(line);
            }
        }
        return found;
    }
}
