package com.welrivex.tests;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the files the framework reads at its fixed paths, keeping what stood there before so that
 * restore() puts it back (or removes the file), and resets the framework's singletons.
 * The tests live in a package of their own: WebappManager finds its webapp through
 * getResource(""), which a test folder holding the same package would answer first.
 */
public final class FixedFiles
{
    public static final String CONFIG = "/opt/webserver/workspaces/common/config/";

    public static final String JDBC = "/opt/webserver/webapps/websvr-frm/WEB-INF/classes/jdbc.properties";

    private final Map<Path, byte[]> saved = new LinkedHashMap<Path, byte[]>();

    public void write(String file, String content) throws IOException
    {
        Path path = keep(file);
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public void delete(String file) throws IOException
    {
        Files.deleteIfExists(keep(file));
    }

    private Path keep(String file) throws IOException
    {
        Path path = Paths.get(file);
        if (!saved.containsKey(path))
        {
            saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
        }
        return path;
    }

    public void restore() throws IOException
    {
        for (Map.Entry<Path, byte[]> entry : saved.entrySet())
        {
            if (entry.getValue() == null)
            {
                Files.deleteIfExists(entry.getKey());
            }
            else
            {
                Files.write(entry.getKey(), entry.getValue());
            }
        }
        saved.clear();
    }

    /**
     * Drops the cached instances, so the next getInstance() reads the files again.
     */
    public static void resetSingletons() throws ReflectiveOperationException
    {
        setStatic(com.welrivex.extern.frm.WebappManager.class, "instance");
        setStatic(com.welrivex.extern.frm.WebappManager.class, "dataSource");
        setStatic(com.welrivex.frm.webapp.WebappManager.class, "instance");
        setStatic(com.welrivex.extern.frm.WebServerContext.class, "instance");
    }

    private static void setStatic(Class<?> clazz, String name) throws ReflectiveOperationException
    {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
