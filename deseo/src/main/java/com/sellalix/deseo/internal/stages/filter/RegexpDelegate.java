/*
 * Decides for each message whether it passes the regular expression. The constructor compiles the
 * stage's pattern once and keeps one reusable Matcher. filter decodes each message as UTF-8,
 * resets the matcher on it, and returns either a message carrying the input bytes or a fixed
 * message with an empty payload.
 */
package com.sellalix.deseo.internal.stages.filter;

import com.sellalix.deseo.stage.iobase.FilterMessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpDelegate extends FilterMessageOutputStreamDelegate {

    private final Matcher matcher;
    private final boolean fullMatch;

    private final SyslogMessage toReturnWhenMatches;
    private final SyslogMessage toReturnWhenDoesNotMatch;


    RegexpDelegate(Regexp stage, OutputStream nextOS, InputStream nextIS) {
        super(stage.pipeline(), nextOS, nextIS);

        // The Matcher is created on an empty string only so it can be reused; filter resets it
        // with real input, so every call to filter shares this one matcher's state.
        this.matcher = Pattern.compile(stage.pattern).matcher("");
        this.fullMatch = stage.fullMatch;
        this.toReturnWhenMatches = new SyslogMessage(new byte[0]);
        this.toReturnWhenDoesNotMatch = new SyslogMessage(new byte[0]);
    }

    @Override
    public SyslogMessage filter(byte[] b, int off, int len) {
        this.matcher.reset(new String(b, off, len, StandardCharsets.UTF_8));
            // With fullMatch, matches() needs the whole text to fit, so the pattern "err" rejects
            // "error 5". Without it, find() accepts "error 5" because "err" occurs inside it.
            if(this.fullMatch) {
                return this.matcher.matches() ?
                        this.toReturnWhenMatches.withMessage(b, off, len) :
                        this.toReturnWhenDoesNotMatch;
            } else {
                return this.matcher.find() ?
                        this.toReturnWhenMatches.withMessage(b, off, len) :
                        this.toReturnWhenDoesNotMatch;
            }
    }
}
