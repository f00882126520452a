/*
 * Mutable, serializable boolean holder, false by default, so a called method can change a flag
 * that its caller still holds.
 */
package com.melretor.idre;

import java.io.Serializable;

public final class MyBoolean implements Serializable
{

  boolean Value;

  public MyBoolean()
  {
    this.Value = false;
  }

  public MyBoolean(final boolean Val)
  {
    this.Value = Val;
  }

  public void set(final boolean NewVal)
  {
    this.Value = NewVal;
  }

  public boolean get()
  {
    return this.Value;
  }

}
