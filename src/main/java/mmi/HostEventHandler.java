package mmi;

/**
 * A manager that handles one host's events for a device control: the MMI stage managers of each
 * chip family and the ANC manager. LorvevelDeviceControl.getLorvevelMmiMgr returns it; each
 * control returns its own manager.
 */
public interface HostEventHandler {
}
