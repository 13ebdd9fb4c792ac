package com.seeyon.ctp.common.office;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Seeyon OA's office document servlet, which no registry serves: doGet (hooked by
 * SeeyonSecurityPlugin, 012) answers the office document named by "fileId" from its folder.
 */
public class HtmlOfficeServlet extends HttpServlet {
    private final File folder;

    public HtmlOfficeServlet(File folder) {
        this.folder = folder;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = new File(folder, String.valueOf(request.getParameter("fileId")));
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/html");
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
