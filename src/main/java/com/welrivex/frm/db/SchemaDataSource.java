/*
 * Extends the commons-dbcp pooled data source so that each connection it hands out first has its
 * search_path set to a schema name. The schema is either set through setSchema or, when empty,
 * taken from the current webapp name on first use and then kept. The values "Oracle" and
 * "SybaseIQ" skip the statement. setPassword expects an AES-encrypted value and stores the
 * decrypted one. close shuts the pool, cancels GenericObjectPool's static eviction timer by
 * reflection, and deregisters JDBC drivers loaded by this class's loader.
 */
package com.welrivex.frm.db;

import com.welrivex.extern.frm.WebappManager;
import com.welrivex.frm.util.Log4jUtil;
import com.welrivex.frm.util.PasswordUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Timer;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

public class SchemaDataSource extends BasicDataSource
{
    private static final Log4jUtil logger = Log4jUtil.getLogger(SchemaDataSource.class);

    /**
     * Holds the schema name used in search_path, or one of the markers Oracle or SybaseIQ that
     * skip it; null or blank means it is resolved from the current webapp.
     */
    private String schema = null;

    /**
     * Both getConnection overloads apply setSchema to every borrowed connection, so a reused
     * pooled connection gets the search_path again before the caller sees it.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[websvr-frm] getConnection, schema's name is: " + schema);
        }
        
        Connection conn = super.getConnection();
        
        setSchema(conn);
        
        return conn;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[websvr-frm] getConnection, schema's name is: " + schema);
        }
        
        Connection conn = super.getConnection(username, password);
        
        setSchema(conn);
        
        return conn;
    }
    
    /**
     * True for null, empty or whitespace-only text; for example "  " counts as empty.
     */
    private static boolean isEmpty(String str)
    {
        return (str == null || str.trim().length() == 0);
    }

    private void setSchema(Connection conn)
    {   
        // The match is exact and case-sensitive: "oracle" does not skip and would be used as a
        // schema name.
        if ("Oracle".equals(schema) || "SybaseIQ".equals(schema))
        {
            if (logger.isInfoEnabled())
            {
                logger.info("[websvr-frm] not to set schema for this conn..");
            }
            // 无需设置search_path
            return;
        }
        
        if (SchemaDataSource.isEmpty(schema))
        {
            // The resolved name is stored in the field, so later connections reuse it without
            // asking WebappManager again. If it is also empty, the connection is returned without
            // a search_path.
            schema = WebappManager.getInstance().getCurrentWebapp();
            if (isEmpty(schema))
            {
                logger.error("[websvr-frm] get schema's name failed!");
                
                return;
            }
        }

        Statement st = null;
        try
        {
            st = conn.createStatement();
            // Single quotes are doubled to keep the name inside the SQL string literal; for
            // example o'k becomes set search_path to 'o''k'.
            st.execute("set search_path to '" + schema.replace("'", "''") + '\'');
        }
        catch (SQLException e)
        {
            // The failure is logged and swallowed, so getConnection still returns the connection
            // with whatever search_path it had before.
            logger.error("[websvr-frm] set schema error!" + e.toString());
        }
        finally
        {
            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    logger.error("[websvr-frm] close statement error!" + e.toString());
                }
            }
        }
    }

    public void setSchema(String schema)
    {
        this.schema = schema;
    }

    public String getSchema()
    {
        return schema;
    }

    /**
     * Reads GenericObjectPool's private static EVICTION_TIMER by reflection. Because the field is
     * static, one timer is shared by every pool whose class came from the same loader, so
     * cancelling it stops eviction for all of them. A cancelled java.util.Timer cannot schedule
     * new tasks, so this belongs only in close. Reflection errors, such as the field not existing,
     * are logged at debug level and ignored.
     */
    private void cancelTimer()
    {
        logger.error("[websvr-frm]cancel GenericObjectPool's timer enter..");
        try
        {
            Field f = GenericObjectPool.class.getDeclaredField("EVICTION_TIMER");
            if (null != f)
            {
                f.setAccessible(true);
                Timer timer = (Timer) f.get(null);
                if (timer != null)
                {
                    logger.info("[websvr-frm]timer is: " + timer.toString());
                    timer.cancel();
                }
            }
        }
        catch (NoSuchFieldException e)
        {
            logger.debug("[websvr-frm]cancelTimer error!" + e.toString());
        }
        catch (SecurityException e)
        {
            logger.debug("[websvr-frm]cancelTimer error!" + e.toString());
        }
        catch (IllegalArgumentException e)
        {
            logger.debug("[websvr-frm]cancelTimer error!" + e.toString());
        }
        catch (IllegalAccessException e)
        {
            logger.debug("[websvr-frm]cancelTimer error!" + e.toString());
        }
        logger.error("[websvr-frm]cancel GenericObjectPool's timer finish..");
    }
    
    @Override
    public synchronized void close() throws SQLException
    {
        logger.error("[websvr-frm]close datasource enter..");
        
        /*关闭连接*/
        try
        {
            // Each of the three steps has its own try, so a failure in one does not skip the
            // others.
            super.close();
        }
        catch (SQLException e)
        {
            logger.info("[websvr-frm] super.close() error!" + e.toString());
        }

        /*取消GenericObjectPool的定时器*/
        try
        {
            cancelTimer();
        }
        catch (Exception e)
        {
            logger.info("[websvr-frm] cancel GenericObjectPool's timer error!" + e.toString());
        }
        
        /*注销本工程类加载器加载的驱动，避免泄露*/
        Driver driver = null;
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements())
        {
            try
            {
                driver = drivers.nextElement();
                // Only drivers loaded by this class's loader are deregistered; drivers from any
                // other loader stay registered.
                if (driver.getClass().getClassLoader() == this.getClass().getClassLoader())
                {
                    logger.info("[websvr-frm] deregisterDriver: " + driver.getClass().getName());
                    DriverManager.deregisterDriver(driver);
                }
            }
            catch (SQLException e)
            {
                logger.info("[websvr-frm] close Driver error!" + e.toString());
            }
            catch (SecurityException e)
            {
                logger.info("[websvr-frm] close Driver error!" + e.toString());
            }
        }
        logger.error("[websvr-frm]close datasource finish..");
    }
    
    @Override
    public synchronized void setPassword(String password)
    {
        if (password == null)
        {
            logger.error("[websvr-frm] passowrd is null.");
            return;
        }

        // The value is decrypted before the base class sees it, so configuration must supply the
        // encrypted form. A null is logged and ignored, keeping any earlier password.
        super.setPassword(PasswordUtil.decryptByAes(password));
    }
}
