package app.fota5;

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal() values.
 */
public enum FotaStage {
  RoleSwitch,
  StartFota,
  StartNvKeyUpdate,
  TwsCommit,
  UNKNOWN,
}
