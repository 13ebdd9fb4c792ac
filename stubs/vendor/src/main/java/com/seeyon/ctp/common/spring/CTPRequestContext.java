package com.seeyon.ctp.common.spring;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for Seeyon OA's request context (the type of SpringControllerAuthenticator's hooked
 * method): it carries the request, in the field "request" that SeeyonSecurityPlugin (012) reads.
 */
public class CTPRequestContext {
    private final HttpServletRequest request;

    public CTPRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
