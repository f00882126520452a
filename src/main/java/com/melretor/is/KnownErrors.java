/*
 * Holds one known error's header, description, effect, actions, context and database operation
 * code, plus an 18-slot error-code array.
 */
package com.melretor.is;

import java.io.Serializable;

final class KnownErrors implements Serializable {
  String Header;
  int[] ErrCode;
  String Description,Effect,Actions;
  int DBOper;
  String Context;

  KnownErrors() {
    Header="";
    ErrCode = new int[18];
    Description="";
    Effect="";
    Actions="";
    DBOper=0;
    Context="";
  }
}
