/*
 * Common base of the app.mmi stages: it ties them to the MmiManager that runs them, gives them all
 * one locker key, and makes cleanup stop the stage.
 */
package app.mmi;

import app.mmi.listener.MmiManager;

import mmi.BaseStage;

/**
 * Base of the 158x stages: the CommonStage core with their names (mmi.BaseStage), run by
 * app.mmi.listener.MmiManager under the locker key that manager cancels.
 */
public abstract class MmiStage extends BaseStage implements Stage {

    public MmiStage(MmiManager manager) {
        super(manager);
    }

    @Override
    public String getLockerKey() {
        return "LorvevelMMI158x";
    }

    /**
     * Drops what the stage has not sent yet; the stage does not start again.
     */
    @Override
    public void cleanup() {
        stop();
    }
}
