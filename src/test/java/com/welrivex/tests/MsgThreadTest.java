/*
 * Tests the message-thread classes through a Recorder consumer that logs each message it receives
 * and the thread that received it. The common thread is started for real and fed single messages.
 * It must consume them in order, on its own thread, and refuse messages once stopped. The
 * scheduled thread is driven by calling run() directly, so each call is one batch. The threshold
 * thread consumes from inside produceMessage. ThreadPool is checked for forwarding, for equality
 * and for shutting down both its executor and its thread.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welrivex.frm.threadutil.CommonMsgManageThread;
import com.welrivex.frm.threadutil.ScheduleMsgManagerThread;
import com.welrivex.frm.threadutil.ScheduleProcessMsgInterface;
import com.welrivex.frm.threadutil.ScheduleThresholdMsgThread;
import com.welrivex.frm.threadutil.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MsgThreadTest
{
    /**
     * Records what it consumes: single messages as they are, batches as copies, with the
     * consuming thread.
     */
    private static final class Recorder implements ScheduleProcessMsgInterface
    {
        /**
         * A blocking queue lets the test thread wait in poll with a timeout for a message consumed
         * on another thread.
         */
        final BlockingQueue<Object> consumed = new LinkedBlockingQueue<Object>();

        /**
         * Holds one entry per consumeMessage call, in call order, so index 0 is the thread that
         * consumed the first message.
         */
        final List<Thread> threads = new ArrayList<Thread>();

        final List<Object> batch = new ArrayList<Object>();

        @Override
        public void consumeMessage(Object obj)
        {
            threads.add(Thread.currentThread());
            // Copying keeps a batch's contents as they were at consume time, whatever later
            // happens to the collection that was passed in; the threshold test sees the thread's
            // size drop to 0 after consuming.
            consumed.add(obj instanceof Collection ? new ArrayList<Object>((Collection<?>) obj) : obj);
        }

        @Override
        public boolean isRunning()
        {
            return true;
        }

        @Override
        public Collection getResumeCollection()
        {
            // The list returned here is created empty and nothing in this class fills it.
            return batch;
        }
    }

    @Test
    public void commonThreadConsumesEachMessageOnItsOwnThread() throws Exception
    {
        Recorder recorder = new Recorder();
        CommonMsgManageThread thread = new CommonMsgManageThread(recorder);
        thread.start();
        assertTrue(thread.produceMessage("a"));
        assertTrue(thread.produceMessage("b"));
        assertEquals("a", recorder.consumed.poll(5, TimeUnit.SECONDS));
        assertEquals("b", recorder.consumed.poll(5, TimeUnit.SECONDS));
        // This proves consumption ran on the started thread and not on the caller.
        assertNotEquals(Thread.currentThread(), recorder.threads.get(0));

        // the consumer waits in take() on the empty queue: stopping ends it
        thread.stopThread();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(thread.isRunning());
        assertFalse(thread.produceMessage("c"));
    }

    @Test
    public void produceRules()
    {
        // With the second argument 1, the queue holds a single message, as the next assertions
        // show.
        CommonMsgManageThread thread = new CommonMsgManageThread(new Recorder(), 1);
        // A null message is refused, and it does not count toward the queue.
        assertFalse(thread.produceMessage(null));
        // accepted before start, until the queue is full
        assertTrue(thread.produceMessage("a"));
        assertFalse(thread.produceMessage("b"));
        assertEquals(1, thread.size());
    }

    @Test
    public void scheduleThreadConsumesOneBatchPerRun()
    {
        Recorder recorder = new Recorder();
        // With these arguments a batch holds at most two messages, as the final assertion shows.
        ScheduleMsgManagerThread thread = new ScheduleMsgManagerThread(recorder, 100, 2);
        thread.run();
        // A run over an empty queue consumes nothing, not even an empty batch.
        assertTrue(recorder.consumed.isEmpty());

        for (String message : new String[] { "a", "b", "c" })
        {
            thread.produceMessage(message);
        }
        // Trace: this run takes "a" and "b", the paused run takes nothing, and the resumed run
        // takes "c", giving [[a, b], [c]].
        thread.run();
        thread.setPause(true);
        thread.run();
        thread.setPause(false);
        thread.run();
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c")), new ArrayList<Object>(recorder.consumed));
    }

    @Test
    public void thresholdThreadConsumesWhenTheThresholdIsReached()
    {
        Recorder recorder = new Recorder();
        // Threshold 3: the first two messages are held, and the third triggers one batch of all
        // three and empties the thread.
        ScheduleThresholdMsgThread thread = new ScheduleThresholdMsgThread(recorder, 3);
        thread.produceMessage("a");
        thread.produceMessage("b");
        assertTrue(recorder.consumed.isEmpty());
        thread.produceMessage("c");
        assertEquals(Arrays.asList(Arrays.asList("a", "b", "c")), new ArrayList<Object>(recorder.consumed));
        assertEquals(0, thread.size());
    }

    @Test
    public void threadPoolPassesOnAndShutsDown() throws Exception
    {
        Recorder recorder = new Recorder();
        CommonMsgManageThread thread = new CommonMsgManageThread(recorder);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ThreadPool pool = new ThreadPool("app", "pool", executor, thread);
        thread.start();
        assertTrue(pool.putObject("a"));
        assertEquals("a", recorder.consumed.poll(5, TimeUnit.SECONDS));

        ThreadPool same = new ThreadPool("app", "pool", Executors.newSingleThreadExecutor(),
                new CommonMsgManageThread(recorder));
        ThreadPool other = new ThreadPool("app", "pool2", executor, thread);
        // Equal even though executor and thread differ, while changing only the second name breaks
        // equality.
        assertEquals(pool, same);
        assertEquals(pool.hashCode(), same.hashCode());
        assertNotEquals(pool, other);

        // One call stops both the executor and the message thread, after which putObject is
        // refused.
        pool.shutDown();
        assertTrue(executor.isShutdown());
        assertFalse(thread.isRunning());
        assertFalse(pool.putObject("b"));
    }
}
