/*
 * Schedule response: schedule elements kept sorted by their natural order, plus a last-update
 * time, an expiry value, a metadata string and an interruptMaster flag.
 */
package com.belnovik.fluo.radio.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ScheduleRS {

    /**
     * Synchronized list that setEvents replaces as a whole and sorts.
     */
    private final List<ScheduleElement> events = Collections.synchronizedList(new ArrayList<ScheduleElement>());

    private Date lastUpdated;

    private int expiresIn;

    private String meta;

    private boolean interruptMaster;

    /**
     * Read-only live view; it reflects later setEvents calls.
     */
    public List<ScheduleElement> getEvents() {
        return Collections.unmodifiableList(events);
    }

    /**
     * Clears, copies and sorts, so the caller's order is irrelevant and the given list itself is
     * not kept.
     */
    public void setEvents(List<ScheduleElement> newEvents) {
        events.clear();
        events.addAll(newEvents);
        Collections.sort(events);
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public boolean isInterruptMaster() {
        return interruptMaster;
    }

    public void setInterruptMaster(boolean interruptMaster) {
        this.interruptMaster = interruptMaster;
    }
}
