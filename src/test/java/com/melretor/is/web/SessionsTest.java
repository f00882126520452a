/*
 * Drives server sessions, the clerk role, the device shell and the trace of the example
 * application through menu commands, each an RD3 cmd event with M and a number. Commands 3 and 6
 * start and end a session named worker, and 4 and 5 are repeated until its result shows; command 7
 * toggles the role, command 8 sends or reads a shell request, and the trace is read from
 * WCI=SSCMD.
 */
package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;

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
    // its DTT ("SS worker" in the DTT): the frames keep SESSNAME and list the session's requests
    x = get("?WCI=IWDTT&WCE=&SESSNAME=worker");
    assertTrue(x.contains("src=\"?WCI=IWDTT&SESSNAME=worker&WCE=Req\""), x);
    x = get("?WCI=IWDTT&WCE=Req&SESSNAME=worker");
    assertTrue(x.contains(">Session Message IWDTT<"), x);
    // a second message is taken once the first result has been read
    for (int m = 0; m < 2; m++)
    {
      cmd(4);
      // Cleared so that the second round polls again instead of leaving at once on the first
      // round's result.
      x = "";
      // Polls command 5 up to 100 times, 50 ms apart, about five seconds in all, until Result 3
      // appears.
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
    // the form, opened again, comes in full
    assertTrue(Pattern.compile("<fld [^>]*id=\"fld:3:1:1\"[^>]*vis=\"0\"").matcher(x).find(), x);
    assertTrue(x.contains("id=\"fld:2:1:1\"") && !Pattern.compile("id=\"fld:2:1:1\"[^>]*vis=\"0\"").matcher(x).find(), x);
    // the same command switches the role off again
    x = cmd(7);
    assertTrue(x.contains("id=\"fld:3:1:1\"") && !Pattern.compile("id=\"fld:3:1:1\"[^>]*vis=\"0\"").matcher(x).find(), x);
  }

  @Test
  void shellCommandGoesOutAndItsReplyComesBack() throws Exception
  {
    get("?WCI=RD3&ISSHELL=1&DEVICEID=D1");
    // The first command 8 of this device shell client sends the GETCONTACTS request and shows a
    // waiting message.
    String x = cmd(8);
    assertTrue(x.contains("<shell cmd=\"GETCONTACTS\"") || x.contains("cmd=\"GETCONTACTS\""), x);
    assertTrue(x.contains("msg=\"Waiting for the contacts\""), x);
    // The device's reply, as escaped XML in par3: one contact with first name Ann, which the next
    // command 8 reads.
    rd3("<ev type=\"shell\" par1=\"GETCONTACTS\" par3=\"&lt;list&gt;&lt;c FIRSTNAME=&quot;Ann&quot;/&gt;&lt;/list&gt;\"/>");
    x = cmd(8);
    assertTrue(x.contains("msg=\"Contacts 1: Ann\""), x);
  }

  @Test
  void shellErrorIsThrownOnceThenANewRequestGoesOut() throws Exception
  {
    get("?WCI=RD3&ISSHELL=1&DEVICEID=D1");
    cmd(8);
    rd3("<ev type=\"shell\" par1=\"GETCONTACTS\" par3=\"Permission denied\"/>");
    // After an error reply, command 8 reports the error and sends no new request; the call after
    // that sends a fresh one.
    String x = cmd(8);
    assertTrue(x.contains("Permission denied") && !x.contains("GETCONTACTS"), x);
    x = cmd(8);
    assertTrue(x.contains("cmd=\"GETCONTACTS\"") && !x.contains("Permission denied"), x);
  }

  @Test
  void traceCountsRequestsAndErrors() throws Exception
  {
    open();
    cmd(1);
    rd3("<ev type=\"cmd\" par1=\"Mx\"/>");
    HttpResponse<String> r = send("GET", "?WCI=SSCMD", null, null);
    String xml = r.body();
    assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml"), xml);
    // NumReq 4 counts the first page, the first RD3 post, command 1 and the Mx post; the error
    // text arrives XML-escaped.
    assertTrue(xml.contains("<TRACE ") && Pattern.compile("<SESSION [^>]*NumReq=\"4\"[^>]*><ERROR [^>]*Message=\"For input string: &quot;x&quot;\"").matcher(xml).find(), xml);
  }
}
