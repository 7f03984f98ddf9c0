/*
 * Five dual actions in a fixed order; UNKNOWN is last, at ordinal 4.
 */
package app.fota.action;

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal() values.
 */
public enum DualAction {
  RoleSwitch,
  StartFota,
  StartNvKeyUpdate,
  TwsCommit,
  UNKNOWN,
}
