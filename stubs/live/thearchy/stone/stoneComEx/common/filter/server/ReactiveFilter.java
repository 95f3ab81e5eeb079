// Stand-in for the maker's unpublished common library: a WebFilter, so each component that
// implements it runs in the WebFlux filter chain.
package live.thearchy.stone.stoneComEx.common.filter.server;

import org.springframework.web.server.WebFilter;

public interface ReactiveFilter extends WebFilter {
}
