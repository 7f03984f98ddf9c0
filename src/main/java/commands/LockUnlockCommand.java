/*
 * Sends command 1072, which applies a single lock flag to every partition listed in fotaTasks. The
 * payload is a count byte followed by an id, slot and flag triple for each partition, so two
 * partitions give 7 bytes. This stage defines no reply handling of its own.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LockUnlockCommand extends FotaStage {
   private byte lockState;

   public LockUnlockCommand(FotaManager scheduler, boolean lockState) {
      super(scheduler);
      this.tag = "01_Lock_Unlock";
      this.expectedCmdId = 1072;
      this.respType = 93;
      // true is encoded as 1 and false as 0.
      this.lockState = (byte)(lockState ? 1 : 0);
   }

   private Command buildPacket() throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(fotaTasks.length);

      for(int i = 0; i < fotaTasks.length; ++i) {
         output.write(new byte[]{fotaTasks[i].id, fotaTasks[i].slot, this.lockState});
      }

      byte[] totalPayload = output.toByteArray();
      Command source = new Command((byte)90, 1072);
      source.setPayload(totalPayload);
      return source;
   }

   @Override
   public void initCommands() {
      try {
         Command source = this.buildPacket();
         this.enqueue(source);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   protected void enqueue(Command input) {
      this.cmdQueue.offer(input);
      this.cmdMap.put(this.tag, input);
   }
}
