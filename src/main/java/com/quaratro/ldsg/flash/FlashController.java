/*
 * Drives the camera torch steadily or as a timed blink on one background HandlerThread. When the
 * on time is zero, start lights the torch directly. Otherwise it queues toggleTask and offTask,
 * which take turns on the handler thread; each sleeps for its duration and reposts itself while
 * the mode stays TOGGLE. stop posts a message that, on that same thread, clears the queued tasks,
 * turns the torch off and sets the mode to OFF.
 */
package com.quaratro.ldsg.flash;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quaratro.ldsg.util.flash.camera.CameraTorch;

public class FlashController implements FlashControl {

    /**
     * Static, so every instance shares it: start on one instance is refused while any other has it
     * at ON or TOGGLE. Only the first constructor sets it to OFF.
     */
    private static FlashControl.Mode mode;
    private int onDuration;
    private int offDuration;
    private CameraTorch camera;
    private Handler handler;
    private Context context;
    /**
     * -1 means blink until stopped. Any other value counts down once per flash and is never
     * restored, so set it before each start.
     */
    private int repeatCount = -1;

    public FlashController(Context context) {

        if (mode == null) {
            mode = FlashControl.Mode.OFF;
        }

        this.context = context;
        initHandler();
    }

    private void initHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("lightThread");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Only stop sends this message. Removing all callbacks drops the pending
                        // toggleTask and offTask, so neither can repost after this.
                        if (msg.what == 0x123) {
                            handler.removeCallbacksAndMessages(null);
                            turnOff();
                            mode = FlashControl.Mode.OFF;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    super.handleMessage(msg);
                }
            };
        }
    }


    private void turnOn() {
        try {
            synchronized (this) {
                if (camera == null) {
                    camera = new CameraTorch(context);
                }

                camera.enable();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void turnOff() {
        try {
            synchronized (this) {
                if (camera == null) {
                    camera = new CameraTorch(context);
                }

                camera.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void start() {

        if (getMode() != FlashControl.Mode.OFF) {
            return;
        }

        mode = FlashControl.Mode.ON;
        // An on time of zero means a steady light in mode ON, which lasts until stop.
        if (onDuration == 0) {
            turnOn();
            return;
        }


        mode=FlashControl.Mode.TOGGLE;
        // Both tasks share the handler's single queue, so the order is toggle, then off, and each
        // repost lands behind the other. The result is on for onDuration, off for offDuration,
        // repeated.
        handler.post(toggleTask);
        handler.post(offTask);

    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }


    public void setDurations(int onDuration, int offDuration) {
        this.onDuration = onDuration;
        this.offDuration = offDuration;
    }

    /**
     * The message queues behind whatever task is running, so it takes effect only after that
     * task's sleep ends.
     */
    public void stop() {
        Message m = Message.obtain();
        m.what = 0x123;
        handler.sendMessage(m);
    }

    public FlashControl.Mode getMode() {
        return mode;
    }

    private Runnable toggleTask = new Runnable() {
        @Override
        public void run() {
            // With repeatCount 3 this task lights the torch three times, counting down to 2, 1 and
            // 0. The fourth run sees 0 and calls stop.
            if (repeatCount == 0) {
                stop();
                return;
            }

            if (mode == FlashControl.Mode.OFF) {
                return;
            }

            turnOn();
            try {
                Thread.sleep(onDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mode == FlashControl.Mode.TOGGLE) {

                if (repeatCount != -1) {
                    repeatCount--;
                }

                handler.post(FlashController.this.toggleTask);
            }
        }
    };

    private Runnable offTask = new Runnable() {
        @Override
        public void run() {
            turnOff();
            try {
                Thread.sleep(offDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mode == FlashControl.Mode.TOGGLE) {
                handler.post(FlashController.this.offTask);

            } else
                turnOff();
        }
    };

}
