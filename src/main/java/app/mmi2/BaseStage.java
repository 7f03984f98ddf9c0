/*
 * Common base of the app.mmi2 stages. It gives them one locker key, reports them finished once
 * isCompleted() holds, and marks those that carry a payload as customized.
 */
package app.mmi2;

import app.listener.MmiStageManager;

/**
 * Base of the 155x stages: the CommonStage core with the names of dialects A, B and C
 * (StageDialectA..C), run by MmiStageManager under its locker key "LorvevelMMI".
 */
public abstract class BaseStage extends StageDialectC implements MmiTask {

    public BaseStage(MmiStageManager manager) {
        super(manager);
    }

    @Override
    public String getLockerKey() {
        return "LorvevelMMI";
    }

    @Override
    public boolean isFinished() {
        return isCompleted();
    }

    /**
     * A custom command's stage (CommonStage of this package), whose failure goes to the manager's
     * customized listener.
     */
    public boolean isCustomizedApi() {
        // True exactly when the stage carries a payload (hasPayload).
        return hasPayload;
    }
}
