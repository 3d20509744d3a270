package com.welrivex.frm.threadutil;

/**
 * 流程处理接口
 *
 */
public interface CommonProcessMsgInterface
{
    /**
     * 消费消息
     * 
     * @param obj
     *            消费的对象
     */
    public void consumeMessage(Object obj);

    /**
     * 是否在消费
     * 
     * @return boolean
     */
    public boolean isRunning();

}
