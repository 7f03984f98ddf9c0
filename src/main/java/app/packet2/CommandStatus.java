package app.packet2;

/**
 * 命令状态
 */
public enum CommandStatus {
    /**
     * 还没有发送
     */
    NotSend,
    /**
     * 已发送
     */
    Sent,
    /**
     * 成功
     */
    Success,
    /**
     * 错误
     */
    Error,
}
