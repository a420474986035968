package com.sellalix.deseo.internal.stages.format.formatter;

import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import javax.annotation.Nullable;

/** This interface has functions to format and de-format messages from different syslog formats. */
public interface SyslogFormatter {

    /**
     * Calculate the header for a syslog message to be written, using the given parameters.
     *
     * @param severity the syslog severity.
     * @param facility the syslog facility.
     * @param tag the tag of the syslog message.
     * @param hostName the hostname.
     * @param eventDate the event date.
     * @param processId the process identifier (optional for some formats).
     * @param messageId the message identifier (optional for some formats).
     * @param structuredData the structured data (optional for some formats).
     *
     * @return a byte slice with the header as bytes.
     */
    byte[] headerWith(SyslogSeverity severity, SyslogFacility facility, String tag, String hostName,
                      long eventDate, String processId, String messageId, String structuredData);

    /**
     * Deformats the contents of the given syslog message from this format.
     * <p>
     * This works in an intrusive mode, meaning that the given message may be modified with the
     * header fields parsed from its contents.
     *
     * @param message the message to be deformatted.
     *
     * @return the resulting {@link SyslogMessage}.
     */
    SyslogMessage deprocess(SyslogMessage message);

    /**
     * Re-calculates and replaces given syslog fields on a formatted message.
     * <p>
     * Only the header of the message is parsed, and the given fields are replaced in it, which is
     * faster than re-formatting the full message.
     *
     * @param bytes the message to be replaced as a byte array.
     * @param off the offset to be taken into account for the message.
     * @param len the message length.
     * @param severity the new severity or {@code null} if no change is needed.
     * @param facility the new facility or {@code null} if no change is needed.
     * @param tag the new syslog tag or {@code null} if no change is needed.
     * @param hostName the new syslog hostname or {@code null} if no change is needed.
     * @param eventDate the new syslog event date or {@code null} if no change is needed.
     * @param processId the new syslog process identifier or {@code null} if no change is needed.
     * @param messageId the new syslog message identifier or {@code null} if no change is needed.
     * @param structuredData the new syslog structured data or {@code null} if no change is needed.
     * @param messageBodyBegin an array of at least one int where the index where message's body begins
     *                         will be placed.
     *
     * @return the new header as a byte-array, or {@code null} if header could not be replaced because
     * the message contents were malformed.
     */
    @Nullable
    byte[] headerWithReplacedFields(byte[] bytes, int off, int len, @Nullable SyslogSeverity severity,
                                    @Nullable SyslogFacility facility, @Nullable String tag,
                                    @Nullable String hostName, @Nullable Long eventDate,
                                    @Nullable String processId, @Nullable String messageId,
                                    @Nullable String structuredData, int[] messageBodyBegin);

}
