/*
 * Holds optional overrides for the eight syslog header fields, plus a bitmask that records which
 * of them were set. Setters ignore null, so a null argument leaves both the value and its bit
 * untouched. Each *OrValue getter returns the stored value only when its bit is set, and otherwise
 * returns the caller's fallback. resetValues clears only the bits, so after a reset every getter
 * falls back until a setter runs again.
 */
package com.sellalix.deseo.internal.syslog;

import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.util.Objects;

import javax.annotation.Nullable;

public class SyslogHeaderFields {

    /**
     * Each mask is a distinct single bit in modifiedFields, so all eight fields fit in the low
     * byte and can be tested independently.
     */
    private static final short FACILITY_MASK =          0b00000001;
    private static final short SEVERITY_MASK =          0b00000010;
    private static final short TAG_MASK =               0b00000100;
    private static final short HOSTNAME_MASK =          0b00001000;
    private static final short EVENTDATE_MASK =         0b00010000;
    private static final short PROCESS_ID_MASK =        0b00100000;
    private static final short MESSAGE_ID_MASK =        0b01000000;
    private static final short STRUCTURED_DATA_MASK =   (short) 0b10000000;

    @Nullable private SyslogFacility    facility;
    @Nullable private SyslogSeverity    severity;
    @Nullable private String            tag;
    @Nullable private String            hostName;
    @Nullable private Long              eventDate;
    @Nullable private String            processId;
    @Nullable private String            messageId;
    @Nullable private String            structuredData;

    /**
     * Bits of the fields assigned a non-null value since construction or the last resetValues;
     * zero means no override is active.
     */
    private short modifiedFields;

    public SyslogHeaderFields() {
        facility = null;
        severity = null;
        tag = null;
        hostName = null;
        eventDate = null;
        processId = null;
        messageId = null;
        structuredData = null;
        modifiedFields = 0;
    }

    /**
     * Copies the references and the mask, so the copy reports the same active overrides; later
     * setter calls on either instance do not affect the other.
     */
    public SyslogHeaderFields(final SyslogHeaderFields other) {
        facility = other.facility;
        severity = other.severity;
        tag = other.tag;
        hostName = other.hostName;
        eventDate = other.eventDate;
        processId = other.processId;
        messageId = other.messageId;
        structuredData = other.structuredData;
        modifiedFields = other.modifiedFields;
    }

    /**
     * Sets only five fields: processId, messageId and structuredData keep their current values and
     * bits. Because each setter skips null, this merges into the existing state rather than
     * replacing it.
     */
    public void setValues(
            final @Nullable SyslogSeverity severity,
            final @Nullable SyslogFacility facility,
            final @Nullable String tag,
            final @Nullable String hostName,
            final @Nullable Long eventDate
    ) {
        setSeverity(severity);
        setFacility(facility);
        setTag(tag);
        setHostName(hostName);
        setEventDate(eventDate);
    }

    public void setValues(
            final @Nullable SyslogSeverity severity,
            final @Nullable SyslogFacility facility,
            final @Nullable String tag,
            final @Nullable String hostName,
            final @Nullable Long eventDate,
            final @Nullable String processId,
            final @Nullable String messageId,
            final @Nullable String structuredData
    ) {
        setSeverity(severity);
        setFacility(facility);
        setTag(tag);
        setHostName(hostName);
        setEventDate(eventDate);
        setProcessId(processId);
        setMessageId(messageId);
        setStructuredData(structuredData);
    }

    /**
     * A null argument means "no override" here. A field that has been set cannot be unset
     * individually; only resetValues clears bits, and it clears all of them.
     */
    public void setSeverity(final @Nullable SyslogSeverity severity) {
        if (severity != null) {
            this.severity = severity;
            this.modifiedFields |= SEVERITY_MASK;
        }
    }

    public void setFacility(final @Nullable SyslogFacility facility) {
        if (facility != null) {
            this.facility = facility;
            this.modifiedFields |= FACILITY_MASK;
        }
    }

    public void setTag(final @Nullable String tag) {
        if (tag != null) {
            this.tag = tag;
            this.modifiedFields |= TAG_MASK;
        }
    }

    public void setHostName(final @Nullable String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
            this.modifiedFields |= HOSTNAME_MASK;
        }
    }

    public void setEventDate(final @Nullable Long eventDate) {
        if (eventDate != null) {
            this.eventDate = eventDate;
            this.modifiedFields |= EVENTDATE_MASK;
        }
    }

    public void setProcessId(final @Nullable String processId) {
        if (processId != null) {
            this.processId = processId;
            this.modifiedFields |= PROCESS_ID_MASK;
        }
    }

    public void setMessageId(final @Nullable String messageId) {
        if (messageId != null) {
            this.messageId = messageId;
            this.modifiedFields |= MESSAGE_ID_MASK;
        }
    }

    public void setStructuredData(final @Nullable String structuredData) {
        if (structuredData != null) {
            this.structuredData = structuredData;
            this.modifiedFields |= STRUCTURED_DATA_MASK;
        }
    }

    /**
     * Stale values stay in the fields and still take part in equals and hashCode, so two instances
     * that both have an empty mask can still compare unequal.
     */
    public void resetValues() {
        this.modifiedFields = 0;
    }

    /**
     * True once at least one setter has received a non-null value since construction or the last
     * reset.
     */
    public boolean hasValues() {
        return this.modifiedFields != 0;
    }

    /**
     * Example: after setFacility(A), facilityOrValue(B) returns A, and after resetValues it
     * returns B. A null fallback is returned as is.
     */
    public SyslogFacility facilityOrValue(final @Nullable SyslogFacility value) {
        return (this.modifiedFields & FACILITY_MASK) == FACILITY_MASK
                ? this.facility
                : value;
    }

    public SyslogSeverity severityOrValue(final @Nullable SyslogSeverity value) {
        return (this.modifiedFields & SEVERITY_MASK) == SEVERITY_MASK
                ? this.severity
                : value;
    }

    public String tagOrValue(final @Nullable String value) {
        return (this.modifiedFields & TAG_MASK) == TAG_MASK
                ? this.tag
                : value;
    }

    public String hostNameOrValue(final @Nullable String value) {
        return (this.modifiedFields & HOSTNAME_MASK) == HOSTNAME_MASK
                ? this.hostName
                : value;
    }

    public Long eventDateOrValue(final @SuppressWarnings("TypeMayBeWeakened") @Nullable Long value) {
        return (this.modifiedFields & EVENTDATE_MASK) == EVENTDATE_MASK
                ? this.eventDate
                : value;
    }

    public String processIdOrValue(final @Nullable String value) {
        return (this.modifiedFields & PROCESS_ID_MASK) == PROCESS_ID_MASK
                ? this.processId
                : value;
    }

    public String messageIdOrValue(final @Nullable String value) {
        return (this.modifiedFields & MESSAGE_ID_MASK) == MESSAGE_ID_MASK
                ? this.messageId
                : value;
    }

    public String structuredDataOrValue(final @Nullable String value) {
        return (this.modifiedFields & STRUCTURED_DATA_MASK) == STRUCTURED_DATA_MASK
                ? this.structuredData
                : value;
    }

    /**
     * Compares every stored value, including stale ones, together with the mask.
     */
    @Override
    public boolean equals(final Object other) {
        if (other instanceof SyslogHeaderFields) {
            final SyslogHeaderFields asSHF = (SyslogHeaderFields) other;
            return Objects.equals(facility, asSHF.facility)
                    && Objects.equals(severity, asSHF.severity)
                    && Objects.equals(tag, asSHF.tag)
                    && Objects.equals(hostName, asSHF.hostName)
                    && Objects.equals(eventDate, asSHF.eventDate)
                    && Objects.equals(processId, asSHF.processId)
                    && Objects.equals(messageId, asSHF.messageId)
                    && Objects.equals(structuredData, asSHF.structuredData)
                    && Objects.equals(modifiedFields, asSHF.modifiedFields)
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine components that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(facility, severity, tag, hostName, eventDate, processId, messageId,
                structuredData, modifiedFields);
    }

}
