package com.seeyon.ctp.common.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Seeyon OA's Ajax controller, which no registry serves: invokeService (hooked by
 * SeeyonSecurityPlugin, 012) calls the method "managerMethod" of the manager "managerName" with the
 * gzip-compressed "arguments" (sent as ISO-8859-1 text) and answers its result.
 */
public class AjaxController {
    private final Map<String, Object> managers;

    public AjaxController(Map<String, Object> managers) {
        this.managers = managers;
    }

    public void invokeService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object manager = managers.get(request.getParameter("managerName"));
        if (manager == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(request.getParameter("arguments").getBytes("iso-8859-1")));
        ByteArrayOutputStream arguments = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            arguments.write(buf, 0, n);
        }
        Object result = manager.getClass().getMethod(request.getParameter("managerMethod"), String.class)
                .invoke(manager, arguments.toString("UTF-8"));
        response.getWriter().print(result);
    }
}
