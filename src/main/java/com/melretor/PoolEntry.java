package com.melretor;

import java.sql.Connection;

// An element in the connection pool
final class PoolEntry {

    String ConnString=null;
    String UserName=null;
    String UserPwd=null;
    long LastUsed=0;
    Connection IntCon=null;
}
