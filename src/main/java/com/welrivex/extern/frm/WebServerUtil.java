package com.welrivex.extern.frm;

import javax.servlet.http.HttpServletRequest;

/**
 * webserver请求工具类
 */
public final class WebServerUtil
{
    private WebServerUtil()
    {
    }

    /**
     * 获取请求客户端的IP地址
     * 
     * @param request HttpServletRequest
     * @return String 客户端地址
     */
    public static String getRemoteIpAddr(HttpServletRequest request)
    {
        return request.getRemoteAddr();
    }
}
