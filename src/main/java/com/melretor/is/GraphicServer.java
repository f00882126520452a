package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDCachedRowSet;
import com.melretor.IMDBObj;

import java.io.Serializable;

/**
* Graphic server engine class
*/

public class GraphicServer implements Serializable
{
	//Pan parameters
    private static final int PAN_OFFS_X = 150;
    private static final int PAN_OFFS_Y = 360;
    private static final int PAN_OFFS_PAGEY = 300;
   
     
	/**
	 * Graph from a row set; not implemented, always returns an empty string
	 * @param GraphCode Graph Code Identifier
	 * @return empty string
	 */
	public String GetGraphRS(DTTEngine DTTObj, String GraphCode, IDCachedRowSet RS, String[] ColLabels, String BaseDir) {
	   // None of the arguments are read, so any value, including null, yields the empty string.
	   return "";
	}
	
	/**
	 * Clear the graph; not implemented, always returns an empty string
	 * @param GraphCode Graph Code
	 */
	public String ClearGraph(DTTEngine DTTObj, String GraphCode, String BaseDir) {
 	   // Like the other methods of this class, it performs no work and has no side effects.
 	   return "";
	}
	
	/**
	 * Graph from an IMDB; not implemented, always returns an empty string
	 * @param GraphCode Graph Code Identifier
	 * @return empty string
	 */
	public String GetGraphIMDB(DTTEngine DTTObj, String GraphCode, IMDBObj IMDB, int IMDBDataSource, String[] ColLabels, String BaseDir) {
	   return "";
	}


}
