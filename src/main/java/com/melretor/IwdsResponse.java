package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * The content of a response - contains all required data
 */
public final class IwdsResponse implements Serializable 
{

  public Exception RetExc = null;
  public IDCachedRowSet OutRS = null;
  public LinkedList OutPar = null;
  public TimeZone SrvTZ = null;
}
