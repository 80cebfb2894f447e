package com.belnovik.fluo.radio.events;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of radio events posted to the event log.
 */
public class ReportEventsRQ {

    private List<Event> events = new ArrayList<>();

    public ReportEventsRQ() {
    }

    /**
     * The given list is kept, not copied.
     */
    public ReportEventsRQ(List<Event> events) {
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
