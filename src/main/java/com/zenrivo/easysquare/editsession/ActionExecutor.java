package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.actions.Action;

import java.util.List;

/**
 * Runs the actions of a form or box for one edit session. Menu and quick items carry the hash of
 * the action id, which getActionWithIdHash resolves back to the action.
 */
public interface ActionExecutor {

    enum ActionResponse {
        CONFIRMATION_DIALOG_REQUESTED,
        WAIT_FOR_SERVER_DIALOG_REQUESTED,
        EXECUTED,
        FAILED
    }

    void addActions(List<Action> actions);

    Action getActionWithIdHash(int idHash);

    ActionResponse processAction(Action action, boolean isConfirmed);
}
