/*
 * Base for a worker thread fed by a blocking queue: producers call produceMessage, and a
 * subclass's processRun passes queued items to the processor. The running flag is set in the
 * constructor, so messages can be queued before start. stopThread clears the flag, drops the
 * processor, empties the queue and wakes the thread; after that produceMessage returns false and
 * isRunning is false. run checks the pause flag once at its start, and subclasses may check it
 * again.
 */
package com.welrivex.frm.threadutil;

import com.welrivex.frm.util.Log4jUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 抽象消息线程类
 */
public abstract class AbstractMsgManagerThread extends Thread
{
    /**
     * 日志输出
     */
    protected static final Log4jUtil logger = Log4jUtil
            .getLogger(AbstractMsgManagerThread.class);

    /**
     * 消息队列
     */
    protected BlockingQueue messageQueue = null;

    /**
     * 线程运行标识
     */
    protected volatile boolean threadRunning = false;

    /**
     * 流程处理接口对象
     */
    protected CommonProcessMsgInterface processor = null;

    /**
     * 暂停标识
     */
    protected boolean isPause = false;

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     */
    public AbstractMsgManagerThread(CommonProcessMsgInterface process)
    {
        // Integer.MAX_VALUE makes the queue effectively unbounded.
        this(process, Integer.MAX_VALUE);
    }

    /**
     * 默认的构造函数
     * 
     * @param process
     *            CommonProcessMsgInterface
     * @param iMaxQueueSize
     *            int
     */
    public AbstractMsgManagerThread(CommonProcessMsgInterface process,
            int iMaxQueueSize)
    {
        if (process == null)
        {

            logger.error("[websvr-frm] the param process is null!");

            throw new NullPointerException("the param process is null");

        }
        // LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so
        // iMaxQueueSize must be positive.
        this.messageQueue = new LinkedBlockingQueue(iMaxQueueSize);
        this.processor = process;
        this.threadRunning = true;
        this.isPause = false;
    }

    /**
     * 启动线程
     */
    public final void start()
    {
        // Thread.start may run only once; a second call throws before the flags are reset.
        super.start();
        threadRunning = true;
        isPause = false;
    }

    /**
     * 将新消息放入消息队列
     * 
     * @param obj
     *            放入的对象
     * @return boolean
     */
    public boolean produceMessage(Object obj)
    {
        if (!threadRunning)
        {
            logger.error("[websvr-frm] thread is not running!");

            return false;

        }

        if (obj == null)
        {

            logger.error("[websvr-frm] param invalid! obj is null!");
            return false;

        }

        if (logger.isDebugEnabled())
        {
            logger.debug("[websvr-frm] put object to queue: " + obj);
        }

        // offer does not block. It returns false when the queue is at capacity, so callers must
        // handle a rejected message.
        return messageQueue.offer(obj);

    }

    /**
     * 消息队列的长度
     * 
     * @return int
     */
    public final int size()
    {
        return messageQueue.size();
    }

    /**
     * 消息队列是否为空
     * 
     * @return boolean
     */
    public final boolean isEmpty()
    {
        return messageQueue.isEmpty();
    }

    /**
     * 清除消息队列
     */
    public final void cleanup()
    {
        messageQueue.clear();
    }

    /**
     * 是否在运行
     * 
     * @return boolean
     */
    public final boolean isRunning()
    {
        // All three conditions must hold; after stopThread, the null processor alone makes this
        // false.
        return (threadRunning && processor!= null && processor.isRunning());
    }

    /**
     * 停止线程
     */
    public final synchronized void stopThread()
    {
        logger.error("[websvr-frm] enter stopThread()..");

        threadRunning = false;
        processor = null;

        this.cleanup();

        try
        {
            // notifyAll requires owning the queue's monitor, hence the synchronized block; it
            // wakes threads that called wait on the queue object.
            synchronized (messageQueue)
            {
                messageQueue.notifyAll();
            }
        }
        catch (IllegalMonitorStateException e)
        {
            logger.info("[websvr-frm] stopThread causes exception!" + e.toString());
        }

        // take() waits on the queue's own lock, which notifyAll does not reach; the interrupt
        // wakes a consumer blocked there, and it sees that it is no longer running.
        interrupt();

        logger.error("[websvr-frm] leave stopThread()..");
    }

    /**
     * 实现消息线程的run方法，暂停时直接返回。
     */
    public void run()
    {
        // When paused, run returns at once and the thread ends without processing anything.
        if (isPause)
        {
            return;
        }
        processRun();
    }

    /**
     * 实现消息线程的run方法。
     */
    protected abstract void processRun();

    /**
     * @return the isPause
     */
    public boolean isPause()
    {
        return isPause;
    }

    /**
     * @param pause
     *            the isPause to set
     */
    public void setPause(boolean pause)
    {
        this.isPause = pause;
    }

    /**
     * @return the messageQueue
     */
    public BlockingQueue getMessageQueue()
    {
        return messageQueue;
    }
}
