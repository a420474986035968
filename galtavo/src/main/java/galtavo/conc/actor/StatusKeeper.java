package galtavo.conc.actor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import galtavo.lang.Procedure1;

/**
 * Status keeping utilities for actors. Normally a component has a status,
 * and it is interesting to keep count of where it is at a given moment.
 * As it is started from an asynchronous operation, it needs a status in order
 * to allow waiting operations to receive it when available. This class helps
 * doing such a status keeping: it keeps the status, handling correctly status
 * transition by waiting operations, i.e. when a synchronous call to a status
 * change is done, other operations on the status wait until the synchronous call
 * returns.
 */
public class StatusKeeper {
    protected static final Logger log = Logger.getLogger(StatusKeeper.class.getName());

    /**
     * Callbacks queued while the monitor is held are handed out only by the outermost leave. They
     * run after the synchronized block in start and in the done handlers. A nested start or stop
     * on the same thread adds to the same list.
     */
    protected final Actor.Handling handler;
    protected Actor.Status status;
    protected Actor.Action pendingAction;
    protected List<Procedure1<Actor>> startDones;
    protected List<Procedure1<Actor>> stopDones;
    protected List<Procedure1<Actor>> toCall;
    protected int nesting;

    public StatusKeeper(Actor.Handling handler) {
        this.handler = handler;
        this.status = Actor.Status.STOPPED;
        this.pendingAction = null;
        this.stopDones = null;
        this.toCall = null;
        this.nesting = 0;
    }


    /**
     * Returns this actor's status, atomically.
     *
     * @return the current status
     */
    public synchronized Actor.Status getStatus() {
        return status;
    }


    /**
     * Starts this actor, asynchronously.
     *
     * @param done Callback for when the start is done; can be null
     */
    public void start(Procedure1<Actor> done) {
        List<Procedure1<Actor>> dones;
        synchronized (this) {
            enter();
            try {
                start0(done);
            }
            finally {
                dones = leave();
            }
        }
        call(dones);
    }


    /*
     * start0()
     * v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v
     */
    protected void start0(Procedure1<Actor> done) {
        // In STOPPED, the status and the remembered callback are set before handler.start. A
        // handler that calls back synchronously then finds STARTING and its done already queued.
        switch (status) {
        case STOPPED:
            status = Actor.Status.STARTING;
            rememberStart(done);
            handler.start(whenStartDone());
            break;

        // A start during STARTING cancels a stop requested meanwhile. The callbacks of that stop
        // are released now.
        case STARTING:
            pendingAction = null;
            toCall(stopDones);
            stopDones = null;
            rememberStart(done);
            break;

        // Already started: done runs as soon as the monitor is released.
        case STARTED:
            toCall(done);
            break;

        // The start is deferred until the stop completes, then issued by stopDone0.
        case STOPPING:
            pendingAction = Actor.Action.START;
            rememberStart(done);
            break;
        }
    }

    protected Procedure1<Actor> whenStartDone() {
        return new Procedure1<Actor>() { @Override public void call(Actor actor) { startDone(actor); } };
    }

    protected void startDone(Actor actor) {
        List<Procedure1<Actor>> dones;
        synchronized (this) {
            enter();
            try {
                startDone0(actor);
            }
            finally {
                dones = leave();
            }
        }
        call(dones);
    }

    /**
     * A stop requested while starting runs here as a nested call. Its callbacks join the same
     * toCall list.
     */
    protected void startDone0(Actor actor) {
        status = Actor.Status.STARTED;
        toCall(startDones);
        startDones = null;
        Actor.Action pa = pendingAction;
        pendingAction = null;
        if (pa == Actor.Action.STOP) stop(null);
    }


    /**
     * Stops this actor, asynchronously.
     *
     * @param done Callback for when the stop is done; can be null
     */
    public void stop(Procedure1<Actor> done) {
        List<Procedure1<Actor>> dones;
        synchronized (this) {
            enter();
            try {
                stop0(done);
            }
            finally {
                dones = leave();
            }
        }
        call(dones);
    }


    /*
     * stop0()
     * v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v    v
     */
    protected void stop0(Procedure1<Actor> done) {
        // In STOPPED, done runs right away. In STARTING, the stop waits for startDone0.
        switch (status) {
        case STOPPED:
            toCall(done);
            break;

        case STARTING:
            pendingAction = Actor.Action.STOP;
            rememberStop(done);
            break;

        // The status and the callback are set before handler.stop, for the same
        // synchronous-callback case as in start0.
        case STARTED:
            status = Actor.Status.STOPPING;
            rememberStop(done);
            handler.stop(whenStopDone());
            break;

        // A repeated stop cancels a pending start and releases the callbacks waiting for it.
        case STOPPING:
            pendingAction = null;
            rememberStop(done);
            toCall(startDones);
            startDones = null;
            break;
        }
    }

    protected Procedure1<Actor> whenStopDone() {
        return new Procedure1<Actor>() { @Override public void call(Actor actor) { stopDone(actor); } };
    }

    protected void stopDone(Actor actor) {
        List<Procedure1<Actor>> dones;
        synchronized (this) {
            enter();
            try {
                stopDone0(actor);
            }
            finally {
                dones = leave();
            }
        }
        call(dones);
    }

    protected void stopDone0(Actor actor) {
        status = Actor.Status.STOPPED;
        toCall(stopDones);
        stopDones = null;
        Actor.Action pa = pendingAction;
        pendingAction = null;
        if (pa == Actor.Action.START) start(null);
    }


    /*
     * Status keeping
     */
    protected void enter() {
        // nesting counts reentrant entries by the thread holding the monitor. It is 0 outside any
        // call.
        ++nesting;
    }

    protected List<Procedure1<Actor>> leave() {
        --nesting;
        if (nesting > 0) return null;
        List<Procedure1<Actor>> result = toCall;
        toCall = null;
        return result;
    }

    protected void toCall(Procedure1<Actor> call) {
        toCall = add(toCall, call);
    }

    /**
     * An empty toCall adopts the list itself, so callers null their own field right after to avoid
     * sharing it.
     */
    protected void toCall(List<Procedure1<Actor>> calls) {
        if (calls != null) {
            if (toCall == null) toCall = calls;
            else toCall.addAll(calls);
        }
    }

    protected void call(List<Procedure1<Actor>> dones) {
        if (dones != null) {
            for (Procedure1<Actor> done : dones) call(done);
        }
    }

    protected void call(Procedure1<Actor> done) {
        // Lists here never hold null, since add skips null callbacks. A failing callback is logged
        // so the others still run.
        try { done.call(handler.actor()); }
        catch (Throwable e) { log.log(Level.WARNING, "Error while calling callback: " + e.getMessage(), e); }
    }

    protected void rememberStart(Procedure1<Actor> done) {
        startDones = add(startDones, done);
    }

    protected void rememberStop(Procedure1<Actor> done) {
        stopDones = add(stopDones, done);
    }


    /*
     * Utils
     */
    protected static <T> List<T> add(List<T> xs, T x) {
        // Null callbacks are not stored. The list is created only on the first real callback.
        if (x != null) {
            if (xs == null) xs = new ArrayList<>();
            xs.add(x);
        }
        return xs;
    }
}
