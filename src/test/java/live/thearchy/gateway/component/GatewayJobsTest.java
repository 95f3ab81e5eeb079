/*
 * Drives the gateway end to end through its actuator endpoints and real HTTP calls. Before each
 * test it clears the Redis route hash and starts a local backend on a free port. Routes are saved
 * by POST to /actuator/gateway/routes/{id} and only route requests after refresh is called. The
 * backend returns the versionInfo values it received and counts its calls. The body therefore
 * shows which version reached it, and the counter proves that rejected requests never got through.
 */
package live.thearchy.gateway.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import live.thearchy.gateway.component.common.Application;
import live.thearchy.gateway.component.route.RedisRouteDefinitionRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The jobs end to end: real Redis on 127.0.0.1:6379, and a backend that answers with the
 * versionInfo header it received.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class GatewayJobsTest {
    @Autowired
    WebTestClient client;
    @Autowired
    StringRedisTemplate redisTemplate;
    HttpServer backend;
    AtomicInteger calls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Routes persist in Redis across tests and runs, so the whole hash key is dropped to start
        // from no routes.
        redisTemplate.delete(RedisRouteDefinitionRepository.GATEWAY_ROUTES);
        // Port 0 lets the system pick a free port; saveRoute reads it back so each route's uri
        // points at this server.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            calls.incrementAndGet();
            // get returns the list of header values, so the body reads like [2.1.0], or the text
            // null when the header is absent, as the /plain check expects.
            byte[] body = String.valueOf(exchange.getRequestHeaders().get("versionInfo")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting, freeing the port before the next test's server starts.
        backend.stop(0);
    }

    private void saveRoute(String id, String version, String filters) {
        client.post().uri("/actuator/gateway/routes/" + id).contentType(MediaType.APPLICATION_JSON)
                .syncBody("{\"uri\":\"http://127.0.0.1:" + backend.getAddress().getPort() + "\",\"predicates\":["
                        + "{\"name\":\"Path\",\"args\":{\"pattern\":\"/svc/**\"}},"
                        + "{\"name\":\"Header\",\"args\":{\"header\":\"versionInfo\",\"regexp\":\"" + version + "\"}}],"
                        + "\"filters\":[" + filters + "]}")
                .exchange().expectStatus().isCreated();
    }

    /**
     * Saved routes are applied only by this refresh, so each test calls it after its last save.
     */
    private void refresh() {
        client.post().uri("/actuator/gateway/refresh").exchange().expectStatus().isOk();
    }

    /**
     * A null version sends no versionInfo header at all; the call must get 200 and returns the
     * echoed body.
     */
    private String call(String version) {
        return client.get().uri("/svc/a").headers(h -> {
            if (version != null) {
                h.add("versionInfo", version);
            }
        }).exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    public void routesAreSavedListedAndDeletedInRedis() {
        saveRoute("v1", "1.4.0", "");
        saveRoute("v2", "2.1.0", "");
        refresh();
        String routes = client.get().uri("/actuator/gateway/routes").exchange().expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();
        assertTrue(routes.contains("\"v1\"") && routes.contains("\"v2\""));
        assertEquals(2L, (long) redisTemplate.opsForHash().size(RedisRouteDefinitionRepository.GATEWAY_ROUTES));

        client.delete().uri("/actuator/gateway/routes/v1").exchange().expectStatus().isOk();
        client.delete().uri("/actuator/gateway/routes/v1").exchange().expectStatus().isNotFound();
        assertEquals(1L, (long) redisTemplate.opsForHash().size(RedisRouteDefinitionRepository.GATEWAY_ROUTES));
    }

    @Test
    public void requestsAreRoutedByVersion() {
        saveRoute("v1", "1.4.0", "");
        saveRoute("v2", "2.1.0", "");
        saveRoute("v3", "2.10.0", "");
        // This route has no Header predicate, so its backend receives no versionInfo and answers
        // null.
        client.post().uri("/actuator/gateway/routes/plain").contentType(MediaType.APPLICATION_JSON)
                .syncBody("{\"uri\":\"http://127.0.0.1:" + backend.getAddress().getPort() + "\","
                        + "\"predicates\":[{\"name\":\"Path\",\"args\":{\"pattern\":\"/plain/**\"}}]}")
                .exchange().expectStatus().isCreated();
        refresh();
        assertEquals("[2.10.0]", call(null));
        assertEquals("[2.10.0]", call("0.0.0"));
        assertEquals("[2.1.0]", call("2.1.0"));
        assertEquals("[2.10.0]", call("2.3.1"));
        assertEquals("[1.4.0]", call("1.0.9"));
        client.get().uri("/plain/a").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("null");

        // Reset so the count covers only the two rejected requests below.
        calls.set(0);
        // 3.0.0 is above every saved version, so the gateway must answer 426 itself, with a JSON
        // body whose code field reads 426 UPGRADE_REQUIRED.
        client.get().uri("/svc/a").header("versionInfo", "3.0.0").exchange()
                .expectStatus().isEqualTo(HttpStatus.UPGRADE_REQUIRED)
                .expectBody().jsonPath("$.code").isEqualTo("426 UPGRADE_REQUIRED");
        // No route matches /other, so 404. Together with the 426 case, the backend must have seen
        // zero calls.
        client.get().uri("/other").exchange().expectStatus().isNotFound();
        assertEquals(0, calls.get());
    }

    @Test
    public void versionCheckRouteLoadsAndProxies() {
        saveRoute("checked", "2.1.0", "{\"name\":\"VersionCheck\"}");
        refresh();
        assertEquals("[2.1.0]", call("2.1.0"));
    }
}
