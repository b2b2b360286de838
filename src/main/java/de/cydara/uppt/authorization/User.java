package de.cydara.uppt.authorization;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.AbstractUser;
import io.vertx.ext.auth.AuthProvider;

/**
 * A user authenticated by the users service: its principal holds id, roles, remoteAddress and token
 */
public class User extends AbstractUser {

    private final JsonObject principal;

    /**
     * The vertx argument is not kept. The principal is held as given, so later changes to it show
     * here.
     */
    public User(Vertx vertx, JsonObject principal) {
        this.principal = principal;
    }

    public String getToken() {
        return principal.getString("token");
    }

    @Override
    public JsonObject principal() {
        return principal;
    }

    //The user's authorities are its roles
    @Override
    protected void doIsPermitted(String permission, Handler<AsyncResult<Boolean>> resultHandler) {
        // A permission is granted only if it equals one of the roles. Requires a roles array in
        // the principal.
        resultHandler.handle(Future.succeededFuture(principal.getJsonArray("roles").contains(permission)));
    }

    //Authentication happens in the users service
    @Override
    public void setAuthProvider(AuthProvider authProvider) {
    }
}
