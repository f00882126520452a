/*
 * Holds one panel page's index, style, flags, header, tooltip and image.
 */
package com.melretor.ia;

final class PPage {
  IDPanel Parent;
  int Index;
  int VisualStyle;
  int Flags;
  int RoleFlags = -1;
  String Image = "";
  String Header = "";
  String Tooltip = "";
  javax.swing.ImageIcon ObjImage = null;
}
