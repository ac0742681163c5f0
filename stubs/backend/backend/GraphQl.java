// Backend replacement used for runs and tests (not the real server): answers the app's Apollo GraphQL
// operations (dispatched by operationName) from the state of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.obj;
import static backend.BackendServer.str;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each GraphQL request by its operation name alone, taken from operationName or else from
 * the first named query or mutation in the query text, and builds a fixed reply from the users,
 * devices and apps that BackendServer holds. Unlike a real GraphQL server, it ignores the query's
 * selection set, so every listed field comes back whether requested or not. An anonymous operation
 * is reported as the unknown operation "null".
 */
final class GraphQl {
    private static final Pattern OPERATION = Pattern.compile("\\b(?:query|mutation)\\s+(\\w+)");
    private final BackendServer s;

    GraphQl(BackendServer s) { this.s = s; }

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) { super(message); }
    }

    BackendServer.Reply answer(BackendServer.Req q) {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(q.body, UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return BackendServer.error(400, "body is not a GraphQL JSON request");
        }
        String op = str(request, "operationName");
        Matcher m = OPERATION.matcher(String.valueOf(str(request, "query")));
        if (op == null && m.find()) op = m.group(1);
        JsonObject vars = request.has("variables") && request.get("variables").isJsonObject() ? request.getAsJsonObject("variables") : new JsonObject();
        try {
            return BackendServer.ok(obj("data", answer(String.valueOf(op), vars, q.bearer())));
        } catch (Failure f) {
            JsonArray errors = new JsonArray();
            errors.add(obj("message", f.getMessage()));
            return BackendServer.ok(obj("errors", errors, "data", null));
        }
    }

    private JsonObject answer(String op, JsonObject vars, String bearer) {
        switch (op) {
            case "whoami": {
                BackendServer.User u = user(bearer);
                JsonObject user = obj("username", u.username, "email", u.email, "currentAppId", u.currentAppId, "lastLogin", u.lastLogin);
                u.lastLogin = Instant.now().toString();
                return obj("whoami", obj("user", user));
            }
            case "getProjectSpecification": {
                BackendServer.User u = user(bearer);
                JsonObject app = s.app(u.currentAppId);
                // an app without data here (e.g. PreviewApp) is named by its id only
                return obj("getProjectSpecification", app != null ? summary(app)
                        : obj("name", u.currentAppId, "groupId", u.currentAppId, "portalAppName", u.currentAppId));
            }
            case "currentProjectSpecification": {
                JsonObject app = s.app(var(vars, "appId"));
                if (app == null) throw new Failure("Unbekannte App: " + var(vars, "appId"));
                return obj("projectSpec_projectSpecification", summary(app));
            }
            case "assignAdminDevice": {
                BackendServer.User u = user(bearer);
                if (!var(vars, "appId").equals(u.currentAppId)) throw new Failure(u.username + " verwaltet die App " + var(vars, "appId") + " nicht");
                BackendServer.Device d = s.device(var(vars, "deviceId"));
                if (d == null || !var(vars, "deviceSecret").equals(d.secret)) throw new Failure("Unbekanntes Gerät oder falsches Geheimnis");
                d.adminDevice = true;
                return obj("security_app_assign_admin", obj("adminDevice", d.adminDevice));
            }
            case "createTemporaryUser": {
                BackendServer.User u = user(bearer), t = new BackendServer.User();
                t.username = "tmp-" + BackendServer.random(6);
                t.password = BackendServer.random(12);
                t.token = "login-" + BackendServer.random(16);
                t.currentAppId = u.currentAppId;
                s.putUser(t);
                return obj("security_create_temporary_technical_user", obj("username", t.username, "password", t.password, "currentAppId", t.currentAppId));
            }
            case "getBadges": {
                BackendServer.Device d = s.deviceByToken(bearer);
                if (d == null) throw new Failure("Ungültiges oder abgelaufenes Token");
                JsonObject app = s.app(d.appId);
                JsonArray list = new JsonArray();
                if (app != null) for (Map.Entry<String, JsonElement> e : app.getAsJsonObject("badges").entrySet())
                    list.add(obj("component", e.getKey(), "badge", e.getValue().getAsInt()));
                return obj("getBadges", list);
            }
            default:
                throw new Failure("Unbekannte Operation: " + op);
        }
    }

    private BackendServer.User user(String bearer) {
        BackendServer.User u = s.userByToken(bearer);
        if (u == null) throw new Failure("Nicht angemeldet: ungültiges Login-Token");
        return u;
    }

    private static String var(JsonObject vars, String name) {
        String v = str(vars, name);
        if (v == null) throw new Failure("Variable $" + name + " fehlt");
        return v;
    }

    private static JsonObject summary(JsonObject app) {
        return obj("name", str(app, "name"), "groupId", str(app, "groupId"), "portalAppName", str(app, "portalAppName"));
    }
}
