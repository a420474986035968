/*
 * Lists the Bsd stage's settings. Each entry pairs a user-facing name with the Bsd field it fills,
 * a default from FormatDefaults, and a validateValue that turns the raw string into the stored
 * value. Facility and severity must parse as their enum types, eventdate as a long and
 * extendeddate as a boolean, all through StageParameter's shared helpers.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

public enum BsdParameter implements StageParameter {

    FACILITY            ("facility",        "facility",         FormatDefaults.FORMAT_DEFAULT_FACILITY) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateEnumValue(Bsd.BSD_STAGE_NAME,
                    value,
                    SyslogFacility.class);
        }
    },
    SEVERITY            ("severity",        "severity",         FormatDefaults.FORMAT_DEFAULT_SEVERITY) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateEnumValue(Bsd.BSD_STAGE_NAME,
                    value,
                    SyslogSeverity.class);
        }
    },
    TAG                 ("tag",             "tag",              FormatDefaults.FORMAT_DEFAULT_TAG) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // Any tag is accepted as given, including an empty one, which is also the default.
            return value;
        }
    },
    HOSTNAME            ("hostname",        "hostname",         FormatDefaults.FORMAT_DEFAULT_HOSTNAME) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // Unlike tag, an empty hostname is rejected with an exception that carries the stage
            // name and the value.
            if(value.isEmpty()) {
                throw createIllegalArgumentException(Bsd.BSD_STAGE_NAME, value, null);
            }
            return value;
        }
    },
    EVENTDATE           ("eventdate",       "eventdate",        FormatDefaults.FORMAT_DEFAULT_EVENTDATE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // The text must parse as a long, such as "-1" or "42"; the result fills Bsd.eventdate.
            return validateLong(Bsd.BSD_STAGE_NAME, value);
        }
    },
    EXTENDED_DATE       ("extendeddate",    "extendedDate",     FormatDefaults.FORMAT_DEFAULT_EXTENDED_DATE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean(Bsd.BSD_STAGE_NAME, value);
        }
    }
    ;

    /**
     * Set once in the constructor and only read through data().
     */
    private StageParameterData data;

    BsdParameter(String userName, String stageField, Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return this.data;
    }
}
