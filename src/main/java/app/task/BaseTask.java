/*
 * Subclasses fill outbox and commands in send, and a caller drains outbox with pollCommand. A
 * reply is matched by isExpectedResp against commandId and the reply type. onResponse then sets
 * every command's status, and isCompleted reports success once all of them are Success or the task
 * set succeeded. Where two field names exist, the getters pick one: name before taskName,
 * subCommand before priority before moduleId, and error before errorCode.
 */
package app.task;

import app.fota.FotaStatus2;
import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.link.CommandHeader;
import app.packet2.Command;
import app.packet2.CommandStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import fota.listener.FotaSession;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * One step of the AB155x update. sendRequest queues the task's commands; onResponse reads the
 * device's reply and marks each command Success, or NotSend to have it sent again. A task may
 * also mark itself succeeded, or failed with an error. FotaAgent runs the tasks one at a time.
 * <p>
 * The tasks of app/fota/steps and app/fota2 call the same parts by a second set of names
 * (taskName, subCommand or priority, commandQueue or cmdQueue, commandMap or pending, controller
 * or callback, errorCode, send). The queue, map and session fields of both sets are the same
 * objects; name, reply type and error are read under whichever name the task set.
 */
public abstract class BaseTask {
    protected String name;
    protected int commandId;
    /**
     * The type of the reply the task waits for: 0x5B response or 0x5D notification.
     */
    protected int moduleId = 0x5B;
    protected AgentCommand stage = AgentCommand.None;
    protected int timeoutMs = 5000;
    /**
     * When false the task is done once timeoutMs passes without a reply; a reply is still read.
     */
    protected boolean expectsReply = true;
    protected Queue<Command> outbox = new LinkedList<>();
    /**
     * A LinkedHashMap, so onResponse and getCommands see the commands in the order they were put.
     */
    protected Map<String, Command> commands = new LinkedHashMap<>();
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected FotaSession session;
    protected FotaSession helper;
    protected boolean succeeded = false;
    protected boolean failed = false;
    protected FotaStatus2 error;
    /**
     * Counts addAttempt calls; nothing here resets it.
     */
    protected int attempts = 0;

    protected String taskName;
    protected int subCommand;
    /**
     * The reply type (91 = 0x5B), as CommitTask names it.
     */
    protected int priority;
    protected Queue<Command> commandQueue = outbox;
    protected Queue<Command> cmdQueue = outbox;
    protected Map<String, Command> commandMap = commands;
    protected Map<String, Command> pending = commands;
    protected FotaSession controller;
    protected FotaSession callback;
    /**
     * Set by the engine on a task after whose reply the device drops the link (role switch,
     * commit).
     */
    protected boolean waitForDisconnect = false;
    protected FotaStatus2 errorCode;
    /**
     * The partner's relay header (GetAvaDstStage), which the partner's tasks wrap their commands
     * with (0x0D01).
     */
    protected static CommandHeader partnerHeader;

    /**
     * All four session fields point to the given session, so a subclass may use any of them.
     */
    public BaseTask(FotaSession session) {
        this.session = session;
        this.helper = session;
        this.controller = session;
        this.callback = session;
    }

    public void sendRequest() {
        // Only delegates. A task that overrides neither method sends nothing, since send is empty
        // here.
        send();
    }

    public void send() {
    }

    /**
     * Status 0 marks every command of the task Success, any other status NotSend.
     */
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d(getName(), "resp status: " + status);
        for (Command command : commands.values()) {
            // Statuses are set even on commands already marked Success, so one failing reply turns
            // the whole task back to incomplete.
            command.setStatus(status == 0x00 ? CommandStatus.Success : CommandStatus.NotSend);
        }
    }

    public boolean isRespStatusSuccess() {
        // Same test as isCompleted, so a task with no commands that has not set succeeded reports
        // false.
        return isCompleted();
    }

    /**
     * An NV read (0x0A00) of the two-byte key, asking for up to 1000 bytes.
     */
    protected Command createCommand(byte[] nvKey) {
        // Also sets commandId, so isExpectedResp then waits for a 0x0A00 reply.
        commandId = 0x0A00;
        byte[] size = HexUtil.shortToBytesLE((short) 1000);
        // 1000 is 0x03E8, sent low byte first: a key {0x34, 0x12} gives the payload {0x34, 0x12,
        // 0xE8, 0x03}. Only the first two key bytes are used.
        return new Command((byte) 0x5A, commandId, new byte[]{nvKey[0], nvKey[1], size[0], size[1]});
    }

    public String getName() {
        if (name != null) {
            return name;
        }
        return taskName != null ? taskName : getClass().getSimpleName();
    }

    public AgentCommand getStage() {
        return stage;
    }

    public int getRespType() {
        // Zero means unset. With subCommand 0 and priority 0x5D the result is 0x5D; with both 0 it
        // falls back to moduleId, which is 0x5B by default.
        if (subCommand != 0) {
            return subCommand;
        }
        return priority != 0 ? priority : moduleId;
    }

    public boolean isExpectedResp(int id, byte type) {
        // The mask reads the type byte as 0..255, so a type of 0xD0 compares as 208 rather than
        // -48.
        return id == commandId && (type & 0xFF) == getRespType();
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isExpectsReply() {
        return expectsReply;
    }

    /**
     * The next command queued by sendRequest, or null.
     */
    public Command pollCommand() {
        return outbox.poll();
    }

    public Collection<Command> getCommands() {
        return commands.values();
    }

    public boolean isCompleted() {
        if (succeeded) {
            return true;
        }
        // An empty map counts as not done, so a task that queued nothing finishes only by setting
        // succeeded.
        if (commands.isEmpty()) {
            return false;
        }
        for (Command command : commands.values()) {
            if (command.getStatus() != CommandStatus.Success) {
                return false;
            }
        }
        return true;
    }

    public boolean isFailed() {
        return failed;
    }

    public FotaStatus2 getError() {
        return error != null ? error : errorCode;
    }

    public int getAttempts() {
        return attempts;
    }

    public void addAttempt() {
        attempts++;
    }

    public boolean isWaitForDisconnect() {
        return waitForDisconnect;
    }

    public void setWaitForDisconnect(boolean waitForDisconnect) {
        this.waitForDisconnect = waitForDisconnect;
    }
}
