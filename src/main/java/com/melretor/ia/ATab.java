/*
 * Holds one tab's header, tooltip, image, flags, index, saved component and frame.
 */
package com.melretor.ia;

import java.awt.Component;

import javax.swing.ImageIcon;

	class ATab
		{
		int Flags=0;
		String Image="";
		String Header="";
		String Tooltip="";
		ImageIcon ObjImage=null;
		int TabIndex=0;
		Component SavedComp=null;
		AFrame Content;
		}
