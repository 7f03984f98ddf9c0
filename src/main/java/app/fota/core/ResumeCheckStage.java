/*
 * Builds the start packet from the run's mode and config, then accepts the first status-0 reply
 * and refuses failures and repeats.
 */
package app.fota.core;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.packet.Packet;
import app.state.AppState;

/**
 * Starts (or resumes) the FOTA run on the device: 0x1C08 [1 single | 3 dual, app state]. The
 * app state comes from the run's config.
 */
public class ResumeCheckStage extends FotaStage {
    private final boolean dual;

    public ResumeCheckStage(RaceFotaManager manager, boolean dual) {
        super(manager);
        raceId = 0x1C08;
        stageName = "00_StartFota";
        this.dual = dual;
    }

    @Override
    public void sendRequest() {
        // The state comes from whichever config matches the mode, so that config must exist before
        // the request is built; a dual run sends {03, the state's value}.
        AppState state = dual ? manager.getDualConfig().state : manager.getSingleConfig().state;
        Packet packet = new Packet((byte) 0x5A, raceId, new byte[]{(byte) (dual ? 3 : 1), state.getValue()});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }
        Packet packet = packetMap.get(stageName);
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        return true;
    }
}
