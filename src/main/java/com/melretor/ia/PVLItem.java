/*
 * Holds one value-list entry; toString returns Name, so renderers that use toString display the
 * name.
 */
package com.melretor.ia;

import com.melretor.IDVariant;

final class PVLItem {
  IDVariant Value;
  String Name;
  String Description;
  String Image;
  javax.swing.ImageIcon ImageObj = null;
  java.awt.Rectangle Rect = null;
  boolean HasFocus = false;

  @Override
  public String toString() {
    return Name;
  }
}
