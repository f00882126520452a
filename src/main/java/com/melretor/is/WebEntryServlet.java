package com.melretor.is;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The HTTP front end of the web runtime: per HTTP session it creates the application's
 * WebEntryPoint subclass (init parameter "application"), keeps it in the session, so that the
 * session's end reaches its valueUnbound, and hands every request to its HandleRequest.
 */
public class WebEntryServlet extends HttpServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		HttpSession s = req.getSession(true);
		WebEntryPoint w;
		// The check and the creation run under the session lock, so concurrent first requests on
		// the same session object build only one entry point.
		synchronized(s) {
			w = (WebEntryPoint)s.getAttribute("$WebEntryPoint$");
			if(w == null) {
				try {
					// the application's class is the web application's (context loader), not the runtime's
					w = (WebEntryPoint)Class.forName(getInitParameter("application"), true, Thread.currentThread().getContextClassLoader())
							.getConstructor(javax.servlet.ServletContext.class).newInstance(getServletContext());
				} catch(Exception e) {
					throw new ServletException(e);
				}
				s.setAttribute("$WebEntryPoint$", w);
			}
		}
		// Requests of one session run one at a time on its entry point.
		synchronized(w) {
			try {
				w.HandleRequest(req, resp);
			} catch(IOException | ServletException | RuntimeException e) {
				// These pass through unchanged; other checked exceptions are wrapped.
				throw e;
			} catch(Exception e) {
				throw new ServletException(e);
			}
		}
	}
}
