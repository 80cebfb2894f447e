/*
 * Mutable bean for one radio event: a timestamp, radio, schedule and producer ids, an event kind
 * and an untyped details payload. It holds no logic, and every field stays null until its setter
 * is called.
 */
package com.belnovik.fluo.radio.events;

import java.util.Date;

public class Event {

    /**
     * Kinds of event; an Event's type is null until setType is called.
     */
    public enum Type {
        MIC_STATE,
        PAUSE_STATE,
        STOP,
        TRACK_LOAD,
        TRACK_START,
        TRACK_STOP,
        FADER,
        PROGRAM_START,
        PROGRAM_END,
        LINK_BROADCAST_START,
        LINK_BROADCAST_STOP,
        MASTER_LINK_BROADCAST_START,
        MASTER_LINK_BROADCAST_STOP,
        LINK_METADATA,
        INTERRUPTION_STOP;
    }

    private Date timestamp;

    private String radioId;

    private String scheduleId;

    private String producerId;

    private Type type;

    /**
     * Details has no declared type, so a reader must know which runtime class goes with each Type
     * before casting it.
     */
    private Object details;

    public Object getDetails() {
        return details;
    }

    public void setDetails(Object details) {
        this.details = details;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getRadioId() {
        return radioId;
    }

    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
