/*
 * Runs a firmware-over-the-air update on top of FotaManager, for one device or a pair, and turns
 * its internal events into calls on the FotaExListenerManager obtained in the constructor. A
 * caller sets image paths with setSingleBinFiles or setDualBinFiles, then calls startTransfer,
 * which reuses or opens a link and leads to a state query whose codes arrive in
 * onAgentStateReceived or onPartnerStateReceived. Those handlers choose the next step and pass it
 * to notifySingleAction or notifyDualAction, which record it in singleAction or dualAction and,
 * one second later on the main looper, start the transfer with the chosen file. Stage progress is
 * mapped onto a 0–100 scale by getProgressRange and onStageProgress. commitFirmware and
 * stopTransfer set the recorded step, and the inner listener's onWarning tears a finished or
 * cancelled run down by clearing paths and steps.
 */
package fota;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;

import lorvevel.host.GeneralHost;
import lorvevel.host.HostStateListener;
import app.manager.DeviceManager;
import app.fota3.DualFotaInfo;
import app.fota3.FotaAction;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStatus2;
import app.fota3.FotaStep;
import app.fota4.FotaStage;
import app.fota4.FotaStageContract;
import app.role.DeviceRole2;
import commands.CheckIntegrityCommand;
import commands.EraseFlashPartitionCommand;
import commands.GattTask;
import commands.StartTransactionCommand;
import commands.TwsTask;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;
import partner.PartnerTransactionCommand;
import partner.PartnerGattTask;
import partner.PartnerCheckIntegrityCommand;
import partner.PartnerTwsTask;
import partner.PartnerEraseCommand;

public class FotaProtocolController extends FotaManager {
   /**
    * Listener built in the constructor and registered with the base class, so its callbacks change
    * this object's fields.
    */
   FotaListener callback;
   /**
    * File-system image path; it becomes the transfer source when no right path is set and the step
    * is RestoreNewFileSystem.
    */
   private String fileSystemPath;
   /**
    * Current step in pair mode: UNKNOWN between runs, Cancel after stopTransfer, FotaComplete
    * while waiting for onWarning to tear down.
    */
   private FotaAction dualAction;
   /**
    * Left image path, read only by the dual transfer in notifyDualAction.
    */
   private String leftFilePath;
   /**
    * Right image path, which is also the firmware path in single mode; clearing it makes a restore
    * fall back to fileSystemPath.
    */
   private String rightFilePath;
   private FotaStep singleAction;
   private FotaExListenerManager progressReporter;
   private Transport deviceConfig;

   /**
    * Both step fields start at UNKNOWN, so onWarning ignores warnings until a step has been
    * recorded.
    */
   public FotaProtocolController(String address, DeviceManager e, Transport config) {
      super(address, e);
      progressReporter = FotaExListenerManager.getInstance();
      dualAction = FotaAction.UNKNOWN;
      singleAction = FotaStep.UNKNOWN;
      FotaListener listener = new FotaListener() {
         
         @Override
         public void onStateChanged(FotaPartitionInfo statemachineInfoBean) {
            // Busy is reported only when partitionId equals 2; any other value reports not busy.
            boolean isBussy = statemachineInfoBean.partitionId == 2;
            progressReporter.notifyBusyChanged(isBussy);
         }

         @Override
         public void onResult(DualFotaInfo currentFotaInfo) {
            // Same rule as onStateChanged, applied to agentChannel.
            boolean isBussy = currentFotaInfo.agentChannel == 2;
            progressReporter.notifyBusyChanged(isBussy);
         }

         @Override
         public void onBusyChanged(boolean isBusy) {
         }

         @Override
         public void onAction(FotaAction dualFotaAction) {
         }

         @Override
         public void onSingleAction(FotaStep singleFotaAction) {
            // Single steps raised by the base class go through notifySingleAction, so they can
            // start a transfer like a locally chosen step.
            notifySingleAction(singleFotaAction);
         }

         @Override
         public void onWarning(String warningMsg) {
            // Three outcomes: a pending completion clears paths, flags and the step and reports a
            // reboot; a pending cancel resets both steps and reports USER_CANCELLED; anything else
            // is ignored.
            logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= "+ singleAction);
            logger.d("AirohaFotaMgrEx1562", "mActingDualAction= "+ dualAction);
            LorvevelLogger logger;
            StringBuilder sb;
            Object mActingRole;
            // The dual completion is checked first, so only one branch runs even if both steps
            // hold FotaComplete.
            if (FotaAction.FotaComplete == dualAction) {
               updating = false;
               rightFilePath = null;
               leftFilePath = null;
               fileSystemPath = null;
               FotaStage.active = false;
               dualAction = FotaAction.UNKNOWN;
               progressReporter.notifyRebooted();

               logger = FotaProtocolController.this.logger;
               sb = new StringBuilder();
               sb.append("mActingDualAction= ");
               mActingRole = dualAction;
            }
            else if (FotaStep.FotaComplete == singleAction) {
               updating = false;
               rightFilePath = null;
               leftFilePath = null;
               fileSystemPath = null;
               FotaStage.active = false;
               singleAction = FotaStep.UNKNOWN;
               progressReporter.notifyRebooted();
               logger = FotaProtocolController.this.logger;
               sb = new StringBuilder();
               sb.append("mActingSingleAction= ");
               mActingRole = singleAction;
            }
            else {
               // Neither completion nor cancel is pending, so the warning changes nothing.
               if (FotaStep.Cancel != singleAction && FotaAction.Cancel != dualAction) {
                  return;
               }

               // Unlike the completion branches, cancel leaves FotaStage.active untouched and
               // reports an error code instead of a reboot.
               updating = false;
               rightFilePath = null;
               leftFilePath = null;
               fileSystemPath = null;
               singleAction = FotaStep.UNKNOWN;
               dualAction = FotaAction.UNKNOWN;
               progressReporter.notifyErrorCode(FotaStatus2.USER_CANCELLED);
               return;
            }
            // Only the two completion branches reach this shared log tail; the cancel and ignore
            // paths return earlier.
            sb.append(mActingRole);
            logger.d("AirohaFotaMgrEx1562", sb.toString());
         }

         @Override
         public void onEvent(DeviceRole2 who, String msg) {
         }

         @Override
         public void onData(byte stage, int step) {
         }

         @Override
         public void onMessage(String msg) {
            // Every message from the base class is reported as INTERRUPTED, whatever its text.
            progressReporter.notifyErrorCode(FotaStatus2.INTERRUPTED);
         }

         @Override
         public void onInfo(String message) {
         }

         @Override
         public void onError(int errorCode, int subCode, String message) {
            progressReporter.notifyError(errorCode, subCode);
         }
      };
      callback = listener;
      deviceConfig = config;
      // The same string key is used for the host listeners in startFotaWithOptions and for removal
      // in destroy.
      addFotaListener("AirohaFotaMgrEx1562", listener);
   }

   @Override
   protected void onAgentStateReceived(int statusCode) {
      logger.d("AirohaFotaMgrEx1562", "handleQueriedStates()");
      logger.d("AirohaFotaMgrEx1562", "queryState= "+ statusCode);
      // In dual mode the agent code alone is not acted on; onPartnerStateReceived decides using
      // both codes.
      if (dualMode) return;

      FotaStep startFota;
      // Dispatch on the code: 0x101 restores, queues a transaction or starts; 0x102 reports
      // DEVICE_CANCELLED_FOTA_FAIL; 0x211 and 0x222 start a pending run or prompt Commit or Reset;
      // 0xFFFF depends on the current run; any other code starts.
      if (statusCode != 0x101) {
         if (statusCode != 0x102) {
            if (statusCode != 0x211) {
               if (statusCode != 0x222) {
                  if (statusCode != 0xFFFF) {
                     startFota = FotaStep.StartFota;
                  }
                  else {
                     // With 0xFFFF, a recorded Reset becomes FotaComplete, any other active run
                     // restarts the transfer, and with no run nothing happens.
                     if (updating || FotaStep.UNKNOWN != singleAction) {
                        if (FotaStep.Reset == singleAction) {
                           startFota = FotaStep.FotaComplete;
                        }
                        else {
                           startFota = FotaStep.StartFota;
                        }
                     }
                     else {
                           return;
                     }
                  }
               }
               else {
                  // fotaPending is set by startFotaWithOptions and consumed here once, so a later
                  // report of the same code prompts Reset instead.
                  if (fotaPending) {
                     fotaPending = false;
                     startFota = FotaStep.RestoreNewFileSystem;
                  }
                  else {
                     appListener.notifySingleAction(FotaStep.Reset);
                     progressReporter.notifyTransferCompleted();
                     return;
                  }
               }
            }
            else {
               // Same one-shot use of fotaPending; without it the app is asked to commit and the
               // transfer is reported complete.
               if (fotaPending) {
                  fotaPending = false;
                  startFota = FotaStep.StartFota;
               }
               else {
                  appListener.notifySingleAction(FotaStep.Commit);
                  progressReporter.notifyTransferCompleted();
                  return;
               }
            }
         }
         else {
            progressReporter.notifyErrorCode(FotaStatus2.DEVICE_CANCELLED_FOTA_FAIL);
            return;
         }
      }
      else {
         // A pending file-system update takes priority over a fresh start and is also sent to the
         // app listener.
         if (needUpdateFileSystem) {
            appListener.notifySingleAction(FotaStep.RestoreNewFileSystem);
            notifySingleAction(FotaStep.RestoreNewFileSystem);
            return;
         }
         if (!autoReconnect) {
            startFota = FotaStep.StartFota;
         }
         else {
            // With autoReconnect a transaction command is queued and the step marked FotaComplete,
            // so the next onWarning performs the teardown.
            stageQueue.offer(new StartTransactionCommand(FotaProtocolController.this));
            startFota = FotaStep.FotaComplete;
         }
      }
      // Only branches that chose a step reach this call; the others have already reported and
      // returned.
      notifySingleAction(startFota);
   }

   @Override
   protected void onPartnerStateReceived() {
      logger.d("AirohaFotaMgrEx1562", "handleTwsQueriedStates()");
      logger.d("AirohaFotaMgrEx1562", "mAgentFotaState= "+ agentStateCode);
      logger.d("AirohaFotaMgrEx1562", "mPartnerFotaState= "+ partnerStateCode);
      logger.d("AirohaFotaMgrEx1562", "mActingDualAction= "+ dualAction);
      // Both sides must report the same code for the matching branch; mismatched codes reach the
      // final StartFota.
      if (agentStateCode == 0x101 && partnerStateCode == 0x101) {
         if (!needUpdateFileSystem) {
            if (autoReconnect) {
               // The partner transaction is queued before the agent's, so it is processed first.
               stageQueue.offer(new PartnerTransactionCommand(FotaProtocolController.this));
               stageQueue.offer(new StartTransactionCommand(FotaProtocolController.this));
               notifyDualAction(FotaAction.FotaComplete);
               return;
            }
            notifyDualAction(FotaAction.StartFota);
            return;
         }
         // With a file-system update pending and a run active, a restore is requested from both
         // the app and this controller.
         if (updating || FotaAction.UNKNOWN != dualAction) {
            appListener.notifyAction(FotaAction.RestoreNewFileSystem);
            notifyDualAction(FotaAction.RestoreNewFileSystem);
            return;
         }
         // No run is active, so the step is only recorded; no transfer is started from here.
         dualAction = FotaAction.StartFota;
      }
      else {
         if (agentStateCode == 0xFFFF && partnerStateCode == 0xFFFF) {
            // Both 0xFFFF with an active non-Reset step falls through the later checks to the
            // final StartFota.
            if (updating || FotaAction.UNKNOWN != dualAction) {
               if (FotaAction.Reset == dualAction) {
                  notifyDualAction(FotaAction.FotaComplete);
                  return;
               }
            }
            else {
               return;
            }
         }
         // Without a pending start, partner progress is shown as 50 when the file-system image
         // still has to follow, otherwise 100.
         if (agentStateCode == 0x311 && partnerStateCode == 0x311) {
            if (fotaPending) {
               fotaPending = false;
               notifyDualAction(FotaAction.StartFota);
               return;
            }
            if (needUpdateFileSystem) {
               progressReporter.notifyStep(DeviceRole2.PARTNER, 50);
            }
            else {
               progressReporter.notifyStep(DeviceRole2.PARTNER, 100);
            }
            progressReporter.notifyTransferCompleted();
            return;
         }
         if (agentStateCode == 0x322 && partnerStateCode == 0x322) {
            if (fotaPending) {
               fotaPending = false;
               notifyDualAction(FotaAction.RestoreNewFileSystem);
               return;
            }
            progressReporter.notifyStep(DeviceRole2.PARTNER, 100);
            progressReporter.notifyTransferCompleted();
            return;
         }
         // Any other combination, including mismatched codes, starts a transfer.
         notifyDualAction(FotaAction.StartFota);
      }
   }

   @Override
   protected void onStageProgress(DeviceRole2 targetRole, FotaStageContract fotaStageContract, int progress, int retryCnt) {
      int result;
      byte role_id = targetRole.getId();
      // A range starting below zero marks a stage that reports no progress.
      ProgressRange progressRange = getProgressRange(role_id, fotaStageContract);
      if (progressRange.start < 0) return;
      
      if (fotaStageContract instanceof EraseFlashPartitionCommand || fotaStageContract instanceof PartnerEraseCommand) {
         // Erase fraction is (progress + retryCounts − retryCnt) / retryCounts; with range (0,25),
         // counts 3, progress 1, retryCnt 3: 1/3·25 → 8.
         result = (int) (progressRange.start + ((float) (progress + (FotaStage.retryCounts[role_id] - retryCnt))) / FotaStage.retryCounts[role_id] * progressRange.span);
      }
      else if (fotaStageContract instanceof TwsTask || fotaStageContract instanceof PartnerTwsTask) {
         // Same scheme with ackCounts; range (25,74), ackCounts 9, progress 4, retryCnt 9: 25 +
         // 4/9·74 = 57.9 → 57.
         result = (int) (progressRange.start + ((float) (progress + (FotaStage.ackCounts[role_id] - retryCnt))) / FotaStage.ackCounts[role_id] * progressRange.span);
      }
      else {
        // Other stages use progress / retryCnt as the fraction of their span.
        result = (int) (progressRange.start + (float) progress / retryCnt * progressRange.span);
      }
      // Progress is reported only while either mode's step is a transfer or a file-system restore.
      if (dualAction != FotaAction.StartFota && dualAction != FotaAction.RestoreNewFileSystem
            && singleAction != FotaStep.StartFota && singleAction != FotaStep.RestoreNewFileSystem) {
         return;
      }
      // firmware and file system image share one progress range
      if (needUpdateFileSystem && (fileSystemPath != null || isTwsMode())) {
         // Halving leaves room for the second image: 57 becomes 28, or 78 when the right path is
         // cleared and only the file-system image is being sent.
         result /= 2;
         if (rightFilePath == null && fileSystemPath != null) {
            result += 50;
         }
      }

      logger.d("AirohaFotaMgrEx1562", "role:"+ targetRole + ", convertedProgress: "+ result);
      progressReporter.notifyStep(targetRole, result);
   }

   @Override
   protected void onFotaAborted() {
      // The step is kept under autoReconnect so the next state query after reconnecting can
      // continue from it.
      progressReporter.notifyCompleted();
      if (!autoReconnect) {
         singleAction = FotaStep.UNKNOWN;
         dualAction = FotaAction.UNKNOWN;
      }
   }

   public void addFotaExListener(String listenerId, FotaExListener fileListener) {
      // Every notify call in this class goes through this reporter, so the listener receives all
      // of them.
      progressReporter.addListener(listenerId, fileListener);
   }

   public void stopTransfer() {
      logger.d("AirohaFotaMgrEx1562", "Cancel()");
      // The step is set to Cancel before the base cancel runs, so the later onWarning recognises
      // it and reports USER_CANCELLED.
      if (dualMode) {
         dualAction = FotaAction.Cancel;
         cancelDualFota();
      }
      else {
         singleAction = FotaStep.Cancel;
         cancelSingleFota();
      }
   }

   ProgressRange getProgressRange(int roleId, FotaStageContract stage) {
      // Erase takes retryCounts/(ackCounts+retryCounts) percent; retryCounts 3 and ackCounts 9
      // give 25, so erase gets (0,25) and TWS tasks (25,74).
      float newProgress0 = 0;
      if (FotaStage.retryCounts[roleId] > 1) {
         float retries = FotaStage.retryCounts[roleId];
         newProgress0 = retries / (FotaStage.ackCounts[roleId] + retries);
         newProgress0 = newProgress0 *100;
      }
      // When retryCounts is 1 or less this is 0, so TWS stages span (0,99) and the erase branches
      // are skipped.
      int newProgress1 = (int)newProgress0;
      ProgressRange progressRange;
      // Branch order matters: a stage matching several types takes the first one that matches.
      if (stage instanceof EraseFlashPartitionCommand && FotaStage.retryCounts[roleId] > 1) {
         progressRange = new ProgressRange(0, newProgress1);
      }
      else if (stage instanceof TwsTask) {
         progressRange = new ProgressRange(newProgress1, 99 - newProgress1);
      }
      else if (stage instanceof PartnerEraseCommand && FotaStage.retryCounts[roleId] > 1) {
         progressRange = new ProgressRange(0, newProgress1);
      }
      else if (stage instanceof PartnerTwsTask) {
         progressRange = new ProgressRange(newProgress1, 99 - newProgress1);
      }
      else if (stage instanceof CheckIntegrityCommand) {
         // Integrity checks and GATT tasks share the last percent, from 99 with span 1.
         progressRange = new ProgressRange(99, 1);
      }
      else if (stage instanceof PartnerCheckIntegrityCommand) {
         progressRange = new ProgressRange(99, 1);
      }
      else if (stage instanceof GattTask) {
         progressRange = new ProgressRange(99, 1);
      }
      else if (stage instanceof PartnerGattTask) {
         progressRange = new ProgressRange(99, 1);
      }
      else {
         // Any other stage gets start −1, which onStageProgress treats as not reported.
         progressRange = new ProgressRange(-1, 0);
      }
      return progressRange;
   }

   void notifyDualAction(FotaAction actionEnum) {

      logger.d("AirohaFotaMgrEx1562", "notifyDualAction");
      logger.d("AirohaFotaMgrEx1562", "actionEnum= "+ actionEnum);
      logger.d("AirohaFotaMgrEx1562", "mActingDualAction= "+ dualAction);
      logger.d("AirohaFotaMgrEx1562", "gIsDoingCommit= "+ FotaStage.active);
      // FotaComplete is only recorded; onWarning does the cleanup when the device later warns.
      if (FotaAction.FotaComplete == actionEnum) {
         dualAction = actionEnum;
         logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
      }
      else {
         // TwsCommit in TWS mode waits for commitFirmware to be called by the user.
         if (FotaAction.TwsCommit != actionEnum || !isTwsMode()) {
            // TwsCommit outside TWS mode, and every other action, is recorded and may schedule a
            // transfer.
            dualAction = actionEnum;
            logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= "+ waitingCommit);
            // Without waitingCommit nothing is scheduled and INTERRUPTED is reported, though the
            // step stays recorded.
            if (waitingCommit) {
               dualConfig.action = dualAction;
               // The runnable reads the path fields when it runs, one second later, so changes
               // made within that second are used.
               new Handler(connectionManager.getContext().getMainLooper()).postDelayed(new Runnable() {
                     
                     @Override
                     public void run() {
                        String rightPartUrl = null, leftPartUrl = null;
                        // Only a StartFota request or a recorded restore step leads to a transfer;
                        // other actions just stay recorded.
                        if (FotaAction.StartFota == actionEnum || FotaAction.RestoreNewFileSystem == dualAction) {
                           logger.d("AirohaFotaMgrEx1562", "mIsAgentRightSide = "+ fsUpdateMode);
                           logger.d("AirohaFotaMgrEx1562", "mActingDualAction = "+ dualAction);
                           // With no right path a restore sends the same file-system image to both
                           // sides; otherwise the step is forced to StartFota and the firmware
                           // paths are used.
                           if (rightFilePath == null && FotaAction.RestoreNewFileSystem == dualAction) {
                              leftFilePath = null;
                              rightPartUrl = fileSystemPath;
                              leftPartUrl = fileSystemPath;
                           }
                           else {
                              dualAction = FotaAction.StartFota;
                              dualConfig.action = dualAction;
                              
                              rightPartUrl = rightFilePath;
                              leftPartUrl = leftFilePath;
                           }

                           logger.d("AirohaFotaMgrEx1562", "filePath_R = "+ rightPartUrl);
                           logger.d("AirohaFotaMgrEx1562", "filePath_L = "+ leftPartUrl);
                           // Both paths must be set; FotaStage.active is cleared before the dual
                           // transfer starts.
                           if (rightPartUrl != null && leftPartUrl != null) {
                              FotaStage.active = false;
                              // fsUpdateMode decides which path goes first to startDualFota.
                              if (fsUpdateMode) {
                                 startDualFota(rightPartUrl, leftPartUrl, dualConfig);
                              }
                              else {
                                 startDualFota(leftPartUrl, rightPartUrl, dualConfig);
                              }
                           }
                           else {
                              logger.d("AirohaFotaMgrEx1562", "Error: FilePath is null");
                              // A missing path during a restore with FotaStage.active set ends the
                              // run and reports a reboot.
                              if (FotaAction.RestoreNewFileSystem == dualAction && FotaStage.active) {
                                 dualAction = FotaAction.UNKNOWN;
                                 FotaStage.active = false;
                                 progressReporter.notifyRebooted();
                                 logger.d("AirohaFotaMgrEx1562", "mActingDualAction= "+ dualAction);
                              }
                           }
                        }
                     }
               }, 1000L);
            }
            else {
               progressReporter.notifyErrorCode(FotaStatus2.INTERRUPTED);
            }
         }
         else {
            // TwsCommit in TWS mode does not change dualAction until commitFirmware is called.
            logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
         }
      }
   }

   void notifySingleAction(FotaStep actionEnum) {

      logger.d("AirohaFotaMgrEx1562", "actionEnum= "+ actionEnum);
      logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= "+ singleAction);
      if (FotaStep.FotaComplete == actionEnum) {
         singleAction = actionEnum;
         logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
      }
      else {
         // Same rule as notifyDualAction: in TWS mode Commit waits for commitFirmware and is not
         // recorded.
         if (FotaStep.Commit != actionEnum || !isTwsMode()) {
            singleAction = actionEnum;
            logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= "+ waitingCommit);
            if (waitingCommit) {
               singleConfig.action = singleAction;

               new Handler(connectionManager.getContext().getMainLooper()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        // As in notifyDualAction, only a transfer starts here; a commit or reset
                        // waits for the user.
                        if (FotaStep.StartFota != actionEnum && FotaStep.RestoreNewFileSystem != singleAction) return;
                        String urlStr = null;
                        // The firmware path is used unless the step is a restore with no right
                        // path; for example, right path null plus RestoreNewFileSystem sends
                        // fileSystemPath.
                        if (rightFilePath != null || FotaStep.RestoreNewFileSystem != singleAction) {
                           singleAction = FotaStep.StartFota;
                           singleConfig.action = singleAction;
                           urlStr = rightFilePath;
                        } else {
                           leftFilePath = null;
                           urlStr = fileSystemPath;
                        }

                        // With no usable path the run stops silently here; no error is reported.
                        if (urlStr == null) {
                           logger.d("AirohaFotaMgrEx1562", "FOTA file path is null!");
                           return;
                        }

                        // 標準 single FOTA
                        startSingleFota(urlStr, singleConfig, DeviceRole2.AGENT.getId());
                     }
                  }, 1000L);
            }
            else {
               // Without waitingCommit nothing is scheduled and INTERRUPTED is reported, though
               // the step stays recorded.
               progressReporter.notifyErrorCode(FotaStatus2.INTERRUPTED);
            }
            return;
         }
         logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
      }
   }

   public void setSingleBinFiles(String filePath, String fsImagePath) {

      logger.d("AirohaFotaMgrEx1562", "setFilePath");
      logger.d("AirohaFotaMgrEx1562", "binFilePath = "+ filePath);
      logger.d("AirohaFotaMgrEx1562", "fileSystemPath = "+ fsImagePath);
      // Single mode keeps its firmware in the right path and never uses the left one.
      rightFilePath = filePath;
      leftFilePath = null;
      fileSystemPath = fsImagePath;
   }

   public void setDualBinFiles(String rightPath, String leftPath, String fsImagePath) {

      logger.d("AirohaFotaMgrEx1562", "setFilePath");
      logger.d("AirohaFotaMgrEx1562", "rightFilePath = "+ rightPath);
      logger.d("AirohaFotaMgrEx1562", "leftFilePath = "+ leftPath);
      logger.d("AirohaFotaMgrEx1562", "fileSystemPath = "+ fsImagePath);
      // Passing a null right path with a file-system path makes a later restore send only the
      // file-system image.
      rightFilePath = rightPath;
      leftFilePath = leftPath;
      fileSystemPath = fsImagePath;
   }

   public void startTransfer(Transport config, int rounds, boolean twsOrNot, boolean dualOrNot, boolean doSwap) {
      // Transfers started this way always use a data length of 2048.
      startFotaWithOptions(config, rounds, twsOrNot, dualOrNot, doSwap, 2048);
   }

   void startFotaWithOptions(Transport config, int rounds, boolean twsOrNot, boolean dualOrNot, boolean doSwap, int dataLen) {

      logger.d("AirohaFotaMgrEx1562", "start()");
      deviceConfig = config;
      deviceId = deviceConfig.getDeviceId();
      dualMode = dualOrNot;
      setTwsMode(twsOrNot);
      dualConfig.mode = rounds;
      singleConfig.mode = rounds;
      // Steps and the stage queue are reset and fotaPending and updating set, so the first state
      // report starts a fresh transfer.
      dualAction = FotaAction.UNKNOWN;
      singleAction = FotaStep.UNKNOWN;
      resetStageQueue();
      fotaPending = true;
      updating = true;
      
      // 確認是否連線，接著連線與 FOTA
      if (connectionManager.isBusy(deviceId)) {
        queryAfterConnected();
      }
      else {
        HashMap<String, HostStateListener> listeners = new HashMap<String, HostStateListener>();
        listeners.put("AirohaFotaMgrEx1562", hostStateListener);

        GeneralHost connect = null;
        // Only SPP and GATT_LE open a connection; any other link type leaves hostConnection as it
        // was.
        switch (config.getLinkType()) {
          case SPP : {
            connect = connectionManager.connectClassic((ClassicTransport)config, listeners);
            hostConnection = connect;
            break;
          }
          case GATT_LE : {
            connect = connectionManager.connectBle((BleTransport)config, listeners);
            hostConnection = connect;
            break;
          }
        }
        if (hostConnection != null) {
          // Command and data listeners are registered under the same key used elsewhere in this
          // class.
          hostConnection.registerCommandListener("AirohaFotaMgrEx1562", hostStateListener);
          hostConnection.registerHostListener("AirohaFotaMgrEx1562", hostDataListener);
        }
      }
   }

   public void commitFirmware(int thrdMilli) {
      logger.d("AirohaFotaMgrEx1562", "startCommitProcess: batteryThrd= "+ thrdMilli);
      logger.d("AirohaFotaMgrEx1562", "mAgentFotaState: "+ agentStateCode);
      // Dual mode commits when the agent reports 0x311, otherwise resets; single mode does the
      // same with 0x211.
      if (dualMode) {
         if (agentStateCode == 0x311) {
            // Paths are cleared on commit, so a later restore step falls back to the file-system
            // image.
            rightFilePath = null;
            leftFilePath = null;
            dualAction = FotaAction.TwsCommit;
            startTwsCommit(thrdMilli);
         }
         else {
            dualAction = FotaAction.Reset;
            startTwsReset(thrdMilli);
         }
      }
      else if (agentStateCode == 0x211) {
         rightFilePath = null;
         leftFilePath = null;
         singleAction = FotaStep.Commit;
         startSingleCommit(thrdMilli);
      }
      else {
         singleAction = FotaStep.Reset;
         startSingleReset(thrdMilli);
      }
      // The acting role returns to the agent after either commit or reset is started.
      currentRole = DeviceRole2.AGENT;
   }

   @Override
   public void destroy() {
      logger.d("AirohaFotaMgrEx1562", "destroy()");
      // The base teardown runs first, then the app listener entry under this class's key is
      // removed.
      super.destroy();
      appListener.removeListener("AirohaFotaMgrEx1562");
   }
   /**
    * Percent window for one stage: start is where its progress begins and span its width; start −1
    * means the stage is not reported.
    */
   class ProgressRange {
      int span;
      int start;

      public ProgressRange(int startAt, int spanTimes) {
         start = startAt;
         span = spanTimes;
      }
   }
}
