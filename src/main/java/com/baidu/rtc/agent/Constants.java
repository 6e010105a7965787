/*
 * Holds the shared constants of the agent SDK: error codes, state values reported through
 * AIAgentEngineCallback, workflow and intent names, and region codes. Each annotation interface
 * groups allowed values under @IntDef or @StringDef with SOURCE retention, so lint can flag a
 * parameter given a value outside its group while nothing remains at runtime.
 */
package com.baidu.rtc.agent;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {
    public static final String TAG = "agt_";
    public static final int NO_ERROR = 0;
    public static final int MIC_AUDIO_LEVEL = 80;

    /**
     * Extra data that onUserAsrSubtitle delivers alongside the recognized text.
     */
    public static class ASRExtInfo {
        public long sessionId;            //会话ID
        public String speakerName;        //角色名
        public String emotion;            //情绪
        public int similarity;            //相似度
    }

    /**
     * Given to registerExternalTTS; onStart receives the agent's reply text to speak, onStop asks
     * playback to end.
     */
    public interface TTSService {
        /**
         * 触发TTS
         * @param data  AiAgent返回的文本
         */
        void onStart(String data);

        /**
         * 触发TTS停止播放
         */
        void onStop();
    }

    /**
     * 错误码
     * ERR_INIT 初始化失败
     * ERR_CALL_PARAMS, 参数错误
     * ERR_LICENSE_FAIL, 离线鉴权失败
     */
    public static final int ERR_INIT = 400; //初始化失败
    public static final int ERR_CALL_PARAMS = 401;//参数错误
    public static final int ERR_LICENSE_FAIL = 402;//离线鉴权失败
    /**
     * These codes, like the 400 group, are plain ints with no IntDef group, so nothing checks
     * which one a caller passes.
     */
    public static final int ERR_LOGIN_ROOM_PARAMS = 500;//登录房间失败
    public static final int ERR_CHANNEL_IO_EXCEPTION = 501;//通道IO异常
    public static final int ERR_UN_KNOW = 502;//未知错误


    /***
     * CallState
     */
    @IntDef({CallState.ON_CALL_BEGIN, CallState.ON_CALL_END})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallState {
        // Values arriving in onCallStateChange.
        int ON_CALL_BEGIN = 1;
        int ON_CALL_END = 2;
    }

    /**
     * The IntDef list order differs from the numeric order; lint only checks membership, so the
     * order carries no meaning.
     */
    @IntDef({ConnectionState.CONNECTION_STATE_CONNECTING,
            ConnectionState.CONNECTION_STATE_CONNECTED,
            ConnectionState.CONNECTION_STATE_DISCONNECTED,
            ConnectionState.CONNECTION_STATE_RECONNECTING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        // Numbering starts at 1, so 0 is not a valid connection state.
        int CONNECTION_STATE_DISCONNECTED = 1;
        int CONNECTION_STATE_CONNECTING = 2;
        int CONNECTION_STATE_CONNECTED = 3;
        int CONNECTION_STATE_RECONNECTING = 4;
    }

    /**会话支持的工作流名称
     *
     */
    @StringDef({WorkFlowType.VOICE_CHAT, WorkFlowType.VIDEO_CHAT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkFlowType {
        // VOICE_CHAT is the default for AIAgentEngineParams.workflow.
        String VOICE_CHAT = "voiceChat";
        String VIDEO_CHAT = "videoChat";
    }

    /**平台意图
     *
     */
    @StringDef({AgentIntentType.IMAGE_UPLOAD, AgentIntentType.AUDIO_PLAY, AgentIntentType.EXT_MESSAGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AgentIntentType {
        // One of these strings arrives as the type argument of onAgentIntent.
        String IMAGE_UPLOAD = "image_upload";      //拍照，图片上传
        String AUDIO_PLAY = "audio_play";         //音频流播放
        String EXT_MESSAGE = "ext_message";        //扩展消息
    }

    /**
     * AiAgent状态意义定义
     * STOPPED                AIAgent不在说话
     * SPEAKING               AIAgent正在说话
     */
    @IntDef({AIAgentAudioStateType.STOPPED, AIAgentAudioStateType.SPEAKING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AIAgentAudioStateType {
        // Agent and user audio states both use 1 and 2, so only their annotations tell the two
        // groups apart.
        int STOPPED = 1;  // Idle
        int SPEAKING = 2;
    }

    /**用户状态
     *
     */
    @IntDef({UserAudioStateType.STOPPED, UserAudioStateType.SPEAKING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserAudioStateType {
        int STOPPED = 1;  //未说话
        int SPEAKING = 2;  //正在说话
    }

    /**意外终止的消息类型
     * ROOM_DISBAND  房间解散
     * USER_KICK_OFF  意外掉线（比如网络断了或者被后台踢人）
     * USER_TOO_MANY  房间人数超限
     */
    @IntDef({ErrorType.ROOM_DISBAND, ErrorType.USER_KICK_OFF, ErrorType.USER_TOO_MANY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        // These 900-range values stay clear of the 400 and 500 error codes above.
        int ROOM_DISBAND = 900;
        int USER_KICK_OFF = 901;
        int USER_TOO_MANY = 902;
    }

    /**    AI AGENT 支持的区域
     */
    @StringDef({AgentRegionType.europeAmerica, AgentRegionType.hongKong})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AgentRegionType {
        // Values for AIAgentEngineParams.regionServer.
        String europeAmerica = "en";
        String hongKong = "hk";
    }

}
