package galtavo.conc.actor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import galtavo.lang.Procedure1;

/**
 * An actor which can be used only once, after a stop it should no more be used. This can be obtained by using one-use actors
 * which will stay in the STOPPED status forever after a STOP request or a bad dispose.
 */
public interface OneUseActor extends Actor {
    /**
     * A factory for unused actors.
     */
    public static interface Factory<T extends Actor> {
        /**
         * Creates and returns a new unused actor.
         * @return The actor
         */
    	T newActor();
    }

    /**
     * An actor which can be started and stopped a single time. When the actor is really stopped, it is disposed and
     * a specified actor will replace it for a new start.
     * The internal actors are built from a factory when a start() is issued.
     * @param <T> The type of internal actors.
     */
    public static class Repaired<T extends Actor> implements Actor {
        protected static final Logger log = Logger.getLogger(Repaired.class.getName());

        /**
         * A null actor means no internal actor exists and the status reads STOPPED. The next start
         * builds a fresh one from fact.
         */
        protected final Factory<T> fact;
        protected T actor;
        protected boolean stopRequested;
        protected List<Procedure1<Actor>> dones;
        protected boolean startAfterStop;
        private List<Procedure1<Actor>> startDones;

        public Repaired(Factory<T> fact) {
            this.fact = fact;
            this.actor = null;
            this.stopRequested = false;
            this.dones = null;
            this.startAfterStop = false;
        }

        @Override public synchronized Status getStatus() {
            return actor == null ? Actor.Status.STOPPED : actor.getStatus();
        }

        @Override public void start() { start(null); }
        /**
         * With no internal actor, a new one is built and started. During a requested stop, the
         * start is only recorded and replayed after the stop ends, and done is kept for that replay.
         * Otherwise the internal actor already exists and the call is passed on to it.
         */
        @Override public synchronized void start(Procedure1<Actor> done) {
            if (actor == null) {
                actor = fact.newActor();
                actor.start(done);
            }
            else if (stopRequested) {
                startAfterStop = true;
                if (done != null) {
                    if (startDones == null) startDones = new ArrayList<>();
                    startDones.add(done);
                }
            }
            else {
                actor.start(done);
            }
        }

        @Override public void stop() { stop(null); }
        /**
         * A stop with no internal actor completes at once. A later stop cancels any queued restart,
         * releasing the callbacks kept for it, and adds its own. Only the first stop reaches the
         * internal actor.
         */
        @Override public synchronized void stop(Procedure1<Actor> done) {
            if (actor == null) {
                execute(done);
                return;
            }
            startAfterStop = false;
            List<Procedure1<Actor>> cancelled = startDones;
            startDones = null;
            if (cancelled != null) for (Procedure1<Actor> d : cancelled) execute(d);
            remember(done);
            if (stopRequested) return;
            stopRequested = true;
            actor.stop(whenStopDone());
        }


        /*
         * Repaired
         */
        protected void remember(Procedure1<Actor> done) {
            if (dones == null) dones = new ArrayList<>();
            // Null callbacks are stored too; execute skips them.
            dones.add(done);
        }

        /**
         * Clearing actor before the restart makes start build a new internal actor instead of
         * reusing the stopped one. The waiting callbacks run first, while this monitor is held.
         */
        protected synchronized void stopDone() {
            actor = null;
            stopRequested = false;
            executeDones();
            if (startAfterStop) {
                startAfterStop = false;
                start(null);
                List<Procedure1<Actor>> pending = startDones;
                startDones = null;
                if (pending != null) {
                    for (Procedure1<Actor> done : pending) start(done);
                }
            }
        }

        protected void executeDones() {
            if (dones != null) {
                for (Procedure1<Actor> done : dones) execute(done);
                dones = null;
            }

        }

        /**
         * A throwing callback is logged and the remaining ones still run.
         */
        protected void execute(Procedure1<Actor> done) {
            if (done == null) return;
            try { done.call(this); }
            catch (Throwable e) { log.log(Level.WARNING, "Error while calling callback: " + e.getMessage(), e); }
        }

        protected Procedure1<Actor> whenStopDone() {
            return new Procedure1<Actor>() { @Override public void call(Actor actor) { stopDone(); } };
        }
    }
}
