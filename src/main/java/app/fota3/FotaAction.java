/*
 * Names the actions of a FOTA run, ending with UNKNOWN.
 */
package app.fota3;

public enum  FotaAction {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    TwsCommit,
    Reset,
    Cancel,
    FotaComplete,
    UNKNOWN
}
