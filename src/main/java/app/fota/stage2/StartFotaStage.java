/*
 * Starts a firmware update and, when the reply arrives, checks that the images fit the device's
 * size limits. sendRequest sends command 0x1C08 with a mode byte and an app-state byte, sets the
 * global busy flag and stores the command under the task name. In onResponse, an image that is too
 * large fails the task and clears busy before status is checked; otherwise status 0x00 marks
 * success and keeps busy set, and any other status fails the task and clears busy.
 */
package app.fota.stage2;

import java.io.InputStream;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import app.state.AppState;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class StartFotaStage extends BaseTask {
    private boolean forceMode = false;



    public StartFotaStage(   FotaSession session, boolean forceMode) {
        super(session);
        this.name = "00_Start";
        this.commandId = 0x1C08;

        this.forceMode = forceMode;

        this.moduleId = 0x5D;
        this.stage = AgentCommand.Start;
    }

    @Override
    public void sendRequest() {
        // Mode byte is 0x01 normally and 0x03 when forceMode is set.
        int type = 0x01;
        if (forceMode) {
            type = 0x03;
        }

        AppState appState = AppState.Active;


         // Reports Background when helper says the app runs in the background, Active otherwise.
         if ( helper.isBackground()) {
            appState = AppState.Background;
        }
        Command cmd = new Command((byte)0x5A, 0x1C08, new byte[]{
                (byte)type, (byte)appState.getValue()
        });

        // Busy is set before sending and stays set after a successful reply; only the failure
        // paths in onResponse clear it.
        Command.setBusy(true);
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d(name, "resp status: " + status);
        Command c = commands.get(name);



        InputStream stream  = helper.getBinStream();
        InputStream lStream = helper.getLeftStream();
        InputStream rStream = helper.getRightStream();
        // Each limit loses one 0x1000 block; a limit of 0x1000 or less becomes zero or negative
        // and so skips its check below.
        int limitA = helper.getSizeLimitA() - 0x1000 ;
        int limitB = helper.getSizeLimitB() - 0x1000 ;

// 交換 limit 給對應
        if ( !helper.isLeftFirst()) {

            // When the right side goes first the limits swap, so limitA always pairs with the
            // image that goes first.
            int temp = limitA;
            limitA  = limitB;
            limitB  = temp;
        }




            try {
                int buildInLength = 0; // for bin 總bytes 數
                int otherLength = 0;


                // A single combined stream supplies both sizes; otherwise the first side's stream
                // gives buildInLength and the other side's gives otherLength.
                if (stream !=null){
                    buildInLength = stream.available();
                    otherLength = stream.available();
                }else   {
                    if ( helper.isLeftFirst()) {
                        buildInLength = lStream.available();
                        otherLength = rStream.available();
                    }
                    else{
                        otherLength = lStream.available();
                        buildInLength = rStream.available();
                    }
                }

                int offset = buildInLength % 0x1000; //用來補齊 單位長度整數
                // Rounds up to whole 0x1000 blocks: 10000 bytes leave 1808, so size2 becomes
                // 12288, while an exact multiple stays as it is.
                int size2 = offset != 0 ? (buildInLength  )+ (0x1000 -offset) : buildInLength;
                int otherOffset = otherLength % 0x1000;
                int otherSize = otherOffset != 0 ? otherLength + (0x1000 - otherOffset) : otherLength;
                if (limitA > 0 && size2 > limitA) {
                    logger.e(name, "Right Bin File Size is too large");
                    failed = true;
                    error = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                    Command.setBusy(false);
                    return;
                }

                if (limitB > 0 && otherSize > limitB) {
                    logger.e(name, "Left Bin File Size is too large");
                    failed = true;
                    error = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                    Command.setBusy(false);
                    return;
                }
            }catch (Exception e){
                logger.e(e);
            }


            if (status == 0x00) {
                c.setStatus(CommandStatus.Success);
                this.succeeded = true;

                return;
            } else {
                failed = true;

                Command.setBusy(false);

            }


    }
}
