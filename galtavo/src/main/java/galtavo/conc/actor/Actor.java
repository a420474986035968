package galtavo.conc.actor;

import galtavo.lang.Procedure1;

/**
 * An actor interface. An actor is a functional module with synchronous or asynchronous operations which can
 * be started and stopped, having an univocal status (STOP or START). The construction of an actor should be
 * cheap, it should not need initializations, which should occur on the START, albeit at least it should need
 * a STOP/START cycle in order to function.
 *
 */
public interface Actor {

    /**
     * States of an actor. An actor can be STOPPED or STARTED. When a start/stop is requested, it goes in an
     * intermediate state (STARTING/STOPPING) until the request is completed.
     */
    enum Status { STOPPED, STARTING, STARTED, STOPPING }

    /**
     * Actions which can be requested on an actor.
     */
    public static enum Action { STOP, START }


    /**
     * Returns the current status of this object, atomically.
     *
     * @return the current status
     */
    public Status getStatus();

    /**
     * Starts this actor, synchronously. The actor can initialize itself when called.
     */
    public void start();

    /**
     * Stops this actor, synchronously.
     */
    public void stop();

    /**
     * Starts this actor, asynchronously. The actor can initialize itself after the start, which may end when the
     * actor is started (but not initialized).
     * @param done Callback for when the start is done - which happens before initialization; can be null
     */
    public void start(Procedure1<Actor> done);

    /**
     * Stops this actor, asynchronously.
     * @param done Callback for when the stop is done; can be null
     */
    public void stop(Procedure1<Actor> done);


    /**
     * Interface for handlers of start/stop operations. Such commands normally call asynchronous start/stop methods
     * from the implemented actor, so that, when the implemented actor is calling back, the Handling.actor() starts,
     * respectively stop.
     *
     */
    public interface Handling {
        /**
         * Returns the main implemented Actor. Should never return a proxy.
         * @return The actor
         */
        Actor actor();

        /**
         * Requests the start and nothing else. This reference can be called from other threads.
         *
         * @param done Callback for when the start is done; can be null
         */
        void start(Procedure1<Actor> done);

        /**
         * Requests the (asynchronous) stop and nothing else. This reference can be called from other threads.
         *
         * @param done Callback for when the stop is done; can be null
         */
        void stop(Procedure1<Actor> done);
    }
}
