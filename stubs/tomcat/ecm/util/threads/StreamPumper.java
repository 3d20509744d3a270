/*
 * Stand-in for the platform's own StreamPumper (tomcat.ecm.util.threads), which no package
 * registry serves. It keeps only what WebappManager.runShellCommand calls: a thread that reads
 * the stream it was given to its end, and getData() with what it read.
 */
package tomcat.ecm.util.threads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamPumper extends Thread
{
    private final InputStream stream;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public StreamPumper(InputStream stream)
    {
        this.stream = stream;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1024];
        try
        {
            int len;
            while ((len = stream.read(buffer)) != -1)
            {
                data.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
            // the process has gone; what was read so far is kept
        }
    }

    public String getData()
    {
        return data.toString();
    }
}
