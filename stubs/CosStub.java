// Test stand-in for Tencent Cloud's COS and STS servers: HTTPS on port 443, objects kept in memory.
package com.syrorex.cos.tencent;

import com.sun.net.httpserver.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

import org.springframework.util.StreamUtils;

public class CosStub {

    static final ConcurrentSkipListMap<String, byte[]> objects = new ConcurrentSkipListMap<>();
    static final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public static void start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", CosStub::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // No signature is checked and the bucket in the host is ignored, so all buckets share one
        // map, unlike COS.
        String key = exchange.getRequestURI().getPath().substring(1);
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String uploadId = param(query, "uploadId");
        byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
        byte[] out = null;
        String answer = "";
        int status = 200;
        // Any request to an sts. host gets fresh credentials whatever it asks, unlike STS, which
        // checks the signed request.
        if (exchange.getRequestHeaders().getFirst("Host").startsWith("sts.")) {
            answer = "{\"Response\":{\"Credentials\":{\"TmpSecretId\":\"" + UUID.randomUUID()
                    + "\",\"TmpSecretKey\":\"" + UUID.randomUUID() + "\",\"Token\":\"" + UUID.randomUUID()
                    + "\"},\"ExpiredTime\":" + (System.currentTimeMillis() / 1000 + 1800) + "}}";
        } else if (method.equals("PUT") && !uploadId.isEmpty()) {
            uploads.computeIfAbsent(uploadId, id -> new ConcurrentSkipListMap<>())
                    .put(Integer.valueOf(param(query, "partNumber")), body);
        } else if (method.equals("PUT")) {
            objects.put(key, body);
        } else if (method.equals("GET") && !key.isEmpty()) {
            out = objects.get(key);
            status = out == null ? 404 : 200;
        } else if (method.equals("GET")) {
            // Listing returns every matching key in one page, with no 1000-key cap and no
            // delimiter, unlike COS.
            for (String stored : objects.tailMap(param(query, "marker"), false).keySet()) {
                if (stored.startsWith(param(query, "prefix"))) {
                    answer += "<Contents><Key>" + stored + "</Key><Size>" + objects.get(stored).length
                            + "</Size></Contents>";
                }
            }
            answer = "<ListBucketResult>" + answer + "</ListBucketResult>";
        } else if (query.startsWith("delete")) {
            Matcher keys = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, "UTF-8"));
            while (keys.find()) {
                objects.remove(keys.group(1));
                answer += "<Deleted>" + keys.group() + "</Deleted>";
            }
            answer = "<DeleteResult>" + answer + "</DeleteResult>";
        } else if (query.startsWith("uploads")) {
            answer = "<InitiateMultipartUploadResult><UploadId>" + UUID.randomUUID()
                    + "</UploadId></InitiateMultipartUploadResult>";
        } else {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Completion joins all uploaded parts in number order and ignores the part list and
            // ETags in the body, which COS checks.
            for (byte[] part : uploads.remove(uploadId).values()) {
                joined.write(part);
            }
            objects.put(key, joined.toByteArray());
            answer = "<CompleteMultipartUploadResult/>";
        }
        out = out == null ? answer.getBytes("UTF-8") : out;
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static String param(String query, String name) {
        Matcher matcher = Pattern.compile("(^|&)" + name + "=([^&]*)").matcher(query);
        return matcher.find() ? matcher.group(2) : "";
    }
}
