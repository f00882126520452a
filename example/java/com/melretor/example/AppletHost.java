/*
 * Stands in for a browser: a JFrame that acts as both the applet's stub and its context. The
 * constructor wires the stub, adds the applet, then calls init, shows the frame and calls start.
 * dispose stops and destroys the applet before releasing the window. main takes the code base from
 * the first argument, derives IwdsUrl from it and adds name=value parameters. Settings streams are
 * kept in memory as byte arrays keyed by name.
 */
package com.melretor.example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Does the browser's part for an applet: a JFrame holding it, with its parameters, code base and
 * settings streams. Arguments: the code base URL (the example server, e.g.
 * http://127.0.0.1:8080/example/), then name=value applet parameters.
 */
public class AppletHost extends JFrame implements AppletStub, AppletContext
{
  public Applet App;
  URL CodeBase;
  Map<String, String> Params;
  Map<String, byte[]> Streams = new HashMap<>();

  public AppletHost(Applet a, URL codeBase, Map<String, String> params)
  {
    super("Applet");
    App = a;
    CodeBase = codeBase;
    Params = params;
    // The stub must be set before init, because AppletApp.init reads IwdsUrl through getParameter,
    // which lands in this map.
    a.setStub(this);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().add(a);
    setSize(900, 600);
    a.init();
    setVisible(true);
    a.start();
  }

  public void dispose()
  {
    App.stop();
    App.destroy();
    super.dispose();
  }

  public static void main(String[] args) throws Exception
  {
    // Without arguments, the local example server is the code base.
    URL cb = new URL(args.length > 0 ? args[0] : "http://127.0.0.1:8080/example/");
    Map<String, String> p = new HashMap<>();
    // Resolved against the code base, so a base whose path ends in a slash gets "iwds" appended. A
    // later IwdsUrl=... argument overrides this entry.
    p.put("IwdsUrl", new URL(cb, "iwds").toString());
    for (int i = 1; i < args.length; i++)
      p.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    // The frame is built on the Swing event thread. After that, EXIT_ON_CLOSE makes closing the
    // window end the process.
    javax.swing.SwingUtilities.invokeAndWait(() -> new AppletHost(new AppletApp(), cb, p).setDefaultCloseOperation(EXIT_ON_CLOSE));
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return CodeBase; }
  public URL getCodeBase() { return CodeBase; }
  /**
   * Returns null for a name that was never given.
   */
  public String getParameter(String name) { return Params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  public Applet getApplet(String name) { return null; }
  /**
   * The enumeration holds only this host's applet.
   */
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(App)); }
  public void showDocument(URL url) {}
  public void showDocument(URL url, String target) {}
  public void showStatus(String status) {}

  /**
   * Reads the whole stream into memory. A later call with the same key replaces the stored bytes.
   */
  public void setStream(String key, InputStream stream) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    stream.transferTo(b);
    Streams.put(key, b.toByteArray());
  }

  public InputStream getStream(String key)
  {
    byte[] b = Streams.get(key);
    // Each call returns a fresh stream over the same bytes, so separate readers don't share a
    // position. An unknown key gives null.
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public Iterator<String> getStreamKeys() { return Streams.keySet().iterator(); }
}
