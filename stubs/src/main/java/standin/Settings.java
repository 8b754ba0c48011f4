// Stand-in of the platform's settings: standin.properties on the class path, where a system
// property of the same name (-Dkey=value) wins.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Settings {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("standin.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, PROPS.getProperty(key, defaultValue));
    }
}
