/*
 * Bridges a Flutter app and a LorvevelPlugin device controller over a method channel named
 * "Status" and an event channel. onAttachedToEngine must run first: it creates the channel,
 * registers this class as its handler and builds the controller, handing it both the channel and
 * this plugin. onMethodCall then maps each Dart method name to one controller call, reading typed
 * arguments first and often skipping the call when a required argument is null. Events flow back
 * through a single EventSink: registerEventChannel installs a stream handler that stores the sink
 * when Dart listens, and every send* method pushes its value onto that shared sink.
 */
package plugin.status

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import lorvevel.status.LorvevelPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import message.RawDataMessage

/**
 * Implements the Flutter plugin, method-call and activity-aware interfaces plus Handler.Callback,
 * so one instance serves as channel handler, lifecycle listener and the callback of its own
 * Handler.
 */
internal class StatusPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    Handler.Callback {

    companion object;

    /**
     * Host activity given to the constructor; backToHome starts the home Intent through it rather
     * than through the activity field, so that branch does not depend on onAttachedToActivity
     * having run.
     */
    private var registrar: FlutterActivity
    private var channel: MethodChannel? = null
    private var engine: FlutterEngine
    private var handler: Handler? = null
    private var tag: String? = "StatusPlugin"
    /**
     * Created only in onAttachedToEngine; until then every deviceController?.call in onMethodCall
     * does nothing, and the Dart caller gets no reply on result.
     */
    private var deviceController: LorvevelPlugin? = null
    private var context: Context? = null
    private lateinit var home: Intent
    /**
     * Set in onAttachedToActivity and never cleared in the shown lifecycle methods; while null,
     * openAppSettings starts nothing.
     */
    private var activity: Activity? = null
    /**
     * Shared by all send* methods. It is non-null only between onListen and onCancel of the stream
     * registered in registerEventChannel, and every value sent outside that window is dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Name of the event channel; the Dart side must listen on exactly this string.
     */
    private var channelName = "com.example.status/eventChannel"

    /**
     * Only stores the activity and engine; channel, handler and controller are created later in
     * onAttachedToEngine.
     */
    constructor(register: FlutterActivity, flutterEngine: FlutterEngine, messenger: BinaryMessenger) {
        this.registrar = register
        this.engine = flutterEngine
    }


    /**
     * Opens the system application-details settings screen for this app. The data URI has the form
     * package:<name>, taking the name from the activity and otherwise using the fixed fallback.
     * newTask adds FLAG_ACTIVITY_NEW_TASK, which an Intent started from a non-activity context
     * needs; the only caller passes false. result.success(true) is sent even when activity is null
     * and nothing was started.
     */
    private fun openAppSettings(newTask: Boolean, result: MethodChannel.Result) {
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        if (newTask) {
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val packageName: String? = activity?.getPackageName()
        val uri = Uri.fromParts("package", packageName ?: "com.example.status", null)
        settings.setData(uri)
        activity?.startActivity(settings)
        result.success(true)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.v(tag, "onAttachedToEngine")
        // The channel runs on the engine's Dart executor under the name "Status"; the Dart
        // MethodChannel must use the same name.
        channel = MethodChannel(binding.getFlutterEngine().getDartExecutor(), "Status");
        channel!!.setMethodCallHandler(this)
        // The Handler uses this class as its callback; handleMessage below returns false for every
        // message.
        handler = Handler(this)
        // The controller gets the channel and this plugin so it can answer results and call the
        // send* methods to emit events.
        deviceController = LorvevelPlugin(channel, this);
        context = binding.applicationContext
    }

    /**
     * Nothing is released here: the channel keeps this class as its handler and the controller
     * stays referenced.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Device lists are initialised with the application context before the activity reference
        // is stored.
        deviceController?.initDeviceLists(binding.getActivity().getApplicationContext());
        activity = binding.getActivity()
        Log.d(tag, "initDeviceListParams() 初始化成功")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // TODO: the Activity your plugin was attached to was destroyed to change configuration.
        // This call will be followed by onReattachedToActivityForConfigChanges().
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // TODO: your plugin is now attached to a new Activity AFTER a configuration change.

    }

    override fun onDetachedFromActivity() {
        // TODO: your plugin is no longer associated with an Activity. Clean up references.

    }

    /**
     * Dispatches by call.method. A name without a branch falls out of the when with no reply on
     * result. In branches that guard arguments with let or null checks, a missing argument also
     * leaves result unanswered.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initDeviceInfo" -> {
                Log.d(tag, "onMethodCall: initDeviceInfo")
                deviceController?.initDeviceTwsSync(call, result)
            }

            "getFwVersion" -> {
                Log.d(tag, "onMethodCall: getFwVersion")
                deviceController?.getFirmwareVersion(call, result)
            }

            "getDeviceType" -> {
                Log.d(tag, "onMethodCall: getDeviceType")
                deviceController?.getDeviceType(call, result)
            }

            "getPairedNum" -> {
                Log.d(tag, "onMethodCall: getPairedNum")
                deviceController?.sendPairedNumQuery(call, result)
            }

            "getOnePairedDeviceInfo" -> {
                Log.d(tag, "onMethodCall: getOnePairedDeviceInfo")
                // The paired-device index comes in as "value"; without it no query is sent.
                val pairedNumberInfo = call.argument<Int>("value")
                pairedNumberInfo?.let { deviceController?.sendPairedNumCommand(it, call, result) }

            }

            "getEqMode" -> {
                Log.d(tag, "on: getEqMode")
                deviceController?.getEqMode(call, result)
            }

            "getAncSetting" -> {
                Log.d(tag, "on: getAncSetting")
                deviceController?.getAncSetting2(call, result)
            }

            "getAutoPowerOff" -> {
                Log.d(tag, "on getAutoPowerOff()")
                deviceController?.getAutoPowerOffStatus2(call, result)
            }

            "getEqEnable" -> {
                // Answering notImplemented makes the Dart invokeMethod fail with
                // MissingPluginException.
                result.notImplemented()
            }

            "getWearDet" -> {
                Log.d(tag, "on: getWearDet")
                deviceController?.getWearDetection(call, result)
            }

            "getDeviceName" -> {
                Log.d(tag, "on getDeviceName()")
                deviceController?.getDeviceInfo2(call, result)
            }

            "checkChannel" -> {
                Log.d(tag, "onMethodCall: checkChannel")
                deviceController?.getAncModeStatus(call, result)
            }

            "getSideToneStatus" -> {
                Log.d(tag, "onMethodCall: getSideToneStatus")
                deviceController?.getSidetoneState2(call, result)
            }

            "setAmbientMode" -> {
                Log.d(tag, "on: setAmbientMode")
                val cmd = call.argument<Int>("cmd")
                // Dart ints arrive as Int and are narrowed with toByte, which keeps only the low 8
                // bits: 2 stays 2, while 300 becomes 44 (300 minus 256). The other cmd branches
                // narrow the same way.
                cmd?.let { deviceController?.setAmbientMode(call, result, it.toByte()) }
            }

            "getAmbientMode" -> {
                Log.d(tag, "on: getAmbientMode")
                deviceController?.getAmbientMode(call, result)
            }

            "blueDisAble" -> {
                Log.d(tag, "on blueDisAble()")
                deviceController?.isBluetoothEnabled(call, result);
            }

            "getGgatBlueList" -> {
                Log.d(tag, "on getGgatBlueList()")
                deviceController?.scanForDevices(call, result);
            }

            "getSppBlueList" -> {
                Log.d(tag, "on getSppBlueList()")
                deviceController?.getPairedList(call, result);
            }

            "setWearDet" -> {
                Log.d(tag, "on: setWearDet")
                val cmd = call.argument<Int>("cmd")
                cmd?.let { deviceController?.setWearDetection(call, result, it.toByte()) }
            }

            "openAppSetting" -> {
                Log.d(tag, "跳转蓝牙设置")
                // Passes false, so no NEW_TASK flag is added and the settings screen starts from
                // the activity.
                openAppSettings(false, result);
            }

            "connectDevice" -> {
                Log.d(tag, "on connectDevice()")
                val deviceName = call.argument<String>("deviceName");
                val deviceId = call.argument<String>("deviceId");
                val type = call.argument<String>("type")
                // The three strings are passed as read, possibly null; the controller receives no
                // pre-check from this branch.
                deviceController?.connectDevice(call, result, deviceName, deviceId, type)
            }

            "setAutoPowerOff" -> {
                Log.d(tag, "on setAutoPowerOff()")
                val value = call.argument<Int>("value")
                value?.let { deviceController?.setAutoPowerOff(call, result, it) }
            }

            "getMultiAIStatus" -> {
                Log.d(tag, "onMethodCall: getMultiAIStatus")
                deviceController?.getMultiAiStatus(call, result)
            }

            "getAiList" -> {
                Log.d(tag, " on getAiList() ")
                deviceController?.getAiList(call, result)
            }

            "getGestureStatus" -> {
                Log.d(tag, "onMethodCall: getGestureStatus")
                deviceController?.getGestureStatus2(call, result)
            }

            "getTouchState" -> {
                Log.d(tag, "onMethodCall:getTouchStatus() ")
                deviceController?.getTouchStatus2(call, result)
            }

            "setTouchState" -> {
                Log.d(tag, "onMethodCall:setTouchState() ")
                // The Dart side must send a bool under "state"; any other key or a null value
                // skips confirmSetting.
                val changeStatus = call.argument<Boolean>("state")
                changeStatus?.let { deviceController?.confirmSetting(call, result, it) };
            }

            "AbortUpgrade" -> {
                Log.d(tag, "onMethodCall: getVersion")
                deviceController?.abortUpgrade(call, result)
            }

            "getVersion" -> {
                Log.d(tag, "onMethodCall: getVersion")
                deviceController?.getVersion(call, result)
            }

            "disConnect" -> {
                Log.d(tag, "on disConnect()")
                deviceController?.disconnectDevice(call, result);
            }

            "setGesture" -> {
                Log.d(tag, "onMethodCall: setGesture")
                val gesType = call.argument<String>("action")
                val isLeft = call.argument<Boolean>("left")
                val isRight = call.argument<Boolean>("right")
                // Unlike setSingleGesTure and setLongGesture, this branch forwards action, left
                // and right even when they are null.
                deviceController?.setSingleTapGesture(gesType, isLeft, isRight, call, result)
            }

            "setSingleTapDisAble" -> {
                Log.d(tag, "onMethodCall: setSingleTapDisAble")
                val isOpen = call.argument<Boolean>("isOpen");
                val leftGes = call.argument<String>("leftGesture");
                val rightGes = call.argument<String>("rightGesture")
                // All three arguments must be present; otherwise setSingleTapActionPair is not
                // called.
                if (isOpen != null && leftGes != null && rightGes != null) {
                    deviceController?.setSingleTapActionPair(
                        isOpen,
                        leftGes,
                        rightGes,
                        call,
                        result
                    );
                }
            }

            "setAncStatus" -> {
                val mode = call.argument<Int>("cmd")
                mode?.let { deviceController?.setAncMode(call, result, it.toByte()) }
            }

            "setMuteMode" -> {
                Log.d(tag, "on: setMuteMode")
                val muteMode = call.argument<Int>("cmd")
                muteMode?.let { deviceController?.setMuteMode(call, result, it.toByte()) }
            }

            "getMuteModeStatus" -> {
                Log.d(tag, "on: getMuteModeStatus")
                deviceController?.getMuteModeStatus(call, result)
            }

            "getPlayStatus" -> {
                Log.d(tag, "on getPlayStatus()")
                result.notImplemented()
            }

            "musicControl" -> {
                Log.d(tag, "on musicControl()")
                val cmdId = call.argument<Int>("cmd")
                Log.d(tag, "onMethodCall: musicControl${cmdId?.toByte()}")
                if (cmdId != null) {
                    deviceController?.sendMusicControl(call, result, cmdId.toByte())
                }
            }

            "getAncStatus" -> {
                Log.d(tag, "on: getAncStatus")
                deviceController?.getAncStatus(call, result)
            }

            "getEarphonesConnectionState" -> {
                Log.d(tag, "onMethodCall: getEarphonesConnectionState")
                deviceController?.getDeviceRole(call, result)
            }

            "selectEq" -> {
                Log.d(tag, "onMethodCall: selectEq")
                val index = call.argument<Int>("categoryId")
                index?.let { deviceController?.setEqSettingByIndex(it, call, result) }
            }

            "getDeviceManagerStatus" -> {
                Log.d(tag, "onMethodCall: getDeviceManagerStatus")
                deviceController?.getDeviceManagerStatus(call, result)
            }

            "setSingleGesTure" -> {
                Log.d(tag, "onMethodCall: setSingleGesTure")
                val action = call.argument<String>("action")
                val leftChoice = call.argument<Boolean>("left")
                val rightChoice = call.argument<Boolean>("right")
                if (action != null && leftChoice != null && rightChoice != null) {
                    deviceController?.setSingleTapTouch(
                        action,
                        leftChoice,
                        rightChoice,
                        call,
                        result
                    )
                }
            }

            "setDeviceName" -> {
                Log.d(tag, "on setDeviceName()")
                val setDeviceNameStr = call.argument<String>("deviceName")
                setDeviceNameStr?.let { deviceController?.setDeviceName2(call, result, it) }
            }

            "setDoubleGesture" -> {
                Log.d(tag, "onMethodCall: setDoubleGesture")
                val action = call.argument<String>("action")
                val leftChoice = call.argument<Boolean>("left")
                val rightChoice = call.argument<Boolean>("right")
                deviceController?.setDoubleTapGesture(
                    action,
                    leftChoice,
                    rightChoice,
                    call,
                    result
                )
            }

            "setLongGesture" -> {
                Log.d(tag, "onMethodCall: setLongGesture")
                val action = call.argument<String>("action")
                val leftChoice = call.argument<Boolean>("left")
                val rightChoice = call.argument<Boolean>("right")
                if (action != null && leftChoice != null && rightChoice != null) {
                    deviceController?.setLongPressGesture(
                        action,
                        leftChoice,
                        rightChoice,
                        call,
                        result
                    )
                }
            }

            "setDoubleTapDisAble" -> {
                Log.d(tag, "onMethodCall: setDoubleTapDisAble")
                val isOpen = call.argument<Boolean>("isOpen")
                val doubleLeftGes = call.argument<String>("leftGesture")
                val doubleRightGes = call.argument<String>("rightGesture")
                if (isOpen != null && doubleLeftGes != null && doubleRightGes != null) {
                    deviceController?.setDoubleTapEnabled(
                        isOpen,
                        doubleLeftGes,
                        doubleRightGes,
                        call,
                        result
                    )
                }
            }

            "GMLorvevelSDKPlugin.sendRawData" -> {
                Log.d(tag, "send customCommand()");
                // A Dart Uint8List arrives as a ByteArray through the standard codec; it is
                // forwarded as is, null included.
                val commandArray = call.argument<ByteArray>("rawData");
                deviceController?.sendRawBytes(commandArray, call, result);
            }


            "getOtaStatus" -> {
                Log.d(tag, " on getOtaStatus() ")
                deviceController?.getOtaInfo(call, result);
            }

            "getEqSettingList" -> {
                Log.d(tag, "on getEqSettingList()");
                deviceController?.getAllEqSettings(call, result)
            }

            "getPlayingOrPause" -> {
                Log.d(tag, "on getPlayingOrPause()");
                deviceController?.getPlayingOrPause(call, result)
            }

            "getTwsStatus" -> {
                Log.d(tag, " on getTwsStatus() ")
                // The TWS status query is routed to noopCall on the controller.
                deviceController?.noopCall(call, result)
            }

            "getTwoDeviceConnectStatus" -> {
                Log.d(tag, "on: getTwoDeviceConnectStatus");
                deviceController?.getTwoDeviceConnectStatus(call, result)
            }

            "changeTwoDeviceControl" -> {
                Log.d(tag, "on: changeTwoDeviceControl");
                val cmd = call.argument<Int>("cmd")
                cmd?.let { deviceController?.changeTwoDeviceControl(call, result, it.toByte()) }
            }

            "setTouchPanel" -> {
                Log.d(tag, "on: setTouchPanel")
                val cmd = call.argument<Int>("cmd");
                cmd?.let { deviceController?.setTouchPanel(call, result, it.toByte()) }
            }

            "updateOta" -> {
                Log.d(tag, "on: updateOta")
                val modelId = call.argument<Int>("modelId")
                val leftBatt = call.argument<Int>("leftBattery")
                val rightBatt = call.argument<Int>("rightBattery")
                val leftPath = call.argument<String>("leftPath")
                val rightPath = call.argument<String>("rightPath")
                // Only the two battery levels are required; modelId is read but not passed on, and
                // either firmware path may reach startOtaUpdate as null.
                if (leftBatt != null && rightBatt != null) {
                    deviceController?.startOtaUpdate(
                        call,
                        result,
                        leftBatt,
                        rightBatt,
                        leftPath,
                        rightPath
                    )
                }
            }

            "setMode" -> {
                Log.d(tag, "on: setMode")
                var cmd = call.argument<Int>("cmd")
                cmd?.let { deviceController?.setSmartSwitch(call, result, it.toByte()) }
            }

            "gettingBattery" -> {
                Log.d(tag, "on gettingBattery()")
                deviceController?.getBattery(call, result)
            }

            "getCurrentEqIndex" -> {
                Log.d(tag, "on getCurrentEqIndex()")
                deviceController?.getRunningEq(call, result);
            }

            "cancelUpdateOta" -> {
                Log.d(tag, "on: cancelUpdateOta")
                deviceController?.cancelOtaUpdate(call, result)
            }

            "addNewEq" -> {
                Log.d(tag, "onMethodCall: addNewEq")
                val categoryId = call.argument<Int>("categoryId")
                val indexCount = call.argument<Int>("index")
                // The gains arrive as a generic list from the codec, so element types are left to
                // setEqCustomGain.
                val windowEqualize = call.argument<List<Any>>("gainList")
                if (categoryId != null && indexCount != null && windowEqualize != null) {
                    deviceController?.setEqCustomGain(categoryId, indexCount, windowEqualize, call, result);
                }
            }

            "backToHome" -> {
                Log.d(tag, "click: backToHome")
                // Builds an ACTION_MAIN Intent in the HOME category. setFlags replaces all flags
                // with CLEAR_TOP, and addFlags then adds NEW_TASK, leaving both set. The effect is
                // to show the launcher, with this app staying in the background.
                home = Intent(Intent.ACTION_MAIN)
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started through the host activity passed to the constructor; success(true)
                // reports only that the Intent was issued.
                registrar.startActivity(home);
                result.success(true);
            }

            "setDualDevice" -> {
                Log.d(tag, "onMethodCall: setDualDevice")
                val dualDevice = call.argument<Boolean>("value")
                dualDevice?.let { deviceController?.setDualDevice(it, call, result) }
            }

            "saveEqData" -> {
                Log.d(tag, "onMethodCall: saveEqData")
                val categoryId = call.argument<Int>("categoryId")
                val indexCount = call.argument<Int>("index")
                val windowEqualize = call.argument<List<Any>>("gainList")
                val saveOrNot = call.argument<Boolean>("saveOrNot")
                // The same EQ arguments as addNewEq plus saveOrNot; all four must be present.
                if (categoryId != null && indexCount != null && windowEqualize != null && saveOrNot != null) {
                    deviceController?.setEqPreset(
                        categoryId,
                        indexCount,
                        windowEqualize,
                        saveOrNot,
                        call,
                        result
                    )
                }
            }

            "selectOriginEq" -> {
                Log.d(tag, "onMethodCall: selectOriginEq")
                val originId = call.argument<Int>("originId")
                val globalGain = call.argument<Double>("globalGain")
                val frequencyList = call.argument<List<Any>>("frequencyList")
                val gainList = call.argument<List<Any>>("gainList")
                val qList = call.argument<List<Any>>("qList")
                Log.d(
                    tag,
                    "onMethodCall: $originId$globalGain$frequencyList$gainList$qList"
                )
                // The three lists and both scalars must all be non-null before setEqCustom runs;
                // the log line above prints them concatenated without separators.
                if (frequencyList != null && gainList != null && qList != null && originId != null && globalGain != null) {
                    deviceController?.setEqCustom(
                        frequencyList,
                        gainList,
                        qList,
                        globalGain,
                        originId,
                        call,
                        result
                    )
                }
            }

            "gameMode" -> {
                Log.d(tag, "on: gameMode")
                deviceController?.getSmartSwitchStatus2(call, result)
            }

            "changeAncMode" -> {
                val ancMode = call.argument<Int>("ancMode")
                val filterMode = call.argument<Int>("filterMode")
                val gain = call.argument<Double>("gain")
                Log.d(
                    tag,
                    "onMethodCall: changeAncMode Anc 类型:${ancMode}过滤器类型:${filterMode}增益类型:$gain"
                )
                // The nested checks log which argument was missing, testing ancMode first, then
                // filterMode, then gain; only the first null found is logged.
                if (ancMode != null) {
                    if (filterMode != null) {
                        if (gain != null) {
                            deviceController?.changeAncMode(
                                ancMode,
                                filterMode,
                                gain,
                                call,
                                result
                            )
                        } else {
                            Log.d(tag, "onMethodCall: gain is NULL")
                        }
                    } else {
                        Log.d(tag, "onMethodCall: filterMode is NULL")
                    }
                } else {
                    Log.d(tag, "onMethodCall: ancMode is NULL")
                }
            }

        }
    }

    /**
     * The ANC value is pushed as a bare Int on the same sink as battery, OTA and status codes, so
     * Dart can tell them apart only by value.
     */
    fun sendAncValue(ancType: Int) {
        eventSink?.success(ancType);
    }

    /**
     * Sends the battery value as a bare Int; the log line is written even when no listener is
     * attached and nothing was delivered.
     */
    fun sendBattery(battery: Int) {
        eventSink?.success(battery);
        Log.d(tag, "sendBattery: 成功发送TWS给flutter")
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        this.eventSink = sink;
    }

    /**
     * Must be called by the host with a messenger before any send* method can reach Dart. Each
     * call creates a new EventChannel on the same name, and its handler replaces the previous one.
     */
    fun registerEventChannel(binaryMessenger: BinaryMessenger) {
        val eventChannel = EventChannel(binaryMessenger, channelName);
        Log.d(tag, "registerEventChannel: 注册成功");
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // Stores the sink Dart provides when it starts listening; from then on every send*
            // call reaches Dart.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                setEventSink(events)
            }

            // Clears the sink so later sends become no-ops instead of writing to a cancelled
            // stream.
            override fun onCancel(arguments: Any?) {
                setEventSink(null);
            }

        })
    }

    /**
     * Forwards only the codes 101 through 107 unchanged, each with its own log line. For example,
     * 103 sends 103 and logs success, while 108 matches no branch and sends nothing. "upgrade Ota"
     * is logged in every case.
     */
    fun sendOtaStatus(otaStatus: Int) {
        when (otaStatus) {
            //otastart
            101 -> {
                eventSink?.success(101);
                Log.d(tag, "sendOtaStatus: start");
            }
            //otareboot
            102 -> {
                eventSink?.success(102);
                Log.d(tag, "sendOtaStatus: reboot");
            }
            //otasuccess
            103 -> {
                eventSink?.success(103);
                Log.d(tag, "sendOtaStatus: success");
            }
            //otausercancel
            104 -> {
                eventSink?.success(104);
                Log.d(tag, "sendOtaStatus: userCancel");
            }
            //otabatterylow
            105 -> {
                eventSink?.success(105);
                Log.d(tag, "sendOtaStatus: batteryLow");
            }
            //otaautoreboot
            106 -> {
                eventSink?.success(106);
                Log.d(tag, "sendOtaStatus: autoReboot");
            }
            //otafailed
            107 -> {
                eventSink?.success(107);
                Log.d(tag, "sendOtaStatus: failed");
            }
        }

        Log.d(tag, "upgrade Ota")
    }

    /**
     * Sends the ANC change as a bare Int; as with the other sends, it is lost when eventSink is
     * null.
     */
    fun sendAncStatus(status: Int) {
        eventSink?.success(status);
        Log.d(tag, "sendAncStatusChange: 成功发送anc变化给flutter")
    }

    /**
     * Returning false tells the Handler that the message was not consumed, so it falls through to
     * the Handler's own handleMessage.
     */
    override fun handleMessage(message: Message): Boolean {
        return false;
    }

    /**
     * Sends a bare Int code on the shared sink, like the other send* methods.
     */
    fun sendStatusCode(statusCode: Int) {
        eventSink?.success(statusCode);
    }

    /**
     * Wraps the bytes in a RawDataMessage tagged "receiveRawDataNotification" and sends its map
     * form. This is the only event that is not a bare Int, so Dart can tell it apart by type.
     */
    fun sendRawData(data: ByteArray) {
        // 添加到原始数据流,传输数据的地方
        val rawMessage = RawDataMessage("receiveRawDataNotification", data)
        eventSink?.success(rawMessage.toMap())

    }

    /**
     * Sends the fixed value 10000 on the shared sink; Dart has to tell it apart from the other Int
     * events by value.
     */
    fun sendSignal() {
        eventSink?.success(10000);
    }
}
