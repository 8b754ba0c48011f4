/*
 * Serialises a map with fastjson and sends it as a UTF-8 JSON request body over HttpURLConnection,
 * allowing 10 s to connect and 30 s to read. It returns the whole response body decoded as UTF-8.
 * A status of 400 or above reads the error stream instead and becomes an IOException that carries
 * the status, the URL and the body.
 */
package kd.fi.aef.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 发票云档案系统接口调用：以 JSON 请求体发送 HTTP 请求，返回响应文本；失败时抛出异常
 */
public class FpyOperateUtil {

    public static Object sendHttpByApic(String apiNumber, String method, String url, Map<String, Object> body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setDoOutput(true);
        // The body is written and the stream closed before getResponseCode, which is the call that
        // completes the request and waits for the reply.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // For error statuses the body is only on the error stream, and getErrorStream may return
        // null when the server sent nothing, hence the null check below.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[4096];
                // Copies in 4 KB chunks until read reports end of stream.
                for (int n; (n = is.read(buf)) > 0;) {
                    text.write(buf, 0, n);
                }
            }
        }
        // Thrown only after the body has been read, so the message includes what the server sent
        // back; with no error body it ends after the colon.
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url + ": " + text.toString("UTF-8"));
        }
        return text.toString("UTF-8");
    }
}
