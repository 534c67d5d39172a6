/* Stand-in for the maker's org.cysato.util library, which can't be used here: only the members this project calls. */
package org.cysato.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
