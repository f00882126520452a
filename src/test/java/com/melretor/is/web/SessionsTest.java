package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.is.TraceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/**
 * Server sessions, roles, tracing and the device shell of the example application over HTTP.
 */
class SessionsTest extends WebAppBase
{
  @Test
  void serverSessionHandlesAMessage() throws Exception
  {
    open();
    String x = cmd(3);
    assertTrue(x.contains("msg=\"Started true\""), x);
    // a second message is taken once the first result has been read
    for (int m = 0; m < 2; m++)
    {
      cmd(4);
      x = "";
      for (int i = 0; i < 100 && !x.contains("Result 3"); i++)
      {
        Thread.sleep(50);
        x = cmd(5);
      }
      assertTrue(x.contains("msg=\"Result 3 progress 100\""), x);
    }
    x = cmd(6);
    assertTrue(x.contains("msg=\"Ended true\""), x);
  }

  @Test
  void clerkRoleHidesTheStockField() throws Exception
  {
    open();
    String x = cmd(7);
    assertTrue(Pattern.compile("<chg [^>]*id=\"fld:3:1:1\"[^>]*vis=\"0\"").matcher(x).find(), x);
    assertTrue(Pattern.compile("<chg [^>]*id=\"fld:2:1:1\"[^>]*vis=\"1\"").matcher(x).find(), x);
    // the same command switches the role off again
    x = cmd(7);
    assertTrue(Pattern.compile("<chg [^>]*id=\"fld:3:1:1\"[^>]*vis=\"1\"").matcher(x).find(), x);
  }

  @Test
  void shellCommandGoesOutAndItsReplyComesBack() throws Exception
  {
    get("?WCI=RD3&ISSHELL=1&DEVICEID=D1");
    String x = cmd(8);
    assertTrue(x.contains("<shell cmd=\"GETCONTACTS\"") || x.contains("cmd=\"GETCONTACTS\""), x);
    assertTrue(x.contains("msg=\"Waiting for the contacts\""), x);
    rd3("<ev type=\"shell\" par1=\"GETCONTACTS\" par3=\"&lt;list&gt;&lt;c FIRSTNAME=&quot;Ann&quot;/&gt;&lt;/list&gt;\"/>");
    x = cmd(8);
    assertTrue(x.contains("msg=\"Contacts 1: Ann\""), x);
  }

  @Test
  void traceCountsRequestsAndErrors() throws Exception
  {
    open();
    cmd(1);
    rd3("<ev type=\"cmd\" par1=\"Mx\"/>");
    final ServletContext ctx = ((WebAppContext)server.getHandler()).getServletContext();
    TraceManager tm = (TraceManager)ctx.getAttribute("$TraceManager$");
    HttpSession s = (HttpSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
        (p, m, a) -> m.getName().equals("getServletContext") ? ctx : null);
    HttpServletRequest r = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
        (p, m, a) -> m.getName().equals("getSession") ? s : null);
    String xml = tm.SaveToXML(r, false);
    assertTrue(xml.contains("NumReq=\"4\"") && xml.contains("<ERROR ") && xml.contains("Message=\"For input string: &quot;x&quot;\""), xml);
  }
}
