/*
 * Starts the gateway as a Spring Boot application built on AppFlux. It loads every classpath file
 * matching config/spring*.xml and scans the stoneComEx server packages together with this
 * gateway's component packages.
 */
package live.thearchy.gateway.component.common;

import live.thearchy.stone.stoneComEx.common.AppFlux;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;

/**
 * Spring Boot does not create a DataSource, a JDBC transaction manager or its default reactive
 * security setup, because those auto-configurations are excluded. AOP proxies are class-based, and
 * each is exposed to the code it wraps.
 */
@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource(value = {"classpath*:config/spring*.xml"})
@ComponentScan({"live.thearchy.stone.stoneComEx.common.*.server","live.thearchy.gateway.component.*"})
@EnableAutoConfiguration(
        exclude = {
                ReactiveSecurityAutoConfiguration.class,
                DataSourceAutoConfiguration.class,
                DataSourceTransactionManagerAutoConfiguration.class

        }
)
public class Application extends AppFlux {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
