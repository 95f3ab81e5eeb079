/*
 * Registers a gateway filter factory whose filter passes each exchange unchanged to the next
 * filter in the chain.
 */
package live.thearchy.gateway.component.filter;

import live.thearchy.gateway.component.route.RedisRouteDefinitionRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class VersionCheckGatewayFilterFactory
        implements GatewayFilterFactory {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;


    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain)->{
            return chain.filter(exchange);
        };
    }

    /**
     * The config is a bare Object with no settings, and apply ignores it.
     */
    public Object newConfig() {
        return new Object();
    }
}
