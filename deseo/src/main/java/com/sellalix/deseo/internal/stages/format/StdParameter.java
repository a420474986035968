package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.syslog.SyslogStructuredDataUtils;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import javax.annotation.Nonnull;

/**
 * Configuration parameters for the "Std" syslog format.
 * <p>
 * See the documentation of each parameter for an explanation.
 */
public enum StdParameter implements StageParameter {

    /** Default facility of the header. */
    FACILITY("facility", "facility", FormatDefaults.FORMAT_DEFAULT_FACILITY) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return validateEnumValue("Std", value, SyslogFacility.class);
        }
    },

    /** Default severity of the header. */
    SEVERITY("severity", "severity", FormatDefaults.FORMAT_DEFAULT_SEVERITY) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return validateEnumValue("Std", value, SyslogSeverity.class);
        }
    },

    /** Default tag of the header. */
    TAG("tag", "tag", "") {
        // Tag, hostname, process ID and message ID are taken unchecked; an empty value is written
        // as "-" in a Std header.
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return value;
        }
    },

    /** Default hostname of the header. */
    HOSTNAME("hostname", "hostname", FormatDefaults.FORMAT_DEFAULT_HOSTNAME) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return value;
        }
    },

    /** Default event date of the header; negative means the current time. */
    EVENTDATE("eventdate", "eventdate", -1L) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            // Any long is accepted. Negative values make the formatter use the current time for
            // each header, and zero is the epoch.
            return validateLong("Std", value);
        }
    },

    /** Default process ID of the header. */
    PROCESSID("processid", "processId", "") {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return value;
        }
    },

    /** Default message ID of the header. */
    MESSAGEID("messageid", "messageId", "") {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            return value;
        }
    },

    /** Default structured data of the header; must be empty or valid structured data. */
    STRUCTUREDDATA("structureddata", "structuredData", "") {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline ignored) {
            // Empty is allowed because the Std formatter writes the nil value "-" for an empty
            // field.
            if (!(value.equals("") || SyslogStructuredDataUtils.isValidStructuredData(value))) {
                throw createIllegalArgumentException("Std", value, null);
            }
            return value;
        }
    };

    /**
     * Set once per constant in the constructor and never changed.
     */
    private StageParameterData data;

    /**
     * The first name is the user-visible one. The second matches the Std field that StdDelegate
     * reads, such as processId.
     */
    StdParameter(String userVisibleName, String dataFieldName, Object defaultValue) {
        data = new StageParameterData(userVisibleName, dataFieldName, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return data;
    }
}
