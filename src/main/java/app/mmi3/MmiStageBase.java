/*
 * Joins dialects D to F with the command-task contract, so that every stage built on it returns
 * one fixed locker key.
 */
package app.mmi3;

import app.listener2.MmiManager;

/**
 * Base of the 1562 stages: the CommonStage core with the names of dialects D, E and F
 * (StageDialectD..F), run by app.listener2.MmiManager under its locker key "LorvevelMMI".
 */
public abstract class MmiStageBase extends StageDialectF implements CommandTask {

    public MmiStageBase(MmiManager manager) {
        super(manager);
    }

    @Override
    public String getLockerKey() {
        return "LorvevelMMI";
    }
}
