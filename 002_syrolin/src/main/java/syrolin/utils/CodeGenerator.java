/*
 * Builds a random string of letters and digits of the requested length; zero or a negative length
 * skips the loop and returns "".
 */
package syrolin.utils;

import java.security.SecureRandom;
import java.util.Random;

public class CodeGenerator {

    private static final String CODE_TEMPLATE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

    public static String generateCode(int length) {

        StringBuffer sb = new StringBuffer();
        Random random = new SecureRandom();

        for (int t = 0; t < length; t++) {
            // The bound is the template length of 62, so p runs from 0 to 61 and substring(p, p +
            // 1) yields exactly one character.
            int p = random.nextInt(CODE_TEMPLATE.length());
            sb.append(CODE_TEMPLATE.substring(p, p + 1));
        }

        return sb.toString();
    }
}
