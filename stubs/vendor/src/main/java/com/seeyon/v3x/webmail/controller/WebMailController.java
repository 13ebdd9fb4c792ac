package com.seeyon.v3x.webmail.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Seeyon OA's web mail controller, which no registry serves: doDownloadAtt (hooked by
 * SeeyonSecurityPlugin, 012) sends the mail attachment at "filePath" in its attachment folder.
 */
public class WebMailController {
    private final File folder;

    public WebMailController(File folder) {
        this.folder = folder;
    }

    public void doDownloadAtt(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = new File(folder, String.valueOf(request.getParameter("filePath")));
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/octet-stream");
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
