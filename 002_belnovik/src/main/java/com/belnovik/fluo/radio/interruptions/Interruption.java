/*
 * Mutable bean for one interruption: a start time, wait and new-track flags, wait and duration
 * limits, and a list of items. Interruptions order by start time, so lists of them can be sorted
 * chronologically.
 */
package com.belnovik.fluo.radio.interruptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Interruption implements Comparable<Interruption> {

    private Date start;

    private boolean waitCurrentTrack;

    private int maxWait;

    private int maxDuration;

    private boolean startNewTrack;

    /**
     * Synchronized list that setItems replaces as a whole and keeps sorted.
     */
    private final List<InterruptionItem> items = Collections.synchronizedList(new ArrayList<InterruptionItem>());

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public boolean isWaitCurrentTrack() {
        return waitCurrentTrack;
    }

    public void setWaitCurrentTrack(boolean waitCurrentTrack) {
        this.waitCurrentTrack = waitCurrentTrack;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean isStartNewTrack() {
        return startNewTrack;
    }

    public void setStartNewTrack(boolean startNewTrack) {
        this.startNewTrack = startNewTrack;
    }

    /**
     * Read-only view over the live list, so later setItems calls show through it.
     */
    public List<InterruptionItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Replaces all content and re-sorts by the items' natural order; the caller's order does not
     * matter.
     */
    public void setItems(List<InterruptionItem> newItems) {
        items.clear();
        items.addAll(newItems);
        Collections.sort(items);
    }

    @Override
    public int compareTo(Interruption o) {
        // Both starts must be set, or this throws NullPointerException; equal starts compare as 0.
        return getStart().compareTo(o.getStart());
    }
}
