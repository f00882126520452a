/*
 * Holds one lookup's query state: parameters, values, SQL, source panel, connection and result
 * set.
 */
package com.melretor.ia;

final class PLookupValue {
  java.util.LinkedList ParamList = new java.util.LinkedList();
  java.util.LinkedList ValueList = new java.util.LinkedList();
  String SQL = null;
  IDPanel SrcPanel = null;
  com.melretor.IDRemoteConnection DB = null;
  com.melretor.IDCachedRowSet OutRS = null;
}
