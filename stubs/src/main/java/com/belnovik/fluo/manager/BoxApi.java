// Stand-in: the manager's box API that ManagerAdapter calls: activation (always refused), preset channels and clones.
package com.belnovik.fluo.manager;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;

/**
 * Serves /api/box/: POST activate always answers 403 (no licence is ever granted); GET
 * &lt;root&gt;/presetChannels answers presets/&lt;root&gt;.json of the data folder (a JSON list of
 * levels) and GET &lt;channel&gt;/clone answers clones/&lt;channel&gt;.json (a PresetCloned, the
 * channel under "level"); a missing file gets 404.
 */
public class BoxApi extends HttpEndpoint.RequestHandler {

    private static final String PREFIX = "/api/box/";
    private static final String PRESET_CHANNELS = "/presetChannels";
    private static final String CLONE = "/clone";

    private final ManagerData data;

    public BoxApi(ManagerData data) {
        this.data = data;
    }

    @Override
    protected boolean accepts(FullHttpRequest request) {
        return request.uri().startsWith(PREFIX);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        String path = new QueryStringDecoder(request.uri()).path().substring(PREFIX.length());
        if (HttpMethod.POST.equals(request.method()) && "activate".equals(path)) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.FORBIDDEN);
        } else if (HttpMethod.GET.equals(request.method()) && path.endsWith(PRESET_CHANNELS)) {
            RadioApi.file(ctx, request, "application/json", new File(data.folder, "presets/" + RadioApi.strip(path, PRESET_CHANNELS) + ".json"));
        } else if (HttpMethod.GET.equals(request.method()) && path.endsWith(CLONE)) {
            RadioApi.file(ctx, request, "application/json", new File(data.folder, "clones/" + RadioApi.strip(path, CLONE) + ".json"));
        } else {
            return false;
        }
        return true;
    }
}
