/*
 * Holds one loosely typed value (an integer, float, date-time, decimal, string or byte array)
 * tagged by the Type code, and converts it between these kinds on demand. changeType is the single
 * conversion point: several constructors, the typed getters and compareTo all use it, and a failed
 * conversion leaves the value NULL instead of throwing. Dates and numbers convert through a day
 * count whose fraction is the time of day. Parsing and printing rely on static masks and formats
 * shared by every instance, which InitDefaultMasks rebuilds. convertObject maps JDBC and platform
 * objects into variants.
 */
package com.melretor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import oracle.sql.TIMESTAMP;

import javax.sql.rowset.serial.SerialBlob;

@SuppressWarnings("unchecked")
public final class IDVariant implements Comparable, Serializable {
    // Type Constants
    public final static int NULL     = 0;
    /**
     * The codes are ordered, and compareTo promotes both operands to the higher one: INTEGER <
     * FLOAT < DATETIME < DECIMAL < STRING < BLOB.
     */
    public final static int INTEGER  = 1;
    public final static int FLOAT    = 2;
    public final static int DATETIME = 3;
    public final static int DECIMAL  = 4;
    /**
     * CURRENCY shares DECIMAL's code, so a currency value is stored and compared as a BigDecimal.
     */
    public final static int CURRENCY = DECIMAL;
    public final static int STRING   = 5;
    public final static int BLOB     = 6;

    /**
     * MILLIS_DAY is one day in milliseconds. VB_DAY_OFFS times MILLIS_DAY equals 2209161600000,
     * the shift used in changeType and convertObject, so day number 25569 maps to millisecond 0
     * before zone correction.
     */
    public final static long MILLIS_DAY = 86400000;
    public final static long VB_DAY_OFFS = 25569;

    // Variable Data Fields (DON'T CHANGE ANY OF THESE NAMES!!!)
    public Object  Value = null;
    /**
     * Value's class follows Type: Long for INTEGER, Double for FLOAT, Date for DATETIME,
     * BigDecimal for DECIMAL, String for STRING, byte[] for BLOB, and null for NULL. The casts in
     * changeType and compareTo depend on this pairing.
     */
    public int     Type  = NULL;

    // Probably useful parameters
    public static boolean ConvertNullToValue = false;
    /**
     * These masks seed the three formats below when the class loads. Assigning them directly does
     * not rebuild the formats; InitDefaultMasks does both.
     */
    public static String DefaultDateMask = "dd/MM/yyyy" ;
    public static String DefaultTimeMask = "hh:mm"     ;

    // Local Constants
    // -----------------------------------------------------------------------------------------------------
    // These constants and variables have been created to increase performance and not to create and recreate
    // identical objects for each conversion
    // -----------------------------------------------------------------------------------------------------
    private static SimpleDateFormat DATE_FORMAT_TIME_ONLY = new SimpleDateFormat(DefaultTimeMask);
    private static SimpleDateFormat DATE_FORMAT_DATE_ONLY = new SimpleDateFormat(DefaultDateMask);
    private static SimpleDateFormat DATE_FORMAT_DATE_TIME = new SimpleDateFormat(DefaultDateMask+" "+DefaultTimeMask);
    private final static Long       LONG_ZERO             = new Long(0);
    private final static Double     DOUBLE_ZERO           = new Double(0);
    private final static BigDecimal BIGDECIMAL_ZERO       = new BigDecimal(0);
    /**
     * Only its ZONE_OFFSET is read, which is the raw offset of the default zone captured at class
     * load. Daylight saving is handled separately in changeType.
     */
    private final static Calendar   GREGORIAN_CALENDAR    = (new GregorianCalendar());       // TimeZone info for dst corrections
    /**
     * Prints up to 15 fraction digits with no grouping. The static block sets its decimal
     * separator to '.' whatever the locale.
     */
    private final static DecimalFormat DECIMAL_FORMAT     = new DecimalFormat("#.###############");

    // Stati costanti
    public final static IDVariant TRUE;
    public final static IDVariant FALSE;

    public IDVariant() {
    }

    /**
     * True is stored as -1 and false as 0. isTrue and isFalse accept any non-zero or zero value.
     */
    public IDVariant(boolean b) {
        Type  = INTEGER;
        Value = new Long( b ? -1 : 0);
    }

    public IDVariant(long intValue) {
        Type = INTEGER;
        Value = new Long(intValue);
    }

    public IDVariant(double fltValue) {
        Type = FLOAT;
        Value = new Double(fltValue);
    }

    /**
     * A null string leaves the variant NULL rather than an empty STRING.
     */
    public IDVariant(String strValue) {
        if (strValue != null) {
            Type = STRING;
            Value = new String(strValue);
        }
    }

    public IDVariant(Date datValue) {
        if (datValue != null) {
            Type = DATETIME;
            // Stores its own Date copy, so later changes to the caller's object do not reach this
            // variant.
            Value = new Date(datValue.getTime());
        }
    }

    public IDVariant(BigDecimal decValue) {
        if (decValue != null) {
            Type = DECIMAL;
            Value = BIGDECIMAL_ZERO.add(decValue);
        }
    }

    /**
     * Starts as STRING and converts, so the text is parsed by the same rules as changeType. For
     * example, ("1.234,5", FLOAT) gives 1234.5, while text that does not parse ends NULL.
     */
    public IDVariant(String iValue, int iType) {
        Type = STRING ;
        Value = new String(iValue) ;
        changeType(iType) ;
    }

    public IDVariant(double iValue, int iType) {
        Type = FLOAT ;
        Value = new Double(iValue) ;
        changeType(iType) ;
    }

    public IDVariant(byte[] b) {
        Type  = BLOB;
        // Keeps the given array itself, not a copy.
        Value = b;
    }

    /**
     * A first argument of 0 leaves the variant NULL, so changeType then fills in the zero value of
     * the requested type: 0, 0.0, a zero BigDecimal, the empty string, or the base date for
     * DATETIME. Any other first argument becomes an INTEGER before converting.
     */
    public IDVariant(int dummy, int type) {
        if (dummy != NULL) {
            Type = INTEGER;
            Value = new Long(dummy);
        }
        changeType(type) ;
    }

    /**
     * Shares the source's Value object. changeType replaces Value rather than altering it, except
     * for the daylight adjustment it applies to a Date it has just created.
     */
    public IDVariant(IDVariant iValue) {
        Type  = iValue.Type ;
        Value = iValue.Value ;
    }

    /**
     * A NULL source stays NULL instead of taking the zero value of desiredType.
     */
    public IDVariant(IDVariant iValue, int desiredType) {
        Type  = iValue.Type ;
        Value = iValue.Value ;
        if (Type != NULL) changeType(desiredType) ;
    }

    /**
     * Strips zeros after the decimal point, and a dot left with nothing after it. "12.500" becomes
     * "12.5" and "12.000" becomes "12"; strings without a dot come back unchanged.
     */
    public String removeLeadingZeros(String vv) {
      // ----------------------------------------------
      // Remove trailing zeros and dot on decimal values
      // ----------------------------------------------
      // if the string contains '.' then remove trailing 0
      if (vv.indexOf('.')>-1) {
          int z = vv.length()-1;
          // Scans back from the end. On reaching the dot it steps one more place left so the dot
          // goes too; any other non-zero character stops the scan where it stands.
          for (;z>=0;--z) {
              if (vv.charAt(z)=='.') {
                  --z;
                  break;
              }
              else if (vv.charAt(z)!='0') {
                  break;
              }
          }
          // z below the last index means something was stripped. z is -1 only when the dot is the
          // first character, as in ".0", and then the string is kept.
          if (z<vv.length()-1 && z>=0) {
              // we have trailing zeros!
              vv = vv.substring(0,z+1);
          }
      }
      return vv;
    }

    /**
     * The inner switch on the old type picks the conversion, and its default arm supplies the zero
     * value when converting from NULL. Text that does not parse, and any exception during
     * conversion, leave the variant NULL. The method returns true in every path, so callers must
     * check Type to learn whether it worked.
     */
    public boolean changeType(int newType) {
        Calendar gout ;
        int      OldType ;

        OldType = Type;
        if (Type == newType) return(true);
        Type = newType;
        try {
            switch (newType) {
                case INTEGER: {
                    switch (OldType) {
                        case FLOAT:    Value = new Long(((Double) Value).longValue()); break;
                        // Converts a date to a day count. It adds the raw zone offset, divides by
                        // a day, then adds VB_DAY_OFFS. Millisecond 0 at offset 0 gives 0 /
                        // 86400000 + 25569 = 25569, and integer division drops the time of day.
                        case DATETIME: Value = new Long((((Date) Value).getTime() + GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)) / MILLIS_DAY + VB_DAY_OFFS); break;
                        case DECIMAL:  Value = new Long(((BigDecimal) Value).longValue()); break;
                        case STRING: {
                            try {
                                // Goes through Double so text with a fraction still parses, then
                                // truncates: "12,7" becomes 12.7 and then 12.
                                Value = new Long(new Double(AdjustFloatDots((String) Value)).longValue());
                            }
                            catch (NumberFormatException nfe) {
                                Value = null;
                                Type = NULL;
                            }
                            break;
                        }
                        default: Value = LONG_ZERO;
                    }
                    break;
                }

                case FLOAT: {
                    switch (OldType) {
                        case INTEGER:  Value = new Double(((Long) Value).doubleValue()); break;
                        // Same day count as the INTEGER branch, but in floating point, so the time
                        // of day survives as the fraction. Millisecond 43200000 at offset 0 gives
                        // 25569.5.
                        case DATETIME: Value = new Double((((Date) Value).getTime() + GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)) / 86400000.0 + VB_DAY_OFFS); break;
                        case DECIMAL:  Value = new Double(((BigDecimal) Value).doubleValue()); break;
                        case STRING: {
                            try {
                                Value = new Double(AdjustFloatDots((String) Value));
                            }
                            catch (NumberFormatException nfe) {
                                Value = null;
                                Type = NULL;
                            }
                            break;
                        }
                        default: Value = DOUBLE_ZERO;
                    }
                    break;
                }

                case DATETIME: {
                    switch (OldType) {
                        // Reverses the day count: days times MILLIS_DAY, minus the base shift,
                        // minus the zone offset. 25569 gives millisecond 0 at offset 0, and 0
                        // gives the 1899-12-30 base date that convertObject's Time branch uses.
                        case INTEGER:  Value = new Date((((Long) Value).longValue()) * MILLIS_DAY - 2209161600000L  - GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)); break;
                        case FLOAT:    Value = new Date((long) (((Double) Value).doubleValue() * MILLIS_DAY - 2209161600000L - GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET))); break;
                        case DECIMAL:  Value = new Date((long) (((BigDecimal) Value).doubleValue() * MILLIS_DAY - 2209161600000L - GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET))); break;
                        // IDL.ToDateTime parses the text with its own patterns. A result that is
                        // not DATETIME leaves this variant NULL.
                        case STRING:
                            String OldValue = (String)Value;
                            IDVariant z = new IDVariant( OldValue );
                            z = IDL.ToDateTime( z );
                            if (z.Type==DATETIME) {
                                Value = z.Value;
                                Type  = DATETIME;
                            }
                            else {
                                Value = null;
                                Type = NULL;
                            }
                            break;
                        // From NULL the result is the base date itself, which the STRING branch
                        // later prints with the time-only mask.
                        default: Value = new Date(-2209161600000L- GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET));
                    }
                    // The numeric conversions applied only the raw zone offset. For them, the DST
                    // offset that the default calendar reports for the resulting instant is also
                    // subtracted; dates parsed from text are kept as IDL returned them.
                    if(OldType != STRING) {
                        // remove the daylight saving offset if present
                        gout = new GregorianCalendar();
                        gout.setTime((Date) Value);
                        if (gout.get(Calendar.DST_OFFSET) != 0) ((Date) Value).setTime(((Date) Value).getTime() - gout.get(Calendar.DST_OFFSET));
                    }
                    break;
                }

                case DECIMAL: {
                  switch ( OldType ) {
                  case INTEGER:  Value = new BigDecimal( (( (Long) Value ).longValue()) ); break;
                  // Goes through the Double's decimal string, so 0.1 becomes exactly 0.1 rather
                  // than the binary expansion that new BigDecimal(double) would give.
                  case FLOAT:    Value = new BigDecimal( (( (Double) Value ).toString()) ); break;
                  case DATETIME: Value = new BigDecimal( (( (Date) Value ).getTime() + GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)) / 86400000.0 + VB_DAY_OFFS ); break;
                  case STRING: {
                      try {
                          Value = new BigDecimal(AdjustFloatDots((String) Value));
                      }
                      catch (NumberFormatException nfe) {
                          Value = null;
                          Type = NULL;
                      }
                      break;
                  }
                  default: Value = BIGDECIMAL_ZERO;
                  }
                  break;
                }


                case STRING: {
                  switch(OldType){
                    case INTEGER:  Value = (( (Long) Value ).toString()); break;
                    case FLOAT:
                      Value = removeLeadingZeros(DECIMAL_FORMAT.format((Double) Value));
                      break;
                    case DATETIME:
                      Date dt = ( Date ) Value ;
                      SimpleDateFormat dtf ;
                      // getYear returns the year minus 1900 and getMonth counts from 0, so this
                      // tests for 30 December 1899, the base date. Such values carry only a time
                      // of day and print with the time mask.
                      if ( dt.getYear()==-1 && dt.getMonth()==11 && dt.getDate()==30)
                          dtf = DATE_FORMAT_TIME_ONLY ;
                      else
                          if ( dt.getHours()==0 && dt.getMinutes()==0 && dt.getSeconds()==0)
                              dtf = DATE_FORMAT_DATE_ONLY ;
                          else
                              dtf = DATE_FORMAT_DATE_TIME ;
                      Value = ( dtf.format( ( Date ) Value ) ) ; break;

                    case DECIMAL:
                    Value = removeLeadingZeros(DECIMAL_FORMAT.format((BigDecimal) Value));
                    break;
                    // Byte arrays become Base64 text, which the BLOB branch below decodes back.
                    case BLOB:  Value = new String(Base64.encode((byte[])Value));  break;
                    default:       Value = new String();
                  }
                  break;
                }

                case BLOB: {
                  switch(OldType){
                    case STRING:  Value = Base64.decode (( (String) Value ).getBytes()); break;
                  }
                  break;
                }

                // Converting to NULL, or to a code not listed, discards the value.
                default: Value = null;
            }
        }
        catch (Exception cnv) {
            // A ClassCastException or any other exception is logged and turns the variant NULL, so
            // conversion errors do not reach the caller.
            System.err.println("[IDVariant::changeType] Cannot convert type "+OldType+","+Value+" to type "+Type+". Error is: "+cnv);
            Value = null;
            Type = NULL;
        }
        return true ;
    }

    public boolean equals(Object o) {
        return equals(o, false);
    }

    /**
     * flVisualCodeCall matters only when one side is NULL; see compareTo.
     */
    public boolean equals(Object o, boolean flVisualCodeCall) {
        return compareTo(o, flVisualCodeCall) == 0;
    }

    public int compareTo(Object o) {
        return compareTo(o, false);
    }

    /**
     * Compares this with o. The local names are swapped (v1 is the argument, v2 is this), so a
     * negative result means this is smaller. INTEGER 5 against STRING "10" promotes both to STRING
     * and compares "5" with "10" as text, giving a positive result.
     */
    public int compareTo(Object o, boolean flVisualCodeCall) {
        int oType;
        IDVariant v1 = (IDVariant) o ; // new source
        IDVariant v2 = this ; // destination
        // Two NULLs are equal. Otherwise, unless ConvertNullToValue and flVisualCodeCall are both
        // set, a NULL this returns -1 against a value, and a value returns 1 against a NULL
        // argument.
        if (v1.Type == NULL || v2.Type == NULL) {

            // NULL == NULL

            if (v1.Type == v2.Type) {
                return 0; // equal
            }
         // the following is interpreted in visual Code <expr> ? null
            if (ConvertNullToValue && flVisualCodeCall) {
                if (v1.Type == NULL) { // null,value
                    v1 = new IDVariant(v1);
                    v1.changeType(v2.Type);
                } else {  // value,null
                    v2 = new IDVariant(v2);
                    v2.changeType(v1.Type);
                }
                // Recurses with the flag off. With the flag on, NULL against INTEGER 0 becomes 0
                // against 0 and compares equal.
                return v2.compareTo(v1); // inverted to guarantee simmetric results
            }

         // Sorting order - null behind the others
            return v1.Type != NULL ? -1 : 1;
        }
        // Promotion works on copies, so neither operand's own type or value changes.
        oType = v1.Type > v2.Type ? v1.Type : v2.Type;
        if (v1.Type != oType) {
            v1 = new IDVariant(v1);
            v1.changeType(oType);
        }
        if (v2.Type != oType) {
            v2 = new IDVariant(v2);
            v2.changeType(oType);
        }
        switch (oType) {
            case INTEGER: return ((Long)v2.Value).compareTo((Long)v1.Value);
            case FLOAT:   return ((Double)v2.Value).compareTo((Double)v1.Value);
            case DATETIME: return ((Date)v2.Value).compareTo((Date)v1.Value);
            case DECIMAL: return ((BigDecimal)v2.Value).compareTo((BigDecimal)v1.Value);
            case STRING:  return ((String) v2.Value).compareTo((String) v1.Value);
            // Byte arrays have no order here: equal contents give 0, anything else gives 1.
            case BLOB: return Arrays.equals((byte[])v2.Value, (byte[])v1.Value) ? 0 : 1;
        }
        return 0;
    }

    // verifica se una stringa è <= ad un altra
    // se uno dei due non è una stringa fa un normale compareTo
    public int CompareToIgnoreCase ( IDVariant v )
    {
        // Case is ignored only when both values are non-null STRINGs; every other pairing falls
        // back to compareTo.
        if ( Type == STRING && v.Type == STRING && Value != null && v.Value != null )
            return(( (String) Value ).compareToIgnoreCase(( String ) v.Value));
        else
            return(compareTo(v));
    }

    /**
     * Converts a copy, so this variant keeps its type. If conversion fails, the copy is NULL, and
     * the recursive call converts NULL to INTEGER, which yields 0. So "abc" gives 0 and "12,7"
     * gives 12.
     */
    public int intValue() {
        IDVariant v ;
        if (Type == INTEGER) return(int) ((Long) Value).intValue() ;
        v = new IDVariant(this) ; v.changeType(INTEGER) ;
        return(v.intValue()) ;
    }

    /**
     * Follows the same pattern as intValue; a value that cannot convert ends as 0.
     */
    public long longValue() {
        IDVariant v ;
        if (Type == INTEGER) return((Long)Value) ;
        v = new IDVariant(this) ; v.changeType(INTEGER) ;
        return(v.longValue()) ;
    }

    /**
     * Follows the same pattern in FLOAT: "1.234,5" gives 1234.5, and text that does not parse
     * gives 0.0.
     */
    public double dblValue() {
        IDVariant v ;
        if (Type == FLOAT) return((Double)Value) ;
        v = new IDVariant(this) ; v.changeType(FLOAT) ;
        return(v.dblValue()) ;
    }

    /**
     * Follows the same pattern in DECIMAL; unparseable text ends as a zero BigDecimal.
     */
    public BigDecimal decValue() {
        IDVariant v ;
        if (Type == DECIMAL) return((BigDecimal)Value) ;
        v = new IDVariant(this) ; v.changeType(DECIMAL) ;
        return(v.decValue()) ;
    }

    /**
     * A NULL or unparseable value comes back as the base date produced by converting NULL to
     * DATETIME.
     */
    public Date dateValue() {
        IDVariant v ;
        if (Type == DATETIME) return((Date)Value) ;
        v = new IDVariant(this) ; v.changeType(DATETIME) ;
        return(v.dateValue()) ;
    }

    /**
     * Unlike the numeric getters, it does not recurse. A NULL variant gives the empty string, and
     * a failed conversion gives null.
     */
    public String stringValue() {
        IDVariant v ;
        if (Type == STRING) return (String)Value;
        v = new IDVariant(this);
        v.changeType(STRING);
        return (String) v.Value;
    }

  /**
   * Any non-zero integer part is true: 0.7 truncates to 0 and is false, while -1 and 2 are true. A
   * value that cannot convert is false.
   */
  public boolean booleanValue() {
    IDVariant v ;
    if (Type == INTEGER) return ( ( ( Long ) Value ).intValue() != 0 ) ;
    v = new IDVariant(this) ; v.changeType(INTEGER) ;
    return ( v.Value != null && ( ( Long ) v.Value ).intValue() != 0 ) ;
  }

  public String toString()
  {
    return stringValue();
  }

    // Possibile utilizzare un boolean come un IDVariant e' lecito sulla base della convenzione
    // diffusa che assume come true il valore diverso da 0 e come false il valore uguale a 0
    // atraverso queste due funzioni valuto se il valore e' true o false con i dovuti controlli
    // quindi non sfruttare la conoscenza della rappresentazione interna del "falso e vero",
    // bensi' usare in maniera controllata questi metodi, anche se si sa al 100% che la
    // rappresentazione interna verrebbe riconosciuta come tale
    public boolean isTrue()
    {
      // isFalse goes through intValue, so unparseable text counts as false, and isTrue holds only
      // for values whose integer part is non-zero.
      return !isFalse();
    }
    public boolean isFalse()
    {
      return intValue() == 0;
    }

    /**
     * The instanceof checks run in order and the first match wins, so java.sql.Date and Time are
     * tested before the general Date check that would otherwise take them. Null gives a NULL
     * variant, and an IDVariant is returned as the same object.
     */
    public static IDVariant convertObject(Object o) {
        if(o == null) return new IDVariant();
        // first direct match:
        if(o instanceof IDVariant) return (IDVariant) o;

        if(o instanceof String) return new IDVariant((String) o);

        if(o instanceof Integer) {
            return new IDVariant(((Integer) o).longValue());
        }
        if(o instanceof Short) {
            return new IDVariant(((Short) o).longValue());
        }
        if(o instanceof Long) {
            return new IDVariant(((Long) o).longValue());
        }
        if(o instanceof BigInteger) {
            return new IDVariant(((BigInteger) o).longValue());
        }
        if(o instanceof Double) {
            return new IDVariant(((Double) o).doubleValue());
        }
        if(o instanceof Float) {
            return new IDVariant(((Float) o).doubleValue());
        }
        if(o instanceof BigDecimal) {
            return new IDVariant(((BigDecimal) o));
        }
        if(o instanceof java.sql.Date) {
            return new IDVariant((Date) o);
        }
        // Subtracting the base shift moves the time of day onto the base date, which changeType
        // later prints with the time-only mask.
        if(o instanceof Time) { // shift to the 1899-12-30 base date
            long z = ((Time) o).getTime() - 2209161600000L ;
            return new IDVariant( new Date( z ) );
        }
        if(o instanceof Date) return new IDVariant((Date) o);

        if(o instanceof Timestamp) return new IDVariant((Date) o);

        // Reaches LocalDateTime by class name and reflection, converting at the system default
        // zone through ZonedDateTime, Instant and Date.from. Any exception, or the classes being
        // absent, gives a NULL variant.
        if (o.getClass().getName().compareToIgnoreCase("java.time.LocalDateTime") == 0) {
          try {

              Method systemDefault = Class.forName("java.time.ZoneId").getMethod("systemDefault", (Class[]) null); // get the default zone ID
              Object ZoneId = systemDefault.invoke(null);

              Method atZone = Class.forName("java.time.LocalDateTime").getMethod("atZone", Class.forName("java.time.ZoneId") ); // create a ZonedDateTime using the default time zone
              Object ZonedDateTime = atZone.invoke(o, ZoneId);

              Method toInstant = Class.forName("java.time.ZonedDateTime").getMethod("toInstant", (Class[]) null); // convert the ZonedDateTime to an Instant
              Object Instant = toInstant.invoke(ZonedDateTime);

              Method fromMethod = Date.class.getMethod("from", Class.forName("java.time.Instant") ); //convert the Instant to a java.util.Date
              Object date = fromMethod.invoke(null, Instant);

              return new IDVariant ( ( Date ) date ) ;

          } catch (Exception e) {
            return new IDVariant();
          }
          catch (NoClassDefFoundError e1) {
              System.err.println("[IDVariant::convertObject] Instant class not found");
              return new IDVariant();
          }

        }

        if(o instanceof java.lang.Boolean) return new IDVariant(((Boolean) o).booleanValue());
        // If reading the Clob fails, str stays null, and the String constructor then leaves the
        // variant NULL.
        if(o instanceof java.sql.Clob) {
            String str = null;
            try {
                str = ((Clob)o).getSubString(1, (int)((Clob)o).length());
            }
            catch(Exception e){};
            return new IDVariant(str);
        }

      if(o instanceof byte[]) return new IDVariant((byte[]) o);
      // A two-element array is converted by its first element only.
      if(o instanceof Object[] && (( Object[]) o).length==2) return convertObject(((Object[])o)[0]);
      if(o instanceof SerialBlob ) {
            try {
                return new IDVariant((byte[])((SerialBlob) o).getBytes(1, (int)((SerialBlob) o).length()));
            } catch(Exception e) { return new IDVariant(); }
        }
        // Vendor types are detected by package name. Vendor classes not matched below fall through
        // to the fallback at the end.
        if (o.getClass().getName().indexOf("oracle.")!=-1) {
            try {
                //using oracle jdbc
                if(o instanceof oracle.sql.TIMESTAMP) return new IDVariant(((oracle.sql.TIMESTAMP) o).timestampValue());
            }
            catch (Exception ute) {
                return new IDVariant();
            }
            catch (NoClassDefFoundError e1) {
                System.err.println("[IDVariant::convertObject] Oracle classes not found");
                return new IDVariant();
            }
        } else if (o.getClass().getName().indexOf("microsoft.")!=-1) {
            try {
                if (o.getClass().getName().compareToIgnoreCase("microsoft.sql.DateTimeOffset")==0) {
                    Method m = o.getClass().getMethod("getTimestamp", (Class[])null);
                    Date   dt = (Date) m.invoke(o, (Object[])null);
                    Calendar g = new GregorianCalendar();
                    // g is created without setting a time, so the raw and daylight offsets
                    // subtracted are those of the default zone at the current moment.
                    dt.setTime( dt.getTime() - g.get(Calendar.ZONE_OFFSET) - g.get(Calendar.DST_OFFSET) );
                    return new IDVariant(dt);
                }
            }
            catch (Exception ute) {
                return new IDVariant();
            }
            catch (NoClassDefFoundError e1) {
                System.err.println("[IDVariant::convertObject] Microsoft Sql Server 2008 classes not found");
                return new IDVariant();
            }
        }

        // Anything unrecognised is logged and becomes a STRING holding the class name between
        // question marks, e.g. "?java.util.UUID?", so callers get a value rather than an
        // exception.
        String s = o.getClass().getName();
        System.err.println("[IDVariant::convertObject] Cannot convert from class: " + s + ", object is "+o);
        return new IDVariant("?" + s + "?");
    }

    /**
     * Shares Src's Value object, as the copy constructor does.
     */
    public void set(IDVariant Src) {
        Type = Src.Type ;
        Value = Src.Value ;
    }

    public void set(boolean b) {
        Type = INTEGER;
        Value = new Long(b ? -1 : 0);
    }

    // Maps a java.sql.Types code to an IDVariant type
    public static int GetIDVariantType (int DtType) {
    switch (DtType) {
        case Types.LONGNVARCHAR:
        case Types.JAVA_OBJECT:      return STRING ;
        case Types.NCHAR:            return STRING ;
        case Types.NVARCHAR:         return STRING ;

        case Types.ROWID:
        case Types.SMALLINT:
        case Types.REF:              return INTEGER ;
        case Types.BIT:              return INTEGER ;
        case Types.TINYINT:          return INTEGER ;
        case Types.BIGINT:
        case Types.ARRAY:            return INTEGER ;

        case Types.LONGVARBINARY:    return BLOB ;
        case Types.VARBINARY:        return BLOB ;
        case Types.BINARY:           return BLOB ;

        case Types.LONGVARCHAR:      return STRING ;

        case Types.NULL:             return NULL ;

        case Types.CHAR:             return STRING ;

        case Types.NUMERIC:          return DECIMAL ;
        case Types.DECIMAL:          return DECIMAL ;

        case Types.INTEGER:          return INTEGER ;

        case Types.FLOAT:            return FLOAT ;
        case Types.REAL:
        case Types.OTHER:            return FLOAT ;
        case Types.DOUBLE:
        case Types.DISTINCT:         return FLOAT ;

        case Types.VARCHAR:          return STRING ;

        case Types.BOOLEAN:          return INTEGER ;

        case Types.DATALINK:
        case Types.DATE:             return DATETIME ;
        case Types.TIME:
        case Types.STRUCT:
        case Types.SQLXML:           return DATETIME ;
        case Types.TIMESTAMP:        return DATETIME ;

        case Types.BLOB:             return BLOB ;
        case Types.CLOB:             return BLOB ;
        case Types.NCLOB:            return BLOB ;
      }
      return NULL ;
    }

    /**
     * Narrows INTEGER to Integer, keeping only the low 32 bits, and FLOAT to Float, rounding.
     * DATETIME, DECIMAL and STRING pass their Value through, while NULL, BLOB and other codes give
     * null.
     */
    public Object GetSOAPobj() {
        switch (Type) {
            case INTEGER: return (Object)(Integer)(new Integer(((Long) Value).intValue())) ;
            case FLOAT: return (Object)(Float)(new Float(((Double) Value).floatValue())) ;
            case DATETIME:    return Value ;
            case DECIMAL:      return Value ;
            case STRING:       return Value ;
            default:           return(null) ;
        }
    }

    /**
     * Converts masks written in another letter convention into SimpleDateFormat letters.
     * "dd/mm/yyyy" and "hh:nn" become "dd/MM/yyyy" and "HH:mm", with h turning into the 24-hour H.
     * It also writes IDL.DTPatterns slots 2 and 7 and rebuilds the three shared formats, which
     * later conversions use.
     */
    public static void InitDefaultMasks(String DefDate, String DefTime) {
        DefDate = DefDate.replaceAll("m", "M");
        // dddd must be replaced before ddd; in the other order, dddd would turn into EEEd.
        DefDate = DefDate.replaceAll("dddd", "EEEE");
        DefDate = DefDate.replaceAll("ddd", "EEE");
        DefTime = DefTime.replaceAll("n", "m");
        DefTime = DefTime.replaceAll("h", "H");
        DefaultDateMask = DefDate ;
        DefaultTimeMask = DefTime ;
        IDL.DTPatterns[2] = DefaultDateMask ;
        IDL.DTPatterns[7] = DefaultTimeMask ;

        DATE_FORMAT_TIME_ONLY = new SimpleDateFormat( DefaultTimeMask );
        DATE_FORMAT_DATE_ONLY = new SimpleDateFormat( DefaultDateMask );
        DATE_FORMAT_DATE_TIME = new SimpleDateFormat( DefaultDateMask+" "+DefaultTimeMask );
    }


    /**
     * Normalises separators so that Double and BigDecimal can parse the text. Only the first
     * branch that produces output applies, because each later branch checks that sb is still
     * empty.
     */
    private String AdjustFloatDots(String v) {
        StringBuffer sb = new StringBuffer(v.length());

        // Normalizes a number written with '.' and ',' separators so that
        // the only decimal separator left (if any) is '.'
        int idx_dot = -1 ;
        int idx_comma = -1 ;
        int num_dot   = 0 ;
        int num_comma = 0 ;

        for (int i=0; i<v.length();i++)
        {
          if ( v.charAt(i)=='.') { ++num_dot; idx_dot=i; }
          if ( v.charAt(i)==',') { ++num_comma; idx_comma=i; }
        }

        // case 244,053,444.00 (last separator is a dot - remove commas)
        // 244053444.00 will be the result
        if (sb.length()==0 && idx_dot>idx_comma && num_comma>0)
        {
          for (int i=0; i<v.length();i++)
          {
            if (v.charAt(i)!=',')
              sb.append(v.charAt(i));
          }
        }

        // case 244.053.444,99 (last separator is a comma - remove dots, comma becomes '.')
        // 244053444.99 will be the result
        if (sb.length()==0 && idx_comma>idx_dot && num_dot>0)
        {
          for (int i=0; i<v.length();i++)
          {
            if (v.charAt(i)!='.')
              sb.append(v.charAt(i)==',' ? '.' : v.charAt(i) );
          }
        }

        // only one kind of separator (or none)
        if (sb.length()==0)
        {
            // in this case I verify if there is only one separator
            if (num_dot+num_comma==1)
            {
                // only one separator and it could be both the '.' or ','
                sb.append(v);
                // "3,5" gives "3.5"; a lone dot is kept as it is.
                if ( num_comma==1 )
                {
                  // a single comma is taken as decimal separator
                  for (int i=0; i<sb.length();i++)
                  {
                    if ( sb.charAt(i)==',' )
                      sb.setCharAt(i, '.');
                  }
                }
            }
            else
            {
              // more than one dot or comma
              // both are consider as thousand separators!
              for (int i=0; i<v.length();i++)
              {
                // With two or more of one separator, all are removed: "1.234.567" gives "1234567"
                // and "1.5.2" gives "152". Empty input yields an empty string, which the parse in
                // changeType rejects, leaving NULL.
                if ( v.charAt(i)!='.'  && v.charAt(i)!=',')
                  sb.append(v.charAt(i));
              }
            }
        }

        return(sb.toString());
    }

  /**
   * Emits one self-closing element with the type code and the escaped string form. For INTEGER 5
   * it gives type="1" value="5", with extra inserted as passed.
   */
  public String getDebugInfo( int detailLevel, String extra )
	{
    StringBuffer sb = new StringBuffer();
    String returnValue = encodeTextForXml( toString() );
    sb.append( "<idvariant type=\"" + Type + "\" value=\"" + returnValue + "\" extra=\"" + extra + "\"/>" );
    return sb.toString();
  }

  // for DebugInfo here
  public static String encodeTextForXml( String str )
	{
    // scambio caratteri da non usare in xml <>&'%"
		char[] specialCharacters = new char[ 6 ];
		// The two arrays are parallel: specialCharacters[k] is escaped as replacementStrings[k],
		// so any new pair must be added to both at the same index.
		specialCharacters[ 0 ] = '&';
		specialCharacters[ 1 ] = '<';
		specialCharacters[ 2 ] = '>';
		specialCharacters[ 3 ] = '\'';
    specialCharacters[ 4 ] = '%';
    specialCharacters[ 5 ] = '"';

		String[] replacementStrings = new String[ 6 ];
		replacementStrings[ 0 ] = "&amp;";
		replacementStrings[ 1 ] = "&lt;";
		replacementStrings[ 2 ] = "&gt;";
		replacementStrings[ 3 ] = "&apos;";
    replacementStrings[ 4 ] = "&#37;";
    replacementStrings[ 5 ] = "&quot;";

		String textReal = str;

    int idx;
		for ( idx = 0; idx < replacementStrings.length; idx++ )
		{
			// Existing entities are decoded first so encoded text is not encoded twice: "&amp;"
			// goes back to "&" and then out as "&amp;" again. None of the patterns holds regex
			// metacharacters, so replaceAll matches them literally.
			textReal = textReal.replaceAll( replacementStrings[idx], "" + specialCharacters[idx] );
		}

		StringBuffer buffer = new StringBuffer( textReal );
		// After a replacement, i skips past the inserted entity so its own '&' is not escaped
		// again. "a<é" becomes "a&lt;&#233;". Character 128 itself stays as it is, since the test
		// is strictly greater.
		for ( int i = 0; i < buffer.length(); i++ )
		{
			for ( int k = 0; k < specialCharacters.length; k++ )
			{
				if ( buffer.charAt( i ) == specialCharacters[k] )
				{
					buffer.replace( i, i + 1, replacementStrings[k] );
					i += replacementStrings[k].length() - 1;
					break;
				}
				else
        {
					// Characters above 128 become numeric references, e.g. é (233) becomes
					// "&#233;".
					if ( buffer.charAt( i ) > 128 )
					{
						String replacement = "&#" + ( int ) buffer.charAt( i ) + ";";
						buffer.replace( i, i + 1, replacement );
						i += replacement.length() - 1;
						break;
        	}
				}
			}
		}
		return buffer.toString();
	}

  /**
   * Appends the value as a JSON literal and returns the same builder for chaining. Integers other
   * than TRUE and FALSE fall through to Value.toString(), so 42 prints as 42. Dates come out
   * quoted as ISO text from IDL, and strings are quoted after XMLDoc.SafeJSON.
   */
  public StringBuilder ToJSON(StringBuilder sb)
  {
    switch (Type)
    {
    case NULL:
    case BLOB:
      return sb.append("null");

    case INTEGER:
      // This is an identity check, not a value check: new IDVariant(true) also holds -1 but is a
      // different object, so it prints as -1.
      if (this==TRUE)
        return sb.append("true");
      else if (this==FALSE)
        return sb.append("false");
      break;
    case FLOAT:
    case DECIMAL:
      // A new format per call sets '.' as separator without touching the shared DECIMAL_FORMAT.
      // For example, 2.50 prints as 2.5.
      DecimalFormat nf = new DecimalFormat("#.###############"); // 15 decimals
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      dfs.setMonetaryDecimalSeparator('.');
      dfs.setGroupingSeparator(( char ) 0);
      nf.setDecimalFormatSymbols(dfs); // to have always decimal separator as .
      return sb.append(removeLeadingZeros(nf.format(Value)));

    case DATETIME:
      return sb.append("\"").append(IDL.DateToISOString(this).stringValue()).append("\"");

    case STRING:
      return sb.append("\"").append( XMLDoc.SafeJSON( (String)(Value)) ).append("\"");
    }
    return sb.append(Value.toString());
  }

    /**
     * Static initialisation follows source order, so DECIMAL_FORMAT already exists when its
     * symbols are set here. TRUE comes from the long constructor with -1 and FALSE from the
     * boolean one, so both are INTEGER and follow the -1/0 convention.
     */
    static
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols() ;
        dfs.setDecimalSeparator('.');
        dfs.setMonetaryDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        DECIMAL_FORMAT.setDecimalFormatSymbols(dfs); // to have always decimal separator as .
        TRUE  = new IDVariant(-1);
        FALSE = new IDVariant(false);
    }
}
