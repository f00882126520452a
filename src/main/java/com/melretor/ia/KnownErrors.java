package com.melretor.ia;

/**
 * One known error entry; ErrCode has room for 17 codes.
 */
final class KnownErrors
{
   String Header;
   int []ErrCode=new int[17];
   String Description;
   String Effect;
   String Actions;
}
