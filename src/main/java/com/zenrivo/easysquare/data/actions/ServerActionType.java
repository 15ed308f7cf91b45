/*
 * Pairs a command with its parameter string as an immutable, serializable value; either may be
 * null, since the constructor stores them as given.
 */
package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;

/**
 * The command and parameters an action sends to the server.
 */
public class ServerActionType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String command;
    private final String actionParams;

    public ServerActionType(String command, String actionParams) {
        this.command = command;
        this.actionParams = actionParams;
    }

    public String getCommand() {
        return command;
    }

    public String getActionParams() {
        return actionParams;
    }
}
