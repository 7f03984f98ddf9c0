package fota.model;

/**
 * An event of the AB155x update passed to FotaListener.onEventData. It carries no data of its
 * own.
 */
public class FotaEvent {
}
