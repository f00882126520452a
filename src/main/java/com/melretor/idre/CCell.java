/*
 * Stores a rectangle and a box list, used as grid cell and per-box result.
 */
package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;

class CCell implements Serializable
{
	ArrayList BoxList = new ArrayList();
	int Top ,Height ,Left ,Width;
	
	public CCell()
	{
		Top = 0; Height = 0; Left = 0; Width = 0;
	}
}
