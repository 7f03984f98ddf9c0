/*
 * Runs a one-at-a-time chain of request stages over a host link. Each public queue method offers
 * one or more stage objects to a concurrent queue and then calls pollStageQueue, which starts the
 * head stage only when no stage is current. Incoming packets reach hostPacketListener, which first
 * consumes unsolicited notifications and then hands a matching response to the current stage; on
 * success, or on a failure that does not stop the chain, it starts the next queued stage. A
 * response timer, set through startRspTimer and cleared through stopRspTimer, runs RspTimeoutTask,
 * which either retries or aborts the whole chain and reports the outcome. stageLock orders changes
 * to the queue and the current stage across the packet, poll, timeout and host-init threads, while
 * rspLock guards the timer fields.
 */
package app.listener;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;
import app.fota.util.HexUtil;
import app.link.CommandHeader;
import app.mmi2.BaseStage;
import app.mmi2.GetAncStatusStage;
import app.mmi2.GetDefaultDeviceNameRelayStage;
import app.mmi2.GetDefaultDeviceNameStage;
import app.mmi2.GetDeviceInfo;
import app.mmi2.GetFwVersion;
import app.mmi2.GetGameMode;
import app.mmi2.GetKeyMap;
import app.mmi2.GetPassThruGain;
import app.mmi2.GetSdkFullVersion;
import app.mmi2.GetUserDeviceName;
import app.mmi2.IrGetOnOffStage;
import app.mmi2.IrSetOnOffStage;
import app.mmi2.NvKeyReclaim;
import app.mmi2.NvKeyWriteFullKey;
import app.mmi2.PartnerCheckStage;
import app.mmi2.RaceFindMeStage;
import app.mmi2.RelayGetDeviceInfo;
import app.mmi2.RelayGetKeyMap;
import app.mmi2.RelayGetUserDeviceName;
import app.mmi2.RelayNvKeyReclaim;
import app.mmi2.RelayNvKeyWriteFullKey;
import app.mmi2.SetClassicDeviceNameFlow;
import app.mmi2.SetClassicDeviceNameRelayFlow;
import app.mmi2.SetKeyMapRelayStage;
import app.mmi2.SetKeyMapStage;
import app.mmi2.SetPeerKeyMapRelayStage;
import app.mmi2.SetPeerKeyMapStage;
import app.mmi2.SetVaIndexRelayStage;
import app.mmi2.SetVaIndexStage;
import app.mmi2.StageQueryDeviceInfo;
import app.mmi2.StageQueryVersion;
import app.mmi2.StageSetDeviceParamShort;
import app.mmi2.StageSetDeviceRole;
import app.mmi2.StageSetLeParam;
import app.mmi2.StageSetScanEnable;
import app.mmi2.StageSetTxPowerShort;
import app.mmi2.BatteryStatusStage;
import app.mmi2.CommonStage;
import app.mmi2.GetVaIndexRelayStage;
import app.mmi2.GetVaIndexStage;
import app.mmi2.LeakageDetectionStage;
import app.mmi2.ReadAncNvStage;
import parser.ConfigKeys;
import app.role.DeviceRole2;
import transport.Transport;
import mmi.HostEventHandler;
import com.lorvevel.libcommon.stage.ILorvevelStageMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MmiStageManager implements HostEventHandler, ILorvevelStageMgr {
   private static final String TAG = "LorvevelMmiMgr";
   /**
    * Mutable default. rspTimeoutMs is reset to this value after every response timeout and after
    * every stop-on-fail, so a value set through setRspTimeoutMs lasts only until the next abort.
    */
   public static int RESPONSE_TIMEOUT_MS = 2000;
   /**
    * How long the packet handler, pollStageQueue, RspTimeoutTask and onHostInitialized wait for
    * stageLock before giving up on their work.
    */
   private final int lockTimeoutMs = 5000;
   private final int rspLockTimeoutMs = 3000;
   /**
    * Returns true when the packet was consumed here: a notification, a matched response, a thrown
    * exception, or a stageLock that could not be taken. Returns false when no waiting stage
    * matched the packet.
    */
   private HostDataListener hostPacketListener = new HostDataListener() {
      public boolean onHostPacketReceived(byte[] packet) {

         try {
            // The untimed tryLock takes a free lock at once. If the timed attempt also fails, the
            // else branch returns true and the packet is dropped unprocessed.
            if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
               // A packet shorter than six bytes throws here, and the catch below then reports the
               // packet as consumed.
               int opcode = HexUtil.bytesToUnsignedShort(packet[5], packet[4]);
               byte type = packet[1];
               // Audio-path and status notifications are consumed and never reach the current
               // stage. Thanks to short-circuiting, the status check runs only when the audio-path
               // check fails.
               if (handleAudioPathNotify(opcode, packet, type) || handleStatusNotify(opcode, packet, type)) {
                  return true;
               } else {
                  boolean isDeviceRhoDone;
                  // A RHO-done packet still passes through the partner-list check below, but it
                  // then returns false, so the current stage never sees it.
                  if (handleRhoDone(opcode, packet, type)) {
                     logger.d(TAG, "RHO Done");
                     isDeviceRhoDone = true;
                  } else {
                     isDeviceRhoDone = false;
                  }

                  // Runs for every remaining packet whatever stage is active. Its result is
                  // ignored, so a partner-list packet can still be matched by the stage.
                  handlePartnerList(opcode, packet, type);
                  if (currentStage == null || isDeviceRhoDone) {
                     return false;
                  }

                  if (!currentStage.isWaitingResp()) {
                     logger.d(TAG, "mIsWaitingResp == false");
                     return false;
                  }

                  logger.d(TAG, "packet: " + HexUtil.toHexString(packet));
                  // A packet the stage does not accept falls through to return false and leaves
                  // the response timer running.
                  if (currentStage.isExpectedResp(opcode, type, packet)) {
                     // Stopping the timer first clears rspTimerTask. A timeout task that already
                     // fired and is blocked on stageLock (held here) will then find itself stale
                     // and return without acting.
                     MmiStageManager.this.stopRspTimer();
                     MmiStageManager.this.currentStage.handleResp(opcode, packet, type);
                     if (currentStage.isRespStatusSuccess()) {
                        mmiListenerMgr.notifyRespSuccess(currentStage.getSimpleName());
                     } else {
                        // When a retry is granted, the stage stays current and nothing is advanced
                        // or reported here.
                        if (currentStage.doRetry()) {
                           return true;
                        } else if (stopOnFail || currentStage.isStopWhenFail()) {
                           logger.d(TAG, "stop when fail");
                           MmiStageManager.this.setRspTimeoutMs(RESPONSE_TIMEOUT_MS);
                           // The name and the customized flag are captured before currentStage is
                           // cleared two lines later.
                           String simpleName = currentStage.getSimpleName();
                           MmiStageManager.this.clearStageQueue();
                           boolean isCustomTimeoutOrFailure = currentStage.isCustomizedApi();
                           MmiStageManager.this.currentStage = null;
                           hostManager.cancelSchedule("LorvevelMMI");
                           if (isCustomTimeoutOrFailure && customizedListener != null) {
                              logger.d(TAG, "mLorvevelCustomizedApiListener.onStopped()");
                              customizedListener.onStopped(simpleName);
                           } else {
                              logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                              mmiListenerMgr.notifyStopped(simpleName);
                           }

                           return true;
                        }
                     }

                     // Advancing happens here and nowhere else after a response. Stages queued
                     // while one was running are started by this poll.
                     MmiStageManager.this.currentStage = MmiStageManager.this.stageQueue.poll();
                     if (MmiStageManager.this.currentStage != null) {
                        logger.d(TAG, "mCurrentStage = " + MmiStageManager.this.currentStage.getSimpleName());
                        MmiStageManager.this.currentStage.start();
                     } else {
                        logger.d(TAG, "mCurrentStage == null");
                        // When the queue is empty, the "LorvevelMMI" schedule is cancelled so that
                        // no further sends go out for this manager.
                        hostManager.cancelSchedule("LorvevelMMI");
                     }

                     return true;
                  }

                  logger.d(TAG, "not the expected race ID or Type");
               }
            } else {
               return true;
            }
         } catch (Exception e) {
            logger.e(e);
            return true;
         } finally {
            // The lock may never have been acquired, and unlocking without it would throw
            // IllegalMonitorStateException.
            if (stageLock.isHeldByCurrentThread()) {
               stageLock.unlock();
            }
         }

         // Reached only when a stage was waiting and the packet did not match it.
         return false;
      }

      public void onHostScheduleTimeout(TxScheduler.TxData data) {
      }
   };
   /**
    * Matches type 90, opcode 2304 and a module value of 10 read from bytes 6 and 7. The length
    * guard protects the read of byte 8, which is passed raw to notifyIrChanged.
    */
   private boolean handleAudioPathNotify(int opcode, byte[] packet, int type) {
      if (type != 90) {
         return false;
      } else if (opcode != 2304) {
         return false;
      } else if (packet.length < 9) {
         return false;
      } else {
         int module = HexUtil.bytesToShort(packet[7], packet[6]);
         if (module != 10) {
            return false;
         } else {
            logger.d(TAG, "isDeviceAudioPathNotify");
            byte on = packet[8];
            this.mmiListenerMgr.notifyIrChanged(on);
            return true;
         }
      }
   }
   /**
    * Shares the type and opcode of the audio-path check but requires module 20. It is reached only
    * after both notification checks have returned false.
    */
   private boolean handleRhoDone(int opcode, byte[] packet, int type) {

      if (type == 90 && opcode == 2304) {
         logger.d(TAG, "isDeviceRhoDone()");
         int module;
         module = HexUtil.bytesToShort(packet[7], packet[6]);

         if (module != 20) {
            logger.d(TAG, "module != 20");
            return false;
         } else {
            byte ret = packet[8];
            // The signed byte widens to int, so only a byte equal to 1 yields a true RHO result
            // below.
            int agentChannel = packet[9];
            logger.d(TAG, "result = " + HexUtil.toHexByte(ret) + ", agentChannel = " + HexUtil.toHexByte((byte)agentChannel));
            boolean success;
            // Only a result byte of zero counts as success. Any other value, negative ones
            // included, is a failure.
            if (ret == 0) {
               success = true;
            } else {
               success = false;
            }

            mmiListenerMgr.notifyRhoDone(success, agentChannel);
            // On a failed result, only notifyRhoDone is sent and notifyRhoResult is not called. On
            // success, notifyRhoResult gets true only when byte 9 is 1.
            if (success) {
               if (agentChannel == 1) {
                  this.notifyRhoResult(true);
               } else {
                  this.notifyRhoResult(false);
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }
   /**
    * Checks packet[1] directly rather than the type parameter. The packet must be exactly 10 bytes
    * long with byte 8 equal to zero; byte 9 is forwarded as the status.
    */
   private boolean handleStatusNotify(int opcode, byte[] packet, int type) {
      if (packet.length == 10 && (packet[1] == 92 || packet[1] == 93) && opcode == 2305 && packet[8] == 0) {
         logger.d(TAG, "Get notify for status update from device.");
         logger.d(TAG, "notify packet = " + HexUtil.toHexString(packet));
         // For example, byte 7 = 0x01 and byte 6 = 0x02 give 258; the low byte is read unsigned.
         int module = (packet[7] << 8) + (packet[6] & 0xFF);
         logger.d(TAG, "notifyUpdateDeviceStatus: module id = " + module + ", status code = " + packet[9]);
         mmiListenerMgr.notifyProgress(module, packet[9]);
         return true;
      } else {
         return false;
      }
   }
   /**
    * Handles type 91 or 93 with opcode 3328, reading byte pairs from byte 6 onward.
    */
   private boolean handlePartnerList(int opcode, byte[] packet, int type) {
      if (type != 91 && type != 93) {
         return false;
      } else if (opcode != 3328) {
         return false;
      } else {
         List partnerList = new ArrayList();

         // The bound keeps i + 1 in range. With length 10, the pairs are 6–7 and 8–9; with length
         // 11, the trailing byte 10 is skipped.
         for(int i = 6; i < packet.length - 1; i += 2) {
            CommandHeader partner = new CommandHeader();
            partner.first = packet[i];
            partner.second = packet[i + 1];
            partnerList.add(partner);
         }

         CommandHeader partnerInfo = null;
         Iterator iterator = partnerList.iterator();

         // an entry whose first byte is 5 describes the partner
         while(iterator.hasNext()) {
            CommandHeader info = (CommandHeader)iterator.next();
            // Only the first matching pair is kept; later duplicates are ignored.
            if (info.first == 5) {
               partnerInfo = info;
               break;
            }
         }

         if (partnerInfo == null) {
            logger.d(TAG, "partner not existing");
         } else {
            logger.d(TAG, "partner found");
         }

         // Called even when no partner was found, so every partner-list packet replaces the
         // previous value, and a null value reports disabled.
         this.setPartnerInfo(partnerInfo);
         return true;
      }
   }
   /**
    * The local request is queued before the relay one, so their responses arrive in that order.
    */
   public void queueGetKeyMap(boolean queueKeyMap, boolean queueRelayKeyMap) {
      if (queueKeyMap) {
         this.stageQueue.offer(new GetKeyMap(this));
      }

      if (queueRelayKeyMap) {
         this.stageQueue.offer(new RelayGetKeyMap(this));
      }

      this.pollStageQueue();
   }

   public void queueGetPassThruGain() {
      this.stageQueue.offer(new GetPassThruGain(this));
      this.pollStageQueue();
   }

   public void queueGetSdkInfo() {
      this.stageQueue.offer(new GetSdkFullVersion(this));
      this.pollStageQueue();
   }

   /**
    * Drops only pending stages. The current stage and the response timer are untouched.
    */
   public void clearStageQueue() {
      if (this.stageQueue != null) {
         this.stageQueue.clear();
      }

   }

   /**
    * Does not call pollStageQueue, so the caller must poll afterwards to start anything. Partner
    * stages come first. The length is cast to short, so a length above 32767 wraps to a negative
    * value.
    */
   public void queueCustomCommandStages(byte[] data, boolean includePartner, int timeoutMs) {
      if (includePartner) {
         this.stageQueue.offer(new PartnerCheckStage(this));
         this.stageQueue.offer(new RelayNvKeyReclaim(this, (short)data.length));
         this.stageQueue.offer(new RelayNvKeyWriteFullKey(this, timeoutMs, data, 3));
      }

      this.stageQueue.offer(new NvKeyReclaim(this, (short)data.length));
      this.stageQueue.offer(new NvKeyWriteFullKey(this, timeoutMs, data, 3));
   }

   public void sendCustomCommand(byte[] data, byte rspType) {
      logger.d(TAG, "function = sendCustomCommand, variable = data: " + HexUtil.toHexString(data) + "; rspType: " + HexUtil.toHexByte(rspType));
      this.stageQueue.offer(new CommonStage(this, data, rspType));
      this.pollStageQueue();
   }

   /**
    * Stores the result read back by isAgentRight before notifying.
    */
   public void notifyRhoResult(boolean success) {
      this.agentRight = success;
      this.mmiListenerMgr.notifyBoolean(success);
   }

   public void queueSetPassThruGain(short volume) {
      this.stageQueue.offer(new StageSetTxPowerShort(this, volume));
      this.pollStageQueue();
   }

   public void queueSetAutoPlayPause(boolean on) {
      this.stageQueue.offer(new IrSetOnOffStage(this, on));
      this.pollStageQueue();
   }

   public void setPartnerInfo(CommandHeader partnerInfo) {
      this.partnerInfo = partnerInfo;
      if (partnerInfo != null) {
         this.mmiListenerMgr.notifyEnabled(true);
      } else {
         this.mmiListenerMgr.notifyEnabled(false);
      }

   }

   /**
    * If a constructor or the poll throws, notifyStopped is sent on a new thread with a fixed name.
    * Any stage already offered before the exception stays queued.
    */
   public void queueSetDeviceName(String deviceName, boolean includePartner) {
      try {
         this.stageQueue.offer(new SetClassicDeviceNameFlow(this, deviceName));
         if (includePartner) {
            this.stageQueue.offer(new SetClassicDeviceNameRelayFlow(this, deviceName));
         }

         this.pollStageQueue();
      } catch (Exception e) {
         (new Thread(new Runnable() {
            public void run() {
               MmiStageManager.this.mmiListenerMgr.notifyStopped("MmiStageSetClassicDeviceName");
            }
         })).start();
      }

   }

   public void queueSetGameMode(boolean on) {
      this.stageQueue.offer(new StageSetScanEnable(this, on));
      this.pollStageQueue();
   }

   /**
    * Stage order is local key map, local peer key map, local param, then the same three for the
    * relay. Both param stages get the same value.
    */
   public void queueSetKeyMap(boolean queueLocal, boolean queueRelay) {
      if (queueLocal) {
         this.stageQueue.offer(new SetKeyMapStage(this));
         this.stageQueue.offer(new SetPeerKeyMapStage(this));
         this.stageQueue.offer(new StageSetLeParam(this, (short) -3353));
      }

      if (queueRelay) {
         this.stageQueue.offer(new SetKeyMapRelayStage(this));
         this.stageQueue.offer(new SetPeerKeyMapRelayStage(this));
         this.stageQueue.offer(new StageSetDeviceParamShort(this, (short) -3353));
      }

      this.pollStageQueue();
   }

   /**
    * Checked both on a failed response and on a timeout, for every stage, until it is changed
    * again.
    */
   public void setStopOnFail(boolean stopOnFail) {
      this.stopOnFail = stopOnFail;
   }

   public void setRspTimeoutMs(int rspTimeoutMs) {
      this.rspTimeoutMs = rspTimeoutMs;
   }

   /**
    * With includeRelay, the order is relay set, local set, relay param, local param. Without it,
    * only the two local stages are queued.
    */
   public void queueSetVaIndex(byte spatialGroup, boolean includeRelay) {
      if (includeRelay) {
         this.stageQueue.offer(new SetVaIndexRelayStage(this, spatialGroup));
      }

      this.stageQueue.offer(new SetVaIndexStage(this, spatialGroup));
      if (includeRelay) {
         this.stageQueue.offer(new StageSetDeviceParamShort(this, (short) -3350));
      }

      this.stageQueue.offer(new StageSetLeParam(this, (short) -3350));
      this.pollStageQueue();
   }

   /**
    * Starts the head stage only when the manager is idle. If a stage is already current, new
    * stages wait for the packet handler to advance. If stageLock cannot be had within
    * lockTimeoutMs, nothing starts and the stages stay queued.
    */
   public synchronized void pollStageQueue() {
      logger.d(TAG, "startPollStageQueue");

      try {
         if (this.stageLock.tryLock() || this.stageLock.tryLock(this.lockTimeoutMs, TimeUnit.MILLISECONDS)) {
            if (this.currentStage == null) {
               this.currentStage = this.stageQueue.poll();
               // start runs while stageLock is held, so a response that arrives at once waits
               // until start returns.
               this.currentStage.start();
            } else {
               logger.d(TAG, "mCurrentStage is " + this.currentStage.getSimpleName());
            }
         }
      } catch (Exception e) {
         logger.e(e);
         return;
      } finally {
         if (this.stageLock.isHeldByCurrentThread()) {
            this.stageLock.unlock();
         }
      }

   }

   /**
    * Cancels any earlier timer first, so at most one timeout task is pending. The nested
    * stopRspTimer call takes rspLock again, which the reentrant lock allows.
    */
   public void startRspTimer() {
      logger.d(TAG, "startRspTimer()");

      try {
         if (this.rspLock.tryLock() || this.rspLock.tryLock(this.rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
            this.stopRspTimer();
            this.rspTimer = new Timer();
            this.rspTimerTask = new RspTimeoutTask();
            // Fires once after rspTimeoutMs, for example 2000 ms by default, on the new Timer's
            // own thread.
            this.rspTimer.schedule(this.rspTimerTask, (long)this.rspTimeoutMs);
            logger.d(TAG, "Rsp Timer started with timeout(ms): " + this.rspTimeoutMs);
         }
      } catch (Exception e) {
         logger.e(e);
      } finally {
         this.rspLock.unlock();
      }

   }

   /**
    * Clearing rspTimerTask is what makes an already-fired task find itself stale in
    * RspTimeoutTask.
    */
   public void stopRspTimer() {
      logger.d(TAG, "stopRspTimer()");

      try {
         if (this.rspLock.tryLock() || this.rspLock.tryLock(this.rspLockTimeoutMs, TimeUnit.MILLISECONDS)) {
            if (this.rspTimer != null) {
               this.rspTimer.cancel();
               this.rspTimer = null;
            }

            if (this.rspTimerTask != null) {
               this.rspTimerTask.cancel();
               this.rspTimerTask = null;
            }
         }
      } catch (Exception e) {
         logger.e(e);
      } finally {
         this.rspLock.unlock();
      }

   }

   public void queueAncOff() {
      this.stageQueue.offer(new StageQueryDeviceInfo(this));
      this.pollStageQueue();
   }

   public void queueAncOn(byte deviceLatency, byte unicastLatency) {
      this.stageQueue.offer(new StageSetDeviceRole(this, deviceLatency, unicastLatency));
      this.pollStageQueue();
   }

   public void setListener(String app, MmiListener listener) {
      this.mmiListenerMgr.addListener(app, listener);
   }

   public void queueCheckAgentSide() {
      this.stageQueue.offer(new StageQueryVersion(this));
      this.pollStageQueue();
   }

   public void queueCheckPartnerExisting() {
      this.stageQueue.offer(new PartnerCheckStage(this));
      this.pollStageQueue();
   }

   /**
    * Stops the timer, cancels the send schedule and unregisters both listeners registered under
    * TAG. The stage queue and current stage are left as they are.
    */
   public void destroy() {
      logger.d(TAG, "destroy()");

      try {
         this.stopRspTimer();
         if (this.hostManager != null) {
            this.hostManager.cancelSchedule("LorvevelMMI");
            this.hostManager.unregisterCommandListener(TAG);
            this.hostManager.unregisterHostListener(TAG);
         }

         // Clears the listeners of the ListenerManager instance obtained in the constructor.
         this.mmiListenerMgr.clearListeners();
      } catch (Exception e) {
         logger.e(e);
      }

   }

   public void queueFindMe(byte lostMode, byte alertMode, byte platform) {
      this.stageQueue.offer(new RaceFindMeStage(this, lostMode, alertMode, platform));
      this.pollStageQueue();
   }

   public void queueGetAncStatus() {
      this.stageQueue.offer(new GetAncStatusStage(this));
      this.pollStageQueue();
   }

   public void queueGetAutoPlayPause() {
      this.stageQueue.offer(new IrGetOnOffStage(this));
      this.pollStageQueue();
   }

   public CommandHeader getPartnerInfo() {
      return this.partnerInfo;
   }

   public void queueGetBattery(byte deviceRole) {
      this.stageQueue.offer(new BatteryStatusStage(this, deviceRole));
      this.pollStageQueue();
   }

   /**
    * PARTNER queues only the relay pair and AGENT only the local pair. Any other role, null
    * included, queues both, local first.
    */
   public void queueGetDeviceName(DeviceRole2 role) {
      if (DeviceRole2.PARTNER != role) {
         this.stageQueue.offer(new GetDefaultDeviceNameStage(this));
         this.stageQueue.offer(new GetUserDeviceName(this));
      }

      if (DeviceRole2.AGENT != role) {
         this.stageQueue.offer(new GetDefaultDeviceNameRelayStage(this));
         this.stageQueue.offer(new RelayGetUserDeviceName(this));
      }

      this.pollStageQueue();
   }

   /**
    * Same role filter as queueGetDeviceName: PARTNER skips the local query, AGENT skips the relay
    * query.
    */
   public void queueGetFwInfo(DeviceRole2 role) {
      if (DeviceRole2.PARTNER != role) {
         this.stageQueue.offer(new GetDeviceInfo(this));
      }

      if (DeviceRole2.AGENT != role) {
         this.stageQueue.offer(new RelayGetDeviceInfo(this));
      }

      this.pollStageQueue();
   }

   public void queueGetFwVersion(DeviceRole2 deviceRole) {
      // A null role throws here, before anything is queued.
      this.stageQueue.offer(new GetFwVersion(this, deviceRole.getId()));
      this.pollStageQueue();
   }

   public void queueGetGameModeState() {
      this.stageQueue.offer(new GetGameMode(this));
      this.pollStageQueue();
   }

   /**
    * Runs on the Timer thread and competes with the packet handler for stageLock.
    */
   class RspTimeoutTask extends TimerTask {
      public void run() {
         logger.d(TAG, "RspTimeoutTask()");
         // The timeout is reset before the lock is tried, so it happens even when the task then
         // returns early.
         MmiStageManager.this.setRspTimeoutMs(MmiStageManager.RESPONSE_TIMEOUT_MS);
         String stageName = null;

         try {
            // If stageLock cannot be had, the task ends silently and the current stage stays in
            // place.
            if (!MmiStageManager.this.stageLock.tryLock() && !MmiStageManager.this.stageLock.tryLock(MmiStageManager.this.lockTimeoutMs, TimeUnit.MILLISECONDS)) {
               return;
            }

            // A task replaced by a newer startRspTimer, or cancelled by stopRspTimer after it
            // fired, no longer matches the field and does nothing.
            if (MmiStageManager.this.rspTimerTask != this) {
               return;
            }

            MmiStageManager.this.rspTimer = null;
            // With no stage running, only the send schedule is cancelled.
            if (MmiStageManager.this.currentStage == null) {
               MmiStageManager.this.hostManager.cancelSchedule("LorvevelMMI");
               return;
            }

            stageName = MmiStageManager.this.currentStage.getSimpleName();
            logger.d(TAG, stageName + ": RspTimeoutTask");
            // When a retry is granted, the stage stays current and no callback is sent.
            if (!MmiStageManager.this.currentStage.doRetry()) {
               // Unlike a failed response, a timeout with no retry always clears the queue,
               // whatever the stop flags say. The flags only choose which callback is sent.
               MmiStageManager.this.clearStageQueue();
               boolean isNeedStop = MmiStageManager.this.currentStage.isStopWhenFail();
               boolean isCustomTimeoutOrFailure = MmiStageManager.this.currentStage.isCustomizedApi();
               MmiStageManager.this.currentStage = null;
               MmiStageManager.this.hostManager.cancelSchedule("LorvevelMMI");
               // With neither stop flag set, a timeout callback is sent; otherwise a stopped
               // callback naming the stage is sent.
               if (!isNeedStop && !MmiStageManager.this.stopOnFail) {
                  if (isCustomTimeoutOrFailure && MmiStageManager.this.customizedListener != null) {
                     logger.d(TAG, "mLorvevelCustomizedApiListener.onRspTimeout()");
                     MmiStageManager.this.customizedListener.onRspTimeout(stageName);
                  } else {
                     logger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                     MmiStageManager.this.mmiListenerMgr.notifyResponseTimeout();
                  }

                  return;
               }

               logger.d(TAG, "doRetry() return false, stop");
               if (isCustomTimeoutOrFailure && MmiStageManager.this.customizedListener != null) {
                  logger.d(TAG, "mLorvevelCustomizedApiListener.onStopped()");
                  MmiStageManager.this.customizedListener.onStopped(stageName);
               } else {
                  logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                  MmiStageManager.this.mmiListenerMgr.notifyStopped(stageName);
               }

               return;
            }
         } catch (Exception e) {
            logger.e(e);
            return;
         } finally {
            if (MmiStageManager.this.stageLock.isHeldByCurrentThread()) {
               MmiStageManager.this.stageLock.unlock();
            }
         }

      }
   }

   /**
    * Guards currentStage and its handover from the queue. The stageQueue itself is a
    * ConcurrentLinkedQueue, so the queue methods offer to it without taking this lock.
    */
   ReentrantLock stageLock = new ReentrantLock();
   /**
    * Guards rspTimer and rspTimerTask in startRspTimer and stopRspTimer.
    */
   ReentrantLock rspLock = new ReentrantLock();
   private Timer rspTimer;
   private TimerTask rspTimerTask;
   private int rspTimeoutMs;
   private boolean stopOnFail;
   private Transport mmiConfig;
   LorvevelLogger logger;
   String deviceName;
   AbstractHost hostManager;
   ListenerManager mmiListenerMgr;
   private CommandHeader partnerInfo;
   private boolean agentRight;
   protected Queue<BaseStage> stageQueue;
   /**
    * Null means idle, and the next pollStageQueue will start the queue head.
    */
   private BaseStage currentStage;
   private HostStateListener hostStateListener;
   StopListener customizedListener;

   /**
    * The packet listener field is already initialized before this body runs, so both listeners are
    * registered non-null under TAG at the end.
    */
   public MmiStageManager(String name, AbstractHost manager, Transport mmiConfig) {
      this.logger = LorvevelLogger.getInstance();
      this.mmiListenerMgr = ListenerManager.getInstance();
      this.stageQueue = new ConcurrentLinkedQueue();
      this.rspTimeoutMs = RESPONSE_TIMEOUT_MS;
      this.stopOnFail = false;
      this.customizedListener = null;
      this.hostStateListener = new HostStateListener() {
         // Discards the queue and the current stage without stopping the timer or notifying any
         // listener.
         public void onHostInitialized() {
            MmiStageManager.this.hostManager.setParser(ConfigKeys.MmiEventId.H4);

            try {
               if (MmiStageManager.this.stageLock.tryLock() || MmiStageManager.this.stageLock.tryLock(MmiStageManager.this.lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                  MmiStageManager.this.stageQueue.clear();
                  MmiStageManager.this.currentStage = null;
               }
            } catch (Exception e) {
               MmiStageManager.this.logger.e(e);
            } finally {
               if (MmiStageManager.this.stageLock.isHeldByCurrentThread()) {
                  MmiStageManager.this.stageLock.unlock();
               }
            }

         }
         public void onHostWaitingConnectable() {
         }
         public void onHostConnected() {
         }
         // Stops the timer but keeps the current stage and queue, and reopens the host only while
         // it reports itself enabled.
         public void onHostDisconnected() {
            MmiStageManager.this.logger.d(MmiStageManager.TAG, "onHostDisconnected reopen flag: " + MmiStageManager.this.hostManager.isEnabled());
            MmiStageManager.this.stopRspTimer();
            if (MmiStageManager.this.hostManager.isEnabled()) {
               MmiStageManager.this.hostManager.reopen();
            }

         }
         public void onHostError(int error) {
         }
      };
      this.deviceName = name;
      this.hostManager = manager;
      this.hostManager.registerCommandListener(TAG, this.hostStateListener);
      this.hostManager.registerHostListener(TAG, this.hostPacketListener);
      this.mmiConfig = mmiConfig;
   }

   public AbstractHost getHostManager() {
      return this.hostManager;
   }

   /**
    * Returns the same object as getHostManager.
    */
   public AbstractHost getHost() {
      return this.hostManager;
   }

   public boolean isAgentRight() {
      return this.agentRight;
   }

   public void queueGetVaIndex(boolean queueLocal, boolean queueRelay) {
      if (queueLocal) {
         this.stageQueue.offer(new GetVaIndexStage(this));
      }

      if (queueRelay) {
         this.stageQueue.offer(new GetVaIndexRelayStage(this));
      }

      this.pollStageQueue();
   }

   public void queueLeakageDetection(boolean enable) {
      this.stageQueue.offer(new LeakageDetectionStage(this, enable));
      this.pollStageQueue();
   }

   public void queueReadAncNv() {
      this.stageQueue.offer(new ReadAncNvStage(this));
      this.pollStageQueue();
   }

   /**
    * This method and the ones below forward their arguments unchanged to a ListenerManager
    * callback and change no state in this class.
    */
   public void updateBatteryStatus(byte role, byte level) {
      this.mmiListenerMgr.notifyBytePair(role, level);
   }

   public void updateAncState(byte filter, short gain) {
      this.mmiListenerMgr.notifyByteShort(filter, gain);
   }

   public void setDeviceName(byte role, boolean read, boolean isDefault, String name) {
      this.mmiListenerMgr.notifyDetailed(role, read, isDefault, name);
   }

   public void handleCommonNotify(byte[] packet) {
      this.mmiListenerMgr.notifyCustomResp(packet);
   }

   public void handleAudioPathNotify(byte role, byte status) {
      this.mmiListenerMgr.notifyStateFlag(role, status);
   }

   public void notifyKeyMapResult(byte role, byte status) {
      this.mmiListenerMgr.notifyByteFlag(role, status);
   }

   public void notifyDeviceNameResult(byte role, byte status) {
      this.mmiListenerMgr.notifyToggle(role, status);
   }

   public void notifyAncOff(byte status) {
      this.mmiListenerMgr.notifyRoleChanged(status);
   }

   public void notifyAncOnHigh(byte status) {
      this.mmiListenerMgr.notifyByteEvent(status);
   }

   public void notifyAncOnLow(byte status) {
      this.mmiListenerMgr.notifyStatus(status);
   }

   public void notifyGameMode(boolean on) {
      this.mmiListenerMgr.notifyFlag(on);
   }

   public void setPassThruGain(short gain) {
      this.mmiListenerMgr.notifyShortValue(gain);
   }

   /**
    * Same as setRspTimeoutMs. The value lasts until the next timeout or stop-on-fail resets it to
    * RESPONSE_TIMEOUT_MS.
    */
   public void setResponseTimeout(int timeoutMs) {
      this.setRspTimeoutMs(timeoutMs);
   }
}
