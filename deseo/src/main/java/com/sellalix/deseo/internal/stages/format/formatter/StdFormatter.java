package com.sellalix.deseo.internal.stages.format.formatter;

import com.sellalix.deseo.internal.syslog.SyslogPriority;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Formats according to the <pre>RFC 5424</pre> Syslog specification. */
public class StdFormatter implements SyslogFormatter {

    /**
     * Written after the priority; the parsing pattern accepts zero to two digits there.
     */
    private static final String STD_SYSLOG_VERSION = "1";

    /** Characters to be used for SP. */
    private static final String SP = " ";

    /** Characters to be used for the end of priority/version fields. */
    private static final String PRIORITY_END = ">" + STD_SYSLOG_VERSION + SP;

    /** To be used when the corresponding Std field has no value. */
    private static final String NIL_VALUE = "-";

    /** To be used as ZoneId when formatting dates. */
    private static final ZoneId UTC = ZoneId.of("Z");

    /** DateTimeFormatter for STD syslog as defined in <pre>RFC 5424</pre>. */
    private static final DateTimeFormatter STD_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .withZone(UTC);

    /**
     * Regular expression used to parse a STD Syslog header from a message.
     * <p>
     * The regular expression captures the following groups:
     * <ol>
     * <li>The Priority part of the syslog header;</li>
     * <li>The Date;</li>
     * <li>The hostname;</li>
     * <li>the tag;</li>
     * <li>the process identifier;</li>
     * <li>the message identifier;</li>
     * <li>and finally the structured data.</li>
     * </ol>
     */
    protected static final Pattern STD_HEADER_REGEX = Pattern.compile(
            "^<(\\d{1,3})>\\d{0,2} (.+?:[^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ((?:\\[(?:[^\"\\]]|\"(?:[^\"\\\\]|\\\\.)*\")*])+|-) ");

    private final SyslogSeverity defaultSeverity;
    private final SyslogFacility defaultFacility;
    private final String defaultTag;
    private final String defaultHostName;
    private final long defaultEventDate;
    private final String defaultProcessId;
    private final String defaultMessageId;
    private final String defaultStructuredData;

    /**
     * Both are reset at the start of every call and shared between calls, so concurrent use of one
     * instance is not supported.
     */
    private final StringBuilder stringBuilder;
    private final Matcher matcher;

    public StdFormatter(SyslogSeverity defaultSeverity, SyslogFacility defaultFacility, String defaultTag,
                        String defaultHostName, long defaultEventDate,
                        String defaultProcessId, String defaultMessageId, String defaultStructuredData) {
        this.defaultSeverity = defaultSeverity;
        this.defaultFacility = defaultFacility;
        this.defaultTag = defaultTag;
        this.defaultHostName = defaultHostName;
        this.defaultEventDate = defaultEventDate;
        this.defaultProcessId = defaultProcessId;
        this.defaultMessageId = defaultMessageId;
        this.defaultStructuredData = defaultStructuredData;

        this.stringBuilder = new StringBuilder();
        this.matcher = STD_HEADER_REGEX.matcher("");
    }

    @Override
    public byte[] headerWith(SyslogSeverity severity, SyslogFacility facility, String tag, String hostName,
                             long eventDate, String processId, String messageId, String structuredData) {
        // Negative means now. For 0 the date is written as "1970-01-01T00:00:00.000Z"; in UTC the
        // offset always prints as Z.
        Instant ed = Instant.ofEpochMilli(eventDate >= 0 ? eventDate : System.currentTimeMillis());

        stringBuilder.setLength(0);

        // Fields are separated by one space and an empty value becomes "-". All string arguments
        // must be non-null, since isEmpty is called on each.
        return stringBuilder
                .append('<').append(SyslogPriority.calculateFrom(facility, severity)).append(PRIORITY_END)
                .append(STD_DATE_FORMATTER.format(ed))
                .append(SP).append(hostName.isEmpty() ? NIL_VALUE : hostName)
                .append(SP).append(tag.isEmpty() ? NIL_VALUE : tag)
                .append(SP).append(processId.isEmpty() ? NIL_VALUE : processId)
                .append(SP).append(messageId.isEmpty() ? NIL_VALUE : messageId)
                .append(SP).append(structuredData.isEmpty() ? NIL_VALUE : structuredData)
                .append(SP)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the header fields and sets on the {@code message} those that differ from the defaults
     * and are not the nil value, then strips the header from the message. The values are not
     * strictly validated.
     */
    @Override
    public SyslogMessage deprocess(SyslogMessage message) {
        matcher.reset(new String(message.contents(), message.offset(), message.size(), StandardCharsets.UTF_8));

        if (!matcher.find()) {
            throw new AssertionError("Bytes could not be parsed as a valid STD Syslog message");
        }

        // Only values that differ from the defaults are set on the message, so a header equal to
        // the stage configuration changes nothing.
        int priority = Integer.parseInt(matcher.group(1));
        SyslogSeverity severity = SyslogPriority.severity(priority);
        SyslogFacility facility = SyslogPriority.facility(priority);

        if (severity != defaultSeverity)
            message.withSeverity(severity);
        if (facility != defaultFacility)
            message.withFacility(facility);

        long millis = 0L; // an unparseable date fails below

        try {
            // Parsing requires the milliseconds and offset to be present in the date text.
            millis = STD_DATE_FORMATTER.parse(matcher.group(2), Instant::from).toEpochMilli();
        } catch (DateTimeParseException dtpe) {
            throw new AssertionError("Unexpected date time parse exception", dtpe);
        }

        if (millis != defaultEventDate)
            message.withEventdate(millis);

        String hostname = matcher.group(3);
        // A nil "-" is never set on the message, so the message keeps its existing value for that
        // field.
        if (!hostname.equals(defaultHostName) && !hostname.equals(NIL_VALUE))
            message.withHostname(hostname);

        String tag = matcher.group(4);
        if (!tag.equals(defaultTag) && !tag.equals(NIL_VALUE))
            message.withTag(tag);

        String processId = matcher.group(5);
        if (!processId.equals(defaultProcessId) && !processId.equals(NIL_VALUE))
            message.withProcessId(processId);

        String messageId = matcher.group(6);
        if (!messageId.equals(defaultMessageId) && !messageId.equals(NIL_VALUE))
            message.withMessageId(messageId);

        String structuredData = matcher.group(7);
        if (!structuredData.equals(defaultStructuredData) && !structuredData.equals(NIL_VALUE))
            message.withStructuredData(structuredData);

        // we need to remove the header from message
        int headerLength = matcher.group().getBytes(StandardCharsets.UTF_8).length;
        // The returned message covers only the body after the header.
        return message.withMessage(message.contents(),
                                   message.offset() + headerLength,
                                   message.size() - headerLength);
    }

    /**
     * Re-calculates and replaces given syslog fields on a STD-formatted message.
     *
     * <p>Behaves like {@link BsdFormatter#headerWithReplacedFields(byte[], int, int, SyslogSeverity,
     * SyslogFacility, String, String, Long, String, String, String, int[])} but applied to
     * STD Syslog messages; empty values are written as the nil value.</p>
     *
     * @param bytes the message to be replaced as a byte array.
     * @param off the offset to be taken into account for the message.
     * @param len the message length.
     * @param severity the new severity.
     * @param facility the new facility.
     * @param tag the new syslog tag.
     * @param hostName the new syslog hostname.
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
    @Override
    public byte[] headerWithReplacedFields(byte[] bytes, int off, int len, @Nullable SyslogSeverity severity,
                                           @Nullable SyslogFacility facility, @Nullable String tag,
                                           @Nullable String hostName, @Nullable Long eventDate,
                                           @Nullable String processId, @Nullable String messageId,
                                           @Nullable String structuredData, int[] messageBodyBegin) {
        assert messageBodyBegin.length > 0;

        matcher.reset(new String(bytes, off, len, StandardCharsets.UTF_8));

        // Malformed input yields null, and the body-start slot is left untouched.
        if (!matcher.find()) {
            return null;
        }

        stringBuilder.setLength(0);
        stringBuilder.append('<');

        // Both given rebuilds the priority. Neither given copies the original digits. One given
        // takes the other part from the parsed priority.
        if (severity != null && facility != null)
            stringBuilder.append(SyslogPriority.calculateFrom(facility, severity));
        else if (severity == null && facility == null)
            stringBuilder.append(matcher.group(1));
        else {
            int priority = Integer.parseInt(matcher.group(1));
            stringBuilder.append(SyslogPriority.calculateFrom(facility == null ? SyslogPriority.facility(priority) : facility,
                                               severity == null ? SyslogPriority.severity(priority) : severity));
        }

        // The version is always rewritten as 1, whatever the source message had.
        stringBuilder.append(PRIORITY_END);

        // A null date keeps the original text; a negative one means now.
        if (eventDate != null) {
            Instant ed = Instant.ofEpochMilli(eventDate >= 0 ? eventDate : System.currentTimeMillis());
            stringBuilder.append(STD_DATE_FORMATTER.format(ed));
        } else {
            stringBuilder.append(matcher.group(2));
        }

        // For each field, null keeps the parsed text and an empty string becomes "-". Example:
        // hostName "" with a null tag gives "- " followed by the original tag.
        stringBuilder.append(SP).append(hostName != null ? hostName.isEmpty() ? NIL_VALUE : hostName : matcher.group(3));
        stringBuilder.append(SP).append(tag != null ? tag.isEmpty() ? NIL_VALUE : tag : matcher.group(4));
        stringBuilder.append(SP).append(processId != null ? processId.isEmpty() ? NIL_VALUE : processId : matcher.group(5));
        stringBuilder.append(SP).append(messageId != null ? messageId.isEmpty() ? NIL_VALUE : messageId : matcher.group(6));
        stringBuilder.append(SP).append(structuredData != null ? structuredData.isEmpty() ? NIL_VALUE : structuredData : matcher.group(7));
        stringBuilder.append(SP);

        // End of the matched header, counted in bytes from off.
        messageBodyBegin[0] = matcher.group().getBytes(StandardCharsets.UTF_8).length;

        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

}
