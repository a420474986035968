package com.sellalix.deseo.syslog;

import com.sellalix.deseo.internal.syslog.SyslogHeaderFields;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code SyslogMessage} is the class representing a message to be sent through a {@link Syslog}
 * object's logging operations.
 * <p>
 * The consumption of messages stored in {@code SyslogMessage} objects is performed in a
 * <i>copy-by-value</i> fashion, meaning that the underlying byte array is consumed from the very
 * beginning, and that any further changes on that array will not be considered productive
 * by any syslexlibrary internal components.
 * <p>
 * The {@code SyslogMessage} class can be extended for custom implementations of syslog
 * hierarchies and fields.
 * <p>
 * {@code SyslogMessage} objects are meant to be defined by the user and sent to a {@link Syslog}
 * object for {@code log} or {@code logQuick} operations. For performance purposes, {@code SyslogMessage}
 * does not store any kind of state regarding previous uses, meaning that any {@code configuration}
 * field that's intended to be reused will have to be defined between uses (e.g. using the
 * complete set of {@code withXXX} methods).
 */
public class SyslogMessage {

    /**
     * Shared prefix for the IllegalArgumentException messages thrown by the argument checks.
     */
    private static final String TRIED_TO_CONFIGURE = "Tried to configure a SyslogMessage object with";
    private static final String MESSAGE = "message";

    /**
     * Custom {@code SyslogHeaderFields} object individually configurable for each created message.
     */
    @Nonnull
    private final SyslogHeaderFields customSyslogHeaderFields;
    /**
     * May be the caller's own array, which is held by reference by the byte[] constructor and
     * setter.
     */
    @Nonnull
    private byte[] buffer;
    /**
     * offset and size select the message bytes within buffer. Every path that sets them keeps
     * offset >= 0, size >= 0 and offset + size <= buffer.length.
     */
    private int offset;
    private int size;

    /**
     * Creates a new {@code SyslogMessage} object using the specified {@code String} value,
     * using UTF-8 encoding and with no default SyslogHeaderFields configuration.
     * Default encoding is made to prevent codification errors in {@code String} to {@code byte[]} conversions.
     * The specified {@code String} has its bytes copied into a newly allocated byte array.
     *
     * @param   message The {@code message} field for the {@link SyslogStruct} of
     * {@code log} operations, which will be copied to the underlying buffer automatically.
     */
    public SyslogMessage(String message) {
        checkObjectIsNotnull(message, MESSAGE);
        // size is the UTF-8 byte count, not the character count: "é" gives 2 bytes.
        this.buffer = message.getBytes(StandardCharsets.UTF_8);
        this.offset = 0;
        this.size = buffer.length;
        this.customSyslogHeaderFields = new SyslogHeaderFields();
    }

    /**
     * Creates a new {@code SyslogMessage} object using the specified byte array,
     * and with no default SyslogHeaderFields configuration.
     * Message's underlying buffer will reference instead of copying the specified byte array.
     *
     * @param   message message bytes to use as the log's {@code message} field.
     */
    public SyslogMessage(byte[] message) {
        checkObjectIsNotnull(message, MESSAGE);
        // Later writes by the caller to this array change the message content.
        this.buffer = message;
        this.offset = 0;
        this.size = buffer.length;
        this.customSyslogHeaderFields = new SyslogHeaderFields();
    }

    /**
     * Creates a new {@code SyslogMessage} object referencing a range of the specified byte array,
     * and with no default SyslogHeaderFields configuration.
     *
     * @param   message message bytes to use as the log's {@code message} field.
     * @param   offset start index in the specified byte array where the log message starts.
     * @param   size size of the log message.
     */
    public SyslogMessage(byte[] message, int offset, int size) {
        checkObjectIsNotnull(message, MESSAGE);
        // The range is validated before any field is assigned.
        checkIndexOutOfBounds(offset, size, message.length);
        this.buffer = message;
        this.offset = offset;
        this.size = size;
        this.customSyslogHeaderFields = new SyslogHeaderFields();
    }

    /**
     * Creates a new {@code SyslogMessage} object copying the contents and the custom
     * SyslogHeaderFields of a previous {@code SyslogMessage}.
     *
     * @param   message the {@code SyslogMessage} object whose contents and header fields will be copied.
     */
    public SyslogMessage(SyslogMessage message){
        checkObjectIsNotnull(message, MESSAGE);
        // Copies only the selected range, so the new message owns a compact buffer starting at 0.
        // For example, offset 4 and size 3 of a 10-byte array give a 3-byte buffer.
        buffer = Arrays.copyOfRange(message.buffer, message.offset, message.offset + message.size);
        offset = 0;
        size = message.size;
        // A separate header-fields object built from the source's, so later withXXX calls on the
        // new message do not touch the source's object.
        customSyslogHeaderFields = new SyslogHeaderFields(message.customSyslogHeaderFields);
    }

    /**
     * Returns the custom {@link SyslogFacility} configured for logging this message.
     *
     * @return message's custom {@link SyslogFacility}, or null if no default facility value is defined.
     */
    @Nullable
    public SyslogFacility facility() {
        return customSyslogHeaderFields.facilityOrValue(null);
    }

    /**
     * Sets {@code facility} as a custom {@link SyslogFacility} for logging this message.
     * If {@code null} is specified as the {@link SyslogFacility}, a custom {@link SyslogFacility} will not
     * be configured.
     *
     * @param facility message's custom {@link SyslogFacility}.
     * @return this object with the configured custom {@link SyslogFacility} field.
     */
    public SyslogMessage withFacility(@Nullable SyslogFacility facility){
        customSyslogHeaderFields.setFacility(facility);
        return this;
    }

    /**
     * Returns the custom {@link SyslogSeverity} configured for logging this message.
     *
     * @return message's custom {@link SyslogSeverity}, or null if no default value is defined.
     */
    @Nullable
    public SyslogSeverity severity(){
        return customSyslogHeaderFields.severityOrValue(null);
    }

    /**
     * Sets {@code severity} as a custom {@link SyslogSeverity} for logging this message.
     * If {@code null} is specified as the {@link SyslogSeverity}, a custom {@link SyslogSeverity} will not
     * be configured.
     *
     * @param severity the custom {@link SyslogSeverity} for logging this message.
     * @return this object with the configured custom {@link SyslogSeverity} field.
     */
    public SyslogMessage withSeverity(@Nullable SyslogSeverity severity){
        customSyslogHeaderFields.setSeverity(severity);
        return this;
    }

    /**
     * Returns the custom {@code hostName} configured for logging this message.
     *
     * @return message's custom {@code hostName}, or null if no default value is defined.
     */
    @Nullable
    public String hostname(){
        return customSyslogHeaderFields.hostNameOrValue(null);
    }

    /**
     * Sets {@code hostName} as a custom {@link String} for logging
     * this message's {@code message} field.
     * If {@code null} is specified as the host name, a custom {@code hostName} will not
     * be configured.
     *
     * @param hostName the custom {@code hostName} for logging this message.
     * @return this object with the configured {@code hostName} field.
     */
    public SyslogMessage withHostname(@Nullable String hostName){
        customSyslogHeaderFields.setHostName(hostName);
        return this;
    }

    /**
     * Returns the custom {@code tag} configured for logging this message.
     *
     * @return message's custom {@code tag}, or null if no default value is defined.
     */
    @Nullable
    public String tag(){
        return customSyslogHeaderFields.tagOrValue(null);
    }

    /**
     * Sets {@code tag} as a custom {@link String} for logging this
     * message's {@code message} field.
     * If {@code null} is specified as the tag, a custom {@code tag} will not
     * be configured.
     *
     * @param tag : the custom {@code tag} for logging this message.
     * @return this object with the configured {@code message} field.
     */
    public SyslogMessage withTag(@Nullable String tag){
        customSyslogHeaderFields.setTag(tag);
        return this;
    }

    /**
     * Returns the custom {@code eventDate} configured for logging this message.
     *
     * @return message's event date, or null if no default value is defined.
     */
    @Nullable
    public Long eventDate(){
        return customSyslogHeaderFields.eventDateOrValue(null);
    }

    /**
     * Configures a new {@code eventDate} according to the specified {@code millisFromEpoch}.
     * If {@code null} is specified as {@code millisFromEpoch}, then {@code eventDate()} will
     * be referenced using the {@code parsedOn} parameter.
     *
     * @param   millisFromEpoch {@link Long} tstamp in epoch milliseconds to be used as additional
     *          user's reference to the contents of the {@code SyslogMessage}.
     * @return  this {@code SyslogMessage} object.
     */
    public SyslogMessage withEventdate(@Nullable Long millisFromEpoch){
        customSyslogHeaderFields.setEventDate(millisFromEpoch);
        return this;
    }

    /**
     * Returns the custom {@code processId} configured for logging this message.
     *
     * @return message's process Id, or null if no default value is defined.
     */
    @Nullable
    public String processId(){
        return customSyslogHeaderFields.processIdOrValue(null);
    }

    /**
     * Configures a new {@code processId} according to the specified {@code processId}.
     * If {@code null} is specified as {@code processId}, then {@code processId()}
     * will be set to {@code null}.
     *
     * @param   processId {@link String} pId to be used as additional
     *          user's reference to the contents of the {@code SyslogMessage}.
     * @return  this {@code SyslogMessage} object.
     */
    public SyslogMessage withProcessId(@Nullable String processId){
        customSyslogHeaderFields.setProcessId(processId);
        return this;
    }

    /**
     * Returns the custom {@code messageId} configured for logging this message.
     *
     * @return message's message Id, or null if no default value is defined.
     */
    @Nullable
    public String messageId(){
        return customSyslogHeaderFields.messageIdOrValue(null);
    }

    /**
     * Configures a new {@code messageId} according to the specified {@code messageId}.
     * If {@code null} is specified as {@code messageId}, then {@code messageId()}
     * will be set to {@code null}.
     *
     * @param   messageId {@link String} tId to be used as additional
     *          user's reference to the contents of the {@code SyslogMessage}.
     * @return  this {@code SyslogMessage} object.
     */
    public SyslogMessage withMessageId(@Nullable String messageId){
        customSyslogHeaderFields.setMessageId(messageId);
        return this;
    }

    /**
     * Returns the custom {@code structuredData} configured for logging this message.
     *
     * @return message's structured data, or null if no default value is defined.
     */
    @Nullable
    public String structuredData(){
        return customSyslogHeaderFields.structuredDataOrValue(null);
    }

    /**
     * Configures a new {@code structuredData} according to the specified {@code structuredData}.
     * Although properly serializing into JSON is not needed, we recommend to remove
     * any nested repeated keys or <i>json arrays</i>.
     * If {@code null} is specified as {@code structuredData}, then no {@code structuredData()}
     * will be set.
     *
     * @param   structuredData {@link String} to be used to configure additional
     *          user's reference to the contents of the {@code SyslogMessage}.
     * @return  this {@code SyslogMessage} object.
     */
    public SyslogMessage withStructuredData(@Nullable String structuredData){
        customSyslogHeaderFields.setStructuredData(structuredData);
        return this;
    }

    /**
     * Replaces the {@code message} field of this message, initially specified at creation.
     * <p>
     * The specified {@code String} will have its bytes copied into a newly allocated byte array.
     *
     * @param   message to be used for {@code log} and {@code logQuick} operations.
     * @return  this {@code SyslogMessage} object.
     */
    public SyslogMessage withMessage(String message){
        checkObjectIsNotnull(message, "message string");
        // Only the content is replaced; custom header fields set earlier stay in effect until
        // resetCustomSyslogHeaderFields is called.
        this.buffer = message.getBytes(StandardCharsets.UTF_8);
        this.offset = 0;
        this.size = buffer.length;
        return this;
    }

    /**
     * Sets a byte array containing the message log by reference.
     *
     * @param   message to be used for {@code log} and {@code logQuick} operations.
     */
    public SyslogMessage withMessage(byte[] message){
        checkObjectIsNotnull(message, MESSAGE);
        this.buffer = message;
        this.offset = 0;
        this.size = buffer.length;
        return this;
    }

    /**
     * Sets a byte array buffer and offset and size values for the message to be logged.
     *
     * @param   message to be used for {@code log} and {@code logQuick} operations.
     */
    public SyslogMessage withMessage(byte[] message, int offset, int size) {
        checkObjectIsNotnull(message, MESSAGE);
        // Checked before assignment, so a rejected range leaves the previous buffer, offset and
        // size unchanged.
        checkIndexOutOfBounds(offset, size, message.length);
        this.buffer = message;
        this.offset = offset;
        this.size = size;
        return this;
    }

    /**
     * Determines if this {@code SyslogMessage}'s log uses custom {@link SyslogHeaderFields} settings.
     *
     * @return true if at least one field has value, false otherwise.
     */
    public boolean hasCustomSyslogHeaderFields() {
        return customSyslogHeaderFields.hasValues();
    }

    /**
     * Resets this {@code SyslogMessage}'s log's custom {@link SyslogHeaderFields} settings.
     */
    public void resetCustomSyslogHeaderFields() {
        customSyslogHeaderFields.resetValues();
    }

    /**
     * Returns the underlying buffer of this {@code SyslogMessage}.
     * @return the message buffer
     */
    public byte[] contents() {
        // Returns the whole array, not just the message range; readers must apply offset() and
        // size().
        return buffer;
    }

    /**
     * Gets the offset start index in the underlying byte array where the log message starts.
     * @return the offset index in the underlying byte buffer.
     */
    public int offset() {
        return offset;
    }

    /**
     * Returns the size of message's underlying buffer.
     *
     * @return message size in bytes.
     */
    public int size() {
        return size;
    }

    /**
     * Whether this {@code SyslogMessage} is equal to another,
     * meaning that they -and more specifically, their underlying String contents- are <i>identical</i>.
     *
     * @param other Another {@code SyslogMessage}
     *
     * @return true if the specified {@code SyslogMessage} is identical to this one, false otherwise
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof SyslogMessage asSM) {
            // Compares only the selected ranges, so buffers and offsets may differ. For example,
            // "abc" at offset 0 equals "xabc" at offset 1 with size 3. Header fields must also be
            // equal.
            return Arrays.equals(buffer,     offset,     offset     + size,
                                 asSM.buffer,asSM.offset,asSM.offset + asSM.size)
                   && customSyslogHeaderFields.equals(asSM.customSyslogHeaderFields);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the selected range, consistent with equals.
        int result = 1;
        for (int i = offset; i < offset + size; i++) {
            result = 31 * result + buffer[i];
        }
        return result;
    }

    private void checkObjectIsNotnull(Object object, String objectName){
        if (object == null) {
            // Null arguments are reported as IllegalArgumentException rather than
            // NullPointerException.
            throw new IllegalArgumentException(TRIED_TO_CONFIGURE + " a null " + objectName + ".");
        }
    }

    //Not a bulletproof validation but at least we can detect out of bound values
    private void checkIndexOutOfBounds(int off, int len, int arrLen) {
        // An empty range is accepted, even at off == arrLen. With arrLen 10, off 8 and len 2 pass,
        // while off 8 and len 3 are rejected.
        if(off < 0 || len < 0 || off + len > arrLen) {
            throw new IllegalArgumentException(TRIED_TO_CONFIGURE + " incorrect byte array offset or length values.");
        }
    }
}
