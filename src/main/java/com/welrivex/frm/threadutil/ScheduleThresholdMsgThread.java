/*
 * Adds flushing by size: after each accepted message, once the queue holds at least maxResumeSize
 * items, the batch is consumed at once on the calling thread through run. The one-argument
 * constructor uses the threshold as both queue capacity and batch size.
 */
package com.welrivex.frm.threadutil;

/**
 * 有数量阈值的可调度的消息管理线程类
 */
public class ScheduleThresholdMsgThread extends ScheduleMsgManagerThread
{

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     */
    public ScheduleThresholdMsgThread(ScheduleProcessMsgInterface process,
            int iMaxThresholdSize)
    {
        // For example, 50 gives a queue of capacity 50 and batches of 50, so the flush fires
        // exactly when the queue becomes full.
        this(process, iMaxThresholdSize, iMaxThresholdSize);
    }

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     * @param iMaxQueueSize
     *            int
     * @param iMaxThresholdSize
     *            int
     */
    public ScheduleThresholdMsgThread(ScheduleProcessMsgInterface process,
            int iMaxQueueSize, int iMaxThresholdSize)
    {
        super(process, iMaxQueueSize, iMaxThresholdSize);
    }

    /**
     * 将新消息放入消息队列,每次存入完成后判断数量,如果超过阈值,直接消费
     * 
     * @param obj
     *            放入的对象
     * @return boolean
     */
    public synchronized boolean produceMessage(Object obj)
    {
        // The method is synchronized, so concurrent producers cannot both start a flush at the
        // same time. A rejected or null message returns false without checking the threshold.
        boolean blResult = super.produceMessage(obj);
        if (!blResult)
        {
            return blResult;
        }

        if (0 < maxResumeSize)
        {
            if (super.size() >= maxResumeSize)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("reach maxResumeSize[" + maxResumeSize
                            + "], consume immediately!");
                }

                // run executes on the producer's thread, not on this thread; if paused, it returns
                // without consuming.
                super.run();
            }
        }

        return blResult;
    }
}
