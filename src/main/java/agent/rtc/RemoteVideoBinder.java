/*
 * Shows one remote user's video in a host ViewGroup and, for touchable bindings, forwards touches
 * on that view to the same user as JSON room messages. setupView must run first to create the view
 * and record the container, layout params and scaling type. bindView then attaches the view,
 * registers it with the room as the remote display for the uid, and installs the touch listener.
 * The room and uid saved by bindView are what sendMessage targets.
 */
package agent.rtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RTCVideoView;
import com.webrtc.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * 远端视频绑定，设置绑定间距及位置，如需显示多目标，需要创建多个实例类对象
 *
 */
public class RemoteVideoBinder {
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
        /**
         * TOUCHABLE makes bindView install the touch listener; FIXED only displays.
         */
        int TYPE_TOUCHABLE = 1;
        int TYPE_FIXED = 2;
    }

    public Context context;
    public RTCVideoView videoView;
    public ViewGroup viewGroup;
    public ViewGroup.LayoutParams layoutParams;
    public RTCVideoView.ScalingType scalingType;
    public BaiduRtcRoom room;
    /**
     * Target of touch messages, replaced on each bindView that gets past its checks.
     */
    public long remoteUid = -1;
    @ViewType
    public int viewType;

    public RemoteVideoBinder(Context context, @ViewType int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    /**
     * Reuses an existing video view, so calling this again only changes where and how the next
     * bindView places that same view.
     */
    public void setupView(ViewGroup viewGroup, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type) {
        if (videoView == null) {
            videoView = new RTCVideoView(context);
        }
        this.viewGroup = viewGroup;
        layoutParams = params;
        scalingType = type;
    }

    /**
     * These three are what bindView needs; the scaling type is not checked.
     */
    public boolean isReady() {
        return videoView != null && viewGroup != null && layoutParams != null;
    }

    public void bindView(BaiduRtcRoom room, long uid, String userId) {
        Logging.d("agt_model", "bindView, uid:" + uid + ", name:" + userId + ", room:" + room);
        // A null room or an unprepared view makes the call a silent no-op, leaving the previous
        // uid and room in place.
        if (room == null) {
            return;
        }
        if (!isReady()) {
            return;
        }
        remoteUid = uid;
        this.room = room;
        // A View can have only one parent, so it is detached first; this lets the same instance be
        // rebound or moved to a new container.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        viewGroup.addView(videoView, layoutParams);
        room.setRemoteDisplay(videoView, uid);
        Logging.d("agt_model", "setRemoteDisplay uid:" + uid);
        if (viewType == ViewType.TYPE_TOUCHABLE) {
            enableTouch();
        }
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("mParams:").append(layoutParams)
                .append(", mType:").append(scalingType)
                .append(", mViewGroup:").append(viewGroup)
                .append(", mVideoView:").append(videoView)
                .append(";")
                .toString();
    }

    /**
     * Reports the pointer that caused the event along with the view's current size, and always
     * returns true so the view consumes the whole gesture.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            int point = event.getActionIndex();
            int pointId = event.getPointerId(point);
            int action = event.getActionMasked();
            // Secondary-pointer up and down are sent as plain UP and DOWN; pointId identifies the
            // finger.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                action = MotionEvent.ACTION_UP;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                action = MotionEvent.ACTION_DOWN;
            }
            int x = (int) event.getX(point);
            int y = (int) event.getY(point);
            try {
                JSONObject msg = new JSONObject();
                msg.putOpt("x", x);
                msg.putOpt("y", y);
                msg.putOpt("w", videoView.getWidth());
                msg.putOpt("h", videoView.getHeight());
                msg.putOpt("event", action);
                msg.putOpt("pointIndex", point);
                msg.putOpt("pointId", pointId);
                msg.putOpt("type", "touch");
                msg.putOpt("timestamp", System.currentTimeMillis());
                // MOVE has no single acting pointer, so one message is sent per active pointer,
                // reusing the same JSON object with x, y and pointId overwritten; these x and y
                // are floats, other events carry truncated ints, and pointIndex keeps the action
                // index.
                if (action == MotionEvent.ACTION_MOVE) {
                    for (int idx = 0; idx < event.getPointerCount(); idx++) {
                        msg.putOpt("x", event.getX(idx));
                        msg.putOpt("y", event.getY(idx));
                        msg.putOpt("pointId", event.getPointerId(idx));
                        sendMessage(msg);
                    }
                } else {
                    sendMessage(msg);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public final void enableTouch() {
        videoView.setOnTouchListener(touchListener);
    }

    /**
     * Uses the room and uid stored by bindView; within this class enableTouch is only called from
     * bindView after both are set.
     */
    public final void sendMessage(JSONObject msg) {
        room.sendMessageToUser(msg.toString(), remoteUid);
    }
}
