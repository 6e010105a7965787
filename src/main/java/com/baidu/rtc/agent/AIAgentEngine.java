package com.baidu.rtc.agent;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import app.agent.AgentEngineImpl;

import com.baidu.rtc.RTCVideoView;

import java.nio.ByteBuffer;

/**
 * AI智能体引擎 API
 */
public abstract class AIAgentEngine {

    /**
     * 输入参数
     */
    public static class AIAgentEngineParams {
        /**
         * Must be set: init returns null when appId is null or "", so leaving this default always
         * fails init.
         */
        public String appId = "";                      //注册的APPID
        public String workflow = Constants.WorkFlowType.VOICE_CHAT;        //使用的工作流(名字）
        /**
         * Unlike appId, userId, licenseKey and regionServer start as null, and init does not check
         * them.
         */
        public String userId;                 //用户自定义的身份ID
        /**
         * 0 means no instance is requested. call also takes an instance ID as its own argument.
         */
        public long aiAgentInstanceId = 0;           //AI Agent实例ID, 默认0不指定
        public String context = "";                  //自定义上下文, json格式

        public boolean verbose = false;              //开启输出DEBUG信息
        public boolean enableTerminalTTS = false;    //终端TTS（android系统/ios系统)
        public boolean dumpAudioInput = false;       //DUMP输入音频
        public boolean enableExternalAudioInput = false;              //是否外部音频输入
        public boolean enableExternalAudioOutput = false;             //是否外部音频输出，使用onPlaybackAudioFrame和PushAudioFrame
        public int inputAudioSource = -1;             //设置输入音频源
        public boolean forceSoftEchoCancellation = false; //是否强制使用软件回声消除
        public boolean disableBluetooth = false;     //是否禁用蓝牙
        public String audioCodec = "opus";          //音频编码格式
        public String licenseKey;       //离线License Key
        /**
         * Use the Constants.AgentRegionType strings here.
         */
        public String regionServer;                   //多地域链接方式, "en":欧美地域, "hk":香港地域, 默认缺省为国内

        @Override
        public String toString() {
            // Logs only some fields. userId, licenseKey, regionServer, enableTerminalTTS,
            // forceSoftEchoCancellation and disableBluetooth are left out, and the string ends
            // with a trailing ", ".
            return "appId:" + this.appId +
                    ", context:" + this.context +
                    ", workflow:" + this.workflow +
                    ", verbose:" + this.verbose +
                    ", source:" + this.inputAudioSource +
                    ", dumpAudioInput:" + this.dumpAudioInput +
                    ", externalAudioInput:" + this.enableExternalAudioInput +
                    ", externalAudioOutput:" + this.enableExternalAudioOutput +
                    ", audioCodec:" + this.audioCodec +
                    ", ai_agent_instanceId:" + this.aiAgentInstanceId + ", ";
        }
    }

    /**
     * AI Agent调用接口
     *
     * @param params 传输参数 AIAgentEngineParams
     * @return 引擎实例, 参数无效时为 null
     */
    public static AgentEngineImpl init(Context context, AIAgentEngineParams params) {
        // Bad input never throws. A null context, null params or empty appId all return null, so
        // callers must null-check the result before use.
        if (context == null || params == null) return null;
        if (TextUtils.isEmpty(params.appId))
            return null;
        // Each successful call builds a new AgentEngineImpl. Nothing here caches or reuses an
        // earlier one. The declared return type is the implementation class, not AIAgentEngine.
        return new AgentEngineImpl(context, params);
    }

    /**
     * 设置回调接口
     *
     * @param callback
     */
    public abstract void setCallback(AIAgentEngineCallback callback);


    /**
     * 呼叫接口
     * @param token
     * @param aiAgentInstanceId 访问指定实例
     */
    public abstract void call(String token, long aiAgentInstanceId);

    /**
     * hangup
     */
    public abstract void hangup();

    /**
     * destroy
     */
    public abstract void destroy();

    /**
     * 打断正在播放的AI Agent音频
     */
    public abstract void interrupt();

    /**
     * mutePlayback
     *
     * @param mute
     */
    public abstract void mutePlayback(boolean mute);

    /**
     * muteMic
     *
     * @param mute
     */
    public abstract void muteMic(boolean mute);

    /**
     * 切换扬声器
     *
     * @param enable
     */
    public abstract void switchToSpeaker(boolean enable);

    /**
     * send text to AI agent
     *
     * @param text
     */
    public abstract void sendTextToAIAgent(String text);

    /**
     * send text to ai agent and interrupt tts
     *
     * @param text
     */
    public abstract void sendTextToAIAgentAndInterrupt(String text);

    /**
     * sendTextToTTS
     *
     * @param text
     */
    public abstract void sendTextToTTS(String text);

    /**
     * send message to app
     *
     * @param msg message json string
     */
    public abstract void sendMessage(String msg);

    /**
     * send command to AI agent
     *
     * @param cmd
     */
    public abstract void sendCommand(String cmd);

    /**
     * send function call result
     *
     * @param sessionId
     * @param message
     */
    public abstract void sendFunctionCallResult(String sessionId, String message);

    /**
     * set customer tts callback
     * @param listener  TTS回调
     */
    public abstract void registerExternalTTS(Constants.TTSService listener);

    /**
     * upload media file
     *
     * @param file file path
     * @param type 文件类型
     * @return 是否成功
     */
    public abstract boolean uploadFile(String file, int type);

    /**
     * push PCM Audio to remote
     *
     * @param data
     * @param timestamp
     * @param sampleRate
     * @param channelCount
     */
    public abstract void pushAudioFrame(byte[] data, long timestamp, int sampleRate, int channelCount);

    /**
     * push PCM Audio to remote
     *
     * @param buffer
     * @param timestamp
     * @param sampleRate
     * @param channelCount
     */
    public abstract void pushAudioFrame(ByteBuffer buffer, long timestamp, int sampleRate, int channelCount);


    /**
     * start camera preview
     * Call this method when you open the camera. Preview will start automatic.
     * 请在打开流后调用
     */
    public abstract void startCameraPreview();

    /**
     * stop camera preview
     * Call this method when you close the camera.
     * 请在关闭流前调用
     */
    public abstract void stopCameraPreview();

    /**
     * switch camera
     */
    public abstract void switchCamera();

    /**
     * set local view
     *
     * @param render RTCVideoView
     */
    public abstract void setLocalVideoView(RTCVideoView render);

    /**
     * 设置视频显示
     * 数字人/纯视频流
     *
     * @param viewGroup 显示容器
     * @param params    显示容器布局参数
     * @param type      显示类型
     */
    public abstract void setCloudRenderDisplay(ViewGroup viewGroup, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type);

    /**
     * 设置视频显示
     * 数字人/纯视频流
     *
     * @param viewGroup 显示容器
     * @param params    显示容器布局参数
     * @param type      显示类型
     */
    public abstract void setDigitalDisplay(ViewGroup viewGroup, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type);

    /**
     * 更新增强查询
     * @param workflow
     * @param requestId
     * @param context
     */
    public abstract void updateEnhanceQuery(String workflow, String requestId, String context);


}
