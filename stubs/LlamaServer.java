/*
 * Stand-in for llama-server, the on-device model server the app starts as libllamabin.so.
 * No model runs here: it checks that -m names a GGUF file, then answers the three calls the app
 * makes (POST /v1/chat/completions streamed or not, GET /shutdown) with a reply computed from the
 * request's own messages: the sentences of the facts the app appends after "可参考的事实", else a
 * short reply built from the user's words (the question alone out of the app's talk template), cut
 * to max_tokens characters. When the message carries the app's 换一条 request, the reply is shorter
 * and different: the first fact sentence alone, without its label, or the words with one action.
 * JDK only:
 *   java stubs/LlamaServer.java -m MODEL.gguf --host 127.0.0.1 --port 8085 [tuning flags ignored]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlamaServer {
    public static void main(String[] args) throws Exception {
        String model = null, host = "127.0.0.1";
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-m")) model = args[i + 1];
            else if (args[i].equals("--host")) host = args[i + 1];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        if (model == null || !isGguf(new File(model))) {
            System.err.println("failed to load model: " + model);
            System.exit(1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/v1/chat/completions", LlamaServer::chat);
        server.createContext("/shutdown", ex -> {
            send(ex, 200, "{\"ok\":true}");
            server.stop(0);
            System.exit(0);
        });
        server.start();
        System.out.println("listening on " + host + ":" + port + " model " + model);
    }

    static boolean isGguf(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = in.readNBytes(4);
            return new String(b, StandardCharsets.US_ASCII).equals("GGUF");
        } catch (Exception e) { return false; }
    }

    static void chat(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher mt = Pattern.compile("\"max_tokens\"\\s*:\\s*(\\d+)").matcher(body);
        int max = mt.find() ? Integer.parseInt(mt.group(1)) : 256;
        String reply = reply(lastContent(body));
        if (reply.length() > max) reply = reply.substring(0, max);
        if (!body.matches("(?s).*\"stream\"\\s*:\\s*true.*")) {
            send(ex, 200, "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"" + esc(reply) + "\"}}]}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < reply.length(); i += 6) {
            String piece = reply.substring(i, Math.min(reply.length(), i + 6));
            out.write(("data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"" + esc(piece) + "\"}}]}\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            try { Thread.sleep(15); } catch (InterruptedException ignore) {}
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * The reply: the facts' answer sentences when the prompt carries them, else the user's own words;
     * on a 换一条 request, the first fact sentence without its label, or the words with one action.
     */
    static String reply(String user) {
        boolean again = user.contains("（换一条：");
        int f = user.indexOf("可参考的事实");
        if (f >= 0) {
            StringBuilder sb = new StringBuilder();
            for (String part : user.substring(f).split("答：")) {
                if (sb.length() == 0 && part.contains("可参考的事实")) continue;
                String[] sentences = part.split("(?<=[。！？])");
                if (again) {
                    String one = sentences[0].replaceAll("问：.*", "").replaceFirst("^[^：「]{1,6}：", "").trim();
                    if (!one.isEmpty()) return one;
                }
                for (int i = 0; i < sentences.length && i < 2; i++) sb.append(sentences[i].replaceAll("问：.*", "").trim());
            }
            if (sb.length() > 0) return sb.toString();
        }
        String words = user.split("\n")[0].trim().replaceFirst("^我要发给客户，帮我写：客户说「(.+?)」.*$", "$1");
        if (again) return "「" + words + "」：今天先问清卡在哪一步。";
        return "关于「" + words + "」：先问清楚卡在哪一步，再给一个今天就能做的动作。";
    }

    /** The last "content" string of the request: the user's message as the app sends it. */
    static String lastContent(String json) {
        int at = json.lastIndexOf("\"content\":\"");
        if (at < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = at + 11; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < json.length()) {
                char n = json.charAt(++i);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else if (n == 'u' && i + 4 < json.length()) { sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
                else sb.append(n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "").replace("\t", "\\t");
    }

    static void send(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
