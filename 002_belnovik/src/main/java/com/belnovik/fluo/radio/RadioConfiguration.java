/*
 * Holds one radio's settings as a mutable bean. These are its id, the URLs of the services it
 * uses, the names of its deck, main and microphone streams, a master link password, and audio
 * encoding settings. Jackson can bind it from JSON through the getters and setters, skipping
 * properties it does not know, and it can be Java-serialized. equals and hashCode cover the same
 * eighteen fields, so two configurations are equal only when every setting matches. The setters
 * store values as given, without checks.
 */
package com.belnovik.fluo.radio;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so a source with extra
 * keys still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RadioConfiguration implements Serializable {

    private String radioId;

    /**
     * The service URLs are null until set; nothing here checks their form.
     */
    private String authenticationUrl;
    private String trackDetailsUrl;
    private String musicLibraryUrl;
    private String nextTrackUrl;
    private String eventLogUrl;

    private String scheduleUrl;
    private String interruptionsUrl;

    /**
     * Stream names for the two decks, the main output and the microphone; each is null until set.
     */
    private String deck1StreamName;
    private String deck2StreamName;
    private String mainStreamName;
    private String micStreamName;
    /**
     * Held as a plain String and included in equals, hashCode and the serialized form. With no
     * toString override, the default one does not print it.
     */
    private String masterLinkPassword;

    /**
     * Defaults for a new instance when neither JSON nor code sets them: 44100 samples per second,
     * two channels, a bit rate of 128000, normalization on and MP3 output.
     */
    private int audioSampleRate = 44100;
    private int audioChannels = 2;
    private int audioBitRate = 128000;
    private boolean normalizeEnabled = true;
    private StreamingMediaType mediaType = StreamingMediaType.MP3;

    public String getRadioId() {
        return radioId;
    }

    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public String getTrackDetailsUrl() {
        return trackDetailsUrl;
    }

    public void setTrackDetailsUrl(String trackDetailsUrl) {
        this.trackDetailsUrl = trackDetailsUrl;
    }

    public String getMusicLibraryUrl() {
        return musicLibraryUrl;
    }

    public void setMusicLibraryUrl(String musicLibraryUrl) {
        this.musicLibraryUrl = musicLibraryUrl;
    }

    public String getNextTrackUrl() {
        return nextTrackUrl;
    }

    public void setNextTrackUrl(String nextTrackUrl) {
        this.nextTrackUrl = nextTrackUrl;
    }

    public String getEventLogUrl() {
        return eventLogUrl;
    }

    public void setEventLogUrl(String eventLogUrl) {
        this.eventLogUrl = eventLogUrl;
    }

    public String getScheduleUrl() {
        return scheduleUrl;
    }

    public void setScheduleUrl(String scheduleUrl) {
        this.scheduleUrl = scheduleUrl;
    }

    public String getInterruptionsUrl() {
        return interruptionsUrl;
    }

    public void setInterruptionsUrl(String interruptionsUrl) {
        this.interruptionsUrl = interruptionsUrl;
    }

    public String getDeck1StreamName() {
        return deck1StreamName;
    }

    public void setDeck1StreamName(String deck1StreamName) {
        this.deck1StreamName = deck1StreamName;
    }

    public String getDeck2StreamName() {
        return deck2StreamName;
    }

    public void setDeck2StreamName(String deck2StreamName) {
        this.deck2StreamName = deck2StreamName;
    }

    public String getMainStreamName() {
        return mainStreamName;
    }

    public void setMainStreamName(String mainStreamName) {
        this.mainStreamName = mainStreamName;
    }

    public String getMicStreamName() {
        return micStreamName;
    }

    public void setMicStreamName(String micStreamName) {
        this.micStreamName = micStreamName;
    }

    public String getMasterLinkPassword() {
        return masterLinkPassword;
    }

    public void setMasterLinkPassword(String masterLinkPassword) {
        this.masterLinkPassword = masterLinkPassword;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    /**
     * Any int is accepted, including zero or negatives, so range checks fall to whoever reads the
     * rate.
     */
    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    /**
     * Like the other numeric setters, this takes any value unchecked.
     */
    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public boolean isNormalizeEnabled() {
        return normalizeEnabled;
    }

    public void setNormalizeEnabled(boolean normalizeEnabled) {
        this.normalizeEnabled = normalizeEnabled;
    }

    public StreamingMediaType getMediaType() {
        return mediaType;
    }

    /**
     * Null is accepted; equals then compares it by reference, so two nulls count as equal.
     */
    public void setMediaType(StreamingMediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean equals(Object o) {
        // Returns true for the same instance before doing any comparing.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioConfiguration that = (RadioConfiguration) o;

        // The four primitive fields are compared first, as they are cheapest, and any mismatch
        // returns false at once.
        if (audioSampleRate != that.audioSampleRate) return false;
        if (audioChannels != that.audioChannels) return false;
        if (audioBitRate != that.audioBitRate) return false;
        if (normalizeEnabled != that.normalizeEnabled) return false;
        // Every reference field uses this pattern: equal when both are null, or when this side is
        // non-null and equals the other.
        if (radioId != null ? !radioId.equals(that.radioId) : that.radioId != null) return false;
        if (authenticationUrl != null ? !authenticationUrl.equals(that.authenticationUrl) : that.authenticationUrl != null)
            return false;
        if (trackDetailsUrl != null ? !trackDetailsUrl.equals(that.trackDetailsUrl) : that.trackDetailsUrl != null)
            return false;
        if (musicLibraryUrl != null ? !musicLibraryUrl.equals(that.musicLibraryUrl) : that.musicLibraryUrl != null)
            return false;
        if (nextTrackUrl != null ? !nextTrackUrl.equals(that.nextTrackUrl) : that.nextTrackUrl != null) return false;
        if (eventLogUrl != null ? !eventLogUrl.equals(that.eventLogUrl) : that.eventLogUrl != null) return false;
        if (scheduleUrl != null ? !scheduleUrl.equals(that.scheduleUrl) : that.scheduleUrl != null) return false;
        if (interruptionsUrl != null ? !interruptionsUrl.equals(that.interruptionsUrl) : that.interruptionsUrl != null)
            return false;
        if (deck1StreamName != null ? !deck1StreamName.equals(that.deck1StreamName) : that.deck1StreamName != null)
            return false;
        if (deck2StreamName != null ? !deck2StreamName.equals(that.deck2StreamName) : that.deck2StreamName != null)
            return false;
        if (mainStreamName != null ? !mainStreamName.equals(that.mainStreamName) : that.mainStreamName != null)
            return false;
        if (micStreamName != null ? !micStreamName.equals(that.micStreamName) : that.micStreamName != null)
            return false;
        if (masterLinkPassword != null ? !masterLinkPassword.equals(that.masterLinkPassword) : that.masterLinkPassword != null)
            return false;
        // Enum constants are singletons, so == is enough here and also handles null.
        return mediaType == that.mediaType;

    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and combines exactly the fields equals compares,
        // keeping equal objects at equal hashes. Because every field is mutable, changing one
        // after the object is placed in a hash-based collection leaves it stored under its old
        // hash.
        return Objects.hash(radioId, authenticationUrl, trackDetailsUrl, musicLibraryUrl, nextTrackUrl, eventLogUrl,
                scheduleUrl, interruptionsUrl, deck1StreamName, deck2StreamName, mainStreamName, micStreamName,
                masterLinkPassword, audioSampleRate, audioChannels, audioBitRate, normalizeEnabled, mediaType);
    }
}
