// Test stand-in for Tencent Cloud COS and STS, not the real service: an HTTPS server on port 443
// with stubs/cos-stub.p12, reached through stubs/hosts. Objects are kept in memory; no signatures
// are checked.
package com.syrorex.cos.tencent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.util.StreamUtils;

public class CosStub {

    static final Map<String, byte[]> objects = new ConcurrentSkipListMap<String, byte[]>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/cos-stub.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", CosStub::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String key = exchange.getRequestURI().getPath().substring(1);
        String token = exchange.getRequestHeaders().getFirst("x-cos-security-token");
        byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
        int status = 200;
        String answer = "";
        if (exchange.getRequestHeaders().getFirst("Host").startsWith("sts.")) {
            String newToken = UUID.randomUUID().toString();
            tokens.add(newToken);
            answer = "{\"Response\":{\"Credentials\":{\"TmpSecretId\":\"" + UUID.randomUUID()
                    + "\",\"TmpSecretKey\":\"" + UUID.randomUUID() + "\",\"Token\":\"" + newToken
                    + "\"},\"ExpiredTime\":" + (System.currentTimeMillis() / 1000 + 1800) + "}}";
        } else if (token != null && !tokens.contains(token)) {
            status = 403;
        } else if (method.equals("PUT")) {
            objects.put(key, body);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
