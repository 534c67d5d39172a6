/* Stand-in for the maker's org.cysato.util library, which can't be used here: only the members this project calls. */
package org.cysato.util;

public class Assert {

    public static void assertNotNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotBlank(String str, String message) {
        if (StringUtils.isBlank(str)) {
            throw new IllegalArgumentException(message);
        }
    }
}
