/*
 * Throttles how fast a user may send group messages. Each send calls updateForSend, which compares
 * the current time with the stored start of the current burst and counts sends within that window.
 * On the third send within 6 seconds it tells the observer that sending is now blocked, sets the
 * prohibit flag, and starts a DelayedHandler countdown. The countdown reports the remaining
 * seconds once per second and then resets all state and reports the end of the block. Observer
 * callbacks always receive a null Observable and an int[] of {notify type, value}.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.os.Handler;

import java.util.Observer;

/**
 * 【禁言】检查/控制器。
 *
 * <p>
 * 每次用户发送消息时调用 {@link #updateForSend()} 更新计数状态，
 * 当达到禁言阈值后自动触发禁言逻辑并通过 {@link Observer} 通知 UI 层；
 * 禁言后由 DelayedHandler 倒计时，结束后自动清除禁言标识并通知 UI 解禁。
 */
public class ProhibitSpeechChecker {
    /** 连续发送判定的时间间隔阈值（6000ms = 6秒），在此间隔内连续发送即计入累计条数 */
    public static final int TIME_INTERVAL = 6000;

    /** 连续发送消息的最大条数 */
    public static final int MAX_SEND_COUNT = 3;

    /** 禁言检查器运行日志时的调试提示tag前缀（非业务逻辑，仅辅助调试） */
    private String logTAG = "";

    /** 上次发送消息的时间戳（ms），用于与{@code TIME_INTERVAL}比较以计算间隔 */
    private long lastSendTime = 0L;
    /** 在阈值时间内连续发送消息的累计条数，已达2条时再次发送即触发禁言 */
    private int accumulateCount = 0;
    /** 当前是否已被禁言的标识位；true表示已被禁言 */
    private boolean prohibit = false;

    /**
     * 禁言的状态通知观察者。
     *
     * 用于通知UI进行相应的操作。
     */
    private Observer prohibitObserver = null;

    /**
     * Get 【禁言】事件的{@link Observer}对象。
     *
     * @return
     */
    public Observer getProhibitObserver() {
        return prohibitObserver;
    }

    /**
     * Set 【禁言】事件的{@link Observer}对象。
     * <p>
     *  只要 observer 不为 null，就会在对应时机调用它的 update，参数为 int[]{通知类型, 附加值}。
     *
     * @param prohibitObserver
     */
    public void setProhibitObserver(Observer prohibitObserver) {
        // Any later notification goes to the observer set here, and null turns notifications off.
        // The remain and unprohibit callbacks run on the Handler's thread, not on the thread that
        // set the observer.
        this.prohibitObserver = prohibitObserver;
    }

    public ProhibitSpeechChecker(String logTAG) {
        // The tag is used only to prefix the console log lines.
        this.logTAG = logTAG;
    }

    /**
     * 当用户发送新消息时，刷新防刷屏/禁言监测状态，并决定是否触发禁言。
     * 用当前时间与上次发送时间的差值判断是否超过允许间隔。若间隔超过 TIME_INTERVAL，
     * 则重置累计计数与上次时间戳，并清除禁言标记；否则在累计计数达到阈值（≥2）时视为过于频繁，
     * 调用 notifyProhibitNow 通知界面禁言，并通过内部的 DelayedHandler 倒计时 30 秒，结束后
     * 重置状态并调用 notifyUnprohibitNow 通知解禁。未达到阈值时只自增累计计数。
     */
    public void updateForSend() {
        // This timestamp is used only for the gap checks. The reset branches read the clock again
        // when they store lastSendTime.
        long currentTimestamp = System.currentTimeMillis();
        System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibit+", lastSendTime="+lastSendTime+", currentTimestamp="+currentTimestamp+", 时间差："+(currentTimestamp-lastSendTime)+", accumulateCount="+accumulateCount);
        // 首次发送
        if(lastSendTime == 0) {
            // lastSendTime marks the start of a burst. The in-window branch never moves it, so the
            // 6-second window is measured from the first send. For example, sends at T, T+2000 and
            // T+4000 give counts 1 and then 2, and the third send triggers the block.
            this.lastSendTime = System.currentTimeMillis();
            this.accumulateCount = 1;
        }
        // 下次发送已经超过阈值时间（表示不在连续发送中），重置
        else if((currentTimestamp-lastSendTime) > TIME_INTERVAL) {
            // The gap must be strictly greater than 6000 ms, so a send exactly 6000 ms after the
            // burst start still counts as within the window. This branch starts a new burst and
            // clears the prohibit flag, whatever state the countdown is in.
            this.lastSendTime = System.currentTimeMillis();
            this.accumulateCount = 1;
            // 解禁
            this.prohibit = false;
        }
        // 仍然在阈值时间内（尚在连续发送中）
        else if((currentTimestamp-lastSendTime) <= TIME_INTERVAL) {
            // 已经达到连续发送消息的阈值（已过于频繁）
            if(accumulateCount >= 2) {
                // 通知UI显示禁言提示
                notifyProhibitNow();

                // 设置禁言标识位
                this.prohibit = true;

                // 倒计时30秒后，通知UI解禁
                new DelayedHandler() {
                    // Runs on the Handler's thread when the countdown ends. Setting lastSendTime
                    // back to 0 makes the next send take the first-send branch again.
                    @Override
                    protected void runOver() {
                        // 日志提示
                        System.out.println("[" + logTAG + "]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");

                        // 重置计数器
                        lastSendTime = 0L;
                        accumulateCount = 0;

                        // 重置禁言标识
                        prohibit = false;

                        // 通知UI解禁
                        notifyUnprohibitNow();
                    }
                };
            }
            // 尚未达到连续发送消息的阈值（可继续发消息，不特殊处理）
            else {
                // 在连续发消息个数加1
                this.accumulateCount++;
            }
        }
        System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibit+", lastSendTime="+lastSendTime+", accumulateCount="+accumulateCount);
    }

    /**
     * 判断当前是否处于禁言状态。
     *
     * 本方法返回禁言模块内部的禁言标识符当前值，供UI层或发送逻辑在触发发送操作前进行判定。
     *
     * @return true 表示当前处于禁言状态，false 表示可以正常发送消息。
     */
    public boolean isProhibit() {
        // updateForSend never reads this flag, so stopping a send while blocked is up to the
        // caller.
        return this.prohibit;
    }

    /**
     * 通知观察者：现在开始禁言。
     */
    private void notifyProhibitNow() {
        // Called before prohibit is set to true, so an observer that calls isProhibit inside
        // update still sees false.
        System.out.println("["+logTAG+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");

        // 通知UI显示「禁言」的提示框
        if(this.prohibitObserver != null) {
            // 第一个参数值为0时表示：通知UI现在进行禁言！
            // 第二个参数值此时无意义，固定为-1
            this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW, -1});
        }
    }

    /**
     * 通知观察者：禁言已经解除。
     */
    private void notifyUnprohibitNow() {
        // Called from runOver only after the counters and flag are reset, so the observer sees the
        // unblocked state.
        System.out.println("["+logTAG+"]【禁言[检查]程序运行中】禁言已经解除了！");

        // 通知UI显示「解禁」的提示框
        if(this.prohibitObserver != null) {
            // 第一个参数值为1时表示：通知UI现在进行解禁！
            // 第二个参数值此时无意义，固定为-1
            this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, -1});
        }
    }

    /**
     * 禁言【倒计时】中，通知UI当前剩余的秒数。
     *
     * @param cdSecond 剩余秒数
     */
    protected void notifyProhobitRemain(int cdSecond) {
        // 日志
        System.out.println("["+logTAG+"]【禁言自动解禁程序运行中】当前解禁倒计时："+cdSecond);

        // 通知UI显示倒计时进度
        if(this.prohibitObserver != null) {
            // 第一个参数值为2时表示：通知UI现在进行解禁倒计时中！
            // 第二个参数值为剩余秒数
            this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN, cdSecond});
        }
    }

    /** 禁言倒计时总秒数（秒），用于控制进度条/倒计时显示 */
    public static final int AUTO_PROHIBIT_COUNTER_COUNT = 30;
    /** 每隔多少毫秒向UI通知一次剩余时间 */
    public static final int AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND = 1000;

    /**
     * 时间戳的初始值
     */
    private static final int DEFAULT_INIT_TIMESTAMP = 0;

    /**
     * 通知UI「现在开始」【禁言】状态的标识位常量。
     */
    public static final int OBSERVER_NOTIFY_TYPE_PROHIBITNOW = 0;

    /** Observer通知类型枚举之一：倒计时中（剩余秒数通过第二个参数携带） */
    public static final int OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN = 2;
    /**
     * 通知UI「现在开始」【解禁】状态的标识位常量。
     */
    public static final int OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW = 1;

    /**
     * 延时任务Handler，用于实现解禁倒计时，通过 Runnable 自调度递减计时并在倒计时结束时回调 runOver（由子类实现）。
     */
    private abstract class DelayedHandler extends Handler {
        /**
         * Counts down from 30 one tick at a time.
         */
        private int counter = AUTO_PROHIBIT_COUNTER_COUNT;
        /**
         * Field initializers run before the constructor body, so this Runnable already exists when
         * the constructor posts it.
         */
        private Runnable runnable = new Runnable() {
            public void run() {
                // Ticks at about 1s through 30s each decrement and report, giving the remaining
                // values 29 down to 0. The tick at about 31s finds 0 and ends the countdown.
                if(counter > 0) {
                    counter--;
                    notifyProhobitRemain(counter);
                    // The Runnable re-posts itself on the same Handler, so exactly one tick is
                    // pending until the countdown ends.
                    DelayedHandler.this.postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
                }
                else {
                    // Called once, one tick after the report of 0 remaining seconds, about 31
                    // seconds after construction.
                    DelayedHandler.this.runOver();
                }
            }
        };

        /**
         * The no-argument Handler constructor binds to the calling thread's Looper and throws if
         * that thread has none. A block can therefore only be triggered from a thread with a
         * Looper, such as the main thread.
         */
        public DelayedHandler() {
            // 每隔一秒通知一次
            this.postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
        }

        /**
         * runOver is called on the Handler's Looper thread.
         */
        protected abstract void runOver();

        /**
         * 停止当前Handler中的倒计时任务。
         */
        public void stop() {
            // 清除任务
            this.removeCallbacks(runnable);
        }
    }
}
