/*
 * Immutable value pairing an event type with a timestamp; two records are equal only when both
 * fields match.
 */
package app.binder;

import text.Strings;

public final class EventRecord {
    public final int eventType;
    public final long eventTimestamp;

    public EventRecord(int eventType, long eventTimestamp) {
        this.eventType = eventType;
        this.eventTimestamp = eventTimestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof EventRecord) {
            EventRecord eventRecord = (EventRecord) obj;
            if (eventType == eventRecord.eventType && eventTimestamp == eventRecord.eventTimestamp) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long timestamp = eventTimestamp;
        // Mixes the type with the multiplier 1000003, then XORs in both 32-bit halves of the
        // timestamp, so its high bits also affect the hash.
        int hashCode = ((eventType ^ 1000003) * 1000003) ^ ((int) (timestamp >>> 32));
        return hashCode ^ ((int) timestamp);
    }

    @Override
    public final String toString() {
        // Produces the form EventRecord{eventType=…, eventTimestamp=…}.
        return Strings.StringFormat.appendAndBuild(new StringBuilder("EventRecord{eventType=").append(eventType).append(", eventTimestamp="),
                eventTimestamp, "}");
    }
}
