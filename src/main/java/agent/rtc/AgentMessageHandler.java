/*
 * Parses text messages received in an RTC room and turns them into callback calls and sink
 * updates, choosing a path by the message's bracketed prefix. handleMessage accepts five top-level
 * prefixes: it handles answers inline and sends events to handleEvent, function calls to
 * handleFunctionCall, private text to deliverPrivate and questions to handleAsr. handleAsr strips
 * optional metadata, drops echoes of text recently registered with setPendingText, and runs a
 * small state machine in the state field that decides which question prefixes are accepted next.
 * setCallback must be called before any of these messages arrive, since every dispatch path
 * dereferences the callback.
 */
package agent.rtc;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.Constants;
import com.webrtc.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *
 * RTC 消息处理模块
 * 解析 room 内部消息，按消息前缀分发处理，最终统一为 callback 调用
 *
 */
public class AgentMessageHandler {
    public static final String TAG = "agt_model";
    // asr prefix definition
    public static final String PREFIX_QUESTION = "[Q]:";
    /**
     * Every question prefix starts with PREFIX_QUESTION, so checks against them must test the
     * longer ones first; the [M] and [C] variants drive the state changes in handleAsr.
     */
    public static final String PREFIX_QUESTION_MID = "[Q]:[M]:";
    public static final String PREFIX_QUESTION_CONTINUE = "[Q]:[C]:";
    public static final String PREFIX_QUESTION_MID_CONTINUE = "[Q]:[M]:[C]:";
    /**
     * Separates ASR text from a metadata part, e.g. "[Q]:hi|||[finish]:true"; handleAsr quotes it
     * because split takes a regex and | means alternation there.
     */
    public static final String SEPARATOR = "|||";

    public static final String PREFIX_NOTICE = "[N]:";
    public static final String PREFIX_PRIVATE = "[P]:";

    public static final String PREFIX_ANSWER = "[A]:";
    public static final String PREFIX_ANSWER_MID = "[A]:[M]:";

    public static final String PREFIX_BOT = "[B]:";
    public static final String PREFIX_TEXT = "[T]:";
    public static final String PREFIX_TTS = "[TTS]:";

    public static final String PREFIX_USER = "[U]:";
    public static final String PREFIX_EVENT = "[E]:";
    public static final String PREFIX_EVENT_CMD = "[E]:[CMD]:";
    public static final String PREFIX_FUNCTION = "[F]:";

    //智能体tts开始播放和停止播放事件
    public static final String EVENT_TTS_BEGIN = "[TTS_BEGIN_SPEAKING]";
    public static final String EVENT_TTS_END = "[TTS_END_SPEAKING]";

    // license
    public static final String PREFIX_LICENSE_MUST = "[LIC]:[MUST]:";
    public static final String PREFIX_LICENSE_ACTIVE = "[LIC]:[ACTIVE]:";
    public static final String PREFIX_LICENSE_RESULT = "[LIC]:[RES]:";
    // settings
    public static final String PREFIX_SET_DEVICE_INFO = "[SET]:[DEVICE_INFO]:";
    public static final String PREFIX_SET_ENHANCE_QUERY = "[SET]:[ENHANCE_QUERY]:";

    //dify event
    public static final String PREFIX_DIFY_ANSWER = "[DIFY]:[A]:";

    public static final String EVENT_VOICE_COMING = "[VOICE_COMING]";
    public static final String EVENT_VOICE_DISAPPEAR = "[VOICE_DISAPPEAR]";
    public static final String EVENT_UPLOAD_IMAGE = "[UPLOAD_IMAGE]";
    public static final String EVENT_PLAY_AUDIO = "[PLAY_AUDIO]";

    public AgentSink binder;

    /**
     * 扩展 asr 解析结果
     */
    public static class AsrResult {
        /**
         * Set only by a [finish]: meta entry equal to "true", ignoring case; otherwise false.
         */
        public boolean finish;  // true, asr 解析结束
        public String text;     // text 内容
        /**
         * Created fresh for each result so parseAsrResult can fill its fields directly; keys
         * missing from the metadata keep their defaults.
         */
        public Constants.ASRExtInfo extInfo = new Constants.ASRExtInfo();   // ext info
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AsrState {
        /**
         * These values serve both as this handler's own state and as the state passed to
         * AgentSink.updateAsrState; IDLE accepts a new utterance, MUTABLE a revised one, and
         * MUTABLE_APPEND only continuation messages.
         */
        int STATE_IDLE = 0;
        int STATE_MUTABLE = 1;
        int STATE_MUTABLE_APPEND = 2;
        int STATE_RESERVED = 3;
    }

    /**
     * 消息处理绑定回调
     */
    public interface AgentSink {
        int FLAG_START = 1;
        int FLAG_END = 2;

        // 更新 asr subtitle
        void updateAsrState(int state, int flag);
        // 更新 tts subtitle
        void updateTtsState(int state, int flag);
        // 语音进入 asr 阶段
        void onVoiceComing();
        // 终端 tts 播放
        void speakTerminal(String content);
        // 当前是否处于AGENT_EVENT_UPLOAD_IMAGE画面确认态
        boolean isInVision();
        // license 事件处理
        void handleLicense(int event, String message);
    }

    // asr subtitle 当前状态
    public @AsrState int state = AsrState.STATE_IDLE;
    // asr subtitle 展示 & 缓存
    public String asrText;
    public AIAgentEngine.AIAgentEngineParams engineParams;
    /**
     * Last non-null ext info seen by handleAsrText; a final result does not clear it.
     */
    public Constants.ASRExtInfo asrExtInfo;
    // pendingText 前缀 & 发送接收一致比对
    public String pendingText;
    /**
     * Time in ms of the last setPendingText call; isSendTextEcho treats a match as an echo only
     * within 3000 ms of it.
     */
    public long lastSendTime;

    //消息回调
    public AIAgentEngineCallback callback;

    public Handler handler;

    public AgentMessageHandler(Handler handler, AgentSink binder, AIAgentEngine.AIAgentEngineParams engineParams) {
        this.handler = handler;
        this.binder = binder;
        this.engineParams = engineParams;
    }

    public void setCallback(AIAgentEngineCallback callback) {
        this.callback = callback;
    }

    /**
     * Registers text this client just sent so its ASR echo can be suppressed; call it at send
     * time, because the timestamp starts the 3-second window.
     */
    public void setPendingText(String content) {
        pendingText = content;
        lastSendTime = System.currentTimeMillis();
    }

    public void handleMessage(long uid, String content) {
        // Messages without one of these five prefixes are dropped silently; license and other
        // markers are only acted on when carried inside an [E]: event.
        if (!(content.startsWith(PREFIX_QUESTION)
                || content.startsWith(PREFIX_ANSWER)
                || content.startsWith(PREFIX_EVENT)
                || content.startsWith(PREFIX_FUNCTION)
                || content.startsWith(PREFIX_PRIVATE))) {
            return;
        }

        if (content.startsWith(PREFIX_QUESTION)) {
            // 分全局的asr结果和asr字幕显示
            handleAsr(content);
        } else if (content.startsWith(PREFIX_ANSWER)) {
            // The [M] check must come first because every mid answer also starts with [A]:; a mid
            // answer is an interim subtitle and is never spoken by terminal TTS.
            if (content.startsWith(PREFIX_ANSWER_MID)) {
                callback.onAIAgentSubtitle(content.substring(PREFIX_ANSWER_MID.length()), false);
            } else {
                String text = content.substring(PREFIX_ANSWER.length());
                callback.onAIAgentSubtitle(text, true);
                // Only final answers go to the sink for local speech, and only when terminal TTS
                // is enabled in the engine params.
                if (engineParams.enableTerminalTTS) {
                    binder.speakTerminal(text);
                }
            }
        } else if (content.startsWith(PREFIX_EVENT)) {
            // 处理事件
            handleEvent(content);
        } else if (content.startsWith(PREFIX_FUNCTION)) {
            String msg = content.substring(PREFIX_FUNCTION.length());
            handleFunctionCall(msg);
            Logging.d(TAG, "function call: " + msg);
        } else if (content.startsWith(PREFIX_PRIVATE)) {
            // 自定义消息给客户端 callback
            String msg = content.substring(PREFIX_PRIVATE.length());
            deliverPrivate(msg);
            Logging.d(TAG, "private message:" + msg);
        }
    }

    /**
     * Null or empty payloads, such as a bare "[P]:", never reach onMessage.
     */
    public final void deliverPrivate(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            callback.onMessage(msg);
        }
    }

    /**
     * Expects a JSON object; text that fails to parse is printed and dropped, and a missing or
     * empty session_id yields no callback. The whole raw JSON is passed as the third argument,
     * with an empty second argument.
     */
    public final void handleFunctionCall(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);

            String sessionId = jsonObject.optString("session_id", "");
            // 无 session_id 时不回调
            if (!TextUtils.isEmpty(sessionId)) {
                callback.onFunctionCall(sessionId, "", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single exit for ASR text to the sink and callback. Interim text is cached in asrText and
     * reported with the sink in append state; a final result clears the cache and returns this
     * handler to IDLE even when its text is empty, though the callback is skipped then, so the
     * next [Q]: starts a new utterance.
     */
    public final void handleAsrText(String text, boolean isFinal, Constants.ASRExtInfo subtitleInfo) {
        if (!isFinal) {
            asrText = text;
            if (null != subtitleInfo) {
                asrExtInfo = subtitleInfo;
            }
            binder.updateAsrState(AsrState.STATE_MUTABLE_APPEND, AgentSink.FLAG_START);
            callback.onUserAsrSubtitle(asrText, false, subtitleInfo);
        } else {
            // The final callback fires only for non-empty final text and reports that text.
            if (!TextUtils.isEmpty(text)) {
                binder.updateAsrState(AsrState.STATE_MUTABLE, AgentSink.FLAG_START);
                callback.onUserAsrSubtitle(text, true, subtitleInfo);
            }
            asrText = "";
            if (null != subtitleInfo) {
                asrExtInfo = subtitleInfo;
            }
            state = AsrState.STATE_IDLE;
        }
    }

    /**
     * Returns true and consumes pendingText when the message, after stripping any of the four
     * question prefixes, equals the text last given to setPendingText within 3000 ms. Example:
     * setPendingText("hi") at t, then "[Q]:[M]:hi" at t+1000 gives true and clears it; the same
     * message at t+3500 gives false and leaves pendingText set.
     */
    public final boolean isSendTextEcho(String content) {
        if (TextUtils.isEmpty(pendingText)) {
            return false;
        }
        // 先进行pendingText的比对，符合直接返回
        String[] checkPrefixes = {PREFIX_QUESTION_MID, PREFIX_QUESTION, PREFIX_QUESTION_MID_CONTINUE, PREFIX_QUESTION_CONTINUE};
        for (String prefix : checkPrefixes) {
            if (content.startsWith(prefix) && TextUtils.equals(content.substring(prefix.length()), pendingText)) {
                if (System.currentTimeMillis() < lastSendTime + 3000) {//拿发送时间 做的过滤
                    Logging.d(TAG, "checkIsSendText prefix:" + prefix + ", " + pendingText);
                    // Cleared so only the first matching echo is suppressed; later identical ASR
                    // results pass through.
                    pendingText = "";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Markers are found with contains, not startsWith, and the first branch that matches wins, so
     * a message holding two markers triggers only the one listed earlier.
     */
    public final void handleEvent(String content) {
        // 处理 TTS 事件
        if (content.contains(EVENT_TTS_BEGIN)) {
            // AGENT_EVENT_TTS_BEGIN
            binder.updateTtsState(Constants.AIAgentAudioStateType.SPEAKING, AgentSink.FLAG_START);
        } else if (content.contains(EVENT_TTS_END)) {
            // AGENT_EVENT_TTS_END
            binder.updateTtsState(Constants.AIAgentAudioStateType.STOPPED, AgentSink.FLAG_START);
        } else if (content.contains(EVENT_VOICE_COMING)) {
            Logging.d(TAG, "AGENT_EVENT_VOICE_COMING");
            binder.updateAsrState(AsrState.STATE_MUTABLE_APPEND, AgentSink.FLAG_START);
            binder.onVoiceComing();
        } else if (content.contains(EVENT_VOICE_DISAPPEAR)) {
            Logging.d(TAG, "AGENT_EVENT_VOICE_DISAPPEAR");
        } else if (content.contains(EVENT_UPLOAD_IMAGE)) {
            // While the sink reports it is already in the vision confirmation state, the upload
            // request is dropped instead of being raised again.
            boolean isVisionIntent = binder.isInVision();
            Logging.d(TAG, "AGENT_EVENT_UPLOAD_IMAGE, isVisionIntent:" + isVisionIntent);
            if (isVisionIntent) {
                Logging.d(TAG, "AGENT_EVENT_UPLOAD_IMAGE drop, current is in vision!");
                return;
            }
            Bundle bundle = new Bundle();
            callback.onAgentIntent(Constants.AgentIntentType.IMAGE_UPLOAD, bundle);
        } else if (content.contains(EVENT_PLAY_AUDIO)) {
            Logging.d(TAG, "AGENT_EVENT_PLAY_AUDIO");
            // Skips the marker plus one separator character: for "[E]:[PLAY_AUDIO]:u", indexOf is
            // 4 and the marker is 12 chars long, so the index is 17 and url is "u".
            int index = content.indexOf(EVENT_PLAY_AUDIO) + EVENT_PLAY_AUDIO.length() + 1;
            String url = content.substring(index);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            callback.onAgentIntent(Constants.AgentIntentType.AUDIO_PLAY, bundle);
        } else if (content.contains(PREFIX_DIFY_ANSWER)) {
            Logging.d(TAG, "AGENT_EVENT_DIFY_ANSWER");
            // Same scheme, skipping one character after the marker: "[E]:[DIFY]:[A]:xm" gives 4 +
            // 11 + 1 = 16, so msg is "m".
            int index = content.indexOf(PREFIX_DIFY_ANSWER) + PREFIX_DIFY_ANSWER.length() + 1;
            String msg = content.substring(index);
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putString("type", PREFIX_EVENT + PREFIX_DIFY_ANSWER);
            callback.onAgentIntent(Constants.AgentIntentType.EXT_MESSAGE, bundle);
        } else if (content.contains(PREFIX_LICENSE_MUST)) {
            Logging.d(TAG, "AGENT_EVENT_LICENSE_INPUT");
            // License events reach the sink as code 1 with an empty message for MUST, or code 2
            // with the text from index 16 on for RES.
            binder.handleLicense(1, "");
        } else if (content.contains(PREFIX_LICENSE_RESULT)) {
            Logging.d(TAG, "AGENT_EVENT_LICENSE_ACTIVE_RESULT");
            String message = content.substring(16);
            binder.handleLicense(2, message);
        }
    }

    /**
     * Returns null unless exactly two parts are given. The meta part is an &-separated list of
     * [key]:value entries; unknown keys are ignored, and numbers that fail to parse keep their
     * defaults. Example: "[name]:spk1&[score]:87.9&[finish]:TRUE" gives speakerName "spk1",
     * similarity 87 (float truncated to int) and finish true.
     */
    public final AsrResult parseAsrResult(String[] splits) {
        AsrResult result = null;
        if (splits.length == 2) {
            // splits[0]== text, splits[1] asr 特征数据
            String text = splits[0];
            String meta = splits[1];
            Logging.d(TAG, "processASR, msg, res:" + text + ", meta:" + meta);

            result = new AsrResult();
            result.text = text;
            for (String item : meta.split("&")) {
                if (item.startsWith("[name]:")) {
                    result.extInfo.speakerName = item.substring("[name]:".length());
                } else if (item.startsWith("[score]:")) {
                    try {
                        result.extInfo.similarity = (int) Float.parseFloat(item.substring("[score]:".length()));
                    } catch (Exception ignore) {
                    }
                } else if (item.startsWith("[emotion]:")) {
                    result.extInfo.emotion = item.substring("[emotion]:".length());
                } else if (item.startsWith("[session_id]:")) {
                    try {
                        result.extInfo.sessionId = Long.parseLong(item.substring("[session_id]:".length()));
                    } catch (Exception ignore) {
                    }
                } else if (item.startsWith("[finish]:")) {
                    result.finish = "true".compareToIgnoreCase(item.substring("[finish]:".length())) == 0;
                }
            }
        }
        return result;
    }

    /**
     * Splits off metadata, drops echoes of sent text, then either completes a final message at
     * once or feeds the prefix-driven state machine. A message that does not split into exactly
     * two parts keeps its whole text, separators included, and is never treated as final.
     */
    public final void handleAsr(String orgmsg) {
        Logging.d(TAG, "processASR, msg:" + orgmsg + ", state:" + state);
        Constants.ASRExtInfo subtitleInfo = null;
        String msg = orgmsg;
        String[] splits;
        boolean isFinal = false;
        if (msg.contains(SEPARATOR)) {
            splits = msg.split(Pattern.quote(SEPARATOR));
            if (splits.length == 2) {
                Logging.d(TAG, "processASR, msg, res:" + splits[0] + ", meta:" + splits[1]);
                final AsrResult result = parseAsrResult(splits);
                if (null != result) {
                    subtitleInfo = result.extInfo;
                    msg = result.text;
                    isFinal = result.finish;
                }
            }
        }

        // Runs on the text without metadata, so echo matching works whether or not meta was
        // attached.
        if (isSendTextEcho(msg)) {
            return;
        }

        // A final result completes the utterance from any state; only the leading [Q]: is
        // stripped, so any [M] or [C] marker after it stays in the reported text.
        if (isFinal && msg.startsWith(PREFIX_QUESTION)) {
            handleAsrText(msg.substring(PREFIX_QUESTION.length()), true, subtitleInfo);
            return;
        }

        switch (state) {
            case AsrState.STATE_IDLE:
                // [M] is tested before the plain prefix because a mid message also starts with
                // [Q]:; either one opens an utterance and moves to MUTABLE.
                if (msg.startsWith(PREFIX_QUESTION_MID)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_MID.length()), false, subtitleInfo);
                    state = AsrState.STATE_MUTABLE;
                    Logging.d(TAG, "processASR ON_MUTABLE, " + msg + ", state:" + state);
                } else if (msg.startsWith(PREFIX_QUESTION)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION.length()), false, subtitleInfo);
                    state = AsrState.STATE_MUTABLE;
                    Logging.d(TAG, "processASR ON_MUTABLE, " + msg + ", state:" + state);
                } else {
                    Logging.d(TAG, "processASR State.ON_IDLE unknow message prefix:" + msg);
                }
                break;
            case AsrState.STATE_MUTABLE:
                // Longest prefixes first: a [C] message moves to MUTABLE_APPEND, while plain or
                // [M] revisions replace the text and stay in MUTABLE.
                if (msg.startsWith(PREFIX_QUESTION_MID_CONTINUE)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_MID_CONTINUE.length()), false, subtitleInfo);
                    state = AsrState.STATE_MUTABLE_APPEND;
                    Logging.d(TAG, "processASR startsWith(ASR_Q_MID_APPEND_PREFIX) ON_MUTABLE_C, " + msg + ", state:" + state);
                } else if (msg.startsWith(PREFIX_QUESTION_MID)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_MID.length()), false, subtitleInfo);
                } else if (msg.startsWith(PREFIX_QUESTION_CONTINUE)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_CONTINUE.length()), false, subtitleInfo);
                    state = AsrState.STATE_MUTABLE_APPEND;
                    Logging.d(TAG, "processASR startsWith(ASR_Q_FIN_APPEND_PREFIX) ON_MUTABLE_C, " + msg + ", state:" + state);
                } else if (msg.startsWith(PREFIX_QUESTION)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION.length()), false, subtitleInfo);
                } else {
                    Logging.d(TAG, "processASR ON_MUTABLE unknow prefix:" + msg);
                }
                break;
            case AsrState.STATE_MUTABLE_APPEND:
                // Once appending, only [C] messages are accepted; plain [Q]: or [Q]:[M]: ones are
                // logged and ignored until a final result resets to IDLE.
                if (msg.startsWith(PREFIX_QUESTION_MID_CONTINUE)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_MID_CONTINUE.length()), false, subtitleInfo);
                } else if (msg.startsWith(PREFIX_QUESTION_CONTINUE)) {
                    handleAsrText(msg.substring(PREFIX_QUESTION_CONTINUE.length()), false, subtitleInfo);
                } else {
                    Logging.d(TAG, "processASR ON_MUTABLE_C unknow prefix:" + msg);
                }
                break;
            default:
                break;
        }
    }
}
