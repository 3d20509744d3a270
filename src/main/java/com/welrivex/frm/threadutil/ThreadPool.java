/*
 * Pairs an application ID and a pool ID with an executor and a message thread. putObject hands
 * objects to the message thread's queue. shutDown stops that thread, then shuts down the executor
 * within a bounded wait. equals and hashCode use only the two IDs, and the constructor and setters
 * keep every field non-null, which equals relies on when it calls appID.equals.
 */
package com.welrivex.frm.threadutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 节点池，存储应用模块分配的线程池对象
 *
 */
public class ThreadPool
{
    
    /**
     * 日志对象
     */
    private final static Logger logger = Logger.getLogger(ThreadPool.class);
    
    /**
     * Seconds for each of the two waits in shutdownAndAwaitTermination, so shutdown can block for
     * about 6 seconds in total.
     */
    private final static int WAIT_SECOND = 3;
    
    
    /**
     * 应用模块ID 
     */
    private String appID = null;
    
    
    /**
     * 线程池ID
     */
    private String threadPoolID = null;
    
    
    /**
     * 线程池对象
     */
    private ExecutorService threadPool = null;
    
    
    /**
     * 消息线程对象
     */
    private AbstractMsgManagerThread msgManagerThread = null;
    
    
    public ThreadPool(String strAppID,
            String strThreadPoolID,
            ExecutorService executorService,
            AbstractMsgManagerThread msgManagerThread)
    {
        // The checks run in this order and throw on the first null, before any field is assigned.
        if (strAppID == null)
        {
            throw new IllegalArgumentException(
                        "[websvr-frm] parameter[strAppID] is null.");
            
        }
        
        
        if (strThreadPoolID == null)
        {
            throw new IllegalArgumentException(
                        "[websvr-frm] parameter[strThreadPoolID] is null.");       
            
        }
        
        
        if (msgManagerThread == null)
        {
            throw new IllegalArgumentException(
                        "[websvr-frm] parameter[msgManagerThread] is null.");       
            
        }
        
        
        if (executorService == null)
        {
            throw new IllegalArgumentException(
                        "[websvr-frm] parameter[executorService] is null.");
        }
        
        appID = strAppID;
        
        this.threadPoolID = strThreadPoolID;
        
        this.msgManagerThread = msgManagerThread;
        
        this.threadPool = executorService;
        
        
    }
    
    
    
    public boolean putObject(Object obj)
    {
       // Returns false when the message thread is stopped, the object is null or the queue is
       // full.
       return this.msgManagerThread.produceMessage(obj);
       
    }
    
    
    public void shutDown ()
    {
        logger.debug("enter the method!");
        
        // The queue is emptied and then the thread is stopped, so queued messages are discarded
        // instead of processed; the executor is shut down last.
        this.msgManagerThread.cleanup();
        
        this.msgManagerThread.stopThread();
        
        
        shutdownAndAwaitTermination();
    }


    private void shutdownAndAwaitTermination()
    {
        logger.debug("enter the method!");
        
        // shutdown accepts no new tasks but lets running ones finish. After the first 3-second
        // wait, shutdownNow interrupts them and a second 3-second wait follows; a pool still alive
        // after that is only logged.
        threadPool.shutdown(); 
        
        try 
        {
          if (!threadPool.awaitTermination(WAIT_SECOND, TimeUnit.SECONDS)) 
          {
              threadPool.shutdownNow(); 
              
              if (!threadPool.awaitTermination(WAIT_SECOND, TimeUnit.SECONDS))
              {
                  logger.info("Pool did not terminate.");
              }
          }
        } 
        catch (InterruptedException ie) 
        {
          // If the current thread is interrupted while waiting, the pool is forced down and the
          // interrupt flag is restored for the caller.
          threadPool.shutdownNow();
          
          Thread.currentThread().interrupt();
        }
    }
    
    
    

    /**
     * @return Returns the appID.
     */
    public String getAppID()
    {
        return appID;
    }



    /**
     * @param appID The appID to set.
     */
    public void setAppID(String appID)
    {
        
        // Null is rejected so appID stays non-null, which equals and hashCode depend on.
        if (appID == null)
        {
            logger.error("[websvr-frm] appID is null.");
            return;
        }
        
        this.appID = appID;
    }



    /**
     * @return Returns the threadPoolID.
     */
    public String getThreadPoolID()
    {
        return threadPoolID;
    }



    /**
     * @param threadPoolID The threadPoolID to set.
     */
    public void setThreadPoolID(String threadPoolID)
    {
        // Null is rejected for the same reason as appID, since threadPoolID is part of equality.
        if (threadPoolID == null)
        {
            logger.error("[websvr-frm] threadPoolID is null.");
            return;
        }
        
        this.threadPoolID = threadPoolID;
    }



    /**
     * @return Returns the executorService.
     */
    public ExecutorService getExecutorService()
    {
        return threadPool;
    }



    /**
     * @param executorService The executorService to set.
     */
    public void setExecutorService(ExecutorService executorService)
    {
        // Null is ignored, so shutDown can always call methods on the executor.
        if (executorService == null)
        {
            logger.error("[websvr-frm] executorService is null.");
            return;
        }
        
        this.threadPool = executorService;
    }






    /**
     * get the msgManagerThread value.
     *
     * @return Returns the msgManagerThread.
     */
    public AbstractMsgManagerThread getMsgManagerThread()
    {
        return msgManagerThread;
    }



    /**
     * set the msgManagerThread.
     *
     * @param msgManagerThread The msgManagerThread to set.
     */
    public void setMsgManagerThread(
                AbstractMsgManagerThread msgManagerThread)
    {
        // Null is ignored, so putObject, shutDown and toString can always use the thread.
        if (msgManagerThread == null)
        {
            logger.error("[websvr-frm] msgManagerThread is null.");
            return;
        }
        
        this.msgManagerThread = msgManagerThread;
    }



    private int getHashCode()
    {
        // For example, appID "app1" and threadPoolID "p1" hash the string "app1@@p1". Pools with
        // equal IDs therefore get equal codes, matching equals.
        String str = this.appID + "@@" + this.threadPoolID;
        
        return str.hashCode();
    }

    
    @Override
    public int hashCode()
    {
        return getHashCode();
        
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append("appID=").append(this.appID);
        buffer.append(',').append("threadPoolID=").append(this.threadPoolID);
        buffer.append(',').append("threadName=").append(this.msgManagerThread.getName());
        buffer.append(',').append("executorService=").append(this.threadPool.getClass());
        
        return buffer.toString();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null 
                && obj instanceof ThreadPool )
        {
            if (obj == this)
            {
                return true;
            }
            
            ThreadPool temp = (ThreadPool)obj;
            
            // Two pools are equal when both IDs match, whatever their executor or message thread.
            if (this.appID.equals(temp.appID)
                    && this.threadPoolID.equals(temp.threadPoolID))
            {
                return true;
            }
            else
            {
                return super.equals(obj);
            }
        }
        
        return false;
    }

}
