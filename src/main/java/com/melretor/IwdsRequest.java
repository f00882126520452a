/*
 * Serializable request record carrying the kind of database operation, connection string and
 * credentials, SQL text, table name, input and output parameters, a row limit, and an optional row
 * set or blob.
 */
package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The content of a request - contains all required data
 */
public final class IwdsRequest implements Serializable 
{

  /**
   * Values for Type, which is a byte; all five fit in it.
   */
  public static final int SQL_EXECUTE = 0;
  public static final int SQL_QUERY = 1;
  public static final int RS_QUERY = 2;
  public static final int RS_UPDATE = 3;
  public static final int SP_CALL = 4;
  
  public byte Type = SQL_EXECUTE;
  public boolean Compress = false;
  public int MaxRows = 0;
  public String ConnString = null;
  public String UserName = null;
  public String Password = null;
  public String SQLQuery = null;
  public String TableName = null;
  public LinkedList Parameters = null;
  public LinkedList OutPar = null;
  public IDCachedRowSet InRS = null;
  public byte[] Blob = null;
}
