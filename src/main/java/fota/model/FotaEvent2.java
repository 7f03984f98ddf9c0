package fota.model;

/**
 * The results a task of the AB155x update raises through FotaSession.onEvent; FotaAgent passes
 * each on to FotaListener.onResult.
 */
public enum FotaEvent2 {
    /** The device accepted the commit. */
    FotaComplete
}
