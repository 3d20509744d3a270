/*
 * Processor that supplies the reusable collection each drained batch is placed into.
 */
package com.welrivex.frm.threadutil;

import java.util.Collection;

/**
 * 流程处理接口
 *
 */
public interface ScheduleProcessMsgInterface extends CommonProcessMsgInterface
{
    Collection getResumeCollection();
}
