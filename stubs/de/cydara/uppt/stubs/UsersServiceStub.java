package de.cydara.uppt.stubs;

import de.cydara.uppt.annotation.Processor;
import de.cydara.uppt.events.Message;
import de.cydara.uppt.services.AbstractService;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Stand-in for the users service of the system (not part of this project): answers the two requests of the e-mail
 * login for the users of a data file (config stubUsersFile, default stubs/users.json).
 */
public class UsersServiceStub extends AbstractService {

    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH = 256;

    private JsonArray users;

    @Override
    public void prepare(Future<Object> prepareFuture) {
        vertx.fileSystem().readFile(config().getString("stubUsersFile", "stubs/users.json"), read -> {
            if(read.succeeded()) {
                users = read.result().toJsonArray();
            }
            prepareFuture.handle(read.mapEmpty());
        });
    }

    @Processor(domain = "users", version = "1", type = "missingPBEKeySpecForEMailUser", description = "Password hashing instructions of a user")
    public void processMissingPBEKeySpecForEMailUser(Message message) {
        JsonObject user = findUser(message.getBodyAsJsonObject().getString("email"));

        if(user == null) {
            message.reply(404, "Unknown user");
            return;
        }
        message.reply(new JsonObject().put("passwordKeyFactory", KEY_FACTORY).put("passwordSalt", user.getString("salt"))
                .put("passwordIterations", ITERATIONS).put("passwordKeyLength", KEY_LENGTH));
    }

    @Processor(domain = "users", version = "1", type = "unauthenticatedEMailUser", description = "Authenticates a user by e-mail and password hash")
    public void processUnauthenticatedEMailUser(Message message) throws GeneralSecurityException {
        JsonObject request = message.getBodyAsJsonObject();
        JsonObject user = findUser(request.getString("email"));

        if(user == null || !hash(user.getString("password"), user.getString("salt")).equals(request.getString("passwordHash"))) {
            message.reply(401, "Wrong e-mail or password");
            return;
        }
        message.reply(new JsonObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("roles", user.getJsonArray("roles")).put("remoteAddress", request.getString("remoteAddress"))
                .put("token", UUID.randomUUID().toString()));
    }

    private JsonObject findUser(String email) {
        for(int i = 0; i < users.size(); i++) {
            if(users.getJsonObject(i).getString("email").equals(email)) {
                return users.getJsonObject(i);
            }
        }
        return null;
    }

    private static String hash(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
        return Base64.encodeBase64String(SecretKeyFactory.getInstance(KEY_FACTORY).generateSecret(spec).getEncoded());
    }

    @Override
    public void startConsuming() {
    }

    @Override
    public void shutdown(Future<Object> shutdownFuture) {
        shutdownFuture.complete();
    }
}
