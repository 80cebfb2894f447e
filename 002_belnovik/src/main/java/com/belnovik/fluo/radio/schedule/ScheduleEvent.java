/*
 * Pairs a schedule element with one of five phases, and Type.getDelayFor turns that phase into
 * milliseconds to wait from now. PRE_START and POST_END sit ten minutes before the start and after
 * the end, and START and END fall on them.
 */
package com.belnovik.fluo.radio.schedule;

public class ScheduleEvent {

    public enum Type {

        PRE_START,
        START,
        PRE_END,
        END,
        POST_END;

        /**
         * The result is negative once the moment has passed. The element's start and end must be
         * set.
         */
        public static long getDelayFor(ScheduleEvent event) {
            long now = System.currentTimeMillis();
            switch (event.getType()) {
                case PRE_START:
                    return event.getElementStartTime() - TEN_MINUTES - now;
                case START:
                    return event.getElementStartTime() - now;
                case PRE_END:
                    long duration = event.getElementEndTime() - event.getElementStartTime();
                    // Example: a 5-minute element is 300000 ms, below 600000, so the offset is
                    // 299000 and PRE_END fires 1 s after the start. An element of 1 s or less gets
                    // an offset of 0 or below, so PRE_END falls at or after the end.
                    long preEndOffset = duration < TEN_MINUTES ? (duration - 1000) : TEN_MINUTES;
                    return event.getElementEndTime() - preEndOffset - now;
                case END:
                    return event.getElementEndTime() - now;
                case POST_END:
                    return event.getElementEndTime() + TEN_MINUTES - now;
                default:
                    throw new RuntimeException("Cannot handle unknown event type.");
            }
        }
    }

    /**
     * 600000 ms.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000;

    private final ScheduleElement scheduleElement;

    private final Type type;

    public ScheduleEvent(ScheduleElement scheduleElement, Type type) {
        this.scheduleElement = scheduleElement;
        this.type = type;
    }

    public ScheduleElement getElement() {
        return scheduleElement;
    }

    public long getElementStartTime() {
        return scheduleElement.getStart().getTime();
    }

    public long getElementEndTime() {
        return scheduleElement.getEnd().getTime();
    }

    public Type getType() {
        return type;
    }
}
