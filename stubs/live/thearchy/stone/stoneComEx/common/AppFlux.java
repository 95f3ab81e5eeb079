// Stand-in for the maker's unpublished common library: the base class of the reactive application.
package live.thearchy.stone.stoneComEx.common;

public class AppFlux {
}
