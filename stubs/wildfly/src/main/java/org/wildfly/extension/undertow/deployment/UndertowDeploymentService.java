/*
 * Stand-in for WildFly's org.wildfly.extension.undertow.deployment.UndertowDeploymentService (its
 * Undertow subsystem, which runs only inside a WildFly server): the JBoss MSC service that deploys and
 * starts one web deployment's Undertow DeploymentManager, and stops it. Own code, with the field that
 * the engine's Undertow memory-shell check reads (deploymentManager).
 */
package org.wildfly.extension.undertow.deployment;

import javax.servlet.ServletException;

import io.undertow.server.HttpHandler;
import io.undertow.servlet.api.DeploymentManager;

import org.jboss.msc.Service;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;

public class UndertowDeploymentService implements Service {
    private final DeploymentManager deploymentManager;
    private volatile HttpHandler handler;

    public UndertowDeploymentService(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public void start(StartContext context) throws StartException {
        try {
            deploymentManager.deploy();
            handler = deploymentManager.start();
        } catch (ServletException e) {
            throw new StartException(e);
        }
    }

    public void stop(StopContext context) {
        try {
            deploymentManager.stop();
        } catch (ServletException ignored) {
        }
        deploymentManager.undeploy();
    }

    /** The deployment's handler, once started. */
    public HttpHandler getHandler() {
        return handler;
    }
}
