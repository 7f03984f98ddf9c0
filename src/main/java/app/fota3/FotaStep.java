/*
 * Names the stages of a FOTA run, ending with an UNKNOWN entry.
 */
package app.fota3;

public enum FotaStep {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    Commit,
    Reset,
    Cancel,
    FotaComplete,
    UNKNOWN
}
