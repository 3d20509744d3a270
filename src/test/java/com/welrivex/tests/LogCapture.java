/*
 * Collects each log4j event, formatted by "%p %m", as one string while it is attached to the root
 * logger. attach adds it, and detach removes it again. contains searches those lines for a
 * substring.
 */
package com.welrivex.tests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects what log4j writes, each event as "LEVEL message", for as long as it is attached.
 */
public final class LogCapture extends AppenderSkeleton
{
    /**
     * A copy-on-write list, so events logged from server threads can be added while a test reads
     * the lines.
     */
    public final List<String> lines = new CopyOnWriteArrayList<String>();

    public static LogCapture attach()
    {
        LogCapture capture = new LogCapture();
        // The pattern has no line separator, so each event becomes exactly one "LEVEL message"
        // string that tests can compare as a whole.
        capture.setLayout(new PatternLayout("%p %m"));
        Logger.getRootLogger().addAppender(capture);
        return capture;
    }

    public void detach()
    {
        Logger.getRootLogger().removeAppender(this);
    }

    public boolean contains(String text)
    {
        for (String line : lines)
        {
            if (line.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void append(LoggingEvent event)
    {
        lines.add(getLayout().format(event));
    }

    /**
     * There is nothing to release: the lines stay readable after the appender is closed.
     */
    @Override
    public void close()
    {
    }

    /**
     * append formats through getLayout(), so a layout must always be set, as attach does.
     */
    @Override
    public boolean requiresLayout()
    {
        return true;
    }
}
