package de.cydara.uppt.stubs;

import de.cydara.uppt.services.WebBridgeService1;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Verticle;

/**
 * Stand-in for the system around the web bridge (not part of this project's service): deploys the stand-ins of the
 * services WebBridgeService1 talks to and then the real WebBridgeService1, all on one eventBus, each with this
 * verticle's config. Run by Vert.x's Launcher (see README).
 */
public class StartVerticle extends AbstractVerticle {

    @Override
    public void start(Future<Void> startFuture) {
        DeploymentOptions options = new DeploymentOptions().setConfig(config());

        deploy(StaticZipServiceStub.class, options)
                .compose(deployed -> deploy(UsersServiceStub.class, options))
                .compose(deployed -> deploy(WebBridgeService1.class, options))
                .<Void>mapEmpty().setHandler(startFuture);
    }

    private Future<String> deploy(Class<? extends Verticle> verticle, DeploymentOptions options) {
        Future<String> deployed = Future.future();
        vertx.deployVerticle(verticle, options, deployed);
        return deployed;
    }
}
