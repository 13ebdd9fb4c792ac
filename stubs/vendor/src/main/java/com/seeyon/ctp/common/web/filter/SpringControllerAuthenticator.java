package com.seeyon.ctp.common.web.filter;

import com.seeyon.ctp.common.spring.CTPRequestContext;

/**
 * Stand-in for Seeyon OA's controller authenticator, which no registry serves:
 * isNeedlessCheckLogin (hooked by SeeyonSecurityPlugin, 012) tells whether a request is for a
 * public resource that needs no login, by the suffix of its path.
 */
public class SpringControllerAuthenticator {
    private static final String[] PUBLIC_SUFFIXES = {".css", ".js", ".png"};

    public boolean isNeedlessCheckLogin(CTPRequestContext context) {
        String uri = context.getRequest().getRequestURI();
        for (String suffix : PUBLIC_SUFFIXES) {
            if (uri.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
