// Stand-in for a library's provider base that no registry serves: the createProvider that
// VersionGatedProvider overrides and calls through super; it gives the base strategy.
package provider;

import strategy.Strategy;

public class BaseProvider {

    public Strategy createProvider() {
        return new Strategy() {
        };
    }
}
