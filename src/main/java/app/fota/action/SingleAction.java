/*
 * Eight single-device actions in a fixed order; StartFota is at ordinal 2 and UNKNOWN is last, at
 * ordinal 7.
 */
package app.fota.action;

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal() values.
 */
public enum SingleAction {
  RestartFota,
  NeedToUpdateReconnectNvKey,
  StartFota,
  RestoreOldFileSystem,
  RestoreNewFileSystem,
  RestartNvKeyUpdate,
  Commit,
  UNKNOWN,
}
