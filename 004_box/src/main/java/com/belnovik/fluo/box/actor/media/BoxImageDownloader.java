/*
 * Serves cover images for box tracks by extending the image downloader actor. Track metadata
 * messages are handled here; any other message goes to the inherited onReceive. Metadata with a
 * cover URL becomes a storage load sent back to this same actor, and metadata without one gets an
 * immediate load error. createQuery builds each load's HTTP query. It points the query at the
 * remote manager's cover endpoint and adds auth headers taken from the cached license and
 * settings.
 */
package com.belnovik.fluo.box.actor.media;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.util.Constants;
import com.belnovik.media.Media;
import com.belnovik.media.actor.image.ImageDownloader;

import java.io.File;
import java.util.Base64;

import org.springframework.http.HttpHeaders;

public class BoxImageDownloader extends ImageDownloader {
    private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder();
    private static final String URI_FORMAT = (Constants.SECURE ? "https" : "http") + "://%s/api/media/%s/cover/";
    private final Cache cache;

    public BoxImageDownloader(File root, Cache cache) {
        super(root);
        this.cache = cache;
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof FluoBox.Library.TrackMetadata) {
            onTrackMetadata((FluoBox.Library.TrackMetadata) msg);
        }
        else {
            super.onReceive(msg);
        }
    }

    private void onTrackMetadata(FluoBox.Library.TrackMetadata metadata) {
        if (metadata.coverUrl == null) {
            // The error carries the track guid so the requester can match it.
            sender().tell(new Media.Storage.LoadError(new Exception("Not found"), metadata.guid), self());
        }
        else {
            // The original sender is passed on so the reply to this load goes to the requester,
            // not to this actor. The load uses metadata.key, not the cover URL.
            self().tell(new Media.Storage.Load(metadata.key), sender());
        }
    }

    protected ImageQuery createQuery(Media.Storage.Load load) {
        String uriString = String.format(URI_FORMAT, cache.settings().sync.remoteManager, load.uri);
        FluoBox.Manage.BoxLicense license = cache.license();
        String signature = null;
        // With no license the signature stays null.
        if (license != null) {
            signature = BASE64_ENCODER.encodeToString(license.signature.getBytes());
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", signature);
        headers.set("X-Box-Key", cache.settings().key);
        return new ImageQuery(load, uriString, headers);
    }
}
