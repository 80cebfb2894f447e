/*
 * Mutable holder classes copy each field of a protocol value object into public non-final fields,
 * let callers change them in place, and then build a fresh immutable value from the current fields
 * through immutable(). Copying is shallow: reference fields such as settings, metadata, activated
 * or the tags list are assigned rather than cloned, so the holder and its source share those
 * objects.
 */
package com.belnovik.fluo.box.manage;

import com.belnovik.fluo.box.FluoBox;

import java.util.List;

/**
 * The FluoBoxManage protocol but with mutable types
 *
 * This interface provides mutable versions of the various FluoBox types, in cases where immutability is not required
 * and in fact would overcomplicate using the type.
 */
public interface FluoBoxManageMutable extends FluoBoxManage {

    final class MutableActivatedStream {
        public String  license;
        public String  stream;
        public String  mac;
        public long    start;
        public long    end;
        public Boolean disabled;

        /**
         * The source must be non-null, because every field is read from it without a check; edit
         * the fields, then call immutable() to get a new ActivatedStream.
         */
        public MutableActivatedStream(final FluoBoxManage.Licensing.ActivatedStream activated) {
            this.license = activated.license;
            this.stream = activated.stream;
            this.mac = activated.mac;
            this.start = activated.start;
            this.end = activated.end;
            this.disabled = activated.disabled;
        }

        public FluoBoxManage.Licensing.ActivatedStream immutable() {
            return new FluoBoxManage.Licensing.ActivatedStream(license, stream, mac, start, end, disabled);
        }
    }

    final class MutableLevel {
        public String key;
        public String parent;
        public String name;
        public Boolean stream;
        public FluoBox.Manage.Settings settings;
        public FluoBox.Manage.Profile profile;
        public FluoBoxManage.Control.ChannelMetadata metadata;
        public FluoBoxManage.Licensing.ActivatedStream activated;
        public FluoBoxManage.Control.LevelType type;
        public Boolean locked;
        public Long created;

        /**
         * The source level must be non-null; nested values such as settings, profile and metadata
         * are taken by reference, so only replacing the whole reference changes them independently
         * of the source.
         */
        public MutableLevel(final FluoBoxManage.Control.Level level) {
            this.key = level.key;
            this.parent = level.parent;
            this.name = level.name;
            this.stream = level.stream;
            this.settings = level.settings;
            this.profile = level.profile;
            this.metadata = level.metadata;
            this.activated = level.activated;
            this.type = level.type;
            this.locked = level.locked;
            this.created = level.created;
        }

        public Control.Level immutable() {
            return new Control.Level(key, parent, name, stream, settings, profile, metadata, activated, type, locked, created);
        }
    }

    final class MutableChannelMetadata {
        public String description;
        public String listenUrl;
        public String imageUrl;
        public List<String> tags;

        /**
         * This form, like a null source in the other constructor, leaves every field null, so
         * immutable() then builds metadata whose values are all null.
         */
        public MutableChannelMetadata() {
        }

        public MutableChannelMetadata(final FluoBoxManage.Control.ChannelMetadata metadata) {
            if (metadata == null) return;

            this.description = metadata.description;
            this.listenUrl = metadata.listenUrl;
            this.imageUrl = metadata.imageUrl;
            // The same list instance is shared with the source metadata, so changing its contents
            // also changes what the source holds.
            this.tags = metadata.tags;
        }

        public FluoBoxManage.Control.ChannelMetadata immutable() {
            return new FluoBoxManage.Control.ChannelMetadata(description, listenUrl, imageUrl, tags);
        }
    }
}
