/* Stand-in for the maker's org.cysato.util library, which can't be used here: only the members this project calls. */
package org.cysato.util;

public class CostTime {

    private final long startMs = System.currentTimeMillis();

    public static CostTime start() {
        return new CostTime();
    }

    /**
     * Milliseconds since start.
     */
    public long end() {
        return System.currentTimeMillis() - startMs;
    }
}
