/*
 * Holds the session state of one agent call and routes messages both ways. Outgoing text,
 * commands, device info and queries get a wire prefix and go to uid 0 through the room. Incoming
 * user messages go to AgentMessageHandler, which calls back into this object through the AgentSink
 * methods for ASR and TTS states, terminal speech, vision and licence handling. ni(String) must
 * run after za is set, because it derives the agent, cloud-render and digital-human uids from za.
 * za() builds the dump file name from dumpDir and ni, so zo(dir) and the room name must be set
 * first. cai() and oq() both close the dump, and only cai() also reports the call end.
 */
package com.baidu.rtc.agent;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import agent.rtc.AgentMessageHandler;
import agent.rtc.RemoteVideoBinder;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RTCVideoView;
import com.webrtc.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import util.DeviceProfile;

/**
 * 智能体会话：向智能体发送消息，把智能体的消息交给 AgentMessageHandler，
 * 持有远端视频、媒体状态、终端 TTS、音频 dump 与文件上传
 */
public class oq_2 implements AgentMessageHandler.AgentSink {
    public static final String TAG = "agt_agent";
    // 发往智能体的消息都发给 uid 0
    public static final long AGENT_MESSAGE_UID = 0;

    /**
     * 媒体状态: oq 上行, za 下行, -1 未建立, 3 已建立
     */
    public static class mei {
        /**
         * Both fields start at -1 and are only compared with 3 here; cai() puts them back to -1
         * when the call ends.
         */
        public int oq = -1;
        public int za = -1;

        /**
         * True only when uplink and downlink are both 3; for example oq=3 with za=-1 gives false.
         */
        public boolean oq() {
            return oq == 3 && za == 3;
        }

        @Override
        public String toString() {
            return "uplink:" + oq + ", downlink:" + za;
        }
    }

    public AIAgentEngine.AIAgentEngineParams params;
    public BaiduRtcRoom room;
    public AgentMessageHandler messageHandler;
    public AIAgentEngineCallback callback;

    public String cai;          // token
    public long za;             // 实例ID, 即本端 uid
    public String ni;           // 房间名
    /**
     * These three uids stay -1 until ni(String) runs, so oq(long, String) binds no remote view
     * before then.
     */
    public long koa_2 = -1;     // 智能体 uid
    public long oza = -1;       // 云渲染视频 uid
    public long ci = -1;        // 数字人视频 uid
    public boolean woz;         // 播放静音
    public Constants.TTSService kaf;
    public boolean zo;          // 摄像头预览中
    public RTCVideoView noo;    // 本地视频
    public mei mei = new mei();

    public RemoteVideoBinder cao;   // 云渲染视频, 可触控
    public RemoteVideoBinder nz;    // 数字人视频

    public String callContext;
    public String dumpDir;
    /**
     * Null whenever no dump is open; oq(byte[]) and closeDump() test it before use, and
     * closeDump() resets it so a second close does nothing.
     */
    public OutputStream dumpStream;

    public oq_2(Context context, AIAgentEngine.AIAgentEngineParams params, BaiduRtcRoom room) {
        this.params = params;
        this.room = room;
        // The handler gets a Handler on the main looper and this object as its AgentSink, so the
        // sink methods below are how it reports back into the session.
        messageHandler = new AgentMessageHandler(new Handler(Looper.getMainLooper()), this, params);
        // The cloud-render video gets a touchable view and the digital-human video a fixed one;
        // oq(long, String) picks between them by uid.
        cao = new RemoteVideoBinder(context, RemoteVideoBinder.ViewType.TYPE_TOUCHABLE);
        nz = new RemoteVideoBinder(context, RemoteVideoBinder.ViewType.TYPE_FIXED);
    }

    public void ni(String context) {
        callContext = context;
        // Offsets from the local uid: with za 1000 the agent is 1001, cloud render is 1002 and the
        // digital human is 1003, the same uids the tests join with.
        koa_2 = za + 1;
        oza = za + 2;
        ci = za + 3;
    }

    public void zo(String dir) {
        dumpDir = dir;
    }

    /**
     * Opens dump_<room name>.pcm in dumpDir, so room 1000 gives dump_1000.pcm; a failure is only
     * logged, which leaves dumpStream null so later frames are skipped.
     */
    public void za() {
        try {
            dumpStream = new FileOutputStream(new File(dumpDir, "dump_" + ni + ".pcm"));
        } catch (IOException e) {
            Logging.d(TAG, "dump open failed: " + e);
        }
    }

    /**
     * Appends the raw frame bytes in the order they arrive; a write error is logged and the stream
     * stays open for the next frame.
     */
    public void oq(byte[] frame) {
        if (dumpStream == null) {
            return;
        }
        try {
            dumpStream.write(frame);
        } catch (IOException e) {
            Logging.d(TAG, "dump write failed: " + e);
        }
    }

    public void closeDump() {
        if (dumpStream == null) {
            return;
        }
        try {
            dumpStream.close();
        } catch (IOException e) {
            Logging.d(TAG, "dump close failed: " + e);
        }
        // The reference is cleared even when close fails, so the next za() opens a new stream
        // instead of writing to this one.
        dumpStream = null;
    }

    /**
     * Kept here for the sink methods and also handed to the message handler, so both report to the
     * same callback.
     */
    public void oq(AIAgentEngineCallback callback) {
        this.callback = callback;
        messageHandler.setCallback(callback);
    }

    /**
     * Returns the ASR state machine to idle and clears the text gathered so far, so the next
     * partial starts fresh.
     */
    public void ci() {
        messageHandler.state = AgentMessageHandler.AsrState.STATE_IDLE;
        messageHandler.asrText = "";
    }

    /**
     * Media states go back to -1 so that mei.oq() is false, the dump is closed, and ON_CALL_END is
     * reported only if a callback is set.
     */
    public void cai() {
        mei.oq = -1;
        mei.za = -1;
        closeDump();
        if (callback != null) {
            callback.onCallStateChange(Constants.CallState.ON_CALL_END);
        }
    }

    /**
     * Closes the dump and detaches both remote video views from their containers; unlike cai() it
     * reports nothing.
     */
    public void oq() {
        closeDump();
        removeView(cao.videoView);
        removeView(nz.videoView);
    }

    /**
     * Does nothing for a null view or a view without a parent; the cast requires the parent to be
     * a ViewGroup.
     */
    public static void removeView(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Stops terminal TTS if a service is registered; it runs before an interrupt and when the
     * agent reports incoming voice.
     */
    public void ni() {
        if (kaf != null) {
            kaf.onStop();
        }
    }

    /**
     * All agent traffic leaves through here to uid 0; each caller adds its own wire prefix.
     */
    public void send(String message) {
        room.sendMessageToUser(message, AGENT_MESSAGE_UID);
    }

    /**
     * The text is stored as pending before it is sent; the echo test shows the handler then drops
     * the agent's echo of it once.
     */
    public void ci(String text) {
        messageHandler.setPendingText(text);
        send(AgentMessageHandler.PREFIX_TEXT + text);
    }

    /**
     * Stops terminal TTS, sends the bare interrupt prefix, then sends the text, which the tests
     * expect as "[B]:" followed by "[T]:b".
     */
    public void kaf(String text) {
        ni();
        send(AgentMessageHandler.PREFIX_BOT);
        ci(text);
    }

    public void woz(String text) {
        send(AgentMessageHandler.PREFIX_TTS + text);
    }

    public void oza(String text) {
        send(AgentMessageHandler.PREFIX_PRIVATE + text);
    }

    public void koa(String command) {
        send(AgentMessageHandler.PREFIX_EVENT_CMD + command);
    }

    /**
     * Sends workflow, request_id and context as JSON after the enhance-query prefix; if building
     * the JSON fails, the error is printed and nothing is sent.
     */
    public void oq(String workflow, String requestId, String context) {
        try {
            JSONObject query = new JSONObject();
            query.put("workflow", workflow);
            query.put("request_id", requestId);
            query.put("context", context);
            send(AgentMessageHandler.PREFIX_SET_ENHANCE_QUERY + query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void za(long uid, String message) {
        messageHandler.handleMessage(uid, message);
    }

    public void oq(long uid, String name) {
        // Only the two derived uids get a view; any other uid, including the agent's, is ignored
        // here.
        if (uid == oza) {
            cao.bindView(room, uid, name);
        } else if (uid == ci) {
            nz.bindView(room, uid, name);
        }
    }

    /**
     * Sends platform, model, the low-end flag and the call context as JSON; low_end stays false
     * unless DeviceProfile.init has already run.
     */
    public void koa() {
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "android");
            info.put("model", Build.MODEL);
            info.put("low_end", DeviceProfile.isLowEndDevice());
            info.put("context", callContext);
            send(AgentMessageHandler.PREFIX_SET_DEVICE_INFO + info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void oza() {
        // Shows the local preview view when one is set; kaf() hides it with GONE, so it takes no
        // layout space.
        if (noo != null) {
            noo.setVisibility(View.VISIBLE);
        }
    }

    public void kaf() {
        if (noo != null) {
            noo.setVisibility(View.GONE);
        }
    }

    /**
     * 上传文件: 一条 data 消息, JSON 头 {"type","name","size"}, 换行, 然后是文件内容
     */
    public boolean oq(String file, int type, String name) {
        // The whole file is read into memory. A 3-byte file "abc" named photo.jpg is sent as the
        // header JSON with size 3, a newline, then abc. A null name falls back to the file's own
        // name. Any failure, such as a missing file, is logged and returns false before anything
        // is sent.
        File source = new File(file);
        try {
            byte[] content = Files.readAllBytes(source.toPath());
            JSONObject header = new JSONObject();
            header.put("type", type);
            header.put("name", name == null ? source.getName() : name);
            header.put("size", content.length);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write((header + "\n").getBytes(StandardCharsets.UTF_8));
            data.write(content);
            room.sendData(ByteBuffer.wrap(data.toByteArray()));
        } catch (Exception e) {
            Logging.d(TAG, "uploadFile failed: " + e);
            return false;
        }
        return true;
    }

    /**
     * 房间 data 消息: 智能体对上传的应答 {"status":int,"url":"..."}
     */
    public void oq(ByteBuffer message) {
        // Copies the remaining bytes, which advances the buffer's position, and then decodes them
        // as UTF-8.
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject answer = new JSONObject(text);
            // A missing or non-integer status throws, so the text is logged and dropped; url is
            // optional and optString gives an empty string when it is absent.
            int status = answer.getInt("status");
            if (callback != null) {
                callback.onUploadFileStatus(status, answer.optString("url"));
            }
        } catch (Exception e) {
            Logging.d(TAG, "room data dropped: " + text);
        }
    }

    /**
     * Builds extras holding an int type and a message string.
     */
    public static Bundle oq(int type, String message) {
        Bundle info = new Bundle();
        info.putInt("type", type);
        info.putString("message", message);
        return info;
    }

    @Override
    public void updateAsrState(int state, int flag) {
        // MUTABLE_APPEND(2) 即 SPEAKING, MUTABLE(1) 即 STOPPED
        callback.onUserAudioStateChange(state);
    }

    @Override
    public void updateTtsState(int state, int flag) {
        // Forwards only the state; the flag is not used.
        callback.onAIAgentAudioStateChange(state);
    }

    @Override
    public void onVoiceComing() {
        ni();
    }

    @Override
    public void speakTerminal(String content) {
        // Terminal speech is skipped while playback is muted; otherwise kaf gets the content, so a
        // TTS service must be registered whenever this can be reached.
        if (!woz) {
            kaf.onStart(content);
        }
    }

    @Override
    public boolean isInVision() {
        // Reports whether the camera preview is running; the tests show an image-upload event is
        // dropped while it is.
        return zo;
    }

    @Override
    public void handleLicense(int event, String message) {
        // Event 1 asks for activation: the key is sent with the activate prefix, or an empty key
        // is reported as a licence error and nothing is sent. Event 2 carries the result as text.
        if (event == 1) {
            if (TextUtils.isEmpty(params.licenseKey)) {
                callback.onError(Constants.ERR_LICENSE_FAIL, "license key is empty", null);
            } else {
                send(AgentMessageHandler.PREFIX_LICENSE_ACTIVE + params.licenseKey);
            }
        } else if (event == 2) {
            int status;
            try {
                // Text that does not parse becomes -1, so "refused" reports status -1 and then an
                // error; the trim lets " 0 " parse.
                status = Integer.parseInt(message.trim());
            } catch (NumberFormatException e) {
                status = -1;
            }
            callback.onLicenseStatus(status);
            // Any status other than NO_ERROR is also reported as an error, after the status
            // itself.
            if (status != Constants.NO_ERROR) {
                callback.onError(Constants.ERR_LICENSE_FAIL, "license refused: " + message, null);
            }
        }
    }
}
