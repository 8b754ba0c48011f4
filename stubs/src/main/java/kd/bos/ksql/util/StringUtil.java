// Stand-in of the platform API (kd.bos.*) for this project: text checks.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
