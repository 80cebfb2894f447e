/*
 * Supplies Props for the normalized audio decoder. The decoder reads from the track media root
 * with KEY, the same key that BoxTrackStorage uses for media durations and download requests.
 */
package com.belnovik.fluo.box.actor.spring;

import akka.actor.Props;

import com.belnovik.fluo.radio.audio.actor.NormalizedAudioDecoder;

import org.springframework.beans.factory.FactoryBean;

public class DeckPropsFactory implements FactoryBean<Props> {
    public static final String KEY = "MEDIA_KEY_PLACEHOLDER";

    @Override
    public Props getObject() throws Exception {
        return Props.create(NormalizedAudioDecoder.class, BoxStorageFactory.MEDIA_ROOT, KEY);
    }

    @Override
    public Class<?> getObjectType() {
        return Props.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
