/*
 * Keeps one process-wide locale, read once from a fixed properties file when the singleton is
 * first built, and works out a per-request locale from a cookie. getInstance creates the instance
 * lazily under the class lock. The constructor reads the file only if it exists; otherwise the
 * default en_US stays. getLanguage returns that configured value. getRequestLanguage prefers the
 * request's "locale" cookie and falls back to the configured value.
 */
package com.welrivex.extern.frm;

import com.welrivex.frm.util.Log4jUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * webserver上下文，用于获取语言环境
 * 
 *
 */
public final class WebServerContext
{
    /**
     * 本类日志记录对象
     */
    private static Log4jUtil logger = Log4jUtil.getLogger(WebServerContext.class);

    /**
     * 本类唯一实例
     */
    private static WebServerContext instance = null;

    /**
     * 默认语言
     */
    private static final String DEFAULT_LANGUAGE = "en_US";
    
    /**
     * 语言环境key
     */
    private static final String STR_LOCALE = "locale";
    
    /**
     * 语言环境，默认值为<B>"en_US"</B>
     */
    private String strLocale = DEFAULT_LANGUAGE;
    
    /**
     * 构造方法
     */
    private WebServerContext()
    {   
        String resPath = getContextFilePath();
        File file = new File(resPath);
        // A missing file is logged and strLocale keeps its default; readFile is skipped, so no
        // exception leaves the constructor.
        if (!file.exists())
        {
            logger.error("[websvr-frm] file: [" + resPath + "] is not exists.");
            return;
        }
        
        readFile(resPath);
    }

    /**
     * 读取配置文件
     * @param resPath 配置文件路径
     */
    private void readFile(String resPath)
    {
        FileInputStream ins = null;
        try 
        {
            Properties propertie = new Properties();
            
            ins = new FileInputStream(resPath);       
            propertie.load(ins);
            // Only the "locale" key is read. If it is absent, strLocale keeps its default, and a
            // load failure is logged with the same result.
            String strValue = propertie.getProperty(STR_LOCALE);
            if (strValue != null)
            {
                strLocale = strValue;
            }
        } 
        catch (IOException e) 
        {            
            logger.error("[websvr-frm] open file error!", e);
        }
        finally
        {
            // The stream is closed in finally, so it is released whether load succeeds or throws;
            // errors on close are only logged.
            if (ins != null)
            {
                try
                {
                    ins.close();
                    ins = null;
                }
                catch (Exception e)
                {
                    logger.error("[websvr-frm] close reader error!", e);
                }
            }
        }
    }
    
    /**
     * 获取该类的实例
     * 
     * @return WebServerContext
     */
    public static synchronized WebServerContext getInstance()
    {   
        // Because the method is synchronized, concurrent first calls build the instance and read
        // the file just once.
        if(instance == null)
        {
            instance = new WebServerContext();
        } 
        return instance;
    }
    
    /**
     * 获取当前环境语言
     * 
     * @return String 语言
     */
    public String getLanguage()
    {
        return this.strLocale;
    }
    
    /**
     * 获取当前请求环境语言
     * 
     * @param request HttpServletRequest
     * @return String 语言
     */
    public String getRequestLanguage(HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        // When the request carries no cookies, the configured locale is returned and nothing is
        // logged.
        if (cookies == null)
        {
            return this.strLocale;
        }
        
        for (Cookie cookie : cookies)
        {
            // The first cookie named "locale" wins and its value is returned unchanged. For
            // example, cookies JSESSIONID and locale=zh_CN give "zh_CN".
            if (STR_LOCALE.equals(cookie.getName()))
            {
                return cookie.getValue();
            }
        }
        
        // 只记录cookie名称，避免会话等敏感值写入日志
        StringBuilder sb = new StringBuilder();
        // This is reached only when cookies exist but none is named locale. Names are joined with
        // trailing semicolons, for example "JSESSIONID;theme;".
        for (Cookie cookie : cookies)
        {
            sb.append(cookie.getName()).append(";");
        }
        
        logger.error("[websvr-frm] getRequestLanguage failed, url:" 
                        + request.getRequestURL() + ", host:" 
                        + WebServerUtil.getRemoteIpAddr(request) 
                        + ", cookie:" + sb.toString()
                        + ", return default:" + strLocale);
        
        return this.strLocale;
    }
    
    /**
     * 返回配置文件路径
     * @return String
     */
    private String getContextFilePath()
    {
        // The constructor reads this path only once, so later edits to the file are not seen by
        // the existing instance.
        return "/opt/webserver/workspaces/common/config/webserver.properties";
    }
}
