/*
 * Groups three graph entry points, each keyed by a GraphCode string; as shown, none reads its
 * arguments or holds state, so calls return without effect.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IMDBObj;

public class GraphicServer
{

	private static final int PAN_OFFS_X  = 150;
	private static final int PAN_OFFS_Y  = 360;
	private static final int PAN_OFFS_PAGEY = 300;

	public void GetGraphRS(String GraphCode, IDCachedRowSet RS, String[] ColLabels)
	{

	}

	public void ClearGraph(String GraphCode)
	{

	}
	
	public void GetGraphIMDB(String GraphCode, IMDBObj IMDB,int IMDBDataSource, String[] ColLabels)
	{

	}
}
