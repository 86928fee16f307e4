package com.jalnedex.agent;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Servers the tests start on this machine: static files with Range, and a streaming chat. */
final class Hosts {
    private Hosts() {}

    /** The download hosts' port, the one pom.xml's yf.host names. */
    static final int FILES_PORT = 18090;

    /** Serves the given files by path; a Range request gets 206 with Content-Range. */
    static HttpServer files(Map<String, byte[]> files) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", FILES_PORT), 0);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            int from = 0, to = body.length - 1, code = 200;
            if (m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            ex.sendResponseHeaders(code, to - from + 1);
            try (OutputStream o = ex.getResponseBody()) { o.write(body, from, to - from + 1); } catch (java.io.IOException gone) { }
            ex.close();
        });
        s.start();
        return s;
    }

    /** The request bodies the chat server has received. */
    static final java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A chat server on Ai's port: streams reply in SSE chunks, or answers status alone when not 200. */
    static HttpServer chat(int status, String reply) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Ai.PORT), 0);
        asked.clear();
        s.createContext("/", ex -> {
            asked.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (status != 200) { ex.sendResponseHeaders(status, -1); ex.close(); return; }
            ex.sendResponseHeaders(200, 0);
            try (OutputStream o = ex.getResponseBody()) {
                for (int i = 0; i < reply.length(); i += 5) {
                    String piece = reply.substring(i, Math.min(reply.length(), i + 5)).replace("\n", "\\n");
                    o.write(("data: {\"choices\":[{\"delta\":{\"content\":\"" + piece + "\"}}]}\n\n").getBytes(StandardCharsets.UTF_8));
                }
                o.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        s.start();
        return s;
    }

    /** Collects one askStream call's callbacks. */
    static final class Answer implements Ai.Cb {
        final java.util.List<String> texts = new java.util.ArrayList<>();
        String done;
        boolean failed;
        public void onText(String full) { texts.add(full); }
        public void onDone(String full) { done = full; }
        public void onFail() { failed = true; }
    }
}
