// Stand-in for a library's strategy for Android 14 and later that no registry serves (no members
// used).
package strategyimpl;

import strategy.Strategy;

public class Sdk34Strategy implements Strategy {
}
