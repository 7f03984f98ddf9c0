/*
 * Declared from High to Low, so High has ordinal 0.
 */
package tx;

/**
 * The queue a TxScheduler item waits in. High and Middle items hold the send slot until their
 * reply; Low items free it once sent.
 */
public enum Priority {
    High,
    Middle,
    Low
}
