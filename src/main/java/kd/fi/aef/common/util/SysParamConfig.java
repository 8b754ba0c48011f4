/*
 * Looks up configuration strings: a JVM system property wins, otherwise the value from
 * aef-sysparam.properties on the classpath, loaded once as UTF-8 when the class initialises. Blank
 * values count as unset and returned values are trimmed. getInt and getBoolean fall back to the
 * default only when the key is unset; a present non-numeric value makes getInt throw
 * NumberFormatException, while getBoolean treats anything other than "true" in any case as false.
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 系统参数：读取 aef-sysparam.properties，同名的 JVM 系统属性优先；未配置时取默认值
 */
public class SysParamConfig {

    private static final Properties PARAMS = new Properties();

    static {
        try (InputStream in = SysParamConfig.class.getClassLoader().getResourceAsStream("aef-sysparam.properties")) {
            // A missing file is not an error; lookups then rely on system properties alone.
            if (in != null) {
                PARAMS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A read failure makes class initialisation fail, so every later use of the class
            // fails too.
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        // A system property set to a blank value still hides the file value and get returns null;
        // a property set to " 5 " gives "5".
        String value = System.getProperty(key, PARAMS.getProperty(key));
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
