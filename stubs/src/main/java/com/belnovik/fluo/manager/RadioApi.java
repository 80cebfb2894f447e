// Stand-in: the manager's API that the radio node and its radios call: registrations, radio settings and the radios' data.
package com.belnovik.fluo.manager;

import com.belnovik.fluo.radio.manager.RegisterServiceRQ;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

/**
 * Serves the radio node from radios/ of the data folder:
 * GET /api/servers/register/&lt;host&gt; registers a node that sends an X-Auth-Token (else 401);
 * POST /api/services/register registers a service, a RegisterServiceRQ;
 * GET /api/radio/settings/&lt;instance&gt; answers &lt;instance&gt;/settings.json, a
 * RadioConfiguration whose URLs given as paths ("/api/...") are completed with this server's
 * address; GET /api/radio/&lt;instance&gt;/users/authenticate?userid=&amp;usersession= answers the
 * value of "&lt;userid&gt;:&lt;usersession&gt;" in &lt;instance&gt;/users.json ("owner" or "ok"), else
 * "rejected"; POST /api/radio/&lt;instance&gt;/events/log appends the JSON body as one line to
 * &lt;instance&gt;/events.log; any other GET /api/radio/&lt;path&gt; answers &lt;path&gt;.json (JSON) or
 * &lt;path&gt;.txt (text), else 404: schedule, interruptions, next-track, metadata/&lt;track id&gt;.
 */
public class RadioApi extends HttpEndpoint.RequestHandler {

    private static final String NODES = "/api/servers/register/";
    private static final String SERVICES = "/api/services/register";
    private static final String RADIO = "/api/radio/";
    private static final String SETTINGS = "settings/";
    private static final String AUTHENTICATE = "/users/authenticate";
    private static final String EVENTS = "/events/log";

    private final ManagerData data;

    public RadioApi(ManagerData data) {
        this.data = data;
    }

    @Override
    protected boolean accepts(FullHttpRequest request) {
        return request.uri().startsWith(NODES) || request.uri().startsWith(SERVICES) || request.uri().startsWith(RADIO);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        QueryStringDecoder query = new QueryStringDecoder(request.uri());
        String path = query.path();
        boolean get = HttpMethod.GET.equals(request.method());
        // The radio data path below radios/ of the data folder
        String radio = path.startsWith(RADIO) ? path.substring(RADIO.length()) : null;
        if (path.startsWith(NODES) && get) {
            HttpUtil.flushResponseAndClose(ctx, request, request.headers().contains("X-Auth-Token")
                    ? HttpResponseStatus.OK : HttpResponseStatus.UNAUTHORIZED);
        } else if (path.equals(SERVICES) && HttpMethod.POST.equals(request.method())) {
            ManagerData.MAPPER.readValue(body(request), RegisterServiceRQ.class);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
        } else if (radio == null || !get && !radio.endsWith(EVENTS)) {
            return false;
        } else if (radio.startsWith(SETTINGS)) {
            settings(ctx, request, radio.substring(SETTINGS.length()));
        } else if (radio.endsWith(AUTHENTICATE)) {
            Map<String, String> users = data.read("radios/" + strip(radio, AUTHENTICATE) + "/users.json",
                    new TypeReference<Map<String, String>>() { });
            String answer = users == null ? null : users.get(first(query, "userid") + ":" + first(query, "usersession"));
            respond(ctx, request, "text/plain", (answer == null ? "rejected" : answer).getBytes(StandardCharsets.UTF_8));
        } else if (radio.endsWith(EVENTS)) {
            File log = new File(data.folder, "radios/" + strip(radio, EVENTS) + "/events.log");
            log.getParentFile().mkdirs();
            String line = ManagerData.MAPPER.writeValueAsString(ManagerData.MAPPER.readTree(body(request))) + "\n";
            Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
        } else {
            File json = new File(data.folder, "radios/" + radio + ".json");
            file(ctx, request, json.isFile() ? "application/json" : "text/plain",
                    json.isFile() ? json : new File(data.folder, "radios/" + radio + ".txt"));
        }
        return true;
    }

    private void settings(ChannelHandlerContext ctx, FullHttpRequest request, String instance) throws Exception {
        ObjectNode settings = data.read("radios/" + instance + "/settings.json", new TypeReference<ObjectNode>() { });
        if (settings == null) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            return;
        }
        String base = "http://" + request.headers().getAndConvert(HttpHeaderNames.HOST);
        settings.fields().forEachRemaining(field -> {
            if (field.getValue().isTextual() && field.getValue().asText().startsWith("/")) {
                field.setValue(settings.textNode(base + field.getValue().asText()));
            }
        });
        respond(ctx, request, "application/json", ManagerData.MAPPER.writeValueAsBytes(settings));
    }

    private static String body(FullHttpRequest request) {
        return request.content().toString(StandardCharsets.UTF_8);
    }

    static String strip(String path, String suffix) {
        return path.substring(0, path.length() - suffix.length());
    }

    private static String first(QueryStringDecoder query, String name) {
        List<String> values = query.parameters().get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * Answers the file with the given content type, or 404 when there is none.
     */
    static void file(ChannelHandlerContext ctx, FullHttpRequest request, String type, File file) throws IOException {
        if (file.isFile()) {
            respond(ctx, request, type, Files.readAllBytes(file.toPath()));
        } else {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
        }
    }

    static void respond(ChannelHandlerContext ctx, FullHttpRequest request, String type, byte[] content) {
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(content));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        HttpHeaderUtil.setContentLength(response, content.length);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
