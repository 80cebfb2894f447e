/*
 * Response carrying interruptions kept sorted by start time, plus a last-update time and an expiry
 * value.
 */
package com.belnovik.fluo.radio.interruptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InterruptionsRS {

    private final List<Interruption> interruptions = Collections.synchronizedList(new ArrayList<Interruption>());

    private Date lastUpdated;

    private int expiresIn;

    /**
     * Read-only view that reflects later setInterruptions calls.
     */
    public List<Interruption> getInterruptions() {
        return Collections.unmodifiableList(interruptions);
    }

    /**
     * Sorts with Interruption.compareTo, so every given interruption needs a start or the sort
     * throws.
     */
    public void setInterruptions(List<Interruption> newInterruptions) {
        interruptions.clear();
        interruptions.addAll(newInterruptions);
        Collections.sort(interruptions);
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


}
