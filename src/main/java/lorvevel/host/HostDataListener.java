package lorvevel.host;

/**
 * 호스트가 수신한 패킷과 스케줄 타임아웃을 처리하는 리스너
 */

public interface HostDataListener {

    /**
     * 수신한 패킷을 처리한다
     *
     * @param packet 수신한 패킷
     * @return 처리여부
     */
    boolean onHostPacketReceived(byte[] packet);

    /**
     * 스케줄 된 패킷 전달 실패 처리
     *
     * @param packet 타임아웃 된 패킷
     */
    void onHostScheduleTimeout(TxScheduler.TxData packet);

}
