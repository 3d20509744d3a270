/*
 * Processes the queue in batches instead of one message at a time. Each run call drains up to
 * maxResumeSize queued messages into the processor's reusable collection and passes that whole
 * collection to consumeMessage once. A value of zero or below drains everything. One call handles
 * one batch, whether it comes from the thread's own run or a direct call.
 */
package com.welrivex.frm.threadutil;

import java.util.Collection;

/**
 * 可调度的消息管理线程类
 */
public class ScheduleMsgManagerThread extends AbstractMsgManagerThread
{

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     */
    public ScheduleMsgManagerThread(ScheduleProcessMsgInterface process)
    {
        super(process, Integer.MAX_VALUE);
    }

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     * @param iMaxQueueSize
     *            int
     */
    public ScheduleMsgManagerThread(ScheduleProcessMsgInterface process,
            int iMaxQueueSize)
    {
        super(process, iMaxQueueSize);
    }

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     * @param iMaxQueueSize
     *            int
     * @param iMaxGetSize
     *            int
     */
    public ScheduleMsgManagerThread(ScheduleProcessMsgInterface process,
            int iMaxQueueSize, int iMaxGetSize)
    {
        super(process, iMaxQueueSize);
        this.maxResumeSize = iMaxGetSize;
    }

    protected void processRun()
    {
        // An empty queue returns before the processor's collection is touched.
        if (isEmpty())
        {
            return;
        }

        if (!isRunning())
        {
            logger.error("thread is not running!");
            // Once stopped, queued messages are discarded instead of processed.
            cleanup();
            return;
        }

        Collection resumeCollection = ((ScheduleProcessMsgInterface) processor)
                .getResumeCollection();

        if (resumeCollection == null)
        {
            logger.error("consume collection is null!");
            cleanup();
            return;
        }

        // The processor owns this collection and reuses it, so leftovers from the previous batch
        // are removed first.
        resumeCollection.clear();

        try
        {
            if (maxResumeSize > 0)
            {
                // For example, 7 queued with maxResumeSize 5 drains 5 and leaves 2, while 3 queued
                // drains all 3.
                int iSize = (size() >= maxResumeSize) ? maxResumeSize : size();
                if (logger.isDebugEnabled())
                {
                    logger.debug("comsume size is: " + iSize);
                }
                messageQueue.drainTo(resumeCollection, iSize);
            }
            else
            {
                messageQueue.drainTo(resumeCollection);
            }
            // The processor receives the collection itself as its Object argument, not the
            // individual messages.
            processor.consumeMessage(resumeCollection);
        }
        catch (Exception e)
        {
            logger.error("consumeMessage error!" + e.toString());
        }
    }

    /**
     * 每次从队列中取数据最大的数量
     */
    protected int maxResumeSize = -1;

    public int getMaxResumeSize()
    {
        return maxResumeSize;
    }

    public void setMaxResumeSize(int iMaxResumeSize)
    {
        this.maxResumeSize = iMaxResumeSize;
    }
}
