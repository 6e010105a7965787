package com.baidu.rtc.agent;

import android.os.Bundle;

/**
 * AI智能体 callback
 */
public abstract class AIAgentEngineCallback {
    /**
     * sdk错误回调
     * @param code
     * @param message
     * @param extras
     */
    public void onError(int code, String message, Bundle extras) { }

    /**
     * 通话状态回调
     * @param onCall 通话状态类型 参考 CallState
     */
    public void onCallStateChange(int onCall) {}

    /**
     * 连接状态改变
     * @param state 连接状态 参考 ConnectionState
     */
    public void onConnectionStateChange(int state) {}

    /**
     * 人声识别信息回调（用户说的话）
     * @param text
     * @param isFinish
     * @param info
     */
    public void onUserAsrSubtitle(String text, boolean isFinish, Constants.ASRExtInfo info) {}

    /**
     * AI-Agent回复的字幕
     * @param text
     * @param isFinish
     */
    public void onAIAgentSubtitle(String text, boolean isFinish) {}

    /**
     * AiAgent语音状态回调
     * @param agentAudioState 智能体说话状态 参考 AIAgentAudioStateType
     */
    public void onAIAgentAudioStateChange(int agentAudioState) {}

    /**
     * 用户语音状态回调
     * @param userAudioState 用户说话状态 参考 UserAudioStateType
     */
    public void onUserAudioStateChange(int userAudioState) {}

    /**
     * 智能体音量
     * @param audioLevelDb
     */
    public void onAIAgentAudioLevel(int audioLevelDb) {}

    /**
     * 用户音量
     * @param audioLevelDb
     */
    public void onUserAudioLevel(int audioLevelDb) {}

    /**
     * function call 回调
     * @param sessionId
     * @param name
     * @param data
     */
    public void onFunctionCall(String sessionId, String name, String data) {}

    /**
     * 文件上传状态回调
     * @param status
     * @param fileUrl
     */
    public void onUploadFileStatus(int status, String fileUrl) {}

    /**
     * check license result
     * @param status
     */
    public void onLicenseStatus(int status) {}

    /**
     * 消息回调
     * @param data
     */
    public void onMessage(String data) {}

    /**
     * onPlaybackAudioFrame
     * @param data
     * @param sampleRate
     * @param channelCount
     */
    public void onPlaybackAudioFrame(byte[] data, int sampleRate, int channelCount) {}

    /**
     * onAgentIntent
     * @param type 参考 AgentIntentType
     * @param text
     */
    public void onAgentIntent(String type, Bundle text) {}
}
