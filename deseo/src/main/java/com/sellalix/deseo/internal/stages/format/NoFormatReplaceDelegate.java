/*
 * Rewrites the header of each chunk it receives. A BSD formatter and a standard formatter are
 * built once from the stage and tried in the order bsdFirst sets. The first formatter whose
 * headerWithReplacedFields returns non-null wins: its new header is written, followed by the bytes
 * after the old header. The formatter reports where the old header ends through the one-element
 * messageBegin array. If neither returns a header, the bytes pass through unchanged. Only the
 * ranged doWrite carries data.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.stages.format.formatter.BsdFormatter;
import com.sellalix.deseo.internal.stages.format.formatter.StdFormatter;
import com.sellalix.deseo.internal.stages.format.formatter.SyslogFormatter;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStreamDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NoFormatReplaceDelegate extends WriterMessageOutputStreamDelegate {

    private final NoFormatReplace stage;
    private final Pipeline pipeline;
    private final SyslogFormatter[] formatters;
    /**
     * One-element array used as an out parameter: headerWithReplacedFields stores in it where the
     * original header ends, counted from off.
     */
    private final int[] messageBegin;


    NoFormatReplaceDelegate(NoFormatReplace stage, OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
        SyslogFormatter bsdFormatter = new BsdFormatter(stage.severity, stage.facility, stage.tag, stage.hostname,
                stage.eventdate, stage.extendedDate);
        SyslogFormatter stdFormatter = new StdFormatter(stage.severity, stage.facility, stage.tag, stage.hostname,
                stage.eventdate, stage.processId, stage.messageId, stage.structuredData);

        this.stage = stage;
        this.pipeline = stage.pipeline();
        this.formatters = new SyslogFormatter[2];
        // The order matters because the loop in doWrite stops at the first formatter that returns
        // a header.
        if(stage.bsdFirst) {
            this.formatters[0] = bsdFormatter;
            this.formatters[1] = stdFormatter;
        } else {
            this.formatters[0] = stdFormatter;
            this.formatters[1] = bsdFormatter;
        }
        this.messageBegin = new int[]{0};
    }

    @Override
    public void doMessageBegin() throws IOException { }

    @Override
    public void doMessageEnd() throws IOException { }

    @Override
    public void doWrite(byte[] b) throws IOException {
        // With assertions enabled, reaching this fails; the stage expects every write to come
        // through doWrite(byte[], int, int).
        assert false : "Assuming that the only way this stage can be written to is write(byte[], int, int)";
    }

    @Override
    public void doWrite(byte[] b, int off, int len) throws IOException {

        byte[] replacedHeader = null;
        // The loop stops once replacedHeader is non-null, so the second formatter runs only when
        // the first returns null.
        for(int i = 0; i < formatters.length && replacedHeader == null; i++) {
            // Here null replaces every stage field in the pipeline lookups, so the stage's
            // configured values play no part in the new header.
            if(this.stage.replaceCustomFieldsOnly) {
                replacedHeader = this.formatters[i].headerWithReplacedFields(b, off, len,
                        this.pipeline.customSeverityOrValue(null),
                        this.pipeline.customFacilityOrValue(null),
                        this.pipeline.customTagOrValue(null),
                        this.pipeline.customHostNameOrValue(null),
                        this.pipeline.customEventDateOrValue(null),
                        this.pipeline.customProcessIdOrValue(null),
                        this.pipeline.customMessageIdOrValue(null),
                        this.pipeline.customStructuredDataOrValue(null),
                        this.messageBegin);
            } else {
                replacedHeader = this.formatters[i].headerWithReplacedFields(b, off, len,
                        this.pipeline.customSeverityOrValue(this.stage.severity),
                        this.pipeline.customFacilityOrValue(this.stage.facility),
                        this.pipeline.customTagOrValue(this.stage.tag),
                        this.pipeline.customHostNameOrValue(this.stage.hostname),
                        this.pipeline.customEventDateOrValue(this.stage.eventdate),
                        this.pipeline.customProcessIdOrValue(this.stage.processId),
                        this.pipeline.customMessageIdOrValue(this.stage.messageId),
                        this.pipeline.customStructuredDataOrValue(this.stage.structuredData),
                        this.messageBegin);
            }
        }
        if(replacedHeader != null) {
            this.nextOS.write(replacedHeader, 0, replacedHeader.length);
            // Skips the old header. For example, with off 10, len 100 and messageBegin[0] 30, this
            // writes bytes 40 to 109, which is 70 bytes.
            this.nextOS.write(b, off + this.messageBegin[0], len - this.messageBegin[0]);
        } else {
            this.nextOS.write(b, off, len);
        }
    }

    @Override
    public void doWrite(int b) throws IOException {
        assert false : "Assuming that the only way this stage can be written to is write(byte[], int, int)";
    }
}
