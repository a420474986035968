/*
 * Lists NoFormatReplace's settings. Each entry pairs a user-facing name with the NoFormatReplace
 * field it fills, a default from FormatDefaults, and a validateValue that converts or checks the
 * raw string. The header fields mirror BsdParameter and add process id, message id and structured
 * data. bsdfirst and replacecustomonly are booleans that both default to true.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.syslog.SyslogStructuredDataUtils;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import javax.annotation.Nonnull;

public enum NoFormatReplaceParameter implements StageParameter {
    /**
     * Defaults to true, so the BSD formatter is tried before the standard one.
     */
    BSD_FIRST                     ("bsdfirst",             "bsdFirst",                FormatDefaults.FORMAT_DEFAULT_BSD_FIRST) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean(NoFormatReplace.NO_FORMAT_REPLACE_STAGE_NAME, value);
        }
    },
    /**
     * Defaults to true, so by default the stage's own header values are not passed to the pipeline
     * lookups when rewriting.
     */
    REPLACE_CUSTOM_FIELDS_ONLY    ("replacecustomonly",    "replaceCustomFieldsOnly", FormatDefaults.FORMAT_DEFAULT_REPLACE_CUSTOM_ONLY) {
    @Override
    public Object validateValue(String value, Pipeline pipeline) {
        return validateBoolean(NoFormatReplace.NO_FORMAT_REPLACE_STAGE_NAME, value);
    }
    },
    /**
     * Must name a SyslogFacility constant; validateEnumValue does the lookup.
     */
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
    /**
     * Accepted as given, including an empty tag.
     */
    TAG                 ("tag",             "tag",              FormatDefaults.FORMAT_DEFAULT_TAG) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return value;
        }
    },
    HOSTNAME            ("hostname",        "hostname",         FormatDefaults.FORMAT_DEFAULT_HOSTNAME) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // An empty hostname is rejected; any other text passes.
            if(value.isEmpty()) {
                throw createIllegalArgumentException(Bsd.BSD_STAGE_NAME, value, null);
            }
            return value;
        }
    },
    EVENTDATE           ("eventdate",       "eventdate",        FormatDefaults.FORMAT_DEFAULT_EVENTDATE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // Must parse as a long; the default is -1.
            return validateLong(Bsd.BSD_STAGE_NAME, value);
        }
    },
    EXTENDED_DATE       ("extendeddate",    "extendedDate",     FormatDefaults.FORMAT_DEFAULT_EXTENDED_DATE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean(Bsd.BSD_STAGE_NAME, value);
        }
    },
    /**
     * Process id and message id are taken as written, empty included, and both default to empty
     * strings.
     */
    PROCESSID           ("processid",       "processId",        FormatDefaults.FORMAT_DEFAULT_PROCESS_ID) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline pipeline) {
            return value;
        }
    },
    MESSAGEID           ("messageid",       "messageId",        FormatDefaults.FORMAT_DEFAULT_MESSAGE_ID) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline pipeline) {
            return value;
        }
    },
    STRUCTUREDDATA      ("structureddata",  "structuredData",   FormatDefaults.FORMAT_DEFAULT_STRUCTURED_DATA) {
        @Override
        public Object validateValue(@Nonnull String value, Pipeline pipeline) {
            // Empty text skips the check and means no structured data is set. Any other text must
            // pass SyslogStructuredDataUtils.isValidStructuredData, or the exception built by
            // createIllegalArgumentException is thrown.
            if(!value.equals("") && !SyslogStructuredDataUtils.isValidStructuredData(value)) {
                throw createIllegalArgumentException(Std.STD_STAGE_NAME, value, null);
            }
            return value;
        }
    }
    ;

    /**
     * Assigned once by the constructor and returned by data().
     */
    private StageParameterData data;

    NoFormatReplaceParameter(String userName, String stageField, Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return this.data;
    }
}
