package app.fota5;

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal() values.
 */
public enum FotaSubStage {
  RestartFota,
  NeedToUpdateReconnectNvKey,
  StartFota,
  RestoreOldFileSystem,
  RestoreNewFileSystem,
  RestartNvKeyUpdate,
  Commit,
  UNKNOWN,
}
