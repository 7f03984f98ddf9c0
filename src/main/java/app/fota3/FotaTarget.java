/*
 * Distinguishes two update targets: the FOTA image and the file system.
 */
package app.fota3;

public enum FotaTarget {
    Fota,
    FileSystem
}
