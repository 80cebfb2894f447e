package com.belnovik.fluo.radio.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One program of the schedule: what plays between start and end, and how. Natural order is by
 * start time, so sorted lists run earliest first; compareTo throws NullPointerException if either
 * start is unset. Equality is identity, so a copy with the same id is a different element.
 */
public class ScheduleElement implements Comparable<ScheduleElement> {

    private String id;

    private String title;

    private String description;

    private Date start;

    private Date end;

    private String producerId;

    /**
     * Empty until set, never null from a new element.
     */
    private List<String> hosts = new ArrayList<>();

    private String mountName;

    private String mountPass;

    private int crossfadeTimeBeforeEnd;

    private int crossfadeSpeed;

    private String relayUrl;

    private String project;

    /**
     * The name of a Program.Schedule.ScheduleType, such as PLAYLIST or RELAY.
     */
    private String type;

    /**
     * Empty until set, never null from a new element.
     */
    private List<String> playlist = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getMountName() {
        return mountName;
    }

    public void setMountName(String mountName) {
        this.mountName = mountName;
    }

    public String getMountPass() {
        return mountPass;
    }

    public void setMountPass(String mountPass) {
        this.mountPass = mountPass;
    }

    public int getCrossfadeTimeBeforeEnd() {
        return crossfadeTimeBeforeEnd;
    }

    public void setCrossfadeTimeBeforeEnd(int crossfadeTimeBeforeEnd) {
        this.crossfadeTimeBeforeEnd = crossfadeTimeBeforeEnd;
    }

    public int getCrossfadeSpeed() {
        return crossfadeSpeed;
    }

    public void setCrossfadeSpeed(int crossfadeSpeed) {
        this.crossfadeSpeed = crossfadeSpeed;
    }

    public String getRelayUrl() {
        return relayUrl;
    }

    public void setRelayUrl(String relayUrl) {
        this.relayUrl = relayUrl;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<String> playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes every field of the other element, so this instance, which may be held by pending
     * schedule events, shows the update. The lists are shared, not copied.
     */
    public void copyFrom(ScheduleElement other) {
        id = other.id;
        title = other.title;
        description = other.description;
        start = other.start;
        end = other.end;
        producerId = other.producerId;
        hosts = other.hosts;
        mountName = other.mountName;
        mountPass = other.mountPass;
        crossfadeTimeBeforeEnd = other.crossfadeTimeBeforeEnd;
        crossfadeSpeed = other.crossfadeSpeed;
        relayUrl = other.relayUrl;
        project = other.project;
        type = other.type;
        playlist = other.playlist;
    }

    @Override
    public int compareTo(ScheduleElement o) {
        return getStart().compareTo(o.getStart());
    }

    /**
     * Leaves out the mount password and shows only the playlist's size.
     */
    @Override
    public String toString() {
        return "ScheduleElement{" +
               "id='" + id + '\'' +
               ", title='" + title + '\'' +
               ", description='" + description + '\'' +
               ", start=" + start +
               ", end=" + end +
               ", producerId='" + producerId + '\'' +
               ", hosts=" + hosts +
               ", mountName='" + mountName + '\'' +
               ", crossfadeTimeBeforeEnd=" + crossfadeTimeBeforeEnd +
               ", crossfadeSpeed=" + crossfadeSpeed +
               ", relayUrl='" + relayUrl + '\'' +
               ", project='" + project + '\'' +
               ", type='" + type + '\'' +
               ", playlist=" + (playlist == null ? null : playlist.size() + " tracks") +
               '}';
    }
}
