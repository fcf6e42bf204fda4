/*
 * Stand-in for the HTTP library: JSON requests with basic authentication to a BMC's Redfish and web
 * services or a node's XPUM service; each answer, decoded, or its error reaches the handler.
 */
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletionException;

import org.json.JSONTokener;

public class HttpJsonClient {
    /** Turns the JSON of an answer into what the handler receives. */
    public interface Decoder {
        Object decode(Object json) throws Exception;
    }

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private String base = "";
    private String authorization = "";

    public void setTarget(String address, String port, String user, String password) {
        base = "http://" + address + ":" + port;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private HttpRequest build(String method, String path, Object body) {
        return HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10))
                .header("Authorization", authorization).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
    }

    private static Object json(HttpResponse<String> response, String path) throws Exception {
        if (response.statusCode() == 401) {
            throw new HttpAuthException("Login refused by " + path);
        }
        if (response.statusCode() >= 400) {
            throw new PluginOperationFailedException("HTTP " + response.statusCode() + " from " + path);
        }
        return response.body().isBlank() ? null : new JSONTokener(response.body()).nextValue();
    }

    public void request(String method, String path, Object body, NodeCommEventHandler handler, Decoder decoder) {
        client.sendAsync(build(method, path, body), HttpResponse.BodyHandlers.ofString()).whenComplete((response, e) -> {
            Object result;
            try {
                if (e != null) {
                    throw e instanceof CompletionException ? e.getCause() : e;
                }
                result = decoder.decode(json(response, path));
            } catch (Throwable error) {
                handler.handleEvent(null, error);
                return;
            }
            handler.handleEvent(result, null);
        });
    }

    /** Waits for a GET; null when it does not answer. */
    public Object get(String path) {
        try {
            return json(client.send(build("GET", path, null), HttpResponse.BodyHandlers.ofString()), path);
        } catch (Exception e) {
            return null;
        }
    }
}
