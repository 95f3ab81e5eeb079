/*
 * Picks which versioned route a request reaches by rewriting its versionInfo header before the
 * rest of the web filter chain runs. filter loads every route definition from
 * RedisRouteDefinitionRepository, and getCollectVersionSort keeps those whose Path predicate
 * matches the request path, newest version first. A missing or 0.0.0 header is set to the newest
 * route's version, and an exact match is left alone. Otherwise the newest route with the same
 * major version is chosen, and if none exists the client gets 426 Upgrade Required and the request
 * is not forwarded.
 */
package live.thearchy.gateway.component.filter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.thearchy.gateway.component.route.RedisRouteDefinitionRepository;
import live.thearchy.stone.commmon.base.ResultVO;
import live.thearchy.stone.commmon.util.JsonUtil;
import live.thearchy.stone.commmon.util.ValueUtils;
import live.thearchy.stone.stoneComEx.common.filter.server.ReactiveFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

@Component
public class VersionServiceReactiveFilter
        implements ReactiveFilter {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Fallback version for headers or predicates that carry none. A request sending exactly this
     * value is handled like one with no versionInfo header.
     */
    String deafultVersion = "0.0.0";
    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Holders are used because the lambdas below can only capture effectively final variables.
        // It starts as the original request, so the request goes on unchanged when no rewrite
        // happens.
        AtomicReference<ServerHttpRequest> build = new AtomicReference<>(exchange.getRequest());


        // This may be null, which the branch below treats the same as "0.0.0".
        String versionInfo = exchange.getRequest().getHeaders().getFirst("versionInfo");
        PathContainer path = PathContainer.parsePath(exchange.getRequest().getURI().getPath());
        // "0" forwards the request and "1" makes filter answer with 426 instead.
        AtomicReference<String> versionFlag = new AtomicReference<>("0");//默认不升级
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The callback writes build and versionFlag, and an error in the store or the callback goes
        // to failure. They are read after subscribe returns, and take effect only if the repository
        // emits before that point.
        redisRouteDefinitionRepository.getRouteDefinitions().collectList().doOnNext(
                routeDefinition -> {
                    // The list is ordered newest first, so findFirst below always yields the
                    // highest version for this path.
                    List<RouteDefinition> sortedRoutes = getCollectVersionSort(path,routeDefinition);
                    // If no route matches the path, nothing is rewritten and the request is
                    // forwarded as received.
                    if(CollectionUtils.isEmpty(sortedRoutes)){
                        return;
                    }

                    //获取路由
                    if (ValueUtils.isNull(versionInfo) || deafultVersion.equals(versionInfo)) {
                        //默认路由
                        Optional<RouteDefinition> routeDefinitionInfo = sortedRoutes.stream()
                                .findFirst();

                        // Sets versionInfo to the newest route's regexp so that route's Header
                        // predicate matches. Example: routes 2.1.0 and 1.4.0 give 2.1.0. If that
                        // route has no versionInfo Header predicate, the request passes as it is.
                        routeDefinitionInfo.flatMap(v -> v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                        .findFirst()
                                        .map(f -> f.getArgs().getOrDefault("regexp", deafultVersion)))
                                .ifPresent(version ->
                                        build.set(exchange.getRequest().mutate()
                                        .headers(h -> h.remove("versionInfo"))
                                        .header("versionInfo", version)
                                        .build())
                        );

                    } else {
                        // Compares the header to each route's regexp argument as plain text, not
                        // as a regular expression. On a match the request is left as is, since
                        // that route's own Header predicate will accept it.
                        Optional<RouteDefinition> routeDefinitionInfo = sortedRoutes.stream()
                                .filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                        .filter(p -> versionInfo.equals(p.getArgs().get("regexp")))
                                        .collect(Collectors.toList())))
                                .collect(Collectors.toList())
                                .stream()
                                .findFirst();
                        //路由存在
                        routeDefinitionInfo.ifPresentOrElse(
                                v -> {
                                },
                                () -> {
                                    // The split is on a literal dot, and only the major part,
                                    // versions[0], is used below.
                                    String[] versions = versionInfo.split("\\.");
                                    // The filters are wrapped in Suppliers because a Java stream
                                    // can be consumed only once, while mainVersion is traversed
                                    // twice.
                                    Supplier<Stream<RouteDefinition>> routeDefinitionVersionInfo = () -> sortedRoutes.stream().filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream()
                                                .filter(p -> "Header".equals(p.getName()))
                                                .filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                                .collect(Collectors.toList())));
                                        // Keeps routes that have a Header predicate whose regexp
                                        // has the same major part as the request. A predicate
                                        // without regexp counts as 0.0.0.
                                        Supplier<Stream<RouteDefinition>> mainVersion = () -> routeDefinitionVersionInfo.get().filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream()
                                        .filter(p -> "Header".equals(p.getName()))
                                        .filter(p -> {
                                            // A regexp with no dot splits into one element, so the
                                            // whole string is compared as the major part.
                                            String [] infoVersion = p.getArgs().getOrDefault("regexp",deafultVersion).split("\\.");
                                            return versions[0].equals(infoVersion[0]);
                                        })
                                        .collect(Collectors.toList())));


                                    // Example: request 2.3.0 against routes 2.1.0 and 1.4.0 has no
                                    // exact match, and 2.1.0 shares major 2, so the flag stays
                                    // "0". Request 3.0.0 matches no major version and is flagged.
                                    if(CollectionUtils.isEmpty(mainVersion.get().collect(Collectors.toList()))){
                                        //需要升级
                                        versionFlag.set("1");
                                        return;
                                    }

                                    // Stream order is kept from the sorted list. For routes 2.1.0
                                    // and 2.0.5, the header becomes 2.1.0.
                                    mainVersion.get().findFirst()
                                            .ifPresent(v ->
                                                    build.set(exchange.getRequest().mutate()
                                                            .headers(h -> h.remove("versionInfo"))
                                                            .header("versionInfo", v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                                                    .findFirst()
                                                                    .map(f -> f.getArgs().getOrDefault("regexp", deafultVersion))
                                                                    .get())
                                                            .build())
                                            );

                                }
                        );

                    }


                }
        ).subscribe(null, failure::set);

        // An error from the repository or the callback is returned to the caller instead of
        // forwarding the request.
        if (failure.get() != null) {
            return Mono.error(failure.get());
        }

        // The response is written here and the chain is not called, so no route sees the request.
        if (versionFlag.get().equals("1")) {
            ServerHttpResponse response = exchange.getResponse();
            response.setStatusCode(HttpStatus.UPGRADE_REQUIRED);
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            ResultVO resultVO = new ResultVO();
            resultVO.setCode(HttpStatus.UPGRADE_REQUIRED.toString());
            resultVO.setMessage("版本太低，需要升级");
            // The body is the JSON form of ResultVO. Its code is the text of
            // HttpStatus.UPGRADE_REQUIRED and its message says the client version is too low.
            // String.getBytes uses the platform default charset.
            return response.writeWith(Mono.just(response.bufferFactory().wrap(JsonUtil.toJson(resultVO).getBytes())));
        }


        // The exchange is forwarded with build's request, which is either the original or the copy
        // with a rewritten versionInfo header.
        return chain.filter(exchange.mutate().request(build.get()).build());
    }

    /**
     * Returns the routes for this path, newest version first. Versions come from each route's
     * versionInfo Header predicate and are compared part by part. The result may be empty.
     */
    private List<RouteDefinition> getCollectVersionSort(PathContainer path,List<RouteDefinition> routeDefinition) {
        return routeDefinition.stream()
                .filter(v -> {
                    if(CollectionUtils.isNotEmpty(v.getPredicates().stream().filter(vp->"Path".equals(vp.getName()))
                            .filter(vp -> {
                                PathPatternParser pathPatternParser = new PathPatternParser();
                                // The pattern is read from the Path predicate's "pattern"
                                // argument, and a new parser is built for each predicate checked.
                                PathPattern pathPattern = pathPatternParser.parse(vp.getArgs().get("pattern"));
                                return pathPattern.matches(path);
                            }).collect(Collectors.toList()))){
                        return true;
                    }else {
                        return false;
                    }
                })
                .sorted((o1, o2) -> {
                    //对route按照版本进行排序
                    AtomicReference<String> version1 = new AtomicReference<>(deafultVersion);
                    // A route without a versionInfo Header predicate, or one without a regexp, is
                    // ordered as 0.0.0.
                    AtomicReference<String> version2 = new AtomicReference<>(deafultVersion);

                    o1.getPredicates().stream().filter(v -> "Header".equals(v.getName()))
                            .filter(v -> v.getArgs().get("header").equals("versionInfo"))
                            .findFirst()
                            .ifPresent(v -> version1.set(v.getArgs().getOrDefault("regexp", deafultVersion)));

                    o2.getPredicates().stream().filter(v -> "Header".equals(v.getName()))
                            .filter(v -> v.getArgs().get("header").equals("versionInfo"))
                            .findFirst()
                            .ifPresent(v -> version2.set(v.getArgs().getOrDefault("regexp", deafultVersion)));

                    // Each version is expected to have at least three dot-separated parts, since
                    // indexes 0 to 2 are read below.
                    String[] versions1 = version1.get().split("\\.");
                    String[] versions2 = version2.get().split("\\.");
                    // Operands are reversed, versions2 before versions1, so higher versions sort
                    // first. For 1.4.0 against 2.1.0 the majors differ, and 2.1.0 comes first.
                    if (ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0])) != 0) {
                        return ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0]));
                    } else {
                        // The minor part is compared only when the majors are equal, and the patch
                        // part only when the minors are also equal.
                        if (ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1])) != 0) {
                            return ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1]));
                        } else {
                            if (ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2])) != 0) {
                                return ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2]));
                            } else {
                                // Routes with equal versions return 0, and the stream sort is
                                // stable, so they keep their original order.
                                return 0;
                            }
                        }
                    }
                })
                .collect(Collectors.toList());
    }
}
