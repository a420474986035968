package com.sellalix.deseo.internal.stages.encapsulation;

/**
 * One RELP frame: its transaction number, its command and its data, as parsed by
 * {@link RelpFrameParser}.
 */
public class RelpFrame {

    /**
     * Transaction number of the frame.
     */
    protected final int txNum;

    /**
     * Command of the frame, e.g. "rsp" or "syslog".
     */
    protected final String command;

    /**
     * Data of the frame, empty when its data length is 0.
     */
    protected final String data;

    /**
     * Constructs a new instance of {@link RelpFrame}.
     * @param txNum   Transaction number.
     * @param command Command name.
     * @param data    Data block.
     */
    public RelpFrame(int txNum, String command, String data) {
        this.txNum = txNum;
        this.command = command;
        this.data = data;
    }
}
