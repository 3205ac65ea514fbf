/*
 * Stand-in for the cloud gateway in front of the HBase REST server (a cloud service that cannot be
 * had here): forwards /v1.0/{project}/clusters/{cluster}/hbase/... to one REST server. It is not the
 * real gateway.
 */
package com.huawei.cloudtable.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Start: {@code GatewayService <port> <rest server URL>}. The path after ".../hbase", the query,
 * the method, the headers and the body go to the REST server as they came; its status, headers and
 * body come back.
 */
public class GatewayService {
    private static final Pattern GATEWAY_PATH = Pattern.compile("^/v1\\.0/[^/]+/clusters/[^/]+/hbase(/.*)?$");

    private final String target;
    private final HttpServer server;

    public GatewayService(int port, String target) throws IOException {
        this.target = target.endsWith("/") ? target.substring(0, target.length() - 1) : target;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GatewayService <port> <rest server URL>");
            System.exit(2);
        }
        GatewayService gateway = new GatewayService(Integer.parseInt(args[0]), args[1]);
        System.out.println("Gateway stand-in on http://127.0.0.1:" + gateway.getPort() + " -> " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = GATEWAY_PATH.matcher(exchange.getRequestURI().getRawPath());
        if (!matcher.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String rest = matcher.group(1) == null ? "/" : matcher.group(1);
        HttpURLConnection forward = (HttpURLConnection) new URL(target + rest + (query == null ? "" : "?" + query))
            .openConnection();
        forward.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!header.getKey().equalsIgnoreCase("Host") && !header.getKey().equalsIgnoreCase("Content-Length")) {
                for (String value : header.getValue()) {
                    forward.addRequestProperty(header.getKey(), value);
                }
            }
        }
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        if (body.length > 0) {
            forward.setDoOutput(true);
            try (OutputStream out = forward.getOutputStream()) {
                out.write(body);
            }
        }
        int code = forward.getResponseCode();
        InputStream answer = code >= 400 ? forward.getErrorStream() : forward.getInputStream();
        byte[] bytes = answer == null ? new byte[0] : IOUtils.toByteArray(answer);
        for (Map.Entry<String, List<String>> header : forward.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Content-Length")
                && !header.getKey().equalsIgnoreCase("Transfer-Encoding")) {
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
