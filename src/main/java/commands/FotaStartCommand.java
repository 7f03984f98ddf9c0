/*
 * Builds one command of type 90 and id 7176 whose payload is the caller's bytes preceded by their
 * length, and queues it under the stage tag so a reply with the same id can be matched to it.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStartCommand extends FotaStage {
   private byte[] payload;

   public FotaStartCommand(FotaManager scheduler, byte[] payload) {
      super(scheduler);
      this.tag = "00_FotaStart";
      this.expectedCmdId = 7176;
      this.respType = 93;
      this.payload = payload;
   }

   @Override
   public void initCommands() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a 300-byte payload gets the
      // prefix 44.
      stream.write(this.payload.length);

      try {
         stream.write(this.payload);
      } catch (IOException e) {
         e.printStackTrace();
      }

      byte[] totalPayload = stream.toByteArray();
      Command cmd = new Command((byte)90, 7176);
      cmd.setPayload(totalPayload);
      this.enqueue(cmd);
   }

   /* Queues the command and registers it under this stage's tag. */
   protected void enqueue(Command input) {
      cmdQueue.offer(input);
      cmdMap.put(this.tag, input);
   }
}
