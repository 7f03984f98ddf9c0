/*
 * Names a power configuration's use; Fota is the only one.
 */
package mode;

/**
 * What a power configuration is used for.
 */
public enum OperationMode {
    Fota
}
