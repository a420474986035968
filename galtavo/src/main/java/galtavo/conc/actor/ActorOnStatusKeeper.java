package galtavo.conc.actor;

import galtavo.lang.Procedure1;

/**
 * An Actor which adds to the implemented actor a <code>StatusKeeper</code>.
 */
public abstract class ActorOnStatusKeeper implements Actor {
    /**
     * Every public start and stop goes through this keeper, which decides from the current status
     * whether doStart or doStop actually runs. Subclasses implement only those two methods.
     */
    protected final StatusKeeper keeper = new StatusKeeper(new Handling());


    /*
     * Actor
     */

    @Override public Status getStatus() {
        return keeper.getStatus();
    }

    /**
     * The synchronous forms only pass a null callback to the asynchronous ones. They return once
     * the keeper returns, not necessarily once the actor has reached STARTED or STOPPED.
     */
    @Override public void start() { start(null); }
    @Override public void stop() { stop(null); }

    @Override public void start(Procedure1<Actor> done) { keeper.start(done); }
    @Override public void stop(Procedure1<Actor> done) { keeper.stop(done); }


    /*
     * ActorOnStatusKeeper
     */

    /**
     * Starts and initializes this actor. The actual implementation should
     * start the actor, and initialize it asynchronously, calling back <code>done</code>
     * when the actor is usable.
     *
     * @param done Callback for when the start (and possible initialization) is done; can be null
     */
    protected abstract void doStart(Procedure1<Actor> done);

    /**
     * Stops this actor. The actual implementation should
     * deallocate resources and stop the actor, asynchronously calling back <code>done</code>
     * when the actor is stopped.
     *
     * @param done Callback for when the stop is done; can be null
     */
    protected abstract void doStop(Procedure1<Actor> done);


    /*
     * Handling
     */
    protected class Handling implements Actor.Handling {
        /**
         * Returns the outer instance, so callbacks receive this actor rather than the Handling
         * object.
         */
        @Override public Actor actor() { return ActorOnStatusKeeper.this; }
        @Override public void start(Procedure1<Actor> done) { doStart(done); }
        @Override public void stop(Procedure1<Actor> done) { doStop(done); }
    }
}
