/*
 * Serializable rectangle with public position and size fields; clone copies the four ints into a
 * new independent instance.
 */
package com.melretor;

import java.io.Serializable;

// A rectangle data type.
public final class Rect implements Cloneable, Serializable {
  
  public Rect() {}
  
  public int Left;
  public int Top;
  public int Width;
  public int Height;
  
  @Override
  public Object clone() {
    Rect r = new Rect();
    r.Left = this.Left;
    r.Top = this.Top;
    r.Width = this.Width;
    r.Height = this.Height;
    return r;
  }
}
