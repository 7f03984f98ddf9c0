/*
 * Requests 256 bytes from a fixed offset and turns the reply into the agent's file-system version
 * bytes. The request is the offset as a little-endian short, followed by the little-endian ints 0
 * and 256. The reply is read from byte 7 until a 0x00 or 0xFF byte or the end. A non-zero status
 * gives an empty version. The stage reports status 0 in every case.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class GetRofsVersionCommand extends FotaStage {
   private final short baseOffset = -256;
   private final int rangeStart = 0;
   private final int rangeEnd = 256;

   public GetRofsVersionCommand(FotaManager scheduler) {
      super(scheduler);
      this.tag = "00_GetRofsVersion";
      this.expectedCmdId = 7426;
      this.respType = 91;
      this.responseType = AgentCommand.GetRofsVersion;
   }

   @Override
   public void initCommands() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // -256 as a short is 0xFF00, which is written low byte first as 00 FF.
         stream.write(HexUtil.shortToBytesLE(this.baseOffset));
         stream.write(HexUtil.intToBytesLE(0));
         stream.write(HexUtil.intToBytesLE(256));
         stream.close();
         byte[] payload = stream.toByteArray();
         Command input = new Command((byte) 90, 7426);
         input.setPayload(payload);
         this.enqueue(input);
      } catch (Exception e) {
         this.logger.e(e);
      }

   }

   @Override
   public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
      this.logger.d(this.tag, "resp status: " + status);
      LinkedList<Byte> byteValues = new LinkedList();
      if (status == 0) { // version bytes start at offset 7 and end at 0x00 or 0xFF
         // 0xFF is -1 as a Java byte. For example, reply bytes 0x05 0x02 0x00 from offset 7 give a
         // two-byte version.
         for (int i = 7; i < response.length && response[i] != 0 && response[i] != -1; ++i) {
            byteValues.add(response[i]);
         }
      }

      // Success is forced here, so a failed read only shows up as an empty version array.
      this.respStatus = 0;
      this.applyRofsVersion(this.toByteArray(byteValues.toArray()));
      return this.updateCommandState((byte) 0);
   }

   protected void applyRofsVersion(byte[] versionBytes) {
      this.scheduler.setAgentFsVersion(versionBytes);
   }

   protected void enqueue(Command input) {
      cmdQueue.offer(input);
      cmdMap.put(tag, input);
   }

   /**
    * Unboxes each element into a primitive array. If unboxing throws, the error is logged and the
    * partly filled array is returned.
    */
   protected byte[] toByteArray(Object[] objects) {
      byte[] bytes = null;

      try {
         bytes = new byte[objects.length];

         for (int i = 0; i < objects.length; ++i) {
            bytes[i] = (Byte) objects[i];
         }
      } catch (Exception e) {
         this.logger.e(e);
      }

      return bytes;
   }
}
