package com.seeyon.ctp.common.wpsassist.manager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Seeyon OA's WPS assistant manager, which no registry serves: saveFile (hooked by
 * SeeyonSecurityPlugin, 012) stores the request body as the file "fileId" with the type (e.g. ".doc")
 * "realFileType" in its folder.
 */
public class WpsAssistManagerImpl {
    private final File folder;

    public WpsAssistManagerImpl(File folder) {
        this.folder = folder;
    }

    public void saveFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = new File(folder, request.getParameter("fileId") + request.getParameter("realFileType"));
        Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        response.getWriter().print("saved " + file.getName());
    }
}
