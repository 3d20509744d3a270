package com.welrivex.frm.webapp;

import com.welrivex.extern.frm.WebServerContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.Normalizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LocaleFilter.<br>
 * 文档转换前，根据locale cookie的值，重定向到相应的转换后资源上.<br>
 * example: original page = /help/locale/help.htm, changed to => /help/res/help_zh_CN.htm<br>
 * 如果cookie 不存在，则设置之
 * 
 */
public class LocaleFilter extends HttpServlet implements Filter
{

	private static final long serialVersionUID = -7729767281840013099L;
	private static final String STR_LOCALE = "locale";
	private static final int LEN_LOCALE = STR_LOCALE.length();
	private transient FilterConfig filterCfg;

	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		filterCfg = filterConfig;
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException
	{
		try
		{
			// Non-HTTP traffic passes through untouched.
			if ((!(request instanceof HttpServletRequest)) || (!(response instanceof HttpServletResponse)))
			{
				filterChain.doFilter(request, response);
				return;
			}

			HttpServletRequest httpRequest = (HttpServletRequest) request;

			HttpServletResponse httpResponse = (HttpServletResponse) response;

			Cookie[] cookies = httpRequest.getCookies();

			// The server language is the default; a cookie named "locale" overrides it, and the
			// first match wins.
			String locale = WebServerContext.getInstance().getLanguage();

			// 如果cookie不存在，则添加之
			if (null != cookies)
			{
				for (Cookie cookie : cookies)
				{
					if (STR_LOCALE.equals(cookie.getName()))
					{
						locale = cookie.getValue();
						break;
					}
				}
			}
			else
			{
				// The cookie is added only when the request carries no cookies at all. A request
				// with other cookies but no locale one gets none.
				filterCfg.getServletContext().log("cookie is null!");
				//do something to force set locale
				Cookie ck = new Cookie(STR_LOCALE, locale);
				ck.setPath("/");
				ck.setSecure(true);
				httpResponse.addCookie(ck);
			}

			// 取 原始文档url、locale、后缀
			String uriStr = httpRequest.getRequestURI();


			// NFKC is applied before searching, so compatibility forms of the characters of
			// "locale" also match.
			uriStr = Normalizer.normalize(uriStr, Normalizer.Form.NFKC);
			// The first "locale" anywhere in the URI is used, even inside a longer segment name.
			int i = uriStr.indexOf(STR_LOCALE);

			if (i == -1)
			{
				filterChain.doFilter(request, response);
				return;
			}
			// For /help/locale/help.htm: appid "/help/", rest "/help.htm", i=0, j=5. This gives
			// path "", file "/help" and suffix ".htm", which becomes /help/res/help_zh_CN.htm.
			String appid = uriStr.substring(0, i);
			uriStr = uriStr.substring(i + LEN_LOCALE);
			i = uriStr.lastIndexOf('/');
			if (i == -1)
			{
				filterChain.doFilter(request, response);
				return;
			}
			int j = uriStr.lastIndexOf('.');
			// no extension in the last path segment
			if (j == -1 || j < i)
			{
				filterChain.doFilter(request, response);
				return;
			}
			String path = uriStr.substring(0, i);
			String file = uriStr.substring(i, j);
			String suffix = uriStr.substring(j);
			// The locale is URL-encoded because it comes from a client cookie.
			String pageName = appid + "res" + path + file + '_' + URLEncoder.encode(locale, "UTF-8") + suffix;

			// 重定向到与locale对应的文件上
			httpResponse.sendRedirect(pageName);
		}
		catch (IOException e)
		{
			// Errors are logged and passed on to the container, including those from later
			// filters in the chain, so that the client gets an error response.
			filterCfg.getServletContext().log("filter error!" + e.toString());
			throw e;
		}
		catch (ServletException e)
		{
			filterCfg.getServletContext().log("filter error!" + e.toString());
			throw e;
		}
	}

}
