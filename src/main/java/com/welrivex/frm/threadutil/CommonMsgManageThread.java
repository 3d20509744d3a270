package com.welrivex.frm.threadutil;

/**
 * 通用消息线程类
 */
public class CommonMsgManageThread extends AbstractMsgManagerThread
{

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     */
    public CommonMsgManageThread(CommonProcessMsgInterface process)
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
    public CommonMsgManageThread(CommonProcessMsgInterface process,
            int iMaxQueueSize)
    {
        super(process, iMaxQueueSize);
    }

    /**
     * 实现消息线程的run方法
     */
    protected void processRun()
    {
        Object obj = null;
        // take() blocks while the queue is empty, so the loop condition is checked again only
        // after a message arrives, or after stopThread interrupts the wait.
        while (isRunning())
        {
            if (isPause())
            {
                continue;
            }

            try
            {
                obj = messageQueue.take();
                processor.consumeMessage(obj);
            }
            catch (Exception e)
            {
                // A failing message is logged, and the loop continues with the next one.
                logger.error("consumeMessage failed!" + e.toString());
            }
        }
        
        // Messages left in the queue on exit are discarded unprocessed.
        this.cleanup();
    }
}
