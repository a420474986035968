/*
 * Accumulates errors in a list that is created on the first add, so failed() is a null check and
 * both errors() and exception() return null until something is added. addAny first converts any
 * throwable to the base type through the descriptor, and exception() asks the descriptor to build
 * one exception from the whole list.
 */
package galtavo.lang;

import java.util.ArrayList;
import java.util.List;

/** Collects errors and builds from them a single collected exception, if any error was added.
  */
public class ExceptionCollector<B extends Exception, C extends Exception & CollectedException<B>> {
    
    protected CollectedException.Descriptor<B, C> desc;
    protected List<B> errors;
    
    public ExceptionCollector(CollectedException.Descriptor<B, C> desc) {
        this.desc = desc;
        errors = null;
    }
    
    public ExceptionCollector add(B error) {
        if (errors == null) errors = new ArrayList<>();
        errors.add(error);
        return this;
    }
    
    public ExceptionCollector addAny(Throwable error) { return add(desc.as(error)); }
    public List<B> errors() { return errors; }
    public boolean failed() { return errors != null; }
    public C exception() {
        return errors == null ? null : desc.collecting(errors);
    }
    
}
