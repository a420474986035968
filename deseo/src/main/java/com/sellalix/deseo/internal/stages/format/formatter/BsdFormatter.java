package com.sellalix.deseo.internal.stages.format.formatter;

import com.sellalix.deseo.internal.syslog.SyslogPriority;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Formats according the <pre>RFC 3164</pre> Syslog specification. */
public class BsdFormatter implements SyslogFormatter {

    /**
     * Both are reused and reset at the start of each call, so one instance must not be used by
     * several threads at once.
     */
    private final StringBuilder stringBuilder;
    private final Matcher matcher;

    private final DateTimeFormatter dateFormatter;

    private final SyslogSeverity defaultSeverity;
    private final SyslogFacility defaultFacility;
    private final String defaultTag;
    private final String defaultHostName;
    private final long defaultEventDate;

    /** Character to be used for SP. */
    private final static char SP = ' ';
    /** Characters to be used after the tag. */
    private final static String CONTENTS_BEGIN = ": ";

    /** Date time formatter for BSD syslog as defined in <pre>RFC 3164</pre>. */
    private final static DateTimeFormatter BSD_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("MMM ppd HH:mm:ss", Locale.US)
            .withZone(ZoneOffset.UTC);

    /** Date time formatter for BSD syslog adapted to use an extended form including the year. */
    private final static DateTimeFormatter BSD_EXTENDED_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("MMM ppd HH:mm:ss yyyy", Locale.US)
            .withZone(ZoneOffset.UTC);

    /**
     * Regular expression used to parse a BSD Syslog header from a message.
     * <p>
     * The regular expression captures the following groups:
     * <ol>
     *     <li>The Priority part of the syslog header;</li>
     *     <li>The Date;</li>
     *     <li>The hostname;</li>
     *     <li>and the tag.</li>
     * </ol>
     */
    private final static Pattern BSD_HEADER_REGEX = Pattern.compile(
            "^<(\\d{1,3})>(.+?) ([^ ]+) ([^ :]*): ");

    /**
     * Create a new instance of BsdFormat.
     *
     * @param defaultSeverity the default severity.
     * @param defaultFacility the default facility.
     * @param defaultTag the default tag.
     * @param defaultHostName the default hostname.
     * @param defaultEventDate the default event date.
     * @param forceExtendedDate force the use of an extended date that includes the year.
     */
    public BsdFormatter(SyslogSeverity defaultSeverity, SyslogFacility defaultFacility, String defaultTag,
                        String defaultHostName, long defaultEventDate, boolean forceExtendedDate) {
        this.defaultSeverity = defaultSeverity;
        this.defaultFacility = defaultFacility;
        this.defaultTag = defaultTag;
        this.defaultHostName = defaultHostName;
        this.defaultEventDate = defaultEventDate;
        this.stringBuilder = new StringBuilder();

        if (forceExtendedDate) {
            dateFormatter = BSD_EXTENDED_DATE_FORMATTER;
        } else {
            dateFormatter = BSD_DATE_FORMATTER;
        }

        matcher = BSD_HEADER_REGEX.matcher("");
    }

    /**
     * Builds "<PRI>DATE HOST TAG: " in UTC. Process ID, message ID and structured data have no
     * place in this format and are ignored.
     */
    @Override
    public byte[] headerWith(SyslogSeverity severity, SyslogFacility facility, String tag, String hostName,
                             long eventDate, String unused_processId, String unused_messageId,
                             String unused_structuredData) {
        // A negative date means now, and zero is the epoch. For 0 the plain formatter writes "Jan
        // 1 00:00:00", with the day padded by a space; the extended one appends " 1970".
        Instant ed = Instant.ofEpochMilli(eventDate >= 0 ? eventDate : System.currentTimeMillis());

        stringBuilder.setLength(0);

        return stringBuilder
                .append('<').append(SyslogPriority.calculateFrom(facility, severity)).append('>')
                .append(dateFormatter.format(ed))
                .append(SP).append(hostName)
                .append(SP).append(tag)
                .append(CONTENTS_BEGIN)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public SyslogMessage deprocess(SyslogMessage message) {
        matcher.reset(new String(message.contents(), message.offset(), message.size(), StandardCharsets.UTF_8));

        // Only a header at the very start matches, as the pattern is anchored with ^.
        if (!matcher.find()) {
            throw new AssertionError("Bytes could not be parsed as a valid BSD Syslog message");
        }

        int priority = Integer.parseInt(matcher.group(1));
        SyslogSeverity severity = SyslogPriority.severity(priority);
        SyslogFacility facility = SyslogPriority.facility(priority);

        // Only header values that differ from this formatter's defaults are set on the message.
        // Matching ones leave the message fields untouched.
        if (severity != defaultSeverity)
            message.withSeverity(severity);
        if (facility != defaultFacility)
            message.withFacility(facility);

        long millis = 0L; // an unparseable date fails below

        try {
            // The date is parsed with the form chosen at construction.
            millis = parseBsdDate(matcher.group(2)).toInstant().toEpochMilli();
        } catch (DateTimeParseException dtpe) {
            throw new AssertionError("Unexpected date time parse exception", dtpe);
        }

        if (millis != defaultEventDate)
            message.withEventdate(millis);

        String hostname = matcher.group(3);
        if (!hostname.equals(defaultHostName))
            message.withHostname(hostname);

        String tag = matcher.group(4);
        if (!tag.equals(defaultTag))
            message.withTag(tag);

        // we need to remove the header from message
        int headerLength = matcher.group().getBytes(StandardCharsets.UTF_8).length;
        // The returned message covers only the body after the matched header.
        return message.withMessage(message.contents(),
                                   message.offset() + headerLength,
                                   message.size() - headerLength);
    }

    /**
     * Re-calculates and replaces given syslog fields on a BSD-formatted message.
     *
     * <p>Behaves like {@link SyslogFormatter#headerWithReplacedFields(byte[], int, int, SyslogSeverity,
     * SyslogFacility, String, String, Long, String, String, String, int[])}, replacing each
     * given field.
     * The null fields stay the same as found in the source message.</p>
     *
     * @param bytes the message to be replaced as a byte array.
     * @param off the offset to be taken into account for the message.
     * @param len the message length.
     * @param severity the new severity.
     * @param facility the new facility.
     * @param tag the new syslog tag.
     * @param hostName the new syslog hostname.
     * @param eventDate the new syslog event date or {@code null} if no change is needed.
     * @param unused_processId this parameter will be ignored by BSD formatter.
     * @param unused_messageId this parameter will be ignored by BSD formatter.
     * @param unused_structuredData this parameter will be ignored by BSD formatter.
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
                                           @Nullable String unused_processId, @Nullable String unused_messageId,
                                           @Nullable String unused_structuredData, int[] messageBodyBegin) {
        // The caller provides the slot for the body start; it is written only when a header is
        // found.
        assert messageBodyBegin.length > 0;

        matcher.reset(new String(bytes, off, len, StandardCharsets.UTF_8));

        if (!matcher.find()) {
            // Malformed input yields null and leaves messageBodyBegin unchanged.
            return null;
        }

        stringBuilder.setLength(0);
        stringBuilder.append('<');

        // With both given, the priority is rebuilt. With neither, the original digits are copied
        // as written. With one, the missing part comes from the parsed priority.
        if (severity != null && facility != null)
            stringBuilder.append(SyslogPriority.calculateFrom(facility, severity));
        else if (severity == null && facility == null)
            stringBuilder.append(matcher.group(1));
        else {
            int priority = Integer.parseInt(matcher.group(1));
            stringBuilder.append(SyslogPriority.calculateFrom(facility == null ? SyslogPriority.facility(priority) : facility,
                                               severity == null ? SyslogPriority.severity(priority) : severity));
        }

        stringBuilder.append('>');

        // A null date keeps the original text; a negative one means now.
        if (eventDate != null) {
            Instant ed = Instant.ofEpochMilli(eventDate >= 0 ? eventDate : System.currentTimeMillis());
            stringBuilder.append(dateFormatter.format(ed));
        } else {
            stringBuilder.append(matcher.group(2));
        }

        // A null hostname or tag keeps the parsed value. Empty strings are written as they are,
        // unlike in the Std formatter.
        stringBuilder.append(SP).append(hostName != null ? hostName : matcher.group(3));
        stringBuilder.append(SP).append(tag != null ? tag : matcher.group(4));
        stringBuilder.append(CONTENTS_BEGIN);

        // End of the matched header, counted in bytes from off.
        messageBodyBegin[0] = matcher.group().getBytes(StandardCharsets.UTF_8).length;

        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the date found in the message.
     * <p>
     *   If the date has no year, the current year is assumed, unless the month and day are more
     *   than one day ahead of the current date, in which case the previous year is used.
     *
     * @param dateStr the date string as extracted from the Syslog message.
     *
     * @return the parsed date in UTC.
     */
    private ZonedDateTime parseBsdDate(String dateStr) {
        TemporalAccessor temporal = dateFormatter.parse(dateStr);
        ZonedDateTime result;

        // Extended dates carry a year and are taken as is; the plain form needs the year guessed.
        if (temporal.isSupported(ChronoField.YEAR)) {
            result = ZonedDateTime.from(temporal);
        } else {
            LocalDate now = LocalDate.now(ZoneOffset.UTC);
            int y = now.getYear();
            int m = temporal.get(ChronoField.MONTH_OF_YEAR);
            int d = temporal.get(ChronoField.DAY_OF_MONTH);

            // Month and day are packed as m*31+d to compare dates within a year. Example: today
            // Jan 5 gives 36, and a message dated Dec 31 gives 403, above 37, so it belongs to
            // last year. Jan 6 gives 37 and stays in this year.
            if ((m * 31 + d) > ((now.getMonthValue() * 31 + now.getDayOfMonth()) + 1))
                y -= 1;

            result = ZonedDateTime.of(
                    y,
                    m,
                    d,
                    temporal.get(ChronoField.HOUR_OF_DAY),
                    temporal.get(ChronoField.MINUTE_OF_HOUR),
                    temporal.get(ChronoField.SECOND_OF_MINUTE),
                    0,
                    ZoneOffset.UTC);
        }

        return result;
    }
}
