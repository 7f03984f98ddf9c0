/*
 * Sends the same save request as HostAudioSaveStatusStage, but flagged as relay and logged under
 * its own tag.
 */
package app.peq.stage;

import peq.PeqManager;

public class HostAudioSaveStatusRelayStage extends HostAudioSaveStatusStage {
    public HostAudioSaveStatusRelayStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageHostAudioSaveStatusRelay";
        relay = true;
    }
}
