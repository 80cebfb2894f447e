// Stand-in: the manager's media files, tracks and covers served from the data folder.
package com.belnovik.fluo.manager;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.media.Media;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.nio.file.Files;

/**
 * Serves GET /api/media/&lt;name&gt; from media/&lt;name&gt; of the data folder
 * (media/&lt;name&gt;.mp3 when the name has no extension) and GET /api/media/&lt;key&gt;/cover/
 * from covers/&lt;key&gt;. A request with X-Box-Key, as the box sends, is served only to a known
 * box (boxes/&lt;key&gt;/) that sends an X-Auth-Token, else 403; the radio node sends neither. A
 * missing file gets 404.
 */
public class MediaFiles extends HttpEndpoint.RequestHandler {

    private static final String PREFIX = "/api/media/";
    private static final String COVER = "/cover/";

    private final ManagerData data;

    public MediaFiles(ManagerData data) {
        this.data = data;
    }

    @Override
    protected boolean accepts(FullHttpRequest request) {
        return HttpMethod.GET.equals(request.method()) && request.uri().startsWith(PREFIX);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        String name = new QueryStringDecoder(request.uri()).path().substring(PREFIX.length());
        String box = request.headers().getAndConvert("X-Box-Key");
        if (box != null && (!request.headers().contains("X-Auth-Token")
                || !data.isBox(box))) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.FORBIDDEN);
            return true;
        }
        File file = name.endsWith(COVER)
                ? new File(data.folder, "covers/" + name.substring(0, name.length() - COVER.length()))
                : new File(data.folder, "media/" + name + (Media.Storage.Util.extensionOf(name) == null ? ".mp3" : ""));
        if (file.isFile()) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK, Files.readAllBytes(file.toPath()));
        } else {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
        }
        return true;
    }
}
