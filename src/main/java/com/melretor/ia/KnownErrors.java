package com.melretor.ia;

/**
 * One known error entry; ErrCode has room for 18 codes, one per database-type bit index.
 */
final class KnownErrors
{
   String Header;
   int []ErrCode=new int[18];
   String Description;
   String Effect;
   String Actions;
}
