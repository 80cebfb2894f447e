package com.belnovik.fluo.radio.interruptions;

/**
 * One media item played during an interruption. Natural order is by priority, highest first.
 * Collections.sort is stable, so items of equal priority keep their order.
 */
public class InterruptionItem implements Comparable<InterruptionItem> {

    private int priority;

    /**
     * The uri the storage loads the item from.
     */
    private String media;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    @Override
    public int compareTo(InterruptionItem o) {
        return Integer.compare(o.priority, priority);
    }
}
