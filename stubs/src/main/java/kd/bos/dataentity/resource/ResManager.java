// Stand-in of the platform API (kd.bos.*) for this project: localized texts: the given text, formatted with its arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
