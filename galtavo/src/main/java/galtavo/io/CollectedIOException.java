/*
 * An IOException that carries a list of IOExceptions and uses the first one as its standard cause.
 * DESCRIPTOR tells the collector machinery how to turn any throwable into an IOException and how
 * to wrap a gathered list. collector() hands out collectors built from it, and raise throws only
 * when a collector exists and recorded a failure.
 */
package galtavo.io;

import java.io.IOException;
import java.util.List;

import galtavo.lang.CollectedException;
import galtavo.lang.ExceptionCollector;

/**
 * An IOException which contains other IOExceptions. Mean to be used along with a collecting IOException.
 *
 */
public class CollectedIOException extends IOException implements CollectedException<IOException> {
    public static final Descriptor<IOException,CollectedIOException> DESCRIPTOR = new Descriptor<IOException,CollectedIOException>() {
        // A cause that is not an IOException, such as a RuntimeException, is wrapped in a new
        // IOException.
        @Override public IOException as(Throwable cause) { return cause instanceof IOException ? (IOException)cause : new IOException(cause); }
        @Override public CollectedIOException collecting(List<IOException> causes) { return new CollectedIOException(causes); }
    };

    protected final List<IOException> initCauses;


    public static ExceptionCollector<IOException,CollectedIOException> collector() {
        return DESCRIPTOR.collector();
    }

    public static void raise(ExceptionCollector<IOException,CollectedIOException> collector) throws CollectedIOException {
        if (collector != null && collector.failed()) throw collector.exception();
    }


    public CollectedIOException(List<IOException> initCauses) {
        // The list must be non-empty, because get(0) throws on an empty list.
        super(initCauses.get(0));
        this.initCauses = initCauses;
    }

    public CollectedIOException(String message, List<IOException> initCauses) {
        super(message, initCauses.get(0));
        this.initCauses = initCauses;
    }


    /*
     * CollectedException
     */
    @Override public List<IOException> initCauses() { return initCauses; }
}
