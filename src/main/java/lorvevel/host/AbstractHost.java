/*
 * Provides the shared base for a host that exchanges byte packets over a Transport. Subclasses
 * supply connection control and sendPacket, while this class owns the inbound packet queue, the
 * parser choice, the transmit scheduler and two listener registries. Received chunks enter through
 * enqueuePacket and are consumed with getPacketCount, peekPacket and removePacket, each of which
 * locks the queue on its own. The scheduler sends through scheduleListener, which routes bytes to
 * sendPacket and reports timeouts to the data listeners. setDevice swaps in a per-address logger
 * and pushes it to the scheduler, the listener registries, the state machine and the link.
 */
package lorvevel.host;

import android.content.Context;

import buffer.BoundedList;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;
import app.lorvevel.connection.LorvevelConnector;
import transport.Transport;
import app.logger.base.LoggedTask;
import parser.BypassParser;
import parser.ConfigKeys;
import parser.H4Parser;
import parser.NmeaParser;

public abstract class AbstractHost {

    protected Context context;

    protected LorvevelLogger logger;

    protected Transport device;

    /**
     * Largest payload per transmitted packet. Subclasses set it from the device and may lower it
     * later, as GeneralHost does on an MTU change.
     */
    protected int maxPayloadSize;

    /**
     * Both queues are capped at 5000 entries in the constructor, and each is guarded by
     * synchronizing on the list itself.
     */
    private BoundedList<byte[]> pendingQueue;

    /**
     * Raw received chunks in arrival order. Index 0 is the oldest chunk and is the one peekPacket
     * returns.
     */
    private BoundedList<byte[]> packetQueue;

    /**
     * Starts as a BypassParser and is replaced by setParser, which can also leave it null.
     */
    protected ConfigKeys packetParser;

    protected LorvevelConnector stateMachine;

    protected LoggedTask physicalLink;

    protected TxScheduler scheduler;

    protected HostStateListenerMgr commandListeners;

    protected HostDataListenerMgr hostListeners;

    private boolean enabled = true;

    public AbstractHost(Context context) {
        this.context = context;
        logger = LorvevelLogger.getInstance();
        pendingQueue = new BoundedList<>(5000);
        packetQueue = new BoundedList<>(5000);
        // scheduleListener is declared further down, but as an instance field initializer it has
        // already run when this body executes, so the scheduler receives a non-null sender.
        scheduler = new TxScheduler(this.context, scheduleListener);
        packetParser = new BypassParser();
        commandListeners = new HostStateListenerMgr();
        hostListeners = new HostDataListenerMgr();
    }

    public boolean registerHostListener(String identity, HostDataListener listener) {
        return hostListeners.addListener(identity, listener);
    }

    public boolean registerCommandListener(String identity, HostStateListener listener) {
        return commandListeners.addListener(identity, listener);
    }

    /**
     * Returns false instead of throwing when the add fails; the exception is only logged.
     */
    protected boolean enqueuePacket(byte[] packet) {
        synchronized (packetQueue) {
            try {
                packetQueue.add(packet);
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    public abstract boolean init();

    public abstract boolean openBus();

    public abstract boolean closeBus();

    public abstract boolean reopen();

    public abstract boolean isOpened();

    public abstract void release();

    public abstract boolean sendPacket(byte[] packet);

    public abstract void scheduleCommand(TxScheduler.TxData command);

    /**
     * init4, reopen2, isConnected, submit and addTxData are plain aliases that forward to the
     * abstract methods without any extra checks.
     */
    public boolean init4() {
        return init();
    }

    public boolean reopen2() {
        return reopen();
    }

    public boolean isConnected() {
        return isOpened();
    }

    public void submit(TxScheduler.TxData command) {
        scheduleCommand(command);
    }

    public void addTxData(TxScheduler.TxData command) {
        scheduleCommand(command);
    }

    /**
     * Maps the event id to a new parser instance, dropping whatever the previous parser had
     * buffered. For H5 and Ascii only an error is logged and parser stays null, so packetParser
     * becomes null. An id outside the listed cases returns early and keeps the current parser.
     */
    public void setParser(ConfigKeys.MmiEventId parserType) {
        ConfigKeys parser = null;
        switch (parserType) {
            case H4:
                parser = new H4Parser();
                break;
            case H5:
                logger.e("AbstractHost", "error = not implement yet!!!!!!!!!");
                break;
            case Bypass:
                parser = new BypassParser();
                break;
            case Ascii:
                parser = null;
                logger.e("AbstractHost", "error = not implement yet!!!!!!!!!");
                break;
            case Nmea:
                parser = new NmeaParser();
                break;
            default:
                return;
        }
        packetParser = parser;
    }

    public void postEvent(ConfigKeys.MmiEventId parserType) {
        setParser(parserType);
    }

    public void clearHostListeners() {
        hostListeners.clearListeners();
    }

    public void clearCommandListeners() {
        commandListeners.clearAllListeners();
    }

    protected boolean clearPacketQueue() {
        synchronized (packetQueue) {
            try {
                packetQueue.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    protected boolean clearPendingQueue() {
        synchronized (pendingQueue) {
            try {
                pendingQueue.clear();
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
        return true;
    }

    public Transport getDevice() {
        return device;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns the oldest chunk without removing it, and turns any exception from the list into a
     * logged null. Peeking and removing take the lock separately, so a peek followed by
     * removePacket is not atomic if two consumers run.
     */
    public byte[] peekPacket() {
        byte[] packet = null;
        synchronized (packetQueue) {
            try {
                packet = packetQueue.get(0);
            } catch (Exception e) {
                logger.e(e);
                return null;
            }
        }

        return packet;
    }

    public int getPacketCount() {
        synchronized (packetQueue) {
            return packetQueue.size();
        }
    }

    /**
     * Drops the oldest chunk. Failures are only logged, so the caller cannot tell whether anything
     * was removed.
     */
    public void removePacket() {
        synchronized (packetQueue) {
            try {
                packetQueue.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }


    public boolean unregisterHostListener(String identity) {
        return hostListeners.removeListener(identity);
    }

    public boolean unregisterCommandListener(String identity) {
        return commandListeners.removeListener(identity);
    }

    public boolean removeHostListener(String identity) {
        return unregisterHostListener(identity);
    }

    public boolean removeCommandListener(String identity) {
        return unregisterCommandListener(identity);
    }


    /**
     * Bridge handed to the scheduler. A timed-out command is reported to the data listeners, and
     * bytes the scheduler wants sent go through the subclass's sendPacket, whose boolean result is
     * dropped.
     */
    protected TxScheduler.TxSender scheduleListener = new TxScheduler.TxSender() {
        @Override
        public void onTxTimeout(TxScheduler.TxData packet) {
            logger.d("AbstractHost", "function = onScheduleTimeout");
            hostListeners.dispatchScheduleTimeout(packet);
        }

        @Override
        public void sendBytes(byte[] data) {
            sendPacket(data);
        }
    };

    public abstract boolean cancelSchedule(String identifier);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The device address is read before the try block, so a null device throws out of this method.
     * Inside the try, the first call that throws ends the block and its exception is discarded;
     * for example, a null stateMachine leaves physicalLink on its old logger.
     */
    public void setDevice(Transport device) {
        this.device = device;

        logger = LorvevelLoggerMgr.getInstance().getLogger(device.getAddress());
        try {
            scheduler.setLogger(logger);

            commandListeners.setLogger(logger);
            hostListeners.setLogger(logger);

            stateMachine.setLogger(logger);
            physicalLink.setLogger(logger);
        } catch (Exception e) {

        }
    }
}
