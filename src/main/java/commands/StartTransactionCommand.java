/*
 * Sends command 7178 whose payload is the number of entries in fotaTasks followed by each entry's
 * id byte. For example, ids 1 and 2 give the bytes 02 01 02. No reply handling is defined here.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;

public class StartTransactionCommand extends FotaStage {
   public StartTransactionCommand(FotaManager scheduler) {
      super(scheduler);
      this.tag = "01_StartTranscation";
      this.expectedCmdId = 7178;
      this.respType = 93;
   }

   @Override
   public void initCommands() {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(fotaTasks.length);

      for(int i = 0; i < fotaTasks.length; ++i) {
         output.write(fotaTasks[i].id);
      }

      byte[] totalPayload = output.toByteArray();
      Command source = new Command((byte)90, 7178, totalPayload);
      this.enqueue(source);
   }

   protected void enqueue(Command input) {
      this.cmdQueue.offer(input);
      this.cmdMap.put(this.tag, input);
   }
}
