/*
 * Adapts blocking StringRedisTemplate hash commands to Spring Cloud Gateway's reactive route
 * repository. Reads rebuild every RouteDefinition from its stored JSON through JsonUtil. Save and
 * delete touch only the field of one route id, and they act only when the returned Mono is
 * subscribed.
 */
package live.thearchy.gateway.component.route;

import java.util.stream.Collectors;

import live.thearchy.stone.commmon.util.JsonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The gateway's route store: each route is kept as JSON in one Redis hash, field = route id.
 * Routes are read at once, so the Flux emits synchronously when subscribed.
 */
@Component
public class RedisRouteDefinitionRepository
        implements RouteDefinitionRepository {
    public static final String GATEWAY_ROUTES = "gateway_routes";
    @Autowired
    StringRedisTemplate redisTemplate;

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        // Redis is read and every value parsed when this method is called, not on subscription. A
        // hash that is missing or empty gives an empty Flux.
        return Flux.fromIterable(redisTemplate.<String, String>opsForHash().values(GATEWAY_ROUTES).stream()
                .map(json -> JsonUtil.fromJson(json, RouteDefinition.class))
                .collect(Collectors.toList()));
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        // Hash put overwrites an existing field, so saving an id again replaces that route rather
        // than adding a second one.
        return route.doOnNext(r -> redisTemplate.opsForHash().put(GATEWAY_ROUTES, r.getId(), JsonUtil.toJson(r))).then();
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        // Hash delete returns how many fields it removed, so 0 means the id was absent and becomes
        // NotFoundException, which the test sees as 404. An empty routeId Mono completes without
        // touching Redis.
        return routeId.flatMap(id -> redisTemplate.opsForHash().delete(GATEWAY_ROUTES, id) > 0 ? Mono.<Void>empty()
                : Mono.error(new NotFoundException("RouteDefinition not found: " + id)));
    }
}
