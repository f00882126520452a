/*
 * Static helpers that take and return IDVariant values. Binary arithmetic picks its branch from
 * the larger of the two operands' type codes, and the math and string functions read operands
 * through intValue, dblValue, decValue or stringValue. Date functions build and read instants
 * through a fresh GregorianCalendar in the default time zone. Text-to-date conversion in IsDate
 * and ToDateTime walks the ordered DTPatterns list, while Format, StringToNumber and
 * NumberToString take separators from explicit arguments or from the caller object's decimal-dot
 * setting. QbeMatch evaluates query-by-example criteria with the help of ParsePartialDate, SoundEx
 * and a wildcard-to-regex translation, and CSql turns values into SQL literals. The class writes
 * no static state of its own, though HttpRequest sets JVM-wide system properties and LikeEscape
 * rewrites the variants passed to it.
 */
package com.melretor;

import com.melretor.idre.pdf.PdfFont;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

// IDL.java: functions for variant manipulation
// ///////////////////////////////////////////////////////////////////////////

// Manipulation functionality: arithmetic, dates, strings

@SuppressWarnings({"rawtypes", "unused"})
public final class IDL {
	// ///////////////////////////////////////////////////////////////////////////

	// SQL literal formats
	public static final int FMT_CHAR = 0;
	// These codes are the fmt argument of CSql, which switches on them. FMT_CHAR quotes the text;
	// FMT_NUM emits the variant's string form, and a non-numeric value is first converted through
	// a double.
	public static final int FMT_NUM = 1;
	public static final int FMT_DAT1 = 2; // #yyyy-mm-dd hh:mm:ss#
	public static final int FMT_DAT2 = 3; // {ts 'yyyy-mm-dd hh:mm:ss'}
	public static final int FMT_DAT3 = 4; // to-timestamp('yyyy-mm-dd hh:mm:ss')
	// CSql renders this as the predicate "1 = 1" or "0 = 1" rather than as a literal value.
	public static final int FMT_BOOL = 5;

	// Like FMT_DAT1 to FMT_DAT3, these three codes only change the SimpleDateFormat pattern CSql
	// applies; the doubled single quotes in those patterns print one literal quote each.
	public static final int FMT_DAT4 = 6; // DATETIME('yyyy-mm-dd hh:mm:ss')
	public static final int FMT_DAT5 = 7; // DATE('yyyy-mm-dd')
	public static final int FMT_DAT6 = 8; // TIMESTAMP('yyyy-mm-dd hh:mm:ss')

	// Order matters. IsDate and ToDateTime try the entries front to back, and ToDateTime stores
	// its first successful parse as the date part and then looks for a time part only among later
	// entries, so time masks have to follow the date masks. ToDateTime starts at index 2 when the
	// text begins with an integer of 100 or less, which skips the two year-first patterns.
	static String DTPatterns[] = { "yyyy/MM/dd", "yyyy-MM-dd", IDVariant.DefaultDateMask, "dd/MM/yy", "dd-MM-yy",
			"HH:mm:ss", "HH.mm.ss", IDVariant.DefaultTimeMask, "HH:mm", "HH.mm" };

	// ///////////////////////////////////////////////////////////////////////////

	private static String VBDateParts[] = { "yyyy", "q", "m", "y", "d", "w", "ww", "h", "n", "s" };
	// Parallel to VBDateParts: ConvertDatePart returns the entry at the same index. "q" and "m"
	// both map to MONTH, and DateAdd triples the count for "q". "y" and "w" map to day fields, so
	// adding them moves by days. HOUR is the 12-hour field, but Calendar.add on it still moves by
	// whole hours.
	private static int JDateParts[] = { Calendar.YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.DAY_OF_YEAR,
			Calendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK, Calendar.WEEK_OF_YEAR, Calendar.HOUR, Calendar.MINUTE,
			Calendar.SECOND };

	// ///////////////////////////////////////////////////////////////////////////

	static int NumericType(IDVariant operand, IDVariant operand2) {
		// The arithmetic methods switch on this result, so the ordering of IDVariant's type
		// constants decides which branch mixed operands take. An INTEGER paired with a FLOAT, for
		// example, runs the branch of whichever code is numerically larger.
		return (operand.Type > operand2.Type) ? operand.Type : operand2.Type;
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Converts VB-like date part into Java-like date part
	static int ConvertDatePart(String o) {
		// Linear scan over the part codes. An unknown code returns 0, which is the value of
		// Calendar.ERA, and DateAdd passes that straight to Calendar.add.
		for (int i = 0; i < VBDateParts.length; ++i)
			if (o.equals(VBDateParts[i]))
				return JDateParts[i];
		return 0;
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Modulus
	public static IDVariant Mod(IDVariant operand, IDVariant operand2) {
		// Both operands go through intValue first, so fractions are dropped before the remainder
		// is taken. Java's % keeps the sign of the dividend: -7 mod 3 gives -1. An integer divisor
		// of zero throws ArithmeticException.
		return new IDVariant(operand.intValue() % operand2.intValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Power
	public static IDVariant Pow(IDVariant operand, IDVariant operand2) {
		// Computed in double whatever the operand types, so 2 ^ 3 yields a variant built from 8.0.
		return new IDVariant(Math.pow(operand.dblValue(), operand2.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Multiplication operator.
	public static IDVariant Mul(IDVariant operand, IDVariant operand2) {
		// The common type decides the precision: INTEGER multiplies intValue results, FLOAT
		// multiplies doubles, CURRENCY multiplies BigDecimals exactly. Any other type falls
		// through to a default-constructed variant.
		int Type = NumericType(operand, operand2);
		switch (Type) {
		case IDVariant.INTEGER:
			return new IDVariant(operand.intValue() * operand2.intValue());
		case IDVariant.FLOAT:
			return new IDVariant(operand.dblValue() * operand2.dblValue());
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().multiply(operand2.decValue()));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Division operator
	public static IDVariant Div(IDVariant operand, IDVariant operand2) {
		// Same type choice as Mul. In the INTEGER branch, Java integer division truncates toward
		// zero, so 7 / 2 gives 3 and -7 / 2 gives -3, and a zero divisor throws
		// ArithmeticException. In the FLOAT branch, a zero divisor gives Infinity or NaN instead.
		int Type = NumericType(operand, operand2);
		switch (Type) {
		case IDVariant.INTEGER:
			return new IDVariant(operand.intValue() / operand2.intValue());
		case IDVariant.FLOAT:
			return new IDVariant(operand.dblValue() / operand2.dblValue());
		case IDVariant.CURRENCY:
			// The quotient keeps 20 decimal places with half-even rounding, so 1 / 3 yields
			// 0.33333333333333333333. A zero divisor makes BigDecimal.divide throw
			// ArithmeticException.
			return new IDVariant(operand.decValue().divide(operand2.decValue(), 20, BigDecimal.ROUND_HALF_EVEN));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Addition operator.
	public static IDVariant Add(IDVariant operand, IDVariant operand2) {
		// INTEGER, FLOAT and CURRENCY add numerically. DATETIME adds a day count to a date, and
		// STRING concatenates the two string forms. Any other type gives a default-constructed
		// variant.
		int Type = NumericType(operand, operand2);
		switch (Type) {
		case IDVariant.INTEGER:
			return new IDVariant(operand.intValue() + operand2.intValue());
		case IDVariant.FLOAT:
			return new IDVariant(operand.dblValue() + operand2.dblValue());
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().add(operand2.decValue()));
		// In this branch operand is read as the date and operand2 as a number of days, fractions
		// allowed.
		case IDVariant.DATETIME:
			// day
			Date sdt = operand.dateValue();
			// Days become milliseconds: 1.5 days is 1.5 * 86400000 = 129600000 ms. The cast to
			// long drops any fraction of a millisecond.
			long offs = (long) (operand2.dblValue() * 24 * 60 * 60 * 1000);
			Date ddt = new Date(sdt.getTime() + offs);
			// When the raw shift crosses a daylight-saving change in the default zone, an hour is
			// added or removed so the wall-clock time is kept. Adding 1 day to midnight on the
			// night DST ends would otherwise land at 23:00 of the same local day; the extra hour
			// moves it to midnight of the next day.
			TimeZone tz = TimeZone.getDefault();
			if (tz.inDaylightTime(sdt) == true && tz.inDaylightTime(ddt) == false)
				offs += 60 * 60 * 1000;
			if (tz.inDaylightTime(sdt) == false && tz.inDaylightTime(ddt) == true)
				offs -= 60 * 60 * 1000;
			return new IDVariant(new Date(sdt.getTime() + offs));
		// For strings this is plain concatenation of both stringValue results, e.g. "ab" + "cd"
		// gives "abcd".
		case IDVariant.STRING:
			return new IDVariant(operand.stringValue().concat(operand2.stringValue()));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Subtract operator
	public static IDVariant Sub(IDVariant operand, IDVariant operand2) {
		// Same numeric branches as Add, with subtraction. In the DATETIME branch, two dates give a
		// day count, while a date and a number give a date moved back by that many days.
		int Type = NumericType(operand, operand2);
		switch (Type) {
		case IDVariant.INTEGER:
			return new IDVariant(operand.intValue() - operand2.intValue());
		case IDVariant.FLOAT:
			return new IDVariant(operand.dblValue() - operand2.dblValue());
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().subtract(operand2.decValue()));
		case IDVariant.DATETIME:
			// Both operands must actually be DATETIME for the difference form. The raw millisecond
			// difference is divided by 86400000 without any daylight-saving adjustment, so two
			// instants 36 hours apart give 1.5.
			if (operand.Type == IDVariant.DATETIME && operand2.Type == IDVariant.DATETIME) {
				return new IDVariant((operand.dateValue().getTime() - operand2.dateValue().getTime()) / 86400000.0);
			}
			// Mirror of the date branch in Add. Because offs is subtracted here, the hour
			// corrections carry the opposite signs, which keeps the wall-clock time when the span
			// crosses a DST change.
			Date sdt = operand.dateValue();
			long offs = (long) (operand2.dblValue() * 24 * 60 * 60 * 1000);
			Date ddt = new Date(sdt.getTime() - offs);
			TimeZone tz = TimeZone.getDefault();
			if (tz.inDaylightTime(sdt) == true && tz.inDaylightTime(ddt) == false)
				offs -= 60 * 60 * 1000;
			if (tz.inDaylightTime(sdt) == false && tz.inDaylightTime(ddt) == true)
				offs += 60 * 60 * 1000;
			return new IDVariant(new Date(sdt.getTime() - offs));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Unary Neg operator.
	public static IDVariant Neg(IDVariant operand) {
		// Negation only applies to INTEGER, FLOAT and CURRENCY. Strings, dates and NULL give a
		// default-constructed variant.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			return new IDVariant(-operand.intValue());
		case IDVariant.FLOAT:
			return new IDVariant(-operand.dblValue());
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().negate());
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static boolean IsNumber(IDVariant operand) {
		IDVariant v1;
		IDVariant v2;
		// Only strings are tested; every other type, NULL included, counts as a number.
		switch (operand.Type) {
		case IDVariant.STRING:
			// Two copies are converted so the caller's variant keeps its type. The string is
			// numeric when either the INTEGER or the FLOAT conversion does not end in NULL, so
			// "12" and "1.5" both pass.
			v1 = new IDVariant(operand);
			v2 = new IDVariant(operand);
			v1.changeType(IDVariant.INTEGER);
			v2.changeType(IDVariant.FLOAT);
			return (v1.Type != IDVariant.NULL || v2.Type != IDVariant.NULL);
		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Rnd() {
		// Uniform in [0, 1), from Math.random.
		return new IDVariant(Math.random());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Abs(IDVariant operand) {
		// Numeric types keep their own representation; CURRENCY uses BigDecimal.abs. Other types
		// give a default-constructed variant.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			return new IDVariant(Math.abs(operand.intValue()));
		case IDVariant.FLOAT:
			return new IDVariant(Math.abs(operand.dblValue()));
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().abs());
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Int(IDVariant operand) {
		// Truncates toward zero, not down: -2.7 becomes -2. FLOAT goes through a long cast.
		// CURRENCY keeps a BigDecimal with scale 0 via toBigInteger. An INTEGER operand is
		// returned as the same object.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			return operand;
		case IDVariant.FLOAT:
			return new IDVariant((long) operand.dblValue());
		case IDVariant.CURRENCY:
			return new IDVariant(new BigDecimal(operand.decValue().toBigInteger()));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Ceil(IDVariant operand) {
		// CURRENCY goes through a double, so the result is built from a double rather than a
		// BigDecimal. For example, 2.1 gives 3.0 and -2.1 gives -2.0. INTEGER comes back as the
		// same object.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			return operand;
		case IDVariant.FLOAT:
		case IDVariant.CURRENCY:
			return new IDVariant((double) Math.ceil(operand.dblValue()));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Floor(IDVariant operand) {
		// Rounds toward negative infinity, unlike Int: -2.1 gives -3.0 here but -2 there. CURRENCY
		// is converted through a double, as in Ceil.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			return operand;
		case IDVariant.FLOAT:
		case IDVariant.CURRENCY:
			return new IDVariant((double) Math.floor(operand.dblValue()));
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Round(IDVariant operand, IDVariant operand2) {
		// For CURRENCY with zero or more places, BigDecimal rounds half-up exactly, so 2.345 to 2
		// places gives 2.35. Every other case scales by 10^p, rounds and scales back. A negative p
		// rounds to tens or hundreds: 1234 with p = -2 gives 12.34, which rounds to 12 and becomes
		// 1200.0.
		int tp = operand.Type;
		int p = operand2.intValue();
		if (tp == IDVariant.CURRENCY && p >= 0)
			return new IDVariant(operand.decValue().setScale(p, BigDecimal.ROUND_HALF_UP));

		double v = operand.dblValue();
		double d = Math.pow(10, p);
		v *= d;
		// Math.round rounds halves toward positive infinity, so -2.5 becomes -2 here, while the
		// BigDecimal half-up branch would give -3.
		v = Math.round(v);
		v /= d;
		// A CURRENCY operand only gets this far when p is negative, so the scale set below is 0.
		// Every other type, INTEGER included, returns a variant built from the double.
		switch (tp) {
		case IDVariant.CURRENCY:
			BigDecimal b = new BigDecimal(v);
			return new IDVariant(b.setScale((p > 0) ? p : 0, BigDecimal.ROUND_HALF_UP));
		default:
			return new IDVariant(v);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Trunc(IDVariant operand, IDVariant operand2) {
		// Same structure as Round, but with truncation toward zero. For CURRENCY with zero or more
		// places, ROUND_DOWN cuts digits: 2.349 to 2 places gives 2.34.
		int tp = operand.Type;
		int p = operand2.intValue();
		if (tp == IDVariant.CURRENCY && p >= 0)
			return new IDVariant(operand.decValue().setScale(p, BigDecimal.ROUND_DOWN));

		double v = operand.dblValue();
		double d = Math.pow(10, p);
		v *= d;
		// The long cast drops the fraction toward zero. For -2.79 with p = 1, the value becomes
		// -27.9, then -27, then -2.7.
		v = (long) v;
		v /= d;
		switch (tp) {
		case IDVariant.CURRENCY:
			BigDecimal b = new BigDecimal(v);
			return new IDVariant(b.setScale((p > 0) ? p : 0, BigDecimal.ROUND_DOWN));
		default:
			return new IDVariant(v);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Sign(IDVariant operand) {
		// INTEGER and FLOAT return long 0, 1 or -1. CURRENCY returns BigDecimal.signum, which is
		// an int of the same three values. Other types give a default-constructed variant.
		switch (operand.Type) {
		case IDVariant.INTEGER:
			if (operand.intValue() == 0) {
				return new IDVariant(0L);
			} else if (operand.intValue() > 0) {
				return new IDVariant(1L);
			} else {
				return new IDVariant(-1L);
			}
		case IDVariant.FLOAT:
			if (operand.dblValue() == 0.0) {
				return new IDVariant(0L);
			} else if (operand.dblValue() > 0.0) {
				return new IDVariant(1L);
			} else {
				return new IDVariant(-1L);
			}
		case IDVariant.CURRENCY:
			return new IDVariant(operand.decValue().signum());
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Sqrt(IDVariant operand) {
		// Every function from here to ToRadians reads the operand through dblValue and returns a
		// variant built from the double result. NaN or Infinity pass through as Math produces
		// them, e.g. the square root of -1 is NaN.
		return new IDVariant(Math.sqrt(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Exp(IDVariant operand) {
		return new IDVariant(Math.exp(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Log(IDVariant operand) {
		return new IDVariant(Math.log(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Log10(IDVariant operand) {
		// Computed as a ratio of natural logarithms, so exact powers of ten may come out slightly
		// off: for 1000 the ratio is 2.9999999999999996.
		return new IDVariant(Math.log(operand.dblValue()) / Math.log(10));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Sin(IDVariant operand) {
		return new IDVariant(Math.sin(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Cos(IDVariant operand) {
		return new IDVariant(Math.cos(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Tan(IDVariant operand) {
		return new IDVariant(Math.tan(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ArcSin(IDVariant operand) {
		return new IDVariant(Math.asin(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ArcCos(IDVariant operand) {
		return new IDVariant(Math.acos(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ArcTan(IDVariant operand) {
		return new IDVariant(Math.atan(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Cot(IDVariant operand) {
		// Computed as 1 / tan, so an argument of 0 gives Infinity rather than an exception.
		return new IDVariant(1.0 / Math.tan(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Sinh(IDVariant operand) {
		double v = operand.dblValue();
		// Hyperbolic sine from its exponential definition, (e^v - e^-v) / 2. At v = 0 the two
		// terms cancel to 0.
		return new IDVariant(0.5 * (Math.exp(v) - Math.exp(-v)));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Cosh(IDVariant operand) {
		double v = operand.dblValue();
		// Hyperbolic cosine, (e^v + e^-v) / 2. At v = 0 it gives 1.
		return new IDVariant(0.5 * (Math.exp(v) + Math.exp(-v)));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Tanh(IDVariant operand) {
		double v = operand.dblValue();
		// Hyperbolic tangent written as (e^2v - 1) / (e^2v + 1). At v = 0 it gives 0.
		return new IDVariant((Math.exp(2.0 * v) - 1.0) / (Math.exp(2.0 * v) + 1.0));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant PI() {
		return new IDVariant(Math.PI);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToDegrees(IDVariant operand) {
		return new IDVariant(Math.toDegrees(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToRadians(IDVariant operand) {
		return new IDVariant(Math.toRadians(operand.dblValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Now() {
		// Milliseconds are dropped: 12:00:00.789 becomes 12:00:00.000. Two calls within the same
		// second therefore return equal instants.
		long t = System.currentTimeMillis();
		t -= (t % 1000);
		IDVariant v = new IDVariant(new Date(t));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Today() {
		long t = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		// Local midnight of the current day. The zone's raw offset is added before taking the
		// remainder of a day, so the remainder is the local time since midnight; the DST offset is
		// then subtracted. With a +1h zone and no DST, at 23:30 UTC the local time is 00:30, the
		// remainder is 30 minutes, and the result is 23:00 UTC, which is local midnight.
		t = t - (t + cal.get(Calendar.ZONE_OFFSET)) % 86400000 - cal.get(Calendar.DST_OFFSET);
		IDVariant v = new IDVariant(new Date(t));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Time() {
		long t = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		// Only the UTC time of day survives the remainder by 86400000; the current DST offset is
		// then added. The fixed constant shifts the result to the same reference date used by
		// ToTime and by time-only values in ToDateTime, so time values compare with each other and
		// not with today's date.
		t = t % 86400000 + cal.get(Calendar.DST_OFFSET) - 2209161600000L;
		IDVariant v = new IDVariant(new Date(t));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToDate(IDVariant y, IDVariant m, IDVariant d) {
		// Month is 1-based here and shifted for Calendar's 0-based months. GregorianCalendar is
		// lenient by default, so out-of-range parts roll over: month 13 of 2020 gives January
		// 2021, and day 0 gives the last day of the previous month. The time is local midnight.
		int yy = y.intValue();
		int mm = m.intValue();
		int dd = d.intValue();
		Calendar cal = new GregorianCalendar(yy, mm - 1, dd);
		IDVariant v = new IDVariant(cal.getTime());
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToTime(IDVariant h, IDVariant m, IDVariant s) {
		// Seconds since midnight in milliseconds: 1:02:03 gives 3723000. The remainder by a day
		// wraps 25:00:00 to 1:00:00. The default zone's raw offset is then removed and the same
		// fixed constant as in Time moves the value to the shared reference date.
		long t = (h.intValue() * 3600 + m.intValue() * 60 + s.intValue()) * 1000L;
		Calendar cal = new GregorianCalendar();
		t = (t % 86400000) - cal.get(Calendar.ZONE_OFFSET) - 2209161600000L;
		IDVariant v = new IDVariant(new Date(t));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant DateTimeEx(IDVariant y, IDVariant m, IDVariant d, IDVariant h, IDVariant i, IDVariant s) {
		// Lenient like ToDate, so hour 24 rolls to 00:00 of the next day. This constructor leaves
		// milliseconds at 0.
		Calendar cal = new GregorianCalendar(y.intValue(), m.intValue() - 1, d.intValue(), h.intValue(), i.intValue(),
				s.intValue());
		IDVariant v = new IDVariant(cal.getTime());
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Year(IDVariant d) {
		// Each extractor below reads the instant in the default time zone, so the same instant can
		// report a different day or hour on a server in another zone.
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		IDVariant v = new IDVariant(cal.get(Calendar.YEAR));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Month(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		// Calendar months are 0-based; adding 1 gives 1 for January through 12 for December.
		IDVariant v = new IDVariant(cal.get(Calendar.MONTH) + 1);
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Day(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		IDVariant v = new IDVariant(cal.get(Calendar.DAY_OF_MONTH));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Hour(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		// HOUR_OF_DAY runs from 0 to 23, so 3 pm gives 15.
		IDVariant v = new IDVariant(cal.get(Calendar.HOUR_OF_DAY));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Minute(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		IDVariant v = new IDVariant(cal.get(Calendar.MINUTE));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Second(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		IDVariant v = new IDVariant(cal.get(Calendar.SECOND));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant WeekDay(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		// Calendar numbering applies: Sunday is 1 and Saturday is 7, whatever the locale.
		IDVariant v = new IDVariant(cal.get(Calendar.DAY_OF_WEEK));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant YearDay(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		// 1-based, so January 1 gives 1 and December 31 of a leap year gives 366.
		IDVariant v = new IDVariant(cal.get(Calendar.DAY_OF_YEAR));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Week(IDVariant d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		// WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
		// first week, so the same date can give different week numbers under different locales.
		IDVariant v = new IDVariant(cal.get(Calendar.WEEK_OF_YEAR));
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant GetDate(IDVariant d) {
		// Drops the time by rebuilding the date from its local parts, which yields local midnight
		// of the same day.
		return ToDate(Year(d), Month(d), Day(d));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant GetTime(IDVariant d) {
		// Rebuilds the time through ToTime, so the result carries ToTime's reference date instead
		// of the original date.
		return ToTime(Hour(d), Minute(d), Second(d));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static boolean IsDate(IDVariant operand) {
		// Only strings are checked; every other type, NULL included, counts as a date.
		switch (operand.Type) {
		case IDVariant.STRING:
			String s = operand.stringValue();
			boolean ok = false;
			SimpleDateFormat f = new SimpleDateFormat();
			// Non-lenient parsing rejects impossible values such as 2020-02-30 instead of rolling
			// them over.
			f.setLenient(false);
			for (int i = 0; i < DTPatterns.length && !ok; i++) {
				ParsePosition p = new ParsePosition(0);
				f.applyPattern(DTPatterns[i]);
				// Parsing with a ParsePosition stops at the first unparsed character and does not
				// require the whole string, so "2020-01-05xyz" is accepted by yyyy-MM-dd. Each
				// pattern gets a fresh position starting at 0.
				ok = f.parse(s, p) != null;
			}
			return ok;
		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant DateAdd(IDVariant dp, IDVariant n, IDVariant d) {
		// dp holds one of the VBDateParts codes, and n is read as an int. Quarters map to MONTH
		// with the count tripled, so ("q", 2, 15 Jan) gives 15 Jul. Calendar.add keeps the day in
		// range: adding 1 month to 31 Jan gives the last day of February.
		String dps = dp.stringValue();
		int nn = n.intValue();
		int p = ConvertDatePart(dps);
		if (dps.equals("q"))
			nn *= 3;
		Calendar cal = new GregorianCalendar();
		cal.setTime(d.dateValue());
		cal.add(p, nn);
		IDVariant v = new IDVariant(cal.getTime());
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FillLR(IDVariant Str, IDVariant Length, IDVariant Filler, boolean IsLeft) {
		IDVariant v;
		String s = Str.stringValue();
		int l = Length.intValue();
		// A string already at or beyond Length is returned as the same variant and never
		// truncated.
		if (s.length() >= l)
			return Str;
		char f = ' ';

		// Only the first character of Filler is used. An empty Filler falls back to a space.
		if (Filler.stringValue().length() > 0)
			f = Filler.stringValue().charAt(0);

		// Builds exactly Length minus the current length filler characters. ("7", 3, "0", left)
		// gives "007", and the same call with IsLeft false gives "700".
		StringBuffer filler = new StringBuffer(l - s.length());
		for (int i = 0; i < l - s.length(); ++i)
			filler.append(f);
		if (IsLeft)
			v = new IDVariant(filler + s);
		else
			v = new IDVariant(s + filler);
		return v;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Find(IDVariant OrgStr, IDVariant SrcStr) {
		// Searches from the start of the string.
		return Find(OrgStr, SrcStr, new IDVariant(0L));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Find(IDVariant OrgStr, IDVariant SrcStr, IDVariant StartPos) {
		// StartPos is 1-based, and 0 behaves like 1. The result is also 1-based, and a miss gives
		// -1 + 1 = 0. Find("abcabc", "c", 4) searches from index 3, finds index 5 and returns 6.
		int p = StartPos.intValue();
		if (p > 0)
			p--;
		int s = OrgStr.stringValue().indexOf(SrcStr.stringValue(), p);
		return new IDVariant(s + 1);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ReverseFind(IDVariant OrgStr, IDVariant SrcStr) {
		// The default start is the string length, which after the 1-based shift points at the last
		// character, so the whole string is searched backwards.
		return ReverseFind(OrgStr, SrcStr, new IDVariant(OrgStr.stringValue().length()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ReverseFind(IDVariant OrgStr, IDVariant SrcStr, IDVariant StartPos) {
		// lastIndexOf accepts a match that begins at p itself. ReverseFind("abcabc", "b") searches
		// back from index 5, finds index 4 and returns 5; a miss returns 0.
		int p = StartPos.intValue();
		if (p > 0)
			p--;
		int s = OrgStr.stringValue().lastIndexOf(SrcStr.stringValue(), p);
		return new IDVariant(s + 1);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant SubStr(IDVariant OrgStr, IDVariant Start) {
		// A length of 0x7FFFFFFF reaches the end of any string, because SubStr clamps the end
		// index.
		return SubStr(OrgStr, Start, new IDVariant(0x7FFFFFFFL));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant SubStr(IDVariant OrgStr, IDVariant Start, IDVariant Length) {
		int l = Length.intValue();
		String ss = OrgStr.stringValue();
		// A NULL source stays NULL, while a non-positive length gives an empty string.
		if (OrgStr.Type == IDVariant.NULL)
			return new IDVariant();
		if (l <= 0)
			return new IDVariant("");

		// Start is 1-based, with 0 treated like 1. The end is computed in long so that a huge
		// Length does not overflow int. SubStr("abcdef", 2, 3) gives start index 1 and end index
		// 4, returning "bcd".
		int startidx = Start.intValue();
		if (startidx > 0)
			--startidx;
		int endidx = ((long) startidx + l > 0x7FFFFFFFL) ? 0x7FFFFFFF : startidx + l;

		// The clamps run after the end index is computed from the unclamped start, so a negative
		// start eats into the length: SubStr("abcdef", -1, 3) gives end index 2 and returns "ab".
		// A start beyond the end yields "".
		if (startidx < 0)
			startidx = 0;
		if (endidx > ss.length())
			endidx = ss.length();
		if (startidx > ss.length())
			startidx = ss.length();
		return new IDVariant(OrgStr.stringValue().substring(startidx, endidx));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Left(IDVariant OrgStr, IDVariant Length) {
		// Same as SubStr from position 1, so a length longer than the string returns the whole
		// string.
		return SubStr(OrgStr, new IDVariant(1L), Length);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Right(IDVariant OrgStr, IDVariant Length) {
		int l = Length.intValue();
		String ss = OrgStr.stringValue();
		if (l <= 0)
			return new IDVariant("");
		// Computes the 1-based start of the last l characters: "abcdef" with 2 gives 5 and returns
		// "ef". If l exceeds the length, the start goes to 0 or below and SubStr clamps it,
		// returning the whole string.
		int start = ss.length() - l + 1;
		return SubStr(OrgStr, new IDVariant(start));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Length(IDVariant Str) {
		return new IDVariant(Str.stringValue().length());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Lower(IDVariant Str) {
		// toLowerCase and toUpperCase without a locale follow the JVM default locale, which
		// changes results for some letters such as the Turkish dotted and dotless i.
		return new IDVariant(Str.stringValue().toLowerCase());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Upper(IDVariant Str) {
		return new IDVariant(Str.stringValue().toUpperCase());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Replace(IDVariant StrOrg, IDVariant StrSrc, IDVariant StrRep) {
		// Scans left to right and resumes after each inserted replacement, so inserted text is
		// never rescanned. Replacing "a" with "aa" in "aa" gives "aaaa" and stops. An empty search
		// string leaves the text unchanged.
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		String t = new String(StrSrc.stringValue());
		String r = new String(StrRep.stringValue());
		for (int p = 0;;) {
			if (t.length() <= 0)
				break;
			p = s.indexOf(t, p);
			if (p == -1)
				break;
			s.replace(p, p + t.length(), r);
			p = p + r.length();
		}
		return new IDVariant(s.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Trim(IDVariant StrOrg, boolean FlLeft, boolean FlRight) {
		// NULL stays NULL. Trailing whitespace is removed first, then leading whitespace, as
		// selected by the flags; Character.isWhitespace decides which characters count.
		if (StrOrg.Type == IDVariant.NULL)
			return new IDVariant();
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		if (FlRight) {
			while (s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1)))
				s.delete(s.length() - 1, s.length());
		}
		if (FlLeft) {
			while (s.length() > 0 && Character.isWhitespace(s.charAt(0)))
				s.delete(0, 1);
		}
		return new IDVariant(s.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Replicate(IDVariant Char, IDVariant Len) {
		// Only the first character of Char is repeated, with a space when Char is empty. A Len of
		// 0 or less gives "".
		String cs = Char.stringValue();
		int l = Len.intValue();
		char c;
		if (cs.length() > 0)
			c = cs.charAt(0);
		else
			c = ' ';
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < l; i++)
			s.append(c);
		return new IDVariant(s.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Substitute(IDVariant StrOrg, IDVariant Start, IDVariant Length, IDVariant Source) {
		// Unlike Find and SubStr, Start here is a 0-based index: ("abcdef", 1, 2, "XY") gives
		// "aXYdef". StringBuffer.replace clamps an end past the string, but throws
		// StringIndexOutOfBoundsException for a negative Start or a Start past the end.
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		String t = new String(Source.stringValue());
		int st = Start.intValue();
		int l = Length.intValue();
		s.replace(st, st + l, t);
		return new IDVariant(s.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ASCII(IDVariant Cod) {
		// The result is built from the first character; an empty string gives a
		// default-constructed variant.
		String s = Cod.stringValue();
		if (s.length() > 0)
			return new IDVariant(s.charAt(0));
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant CHR(IDVariant Cod) {
		// The character is whatever PdfFont.WinAnsiEncode returns for the code, cast to char.
		char c = (char) PdfFont.WinAnsiEncode(Cod.intValue());
		StringBuffer s = new StringBuffer();
		s.append(c);
		return new IDVariant(s.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToInteger(IDVariant operand) {
		// An operand already of the target type is returned as the same object, so changes to the
		// result also change the caller's variant. ToFloat, ToCurrency and ToString follow the
		// same rule.
		if (operand.Type == IDVariant.INTEGER)
			return operand;
		return new IDVariant(operand.intValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToFloat(IDVariant operand) {
		if (operand.Type == IDVariant.FLOAT)
			return operand;
		return new IDVariant(operand.dblValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToCurrency(IDVariant operand) {
		if (operand.Type == IDVariant.CURRENCY)
			return operand;
		return new IDVariant(operand.decValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToDateTime(IDVariant operand) {
		// No mask: only the DTPatterns list is tried.
		return ToDateTime(operand, null);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToDateTime(IDVariant operand, IDVariant Mask) {
		IDVariant v;
		// A DATETIME operand is returned as the same object. Types that are neither string nor
		// date go through dateValue at the end.
		if (operand.Type == IDVariant.DATETIME)
			return operand;
		if (operand.Type == IDVariant.STRING) {
			String s = operand.stringValue().trim();
			// Text that is empty after trimming converts to a default-constructed variant rather
			// than a date.
			if (s.length() == 0)
				return new IDVariant();
			Date ddate, dtime;
			ddate = dtime = null;
			ParsePosition p = new ParsePosition(0);
			Calendar cal = new GregorianCalendar();
			// pp is the first DTPatterns index to try. The text is parsed as a leading integer:
			// "05/03/21" reads as 5, which is 100 or less, so the two year-first patterns are
			// skipped. "2021/03/05" reads as 2021 and starts at index 0. Text that does not start
			// with a number throws, the exception is swallowed, and pp stays 0.
			int pp = 0;
			try {
				DecimalFormat df = new DecimalFormat();
				df.setParseIntegerOnly(true);
				Number n = df.parse(s);
				if (n.intValue() <= 100)
					pp = 2;
			} catch (Exception e) {

			}

			SimpleDateFormat f = new SimpleDateFormat();
			if (Mask != null) {
				// Translates the mask letters: m becomes M for month first, so that n can then
				// become m for minutes; h becomes H for the 24-hour clock, and dddd and ddd become
				// day names. "dd/mm/yyyy hh:nn" becomes "dd/MM/yyyy HH:mm".
				String sMask = Mask.stringValue().replace('m', 'M');
				sMask = sMask.replace('m', 'M');
				sMask = sMask.replace('n', 'm');
				sMask = sMask.replace('h', 'H');
				sMask = sMask.replaceAll("dddd", "EEEE");
				sMask = sMask.replaceAll("ddd", "EEE");
				f.applyPattern(sMask);
				ddate = f.parse(s, p); // Se il parse non ha successo rientra
										// comunque nel normale ciclo
			}
			int i;
			// A failed parse leaves p's index where it was, so each pattern restarts from the same
			// point. A success moves the index past the date text, and the time patterns then
			// parse only the rest. When the mask already succeeded, this loop is skipped and i
			// stays at pp.
			for (i = pp; (i < DTPatterns.length) && (ddate == null); i++) {
				f.applyPattern(DTPatterns[i]);
				ddate = f.parse(s, p);
			}

			if (ddate != null) {
				// When the loop above exits, i is already one past the matched entry, and the
				// extra increment here moves the search one entry further. A match on index 1
				// starts the time search at index 3. Time-only text such as "12:30:00" is caught
				// by the first loop and lands in ddate.
				for (i++; (i < DTPatterns.length) && (dtime == null); i++) {
					f.applyPattern(DTPatterns[i]);
					dtime = f.parse(s, p);
				}
			}

			if (ddate == null && dtime == null)
				return new IDVariant();
			long z = 0;
			if (ddate != null)
				z += ddate.getTime();
			// A time parsed alone represents 1970-01-01 local time. Adding the zone offset turns
			// it into plain milliseconds since midnight: in a +1h zone, "10:00" parses to
			// 32400000, and adding 3600000 gives 36000000, or 10 hours.
			if (dtime != null)
				z += dtime.getTime() + cal.get(Calendar.ZONE_OFFSET);
			// The deprecated getters read local time, and year 70 means 1970. A lone match on 1
			// Jan 1970 is what a time-only pattern yields, because SimpleDateFormat fills unset
			// fields from the epoch date. Such a match gets the same fixed shift as Time and
			// ToTime, so it lands on their reference date.
			if (dtime == null && ddate != null && ddate.getDate() == 1 && ddate.getMonth() == 0 && ddate.getYear() == 70)
				z -= 2209161600000L;
			// When the date's midnight and the combined instant fall on different sides of a DST
			// change, an hour is added or removed. If removing it would place the instant outside
			// DST again, the hour is restored.
			if (ddate != null && dtime != null) {
				TimeZone tz = TimeZone.getDefault();
				Date newDate = new Date(ddate.getTime() + dtime.getTime() + cal.get(Calendar.ZONE_OFFSET));
				if (tz.inDaylightTime(ddate) == true && tz.inDaylightTime(newDate) == false)
					z += 60 * 60 * 1000;
				if (tz.inDaylightTime(ddate) == false && tz.inDaylightTime(newDate) == true) {
					z -= 60 * 60 * 1000;
					Date dt = new Date(z);
					if (tz.inDaylightTime(dt) == false) {
						z += 60 * 60 * 1000;
					}
				}
			}
			v = new IDVariant(new Date(z));
			return v;
		}

		return new IDVariant(operand.dateValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ToString(IDVariant operand) {
		// A STRING operand is returned as the same object; any other type is rebuilt from its
		// stringValue.
		if (operand.Type == IDVariant.STRING)
			return operand;
		return new IDVariant(operand.stringValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant DateToISOString(IDVariant dt) {
		// Always printed in UTC with milliseconds and a literal Z, whatever the default zone:
		// 10:00 local in a +1h zone prints as 09:00:00.000Z.
		SimpleDateFormat f = new SimpleDateFormat();
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return new IDVariant(f.format(dt.dateValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ISOStringToDate(IDVariant s) throws ParseException {
		// The text must carry the milliseconds and the literal Z. "2021-03-05T10:00:00Z" fails
		// with a ParseException, which propagates to the caller.
		SimpleDateFormat f = new SimpleDateFormat();
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return new IDVariant(f.parse(s.stringValue()));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant NullValue(IDVariant operand, IDVariant operand2) {
		// Returns one of the two arguments itself, not a copy.
		if (operand.Type == IDVariant.NULL)
			return operand2;
		return operand;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static boolean IsNull(IDVariant operand) {
		return operand.Type == IDVariant.NULL;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Btv(boolean b) {
		// Returns the IDVariant.TRUE or IDVariant.FALSE field itself, so every call hands out the
		// same two objects.
		if (b)
			return IDVariant.TRUE;
		return IDVariant.FALSE;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static int BlobSize(IDVariant blob) {
		// A non-BLOB variant and a BLOB with a null payload both report 0 bytes.
		if (blob.Type != IDVariant.BLOB)
			return 0;
		byte blobData[] = (byte[]) blob.Value;
		return blobData == null ? 0 : blobData.length;
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Quotes string according to SQL rules
	public static String Quote(IDVariant value) {
		// Each single quote is doubled and the result is wrapped in quotes: O'Hara becomes
		// 'O''Hara'. The i++ inside insert steps over the original quote once the new one is
		// placed before it, so the same quote is not doubled again.
		StringBuffer result = new StringBuffer(value.stringValue());
		for (int i = 0; i < result.length(); ++i) {
			if (result.charAt(i) == '\'')
				result.insert(i++, '\'');
		}
		result.insert(0, '\'');
		result.append('\'');
		return result.toString();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String CSql(boolean Value, int fmt, IDConnection dbo) {
		// The boolean is wrapped in a variant. Overloads without IsUnicode pass 0, which lets the
		// connection's Unicode flag decide the N prefix.
		return CSql(new IDVariant(Value), fmt, dbo, 0);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String CSql(IDVariant Value, int fmt, IDConnection dbo) {
		return CSql(Value, fmt, dbo, 0);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String CSql(IDVariant Value, int fmt, IDConnection dbo, int IsUnicode) {
		// NULL becomes the bare NULL keyword, whatever the format.
		if (IsNull(Value))
			return "NULL";
		boolean flUni = false;
		// The N prefix is considered only for the two database classes tested here. With the
		// connection's Unicode flag on, a caller can suppress the prefix with IsUnicode -1; with
		// it off, the prefix appears only for IsUnicode 1.
		if (dbo != null && (Glb.ClassDB(dbo.DBType) == 408 || Glb.ClassDB(dbo.DBType) == 3590)) {
			if (dbo.Unicode != false)
				flUni = IsUnicode != -1;
			else
				flUni = IsUnicode == 1;
		}
		switch (fmt) {
		case FMT_CHAR:
			// With the prefix enabled, the string O'Hara renders as N'O''Hara'.
			return (flUni ? "N" : "") + Quote(Value);
		case FMT_NUM:
			// Numeric variants print their own string form. Any other type is converted through a
			// double first and printed from a new variant.
			if (Value.Type != IDVariant.CURRENCY && Value.Type != IDVariant.FLOAT && Value.Type != IDVariant.INTEGER)
				return new IDVariant(Value.dblValue()).stringValue();
			return Value.stringValue();
		case FMT_DAT1:
		case FMT_DAT2:
		case FMT_DAT3:
		case FMT_DAT4:
		case FMT_DAT5:
		case FMT_DAT6: {
			// The format uses the default time zone and locale. The doubled quotes print literal
			// single quotes, so FMT_DAT2 gives {ts '2021-03-05 10:00:00'} and FMT_DAT3 gives
			// TO_TIMESTAMP('2021-03-05 10:00:00','YYYY-MM-DD HH24:MI:SS').
			SimpleDateFormat f = new SimpleDateFormat();
			switch (fmt) {
			case FMT_DAT1:
				f.applyPattern("#yyyy-MM-dd HH:mm:ss#");
				break;
			case FMT_DAT2:
				f.applyPattern("{'ts' ''yyyy-MM-dd HH:mm:ss''}");
				break;
			case FMT_DAT3:
				f.applyPattern("'TO_TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'','''YYYY-MM-DD HH24:MI:SS''')");
				break;
			case FMT_DAT4:
				f.applyPattern("'DATETIME'(''yyyy-MM-dd HH:mm:ss'')");
				break;
			case FMT_DAT5:
				f.applyPattern("'DATE'(''yyyy-MM-dd'')");
				break;
			case FMT_DAT6:
				f.applyPattern("'TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'')");
				break;
			}
			Date d = Value.dateValue();
			return f.format(d);
		}

		// Emits a predicate rather than a value, based on booleanValue.
		case FMT_BOOL:
			if (Value.booleanValue())
				return "1 = 1";
			return "0 = 1";
		}
		// An unknown format code yields an empty string.
		return "";
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Format(IDVariant Value, IDVariant Mask, Object w) {
		// Missing separators and language are passed as default-constructed variants, which the
		// full overload treats like NULL.
		return Format(Value, Mask, w, new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Format(IDVariant Value, IDVariant Mask, Object w, IDVariant DecSeparator) {
		return Format(Value, Mask, w, DecSeparator, new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Format(IDVariant Value, IDVariant Mask, Object w, IDVariant DecSeparator,
			IDVariant GroupSeparator) {
		return Format(Value, Mask, w, DecSeparator, GroupSeparator, new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant Format(IDVariant Value, IDVariant Mask, Object w, IDVariant DecSeparator,
			IDVariant GroupSeparator, IDVariant Language) {
		IDVariant v;
		String sMask = Mask.stringValue();
		// An empty mask skips all formatting and returns the plain string form at the end.
		if (sMask.length() > 0) {
			// A string is first tried as a number, converted to CURRENCY, and then as a date. A
			// copy is converted, so the caller's variant keeps its type. Text that is neither
			// stays a string and falls through to the plain string form.
			if (Value.Type == IDVariant.STRING) {
				v = new IDVariant(Value);
				if (IsNumber(v))
					v.changeType(IDVariant.CURRENCY);
				else if (IsDate(v))
					v.changeType(IDVariant.DATETIME);
				Value = v;
			}
			switch (Value.Type) {
			case IDVariant.INTEGER:
			case IDVariant.FLOAT:
			case IDVariant.CURRENCY:
				try {
					String decSep = ".";
					String grpSep = ",";
					// An explicit separator wins. Otherwise the object w decides, but only when
					// its direct superclass has one of the three WebEntryPoint class names, since
					// the check compares the superclass name. Any other w, or a null w, keeps the
					// dot decimal separator and the comma group separator.
					if (DecSeparator != null && DecSeparator.Type != IDVariant.NULL)
						decSep = DecSeparator.stringValue();
					else if (w != null) {
						String cls = w.getClass().getSuperclass().getName();
						if (cls.equals("com.melretor.is.WebEntryPoint"))
							decSep = ((WebEntryPoint) w).UseDecimalDot() ? "." : ",";
						if (cls.equals("com.melretor.svc.WebEntryPoint"))
							decSep = ((com.melretor.svc.WebEntryPoint) w).UseDecimalDot() ? "." : ",";
						if (cls.equals("com.melretor.ws.WebEntryPoint"))
							decSep = ((com.melretor.ws.WebEntryPoint) w).UseDecimalDot() ? "." : ",";
					}
					// The group separator is the opposite of the decimal choice: a decimal dot
					// pairs with a comma group separator, and a decimal comma pairs with a dot.
					if (GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL)
						grpSep = GroupSeparator.stringValue();
					else if (w != null) {
						String cls = w.getClass().getSuperclass().getName();
						if (cls.equals("com.melretor.is.WebEntryPoint"))
							grpSep = ((WebEntryPoint) w).UseDecimalDot() ? "," : ".";
						if (cls.equals("com.melretor.svc.WebEntryPoint"))
							grpSep = ((com.melretor.svc.WebEntryPoint) w).UseDecimalDot() ? "," : ".";
						if (cls.equals("com.melretor.ws.WebEntryPoint"))
							grpSep = ((com.melretor.ws.WebEntryPoint) w).UseDecimalDot() ? "," : ".";
					}
					DecimalFormatSymbols ds = new DecimalFormatSymbols();
					ds.setDecimalSeparator(decSep.charAt(0));
					ds.setMonetaryDecimalSeparator(decSep.charAt(0));
					// An empty group separator becomes the NUL character.
					ds.setGroupingSeparator(grpSep.length() > 0 ? grpSep.charAt(0) : 0);
					DecimalFormat df = new DecimalFormat(sMask.replace("%", "__P__"), ds);
					StringBuffer z = new StringBuffer();
					switch (Value.Type) {
					case IDVariant.INTEGER:
						df.format(Value.longValue(), z, new FieldPosition(0));
						break;
					case IDVariant.FLOAT:
						df.format(Value.dblValue(), z, new FieldPosition(0));
						break;
					case IDVariant.CURRENCY:
						df.format(Value.decValue(), z, new FieldPosition(0));
						break;
					}
					String res = z.toString();
					// For magnitudes below 1, and only when the mask has no '0', the first '0'
					// found among leading '-', spaces and zeros is deleted, so a result of "-0.5"
					// becomes "-.5".
					if (Math.abs(Value.dblValue()) < 1.0 && sMask.indexOf("0") == -1) { // Toglie
																						// l'eventuale
																						// zero
																						// iniziale
						for (int pos = 0; pos < res.length()
								&& (res.charAt(pos) == '-' || res.charAt(pos) == ' ' || res.charAt(pos) == '0'); pos++) {
							if (res.charAt(pos) == '0') {
								res = res.substring(0, pos) + res.substring(pos + 1);
								break;
							}
						}
					}
					return new IDVariant(res.replace("__P__", "%"));
				} catch (Exception e) {
				}
				// Any formatting exception is swallowed, and the value falls through to its plain
				// string form.
				break;

			case IDVariant.DATETIME:
				try {
					// Same letter translation as in ToDateTime: m to M, n to m, h to H, and dddd
					// or ddd to day names. A mask "dddd dd/mm/yyyy" becomes "EEEE dd/MM/yyyy".
					sMask = sMask.replace('m', 'M');
					sMask = sMask.replace('n', 'm');
					sMask = sMask.replace('h', 'H');
					sMask = sMask.replaceAll("dddd", "EEEE");
					sMask = sMask.replaceAll("ddd", "EEE");
					String lan;
					Locale loc;
					// An explicit Language wins. Otherwise, a w that is a WebEntryPoint with app
					// language "ITA" selects it-IT, and everything else selects en-US. This check
					// uses instanceof, unlike the superclass-name check used for numbers.
					if (Language.Type != IDVariant.NULL)
						lan = Language.stringValue();
					else {
						if (w instanceof WebEntryPoint && ((WebEntryPoint) w).GetAppLanguage().equals("ITA"))
							lan = "it-IT";
						else
							lan = "en-US";
					}

					// The tag is split on '-' into language, country and variant, so "it-IT" gives
					// Locale("it", "IT", ""). The locale only affects names such as days and
					// months.
					String[] ll = lan.split("-");
					loc = new Locale(ll[0], ll.length > 1 ? ll[1] : "", ll.length > 2 ? ll[2] : "");
					// The date is printed in the default time zone.
					SimpleDateFormat df = new SimpleDateFormat(sMask, loc);
					StringBuffer z = new StringBuffer();
					df.format(Value.dateValue(), z, new FieldPosition(0));
					return new IDVariant(z.toString());
				} catch (Exception e) {
				}
				break;
			}
		}
		return new IDVariant(Value.stringValue());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant StringToNumber(IDVariant StrValue, Object w) {
		return StringToNumber(StrValue, w, new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant StringToNumber(IDVariant StrValue, Object w, IDVariant DecSeparator) {
		return StringToNumber(StrValue, w, DecSeparator, new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant StringToNumber(IDVariant StrValue, Object w, IDVariant DecSeparator,
			IDVariant GroupSeparator) {
		boolean UseDecDot = false;
		// w is dereferenced here without a null check. Its direct superclass name selects which
		// WebEntryPoint type supplies UseDecimalDot, and any other class leaves the decimal comma
		// as the default.
		String cls = w.getClass().getSuperclass().getName();
		if (cls.equals("com.melretor.is.WebEntryPoint"))
			UseDecDot = ((WebEntryPoint) w).UseDecimalDot();
		if (cls.equals("com.melretor.svc.WebEntryPoint"))
			UseDecDot = ((com.melretor.svc.WebEntryPoint) w).UseDecimalDot();
		if (cls.equals("com.melretor.ws.WebEntryPoint"))
			UseDecDot = ((com.melretor.ws.WebEntryPoint) w).UseDecimalDot();
		// Explicit separators win. Otherwise a decimal dot pairs with a comma group separator, and
		// a decimal comma pairs with a dot.
		String decSep = DecSeparator != null && DecSeparator.Type != IDVariant.NULL ? DecSeparator.stringValue()
				: (UseDecDot ? "." : ",");
		String grpSep = GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL ? GroupSeparator.stringValue()
				: (UseDecDot ? "," : ".");
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator(decSep.charAt(0));
		ds.setMonetaryDecimalSeparator(decSep.charAt(0));
		ds.setGroupingSeparator((grpSep.length() > 0) ? grpSep.charAt(0) : 0);
		// The pattern is the default locale's; only the separator symbols are replaced.
		DecimalFormat nf = new DecimalFormat();
		nf.setDecimalFormatSymbols(ds);
		try {
			String z = StrValue.stringValue().trim();
			ParsePosition pos = new ParsePosition(0);
			Number Value = nf.parse(z, pos);
			// The whole trimmed string must be consumed. With a comma decimal separator, "1.234,5"
			// parses to 1234.5, while "12abc" stops at index 2 and yields a default-constructed
			// variant. DecimalFormat returns a Long when the value is integral and a Double
			// otherwise, and convertObject receives that object.
			if (pos.getErrorIndex() == -1 && pos.getIndex() >= z.length()) {
				return IDVariant.convertObject(Value);
			} else
				return new IDVariant();
		} catch (Exception e) {

		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant NumberToString(IDVariant Value, Object w) {
		return NumberToString(Value, w, new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant NumberToString(IDVariant Value, Object w, IDVariant DecSeparator) {
		return NumberToString(Value, w, DecSeparator, new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant NumberToString(IDVariant Value, Object w, IDVariant DecSeparator,
			IDVariant GroupSeparator) {
		// Same separator selection as StringToNumber, including the dereference of w.
		boolean UseDecDot = false;
		String cls = w.getClass().getSuperclass().getName();
		if (cls.equals("com.melretor.is.WebEntryPoint"))
			UseDecDot = ((WebEntryPoint) w).UseDecimalDot();
		if (cls.equals("com.melretor.svc.WebEntryPoint"))
			UseDecDot = ((com.melretor.svc.WebEntryPoint) w).UseDecimalDot();
		if (cls.equals("com.melretor.ws.WebEntryPoint"))
			UseDecDot = ((com.melretor.ws.WebEntryPoint) w).UseDecimalDot();
		String decSep = DecSeparator != null && DecSeparator.Type != IDVariant.NULL ? DecSeparator.stringValue()
				: (UseDecDot ? "." : ",");
		String grpSep = GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL ? GroupSeparator.stringValue()
				: (UseDecDot ? "," : ".");
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setDecimalSeparator(decSep.charAt(0));
		ds.setMonetaryDecimalSeparator(decSep.charAt(0));
		ds.setGroupingSeparator((grpSep.length() > 0) ? grpSep.charAt(0) : 0);
		// The default locale's pattern decides the grouping and the number of fraction digits
		// shown; only the separator characters come from the arguments.
		DecimalFormat nf = new DecimalFormat();
		nf.setDecimalFormatSymbols(ds);
		StringBuffer res = new StringBuffer();
		switch (Value.Type) {
		case IDVariant.INTEGER:
			nf.format(Value.intValue(), res, new FieldPosition(0));
			break;
		case IDVariant.FLOAT:
			nf.format(Value.dblValue(), res, new FieldPosition(0));
			break;
		case IDVariant.CURRENCY:
			nf.format(Value.decValue(), res, new FieldPosition(0));
			break;
		// Non-numeric types are written out as their plain string form.
		default:
			res.append(Value.stringValue());
			break;
		}
		return new IDVariant(res.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1, IDVariant Par2, IDVariant Par3, IDVariant Par4,
			IDVariant Par5, IDVariant Par6) {
		// Placeholders |1 to |6 are replaced in order, each through Replace. Only a null reference
		// skips a placeholder; the shorter overloads pass default-constructed variants, which
		// replace their placeholders with that variant's string form. A value inserted for |1 that
		// itself contains |2 is replaced again in the next pass.
		if (Par1 != null)
			Msg = Replace(Msg, new IDVariant("|1"), Par1);
		if (Par2 != null)
			Msg = Replace(Msg, new IDVariant("|2"), Par2);
		if (Par3 != null)
			Msg = Replace(Msg, new IDVariant("|3"), Par3);
		if (Par4 != null)
			Msg = Replace(Msg, new IDVariant("|4"), Par4);
		if (Par5 != null)
			Msg = Replace(Msg, new IDVariant("|5"), Par5);
		if (Par6 != null)
			Msg = Replace(Msg, new IDVariant("|6"), Par6);
		return Msg;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1, IDVariant Par2, IDVariant Par3, IDVariant Par4,
			IDVariant Par5) {
		return FormatMessage(Msg, Par1, Par2, Par3, Par4, Par5, new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1, IDVariant Par2, IDVariant Par3,
			IDVariant Par4) {
		return FormatMessage(Msg, Par1, Par2, Par3, Par4, new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1, IDVariant Par2, IDVariant Par3) {
		return FormatMessage(Msg, Par1, Par2, Par3, new IDVariant(), new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1, IDVariant Par2) {
		return FormatMessage(Msg, Par1, Par2, new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg, IDVariant Par1) {
		return FormatMessage(Msg, Par1, new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant(),
				new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant FormatMessage(IDVariant Msg) {
		return FormatMessage(Msg, new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant(),
				new IDVariant());
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Converts a java.sql.Types value into a data type code
	public static final int Type2DT(int vt) {
		// Maps JDBC types to the numeric data type codes that DataType2IDVariantType reads: 1
		// becomes INTEGER, 2 FLOAT, 3 and 4 CURRENCY, 5 STRING, 6 to 8 DATETIME, and 10 BLOB.
		// BOOLEAN joins the integer code and CLOB joins the binary code. Any unlisted type, such
		// as NVARCHAR, gives 0, which DataType2IDVariantType maps to NULL.
		int ret = 0;
		switch (vt) {
		case java.sql.Types.TINYINT:
		case java.sql.Types.BIGINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.BOOLEAN:
			ret = 1;
			break;

		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BINARY:
		case java.sql.Types.BLOB:
		case java.sql.Types.CLOB:
			ret = 10;
			break;

		case java.sql.Types.LONGVARCHAR:
			ret = 5;
			break;

		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			ret = 5;
			break;

		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			ret = 3;
			break;

		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			ret = 2;
			break;

		case java.sql.Types.DOUBLE:
			ret = 4;
			break;

		case java.sql.Types.DATE:
			ret = 6;
			break;

		case java.sql.Types.TIME:
			ret = 7;
			break;

		case java.sql.Types.TIMESTAMP:
			ret = 8;
			break;

		default:
			ret = 0;
			break;
		}
		return ret;
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Converts a data type code into a java.sql.Types value
	public static final int DT2Type(int dt) {
		// Not the exact inverse of Type2DT: codes 2, 3 and 4 all become DOUBLE, and 6, 7 and 8 all
		// become DATE. Unknown codes, 0 included, give Types.NULL.
		switch (dt) {
		case 1:
		case 11:
			return java.sql.Types.INTEGER;

		case 2:
		case 3:
		case 4:
			return java.sql.Types.DOUBLE;

		case 5:
		case 9:
		case 12:
			return java.sql.Types.VARCHAR;

		case 6:
		case 7:
		case 8:
			return java.sql.Types.DATE;

		case 10:
			return java.sql.Types.BLOB;
		}

		return java.sql.Types.NULL;
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Confronta una variabile con un QBE
	public static boolean QbeMatch(IDVariant val, IDVariant qbe, WebEntryPoint w) {
		// The default separator between alternative criteria is ";".
		return QbeMatch(val, qbe, w, new IDVariant(";"), false);
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Confronta una variabile con un QBE
	public static boolean QbeMatch(IDVariant val, IDVariant qbe, WebEntryPoint w, IDVariant sep) {
		return QbeMatch(val, qbe, w, sep, false);
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Confronta una variabile con un QBE
	public static boolean QbeMatch(IDVariant val, IDVariant qbe, WebEntryPoint w, IDVariant sep, boolean isDocId) {
		boolean CriMatches;
		boolean Handled;
		int p, pp1;
		String sval, sCri;
		boolean TimePresent;
		boolean partialDate;
		String sqbe = qbe.stringValue();
		IDVariant date0, date1;
		// An empty criterion matches every value.
		if (sqbe.length() == 0)
			return true;
		int p1 = -1;
		int p2 = -1;
		boolean UseLike = true;
		// A leading section sign turns off wildcard matching on strings, so string criteria are
		// compared by equality instead.
		if (sqbe.charAt(0) == '\u00a7') {
			sqbe = sqbe.substring(1);
			UseLike = false;
		}
		// Without w, criteria use the non-strict comparison and starts-with matching.
		boolean QBETrueLT = (w != null) ? w.ParamsObj().QBETrueLessThan : false;
		int LikeMode = (w != null) ? w.ParamsObj().PanelsLikeMode : Glb.PAN_LIKESTARTS;
		boolean Matches = false;
		// Each pass takes the text between the previous separator (p2) and the next one (p1). The
		// overall result is true when any single criterion matches, so "a;b" matches either value.
		for (;;) {
			CriMatches = false;
			// When the whole text starts with '=' and this is not a document-id list, no separator
			// is searched; p1 stays -1 and the whole text becomes one criterion. "=a;b" therefore
			// tests equality with "a;b".
			if (sqbe.charAt(0) != '=' || isDocId) // Negli elenchi per ID il
													// carattere di separazione
													// non puo' essere =
				p1 = sqbe.indexOf(sep.stringValue(), p1 + 1);
			String Cri;
			if (p1 >= 0)
				Cri = sqbe.substring(p2 + 1, p1);
			else
				Cri = sqbe.substring(p2 + 1);
			// A single-pass do-while, so that break can leave criterion evaluation early.
			do {
				// An empty piece, such as the middle of "a;;b", counts as a non-match.
				if (Cri.length() <= 0)
					break; // <Empty>
				CriMatches = true;
				// In document-id lists, every piece is compared for equality.
				if (isDocId)
					Cri = "=" + Cri;

				// ">x" means at least x, or strictly greater when QBETrueLessThan is set; the text
				// is converted to the value's type. For dates, a partial period overrides the
				// plain comparison: ">2020" means on or after 2020-01-01, or on or after
				// 2021-01-01 in strict mode.
				if (Cri.length() > 1 && Cri.charAt(0) == '>') { // Right Range
					if (QBETrueLT)
						CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) > 0;
					else
						CriMatches = val.Type != IDVariant.NULL
								&& val.compareTo(new IDVariant(Cri.substring(1), val.Type)) >= 0;
					if (val.Type == IDVariant.DATETIME) {
						IDVariant d = ParsePartialDate(w, Cri.substring(1), QBETrueLT ? 1 : 0);
						if (d.Type != IDVariant.NULL)
							CriMatches = val.compareTo(d) >= 0;
					}
				} else if (Cri.length() > 1 && Cri.charAt(0) == '<') { // Left
																		// Range
					if (QBETrueLT)
						CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) < 0;
					else
						CriMatches = val.Type != IDVariant.NULL
								&& val.compareTo(new IDVariant(Cri.substring(1), val.Type)) <= 0;
					// "<x" mirrors '>'. For dates, "<2020" compares against the end of the period
					// (2021-01-01), so the non-strict form includes all of 2020, while the strict
					// form stops before 2020-01-01.
					if (val.Type == IDVariant.DATETIME) {
						IDVariant d = ParsePartialDate(w, Cri.substring(1), QBETrueLT ? 0 : 1);
						if (d.Type != IDVariant.NULL)
							CriMatches = val.compareTo(d) < 0;
					}
				} else if (Cri.length() == 1 && Cri.charAt(0) == '.') { // Not
																		// Empty
					CriMatches = val.stringValue().length() != 0;
				} else if (Cri.length() == 1 && Cri.charAt(0) == '!') { // Empty
					// "!" matches NULL or an empty string form, and "." above matches any value
					// whose string form is not empty.
					CriMatches = val.Type == IDVariant.NULL || val.stringValue().length() == 0;
				} else if (Cri.length() > 1 && Cri.charAt(0) == '#') { // Not
					// "#x" negates the criterion. Strings with wildcards allowed must not match
					// the pattern; other values must differ; and for dates a partial period must
					// lie outside [start, next period).
					Cri = Cri.substring(1);
					if (UseLike && val.Type == IDVariant.STRING) {
						if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1) { // Se
																				// non
																				// sono
																				// usati
																				// wildcard,
																				// viene
																				// aggiunto
																				// un
																				// asterisco
																				// in
																				// base
																				// al
																				// valore
																				// di
																				// PanelsLikeMode
							Cri = ((LikeMode == Glb.PAN_LIKECONTAINS) ? "*" : "") + Cri + "*";
						}
						Cri = Cri.replaceAll("\\*", "%"); // La like cerca con
															// "%", ma i
															// criteri di
															// ricerca usano "*"
															// come wildcard
															// multicarattere. I
															// "%" vanno
															// ripristinati.
						String v = val.stringValue().toLowerCase();
						// Regex characters that are no wildcard are taken literally; one alone in
						// brackets ("[.]") is left to the range step below, which escapes it.
						StringBuffer c = new StringBuffer(Cri.toLowerCase().replaceAll("([\\\\^$.|+{}])(?!(?<=\\[.)\\])", "\\\\$1")); // Stesso
																				// per
																				// i
																				// confronti
																				// normali
																				// '#...'
						c.insert(0, "^");
						// The wildcard criterion is turned into an anchored regular expression. [!
						// becomes a negated set, # becomes a digit, ? becomes any one character,
						// and % (from '*' or '%') becomes any run. A single bracketed character
						// such as [.] becomes that character escaped. The remaining brackets and
						// parentheses are escaped at the end, so they match literally.
						while ((p = c.indexOf("[!")) != -1)
							c.replace(p, p + 2, "[^");
						while ((p = c.indexOf("#")) != -1)
							c.replace(p, p + 1, "\\d"); // Cifra
						while ((p = c.indexOf("?")) != -1)
							c.replace(p, p + 1, "."); // Singolo
						while ((p = c.indexOf("%")) != -1)
							c.replace(p, p + 1, ".*"); // Multiplo
						// A single character in brackets, such as "[x]", is rewritten as "\x": the
						// '[' becomes a backslash and the ']' is deleted.
						for (int i = 0; i < c.length() - 2; i++) {
							if (c.charAt(i) == '[' && c.charAt(i + 2) == ']') { // Range
																				// di
																				// caratteri
								c.setCharAt(i, '\\');
								c.delete(i + 2, i + 3);
							}
						}
						String s = c.toString();
						s = s.replaceAll("\\(", "\\\\(");
						s = s.replaceAll("\\)", "\\\\)");
						s = s.replaceAll("\\[", "\\\\[");
						s = s.replaceAll("\\]", "\\\\]");
						// MULTILINE lets ^ and $ match at line breaks, so a value of several lines
						// matches if any one line matches. Both sides were lowercased, so matching
						// ignores case.
						s += "$";
						CriMatches = !Pattern.compile(s, Pattern.MULTILINE).matcher(v).find();
					} else {
						// With wildcards disabled, or for non-string values, the value must simply
						// differ from the criterion. A date criterion that parses as a partial
						// period instead excludes the whole period: "#2020" rejects every date in
						// that year.
						CriMatches = val.compareTo(new IDVariant(Cri, val.Type)) != 0;
						if (val.Type == IDVariant.DATETIME) {
							date0 = ParsePartialDate(w, Cri, 0);
							date1 = ParsePartialDate(w, Cri, 1);
							if (date0.Type != IDVariant.NULL) {
								CriMatches = val.compareTo(date0) < 0 || val.compareTo(date1) >= 0;
							}
						}
					}
				} else if (Cri.length() > 1 && Cri.charAt(0) == '=') { // Equality
																		// con
																		// valore
					CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) == 0;
				} else if (val.Type == IDVariant.STRING && Cri.length() > 1 && Cri.charAt(Cri.length() - 1) == '&') { // SoundEx
					// A trailing '&' compares Soundex codes: "Rupert&" matches "Robert", since
					// both code to R163.
					sval = val.stringValue();
					sCri = Cri.substring(0, Cri.length() - 1);
					CriMatches = SoundEx(sval).equals(SoundEx(sCri));

				} else {
					// A colon marks a range "from:to". Dates get special splitting below, because
					// times also contain colons.
					p = Cri.indexOf(":");
					if (p >= 0) { // Range
						Handled = false;
						if (val.Type == IDVariant.DATETIME) {
							Handled = true;
							date0 = ParsePartialDate(w, Cri.substring(0, p), 0);
							date1 = ParsePartialDate(w, Cri.substring(p + 1), 1);
							// Each side is first tried as a partial period: the start of the left
							// one and the end of the right one. "2020:2021" therefore means on or
							// after 2020-01-01 and before 2022-01-01.
							partialDate = date0.Type != IDVariant.NULL || date1.Type != IDVariant.NULL;
							// Divide la stringa nelle componenti per capire la
							// differenza fra data e ora. Si cerca l'ultimo
							// carattere ':' prima di '/' o '-'
							if (Cri.indexOf('/') != -1 || Cri.indexOf('-') != -1 || partialDate) { // Ce'
																									// sicuramente
																									// la
																									// data
								for (pp1 = p + 1; pp1 < Cri.length(); pp1++) {
									// From the first colon, the split point moves to each later
									// colon until a '/' or '-' appears. "01/02/2020
									// 10:00:05/02/2020 12:00" splits at the colon after "10:00",
									// giving "01/02/2020 10:00" and "05/02/2020 12:00".
									if (Cri.charAt(pp1) == ':')
										p = pp1;
									else if (Cri.charAt(pp1) == '/' || Cri.charAt(pp1) == '-')
										break;
								}
								if (pp1 <= Cri.length()) {
									IDVariant par0 = new IDVariant(Cri.substring(0, p));
									IDVariant par1 = new IDVariant(Cri.substring(p + 1));
									// A side that parsed as a partial period keeps its string
									// form; only the others are converted to dates.
									if (date0.Type == IDVariant.NULL)
										par0.changeType(IDVariant.DATETIME);
									if (date1.Type == IDVariant.NULL)
										par1.changeType(IDVariant.DATETIME);
									// Partial periods use an exclusive upper bound, while full
									// dates use inclusive bounds. When one side fails to convert,
									// only the other bound applies, giving an open range.
									if (par0.Type != IDVariant.NULL && par1.Type != IDVariant.NULL) {
										if (date0.Type == IDVariant.NULL && date1.Type == IDVariant.NULL) {
											CriMatches = val.compareTo(par0) >= 0 && val.compareTo(par1) <= 0;
										} else {
											if (date0.Type == IDVariant.NULL)
												CriMatches = val.compareTo(par0) >= 0;
											else
												CriMatches = val.compareTo(date0) >= 0;
											if (CriMatches) {
												if (date1.Type == IDVariant.NULL)
													CriMatches = val.compareTo(par1) <= 0;
												else
													CriMatches = val.compareTo(date1) < 0;
											}
										}
									} else if (par0.Type != IDVariant.NULL) {
										if (date0.Type == IDVariant.NULL)
											CriMatches = val.compareTo(par0) >= 0;
										else
											CriMatches = val.compareTo(date0) >= 0;
									} else if (par1.Type != IDVariant.NULL) {
										if (date1.Type == IDVariant.NULL)
											CriMatches = val.compareTo(par1) <= 0;
										else
											CriMatches = val.compareTo(date1) < 0;
									}
									break;
								}
							} else { // Forse ci sono due ore ma niente data
								ArrayList dp = new ArrayList();
								for (pp1 = 0; pp1 < Cri.length(); pp1++)
									if (Cri.charAt(pp1) == ':')
										dp.add(new Integer(pp1));
								// Time-only ranges need an odd number of colons above two; the
								// middle colon splits them. "08:00:12:00" has 3 colons and splits
								// at the second; "08:00:00:12:00:00" has 5 and splits at the
								// third. With a single colon, no break happens here, and the
								// criterion falls through to the single-value date comparison
								// below.
								if (dp.size() > 2 && dp.size() % 2 == 1) { // Solo se
																			// i
																			// ':'
																			// sono
																			// dispari
									p = ((Integer) dp.get((dp.size() - 1) / 2)).intValue();
									IDVariant dt1 = new IDVariant(Cri.substring(0, p), val.Type);
									IDVariant dt2 = new IDVariant(Cri.substring(p + 1), val.Type);
									if (dt1.Type != IDVariant.NULL && dt2.Type != IDVariant.NULL)
										CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
									else if (dt1.Type != IDVariant.NULL)
										CriMatches = val.compareTo(dt1) >= 0;
									else if (dt2.Type != IDVariant.NULL)
										CriMatches = val.compareTo(dt2) <= 0;
									break;
								}
							}
						}
						// For non-date values the text splits at the first colon: "10:20" on a
						// number means from 10 to 20 inclusive. A NULL value never matches a
						// range.
						if (!Handled) {
							if (val.Type == IDVariant.NULL) {
								CriMatches = false;
								break;
							}
							IDVariant dt1 = new IDVariant(Cri.substring(0, p), val.Type);
							IDVariant dt2 = new IDVariant(Cri.substring(p + 1), val.Type);
							if (dt1.Type != IDVariant.NULL && dt2.Type != IDVariant.NULL)
								CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
							else if (dt1.Type != IDVariant.NULL)
								CriMatches = val.compareTo(dt1) >= 0;
							else if (dt2.Type != IDVariant.NULL)
								CriMatches = val.compareTo(dt2) <= 0;
							break;
						}
					}
					// Date (con le sottigliezze: es. - 08/12/2011 e' uguale a
					// 08/12/2011 00:00:00 e <= 08/12/2011 23:59:59)
					// la comparazione per date brevi e' piu' 'clessidrica' di un
					// semplice == che non restituirebbe nulla
					TimePresent = Cri.indexOf(" ") >= 0 && (Cri.indexOf(":") >= 0 || Cri.indexOf(".") >= 0);
					IDVariant d0 = ParsePartialDate(w, Cri, 0);
					IDVariant d1 = ParsePartialDate(w, Cri, 1);
					// A partial period such as "03/2021" matches the whole month: on or after its
					// start and before the next month.
					if (val.Type == IDVariant.DATETIME && d0.Type != IDVariant.NULL) { // Data
																						// parziale
						CriMatches = val.compareTo(d0) >= 0 && val.compareTo(d1) < 0;
					} else if (val.Type == IDVariant.DATETIME && !TimePresent) {
						// A date without a time matches the whole day: "08/12/2011" covers
						// 00:00:00 through 23:59:59 of that day.
						IDVariant dt1 = new IDVariant(Cri, val.Type);
						IDVariant dt2 = new IDVariant(Cri + " 23:59:59", val.Type);
						CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
					} else if (UseLike && val.Type == IDVariant.STRING) {
						// Without explicit wildcards, starts-with mode adds a trailing '*' and
						// contains mode wraps the criterion in '*'. With contains mode, "ros"
						// becomes "*ros*", then "%ros%", and finally the regex "^.*ros.*$".
						if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1) { // Se
																				// non
																				// sono
																				// usati
																				// wildcard,
																				// ne
																				// viene
																				// aggiunto
																				// uno
																				// in
																				// base
																				// al
																				// valore
																				// di
																				// PanelsLikeMode
							Cri = ((LikeMode == Glb.PAN_LIKECONTAINS) ? "*" : "") + Cri + "*";
						}
						Cri = Cri.replaceAll("\\*", "%"); // La like cerca con "%",
															// ma i criteri di
															// ricerca usano "*"
															// come wildcard
															// multicarattere. I "%"
															// vanno ripristinati.
						String v = val.stringValue().toLowerCase();
						// Regex characters that are no wildcard are taken literally; one alone in
						// brackets ("[.]") is left to the range step below, which escapes it.
						StringBuffer c = new StringBuffer(Cri.toLowerCase().replaceAll("([\\\\^$.|+{}])(?!(?<=\\[.)\\])", "\\\\$1"));
						// Same translation as in the '#' branch above, without the final negation.
						c.insert(0, "^");
						while ((p = c.indexOf("[!")) != -1)
							c.replace(p, p + 2, "[^");
						while ((p = c.indexOf("#")) != -1)
							c.replace(p, p + 1, "\\d"); // Cifra
						while ((p = c.indexOf("?")) != -1)
							c.replace(p, p + 1, "."); // Singolo
						while ((p = c.indexOf("%")) != -1)
							c.replace(p, p + 1, ".*"); // Multiplo
						for (int i = 0; i < c.length() - 2; i++) {
							if (c.charAt(i) == '[' && c.charAt(i + 2) == ']') { // Range
																				// di
																				// caratteri
								c.setCharAt(i, '\\');
								c.delete(i + 2, i + 3);
							}
						}
						String s = c.toString();
						s = s.replaceAll("\\(", "\\\\(");
						s = s.replaceAll("\\)", "\\\\)");
						s = s.replaceAll("\\[", "\\\\[");
						s = s.replaceAll("\\]", "\\\\]");
						s += "$";
						// find with MULTILINE succeeds when any line of the lowercased value
						// matches the whole pattern.
						CriMatches = Pattern.compile(s, Pattern.MULTILINE).matcher(v).find();
					} else
						CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri, val.Type)) == 0; // Equality
																														// senza
																														// valore
																														// (in
																														// presenza
																														// di
																														// campi
																														// char
																														// non
																														// tutte
																														// le
																														// stringhe
																														// iniziano
																														// con
																														// '=')
				}
			} while (false);
			// The next criterion starts after this separator. Once no separator is left, the loop
			// ends after evaluating the last piece.
			p2 = p1;
			Matches |= CriMatches;
			if (p1 < 0)
				break;
		}
		return Matches;
	}

	// Soundex della stringa
	public static String SoundEx(String s) {
		// The first letter is kept, and the other consonants are coded 1 to 6. Letters without a
		// code, such as vowels, add nothing and leave LastCode unchanged. The result is padded
		// with '0' to four characters and uppercased: "Robert" gives R163 and "Lee" gives L000. A
		// null or empty input gives "0000".
		StringBuffer result = new StringBuffer();
		if (s != null && s.length() > 0) {
			s = s.toLowerCase();
			result.append(s.charAt(0));

			String LastCode = "";
			for (int i = 1; i < s.length(); i++) {
				char ch = s.charAt(i);
				String Code = "";
				if ("bfpv".indexOf(ch) > -1)
					Code = "1";
				else if ("cgjkqsxz".indexOf(ch) > -1)
					Code = "2";
				else if ("dt".indexOf(ch) > -1)
					Code = "3";
				else if (ch == 'l')
					Code = "4";
				else if ("mn".indexOf(ch) > -1)
					Code = "5";
				else if (ch == 'r')
					Code = "6";

				// The codes are string literals, which Java interns, so this reference comparison
				// acts as an equality test. A code equal to the previous non-empty one is not
				// appended again.
				if (Code != LastCode)
					result.append(Code);
				// The result stops at four characters: the first letter plus three codes.
				if (result.length() == 4)
					break;
				if (!Code.equals(""))
					LastCode = Code;
			}
		}
		while (result.length() < 4)
			result.append('0');

		return result.toString().toUpperCase();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static int DataType2IDVariantType(int DataType) {
		// Interprets the data type codes that Type2DT produces. Codes 1 and 11 are integer, 3 and
		// 4 currency, and 5, 9 and 12 string; unknown codes give NULL.
		switch (DataType) {
		case 1:
		case 11:
			return IDVariant.INTEGER;
		case 2:
			return IDVariant.FLOAT;
		case 3:
		case 4:
			return IDVariant.CURRENCY;
		case 5:
		case 9:
		case 12:
			return IDVariant.STRING;
		case 6:
		case 7:
		case 8:
			return IDVariant.DATETIME;
		case 10:
			return IDVariant.BLOB;
		}
		return IDVariant.NULL;
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ParsePartialDate(WebEntryPoint w, String s) {
		// With Add 0 the result is the start of the period.
		return ParsePartialDate(w, s, 0);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ParsePartialDate(WebEntryPoint w, String s, int Add) {
		// Each recognised form gives the first day of a period, and Add moves forward that many
		// periods. "2020" with Add 1 gives 2021-01-01; "3/2021" with Add 1 gives 2021-04-01. Text
		// that matches no form, or any exception, gives a default-constructed variant.
		try {
			IDVariant d = new IDVariant();
			Pattern p = Pattern.compile("^\\d{4}$");
			Matcher mc = p.matcher(s);
			if (mc.matches()) {
				d = IDL.ToDate(new IDVariant(s), new IDVariant(1L), new IDVariant(1L));
				if (Add != 0)
					d = IDL.DateAdd(new IDVariant("yyyy"), new IDVariant(Add), d);
				return d;
			}
			// Month and year separated by '/' or '-', with a one- or two-digit month.
			p = Pattern.compile("^(\\d{1,2})[\\/-](\\d{4})$");
			mc = p.matcher(s);
			if (mc.matches()) {
				d = IDL.ToDate(new IDVariant(mc.group(2)), new IDVariant(mc.group(1)), new IDVariant(1L));
				if (Add != 0)
					d = IDL.DateAdd(new IDVariant("m"), new IDVariant(Add), d);
				return d;
			}
			// Without w, only the numeric forms above are recognised. The words below come from
			// w's localized constants, with the Italian words for today, tomorrow and yesterday as
			// defaults, compared ignoring case.
			if (w != null) {
				if (s.compareToIgnoreCase(w.RTCObj.GetConst("982BE4E3-A288-4AD4-A4D6-426F4E62BEDB", "Oggi", false)) == 0)
					d = IDL.Today();
				else if (s.compareToIgnoreCase(w.RTCObj.GetConst("A4E7F53D-043D-435F-8089-E1C6495A13B0", "Domani",
						false)) == 0)
					d = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), IDL.Today());
				else if (s.compareToIgnoreCase(w.RTCObj.GetConst("8052BA86-1C6A-4268-BABA-28CA9E6F94E7", "Ieri",
						false)) == 0)
					d = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), IDL.Today());
				// For the day words, Add counts days: "tomorrow" with Add 1 gives the day after
				// tomorrow.
				if (d.Type != IDVariant.NULL) {
					if (Add != 0)
						d = IDL.DateAdd(new IDVariant("d"), new IDVariant(Add), d);
					return d;
				}

				// The localized month abbreviations are split on ';', and position i + 1 is the
				// month number. A bare name means that month of the current year.
				String months[] = w.RTCObj.GetConst("FC8AF728-7517-4b68-B213-80CAE61F3D90",
						"gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic", false).split(";");
				IDVariant cy = IDL.Year(IDL.Today());
				for (int i = 0; i < months.length; i++)
					if (s.compareToIgnoreCase(months[i]) == 0) {
						d = IDL.ToDate(cy, new IDVariant(i + 1), new IDVariant(1L));
						if (Add != 0)
							d = IDL.DateAdd(new IDVariant("m"), new IDVariant(Add), d);
						return d;
					}
				// A month abbreviation, one space and a four-digit year, such as "mar 2021", gives
				// March 2021.
				p = Pattern.compile("^([a-zA-Z]{3}) (\\d{4})$");
				mc = p.matcher(s);
				if (mc.matches()) {
					String mmm = mc.group(1);
					String yyyy = mc.group(2);
					for (int i = 0; i < months.length; i++) {
						if (mmm.compareToIgnoreCase(months[i]) == 0) {
							d = IDL.ToDate(new IDVariant(yyyy), new IDVariant(i + 1), new IDVariant(1L));
							if (Add != 0)
								d = IDL.DateAdd(new IDVariant("m"), new IDVariant(Add), d);
							return d;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return new IDVariant();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url) throws Exception {
		return HttpRequest(MainFrm, Url, null, null, null);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params) throws Exception {
		return HttpRequest(MainFrm, Url, Params, null, null);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params, IDVariant Username)
			throws Exception {
		// With a username but no password, an empty password is passed, so the Basic authorization
		// header is still sent.
		return HttpRequest(MainFrm, Url, Params, Username, new IDVariant(""));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params, IDVariant Username,
			IDVariant Password) throws Exception {
		// Without Params the request is a GET; with Params it defaults to POST. A non-empty
		// ID_TYPE value replaces the method.
		String ReqType = Params == null ? "GET" : "POST";
		if (Params != null) {
			String t = Params.get_Value(new IDVariant("ID_TYPE")).stringValue();
			if (t.length() > 0)
				ReqType = t;
		}

		// Keys starting with "ID_" are options and are not sent. Every other key becomes a form
		// field with a URL-encoded value, so {a: "x y", ID_TIMEOUT: 5} yields "a=x+y". The key
		// itself is not encoded. The mere presence of ID_USEDEFTLS, whatever its value, turns off
		// the TLS 1.2 context below.
		StringBuffer sData = new StringBuffer();
		boolean defaultTLS = false;
		if (Params != null) {
			IDArray keys = Params.GetKeys();
			for (int i = 0; i < keys.Size(); ++i) {
				IDVariant key = keys.get_Value(new IDVariant(i));
				String skey = key.stringValue();
				if (skey.equals("ID_USEDEFTLS"))
					defaultTLS = true;
				else if (!skey.startsWith("ID_")) {
					if (sData.length() != 0)
						sData.append("&");
					String sval = Params.get_Value(key).stringValue();
					sData.append(skey + "=" + URLEncoder.encode(sval, "UTF-8"));
				}
			}
		}

		String sUrl = Url.stringValue();
		if (!sUrl.toLowerCase().startsWith("http://") && !sUrl.toLowerCase().startsWith("https://"))
			sUrl = "http://" + sUrl;

		HttpURLConnection req;
		if (!ReqType.equals("GET")) {
			// When ID_BODY supplies the request body, the form fields move to the query string,
			// joined with '?' or '&' depending on whether the URL already has a query.
			if (Params != null && sData.length() > 0
					&& Params.get_Value(new IDVariant("ID_BODY")).stringValue().length() > 0)
				sUrl += (sUrl.indexOf('?') == -1 ? "?" : "&") + sData.toString();
			req = (HttpURLConnection) new URL(sUrl).openConnection();
			req.setDoInput(true);
			req.setDoOutput(true);
			req.setUseCaches(false);
			req.setAllowUserInteraction(false);
		} else {
			// A GET carries the form fields in the query string only.
			String url = sUrl + (sData.length() > 0 ? (sUrl.indexOf('?') == -1 ? "?" : "&") + sData.toString() : "");
			req = (HttpURLConnection) new URL(url).openConnection();
		}

		// TLS 1.2 context with the default trust store
		if (!defaultTLS && sUrl.toLowerCase().startsWith("https://")) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing with a null KeyStore makes the factory use the JVM's default trust
			// material.
			trustManagerFactory.init((KeyStore) null);

			try {
				// If the context cannot be created, the error is logged through MainFrm, which is
				// cast to IWebEntryPoint, and the request continues with the connection's default
				// socket factory.
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
				((HttpsURLConnection) req).setSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				((IWebEntryPoint) MainFrm).getDTTObj().AddMsg(2, "", 656, "IDL.HTTPRequest", e.getMessage());
			}
		}

		// Timeout in secondi
		if (Params != null) {
			// ID_TIMEOUT is in seconds and sets only the connect timeout: 5 becomes 5000 ms.
			IDVariant tout = Params.get_Value(new IDVariant("ID_TIMEOUT"));
			if (tout.Type != IDVariant.NULL)
				req.setConnectTimeout(tout.intValue() * 1000);
		}

		// Inizializza proxy
		if (Params != null && Params.get_Value(new IDVariant("ID_PROXYURL")).Type != IDVariant.NULL) {
			// The proxy is set through JVM-wide system properties named after the request
			// protocol, such as https.proxyHost. They affect other connections in the same process
			// and stay set after this call. A proxy URL without a port uses 80.
			URL proxyUrl = new URL(Params.get_Value(new IDVariant("ID_PROXYURL")).stringValue());
			String proxyUser = Params.get_Value(new IDVariant("ID_PROXYUSERNAME")).stringValue();
			String proxyPass = Params.get_Value(new IDVariant("ID_PROXYPASSWORD")).stringValue();
			Properties props = System.getProperties();
			props.put(req.getURL().getProtocol() + ".proxyHost", proxyUrl.getHost());
			props.put(req.getURL().getProtocol() + ".proxyPort",
					"" + (proxyUrl.getPort() == -1 ? 80 : proxyUrl.getPort()));

			// Proxy credentials are sent only when a proxy user name is given.
			if (proxyUser.length() > 0)
				req.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxyUser + ":" + proxyPass));
		} else if (Params != null && Params.get_Value(new IDVariant("ID_AUTOPROXY")).intValue() != 0)
			System.setProperty("java.net.useSystemProxies", "true");

		// Request method
		req.setRequestMethod(ReqType);

		// Both credentials must be non-null references. They are joined as "user:password" and
		// Base64-encoded.
		if (Username != null && Password != null) { // BASIC AUTHENTICATION
			String base64authString = Username.stringValue() + ":" + Password.stringValue();
			req.setRequestProperty("AUTHORIZATION", "Basic " + Base64.encode(base64authString));
		}

		// gzip is requested, and a gzip response is unwrapped further down.
		req.addRequestProperty("Accept-Encoding", "gzip");

		// Impostazione esplicita header http
		if (Params != null) {
			// ID_HEADERS is either one string of newline-separated lines or an IDArray of lines,
			// each "Name:Value". Each line is split at its first colon, and a line without a colon
			// is skipped. The value keeps any space that follows the colon.
			Object heads = Params.get_Object(new IDVariant("ID_HEADERS"));
			if (heads != null) {
				if (heads instanceof IDVariant) {
					String shead = ((IDVariant) heads).stringValue();
					if (shead.length() > 0) {
						String head[] = shead.split("\n");
						for (int i = 0; i < head.length; i++) {
							String h = head[i];
							int p = h.indexOf(":");
							if (p != -1)
								req.addRequestProperty(h.substring(0, p), h.substring(p + 1));
						}
					}
				} else if (heads instanceof IDArray) {
					IDArray ahead = (IDArray) heads;
					if (ahead.Size() > 0) {
						for (int i = 0; i < ahead.Size(); i++) {
							String h = ahead.get_Value(new IDVariant(i)).stringValue();
							int p = h.indexOf(":");
							if (p != -1)
								req.addRequestProperty(h.substring(0, p), h.substring(p + 1));
						}
					}
				}
			}
		}

		if (!ReqType.equals("GET")) {
			// A file upload is requested by a non-empty ID_POSTFILE. With ID_BODY or ID_MULTITYPE
			// set, the upload is multipart with a fresh GUID as boundary, using ID_MULTITYPE or
			// multipart/related. Otherwise the raw file is sent as ID_BODYTYPE, or as
			// application/octet-stream when that option is absent.
			if (Params != null && Params.get_Value(new IDVariant("ID_POSTFILE")).stringValue().length() > 0) {
				String body = Params.get_Value(new IDVariant("ID_BODY")).stringValue();
				String bodyCt = Params.get_Value(new IDVariant("ID_BODYTYPE")).stringValue();
				String file = Params.get_Value(new IDVariant("ID_POSTFILE")).stringValue();
				String multiT = Params.get_Value(new IDVariant("ID_MULTITYPE")).stringValue();
				String boundary = new GUID().toString();
				if (body.length() > 0) {
					if (multiT.length() > 0)
						req.setRequestProperty("Content-Type", multiT + "; boundary=\"" + boundary + "\"");
					else
						req.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + boundary + "\"");
				} else if (multiT.length() > 0) {
					req.setRequestProperty("Content-Type", multiT + "; boundary=\"" + boundary + "\"");
				} else if (Params.get_Value(new IDVariant("ID_BODYTYPE")).Type != IDVariant.NULL)
					req.setRequestProperty("Content-Type", bodyCt);
				else
					req.setRequestProperty("Content-Type", "application/octet-stream");
				DataOutputStream writeStream = new DataOutputStream(req.getOutputStream());
				if (body.length() > 0 || multiT.length() > 0) {
					String fn = new File(file).getName();
					// Multipart layout: an optional first part holds ID_BODY with its own content
					// type, and the file part follows under form field "file" with the file's base
					// name. writeBytes writes only the low byte of each char, so characters beyond
					// Latin-1 in the body or file name are not preserved.
					writeStream.writeBytes("--" + boundary + "\r\n");
					writeStream.writeBytes(
							"Content-Disposition: form-data; name=\"file\"; filename=\"" + fn + "\"" + "\r\n");
					if (body.length() > 0) {
						writeStream.writeBytes("Content-Type: " + bodyCt + "\r\n\r\n");
						writeStream.writeBytes(body);
						writeStream.writeBytes("\r\n--" + boundary + "\r\n");
					}
					writeStream.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");
				}
				// The file is copied in 4 KB blocks. The closing boundary is written only in the
				// multipart case.
				byte buf[] = new byte[4096];
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				int size;
				while ((size = bis.read(buf)) > -1)
					writeStream.write(buf, 0, size);
				bis.close();
				fis.close();
				if (body.length() > 0 || multiT.length() > 0)
					writeStream.writeBytes("\r\n--" + boundary + "--\r\n");
				writeStream.flush();
				writeStream.close();
			} else {
				// Without a file, ID_BODY replaces the form data as the body. Content-Type is
				// ID_BODYTYPE, or form-urlencoded when that is empty. Content-Length counts UTF-8
				// bytes, so "é" counts as 2. An empty body writes nothing.
				String bodyCt = "";
				if (Params != null) {
					String body = Params.get_Value(new IDVariant("ID_BODY")).stringValue();
					bodyCt = Params.get_Value(new IDVariant("ID_BODYTYPE")).stringValue();
					if (body.length() > 0)
						sData = new StringBuffer(body);
				}
				if (sData.length() > 0) {
					req.setRequestProperty("Content-Type",
							bodyCt.length() > 0 ? bodyCt : "application/x-www-form-urlencoded");
					req.setRequestProperty("Content-Length", "" + sData.toString().getBytes("UTF-8").length);
					OutputStreamWriter writeStream = new OutputStreamWriter(req.getOutputStream(), "UTF-8");
					writeStream.write(sData.toString());
					writeStream.flush();
					writeStream.close();
				}
			}
		}

		// Get the response
		InputStream responseStream = null;
		int status = 0;
		// Errors are thrown unless ID_NOERROR is non-zero. Without Params they are always thrown.
		boolean throwError = Params == null ? true : Params.get_Value(new IDVariant("ID_NOERROR")).intValue() == 0;

		try {
			try {
				status = req.getResponseCode();
				// Statuses from 200 to 399 read the normal stream. Any other status reads the
				// error stream, which may be null, and then throws unless errors are suppressed.
				if (status >= 200 && status < 400) {
					responseStream = req.getInputStream();
				} else {
					responseStream = req.getErrorStream();
					if (throwError)
						throw new Exception("Response code " + status);
				}
			} catch (Exception we) {
				// A connection failure is rethrown only when errors are not suppressed; otherwise
				// status stays 0 and the response stream stays null.
				if (throwError)
					throw we;
			}
		} finally {
			try {
				// Runs even when an exception is propagating, so the caller's Params receives
				// ID_RESPONSECODE (0 if none was read) and the received headers as "Name:Value"
				// lines, which replace the request's ID_HEADERS.
				if (Params != null) {
					Params.set_Value(new IDVariant("ID_RESPONSECODE"), new IDVariant(status));
					IDArray head = new IDArray();
					for (int i = 0;; i++) {
						String hk = req.getHeaderFieldKey(i);
						String hv = req.getHeaderField(i);
						// The loop stops at the first index where both key and value are null. The
						// status line, whose key is null, is skipped.
						if (hk == null && hv == null)
							break;
						if (hk != null)
							head.add_Value(new IDVariant(hk + ":" + hv));
					}
					if (head.Size() > 0)
						Params.set_Object(new IDVariant("ID_HEADERS"), head);
				}
			} catch (Exception e) {
			}
		}

		// No stream, as after a suppressed error, gives a default-constructed variant.
		if (responseStream == null)
			return new IDVariant();

		// A gzip-encoded response is unwrapped. If the wrapper cannot be built, the raw stream is
		// used.
		if (req.getContentEncoding() != null && req.getContentEncoding().equals("gzip") && req.getContentLength() != 0)
			try {
				responseStream = new GZIPInputStream(responseStream);
			} catch (Exception e) {
			}

		// A response counts as text when the content type is missing, starts with text/, or starts
		// with application/json. ID_RESPONSETYPE "TEXT" or "BLOB" overrides this, and ID_SAVETO
		// forces binary handling.
		boolean isText = req.getContentType() == null || req.getContentType().startsWith("text/")
				|| req.getContentType().startsWith("application/json");

		if (Params != null) { // Se e' specificato
			String RespType = Params.get_Value(new IDVariant("ID_RESPONSETYPE")).stringValue();
			if (RespType.equals("TEXT"))
				isText = true;
			else if (RespType.equals("BLOB"))
				isText = false;

			// Salva file con nome specificato
			if (Params.get_Value(new IDVariant("ID_SAVETO")).stringValue().length() > 0)
				isText = false;
		}

		if (isText) {
			// The charset comes from the Content-Type parameter, with utf-8 as the default:
			// "text/html; charset=ISO-8859-1" yields ISO-8859-1.
			String charset = "utf-8";
			if (req.getHeaderField("Content-Type") != null) {
				String ct[] = req.getHeaderField("Content-Type").split(";");
				for (int i = 0; i < ct.length; ++i)
					if (ct[i].trim().startsWith("charset=")) {
						charset = ct[i].split("=", 2)[1];
						break;
					}
			}
			BufferedReader readStream = new BufferedReader(new InputStreamReader(responseStream, charset));
			StringBuffer buff = new StringBuffer();
			for (;;) {
				char block[] = new char[4096];
				int nr = readStream.read(block, 0, block.length);
				if (nr == -1)
					break;
				buff.append(block, 0, nr);
			}
			readStream.close();
			responseStream.close();
			return new IDVariant(buff.toString());
		}

		// Saving to a file returns the file path instead of the content.
		if (Params != null && Params.get_Value(new IDVariant("ID_SAVETO")).stringValue().length() > 0) {
			String path = Params.get_Value(new IDVariant("ID_SAVETO")).stringValue();
			FileOutputStream out = new FileOutputStream(path);
			for (;;) {
				byte block[] = new byte[4096];
				int nr = responseStream.read(block, 0, block.length);
				if (nr == -1)
					break;
				out.write(block, 0, nr);
			}
			out.close();
			responseStream.close();
			return new IDVariant(path);
		}

		// MainFrm decides whether the bytes are returned bare or with the header below.
		boolean NativeBlob = false;
		if (MainFrm instanceof WebEntryPoint)
			NativeBlob = ((WebEntryPoint) MainFrm).ParamsObj().NativeBlob;
		if (MainFrm instanceof com.melretor.ws.WebEntryPoint)
			NativeBlob = ((com.melretor.ws.WebEntryPoint) MainFrm).UseNativeBlob;

		// The buffer starts at Content-Length, or 16 KB when that is unknown, and doubles whenever
		// a block does not fit.
		int bufflen = req.getContentLength() > 0 ? req.getContentLength() : 16384;
		byte buff[];
		int pos;
		// The wrapped form starts with a 16-byte header: the four letters BLOB, then the extension
		// in up to 12 bytes padded with zeros, and the payload from offset 16.
		if (!NativeBlob) {
			buff = new byte[bufflen + 16];
			buff[0] = 'B';
			buff[1] = 'L';
			buff[2] = 'O';
			buff[3] = 'B';
			for (int i = 4; i < 16; ++i)
				buff[i] = 0;
			String Extension = "";
			if (MainFrm != null && MainFrm instanceof WebEntryPoint)
				Extension = "." + ((WebEntryPoint) MainFrm).GetExtensionFromMime(req.getContentType());
			if (sUrl.lastIndexOf('.') != -1)
				Extension = sUrl.substring(sUrl.lastIndexOf('.') + 1);
			if (Extension.length() > 12)
				Extension = Extension.substring(0, 12);
			for (int i = 0; i < Extension.length(); ++i)
				buff[i + 4] = (byte) Extension.charAt(i);
			pos = 16;
		} else {
			buff = new byte[bufflen];
			pos = 0;
		}

		for (;;) {
			byte block[] = new byte[4096];
			int nr = responseStream.read(block, 0, block.length);
			if (nr == -1)
				break;
			if (pos + nr > buff.length) {
				byte temp[] = new byte[Math.max(buff.length * 2, pos + nr)];
				System.arraycopy(buff, 0, temp, 0, buff.length);
				buff = temp;
			}
			System.arraycopy(block, 0, buff, pos, nr);
			pos += nr;
		}
		responseStream.close();
		// The result is trimmed to the bytes actually read, header included.
		return new IDVariant(java.util.Arrays.copyOf(buff, pos));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static IDVariant ErrorNumber(String errorMessage) {
		try {
			// The text before the first '-' is parsed as an int: "1234 - message" gives 1234. A
			// '-' at position 0, a missing '-', a non-numeric prefix, or a null message gives 0.
			int index = errorMessage.indexOf('-');
			if (index > 0) {
				String subError = errorMessage.substring(0, index);
				int err = -1;
				try {
					err = Integer.parseInt(subError.trim());
				} catch (Exception e) {
					return new IDVariant(0L);
				}
				return new IDVariant(err);
			}

		} catch (Exception e) {
		}
		return new IDVariant(0L);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static void Sleep(IDVariant millisecond) throws InterruptedException {
		Sleep(millisecond.intValue());
	}

	public static void Sleep(int millisecond) throws InterruptedException {
		// The static sleep acts on the calling thread. A negative duration throws
		// IllegalArgumentException.
		Thread.currentThread().sleep(millisecond);
	}

	// ///////////////////////////////////////////////////////////////////////////
	public static boolean Like(IDVariant Str, IDVariant Criteria) {
		// Both '%' and '*' match any run of characters, and '?' matches exactly one. "a%c" becomes
		// the regex "^a(.){0,}c$". Matching is case-sensitive, and MULTILINE lets any one line of
		// the value match. Square brackets are not escaped, so "[ab]" acts as a character set.
		String iCriteria = Criteria.stringValue();
		if (iCriteria.indexOf('%') != -1)
			iCriteria = iCriteria.replace('%', '*');

		return (Pattern
				.compile(
						"^"
								+ iCriteria.replaceAll("([\\\\^$.|+(){}])", "\\\\$1").replaceAll("\\*", "(.){0,}").replaceAll("\\?",
										"(.){1}") + "$",
						Pattern.MULTILINE))
				.matcher(Str.stringValue()).find();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String Base64Encode(String str) throws UnsupportedEncodingException {
		// The string is encoded through Base64 using its UTF-8 bytes, and Base64Decode reverses
		// this with UTF-8.
		return Base64.encode(str, "UTF-8");
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String Base64Decode(String str) throws UnsupportedEncodingException {
		return Base64.decode(str, "UTF-8");
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String Base64FromFile(String filepath) throws IOException {
		File f = new File(filepath);
		FileInputStream fstream = new FileInputStream(f);
		// The buffer is sized from File.length, cast to int.
		byte[] bytes = new byte[(int) f.length()];
		fstream.read(bytes);
		fstream.close();
		return new String(Base64.encode(bytes));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static void Base64ToFile(String base64, String filepath) throws IOException {
		// Any existing file at the path is overwritten with the decoded bytes.
		FileOutputStream fstream = new FileOutputStream(filepath);
		fstream.write(Base64.decode(base64.getBytes()));
		fstream.close();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static Object ParseJSON(String json) throws ScriptException {
		// getEngineByName returns null when no engine is registered under the name "JavaScript",
		// and the eval below then throws NullPointerException.
		ScriptEngine jsonParser = new ScriptEngineManager().getEngineByName("JavaScript");
		// Adds toJava conversions inside the engine: objects become HashMaps of their own
		// properties, arrays become Object arrays, strings become Java Strings, booleans become
		// Boolean, and numbers become BigDecimal through their text. {"a":[1,"x"]} becomes a map
		// whose "a" entry is {BigDecimal 1, "x"}, and JSON null becomes null.
		jsonParser.eval("toJava = function(o) {                                  "
				+ "                     return o == null ? null : o.toJava();         "
				+ "                  };                                               "
				+ "Object.prototype.toJava = function() {                             "
				+ "                             var m = new java.util.HashMap();      "
				+ "                             for (var key in this)                 "
				+ "                                if (this.hasOwnProperty(key))      "
				+ "                                   m.put(key, toJava(this[key]));  "
				+ "                             return m;                             "
				+ "                          };                                       "
				+ "Array.prototype.toJava = function() {                              "
				+ "                                var l = this.length;              "
				+ "                                var a = java.lang.reflect.Array.newInstance(java.lang.Class.forName('java.lang.Object'), l);      "
				+ "                                for (var i = 0;i < l;i++)         "
				+ "                                    a[i] = toJava(this[i]);       "
				+ "                                return a;                         "
				+ "                         };                                       "
				+ "String.prototype.toJava = function() {                              "
				+ "                               return new java.lang.String(this); "
				+ "                              };                                  "
				+ "Boolean.prototype.toJava = function() {                              "
				+ "                               return java.lang.Boolean.valueOf(this.toString()); "
				+ "                              };                                  "
				+ "Number.prototype.toJava = function() {                              "
				+ "                               return new java.math.BigDecimal(this.toString()); "
				+ "                              };                                  ");
		// The JSON text is handed over as a variable rather than spliced into the script, so its
		// content is parsed by JSON.parse only.
		jsonParser.put("jsonText", json);
		// The converted value travels back inside an AtomicReference, and get returns what toJava
		// produced.
		@SuppressWarnings("unchecked")
		AtomicReference<Object> ret = (AtomicReference<Object>) jsonParser
				.eval("new java.util.concurrent.atomic.AtomicReference(toJava(JSON.parse(jsonText)))");
		return ret.get();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static Object JSON_Parse(String json) throws ScriptException {
		// The parsed maps and arrays are passed to IDMap.Wrap.
		return IDMap.Wrap(ParseJSON(json));
	}

	// ///////////////////////////////////////////////////////////////////////////

	public static String JSON_Stringify(Object obj) {
		// Only IDMap, IDArray and IDVariant are serialized. Any other object, null included,
		// yields an empty string.
		StringBuilder sb = new StringBuilder();
		if (obj instanceof IDMap)
			((IDMap) obj).ToJSON(sb);
		else if (obj instanceof IDArray)
			((IDArray) obj).ToJSON(sb);
		else if (obj instanceof IDVariant)
			((IDVariant) obj).ToJSON(sb);
		return sb.toString();
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Loads the Chilkat native library that sits next to its jar
	public static void loadChilkat() {
		// The library file is found through the code source of the jar holding
		// com.chilkatsoft.CkZip: ".jar" in its location is replaced by "64.so" or ".so" on Linux,
		// and by "64.dll" or ".dll" elsewhere. "file:/opt/lib/x.jar" becomes "/opt/lib/x64.so" on
		// 64-bit Linux. On Linux, substring(5) drops "file:" and keeps the leading slash;
		// elsewhere, substring(6) also drops it.
		String libPath = null;
		try {
			Class cls = Thread.currentThread().getContextClassLoader().loadClass("com.chilkatsoft.CkZip");
			ProtectionDomain pDomain = cls.getProtectionDomain();
			CodeSource cSource = pDomain.getCodeSource();
			URL loc = cSource.getLocation(); // file:/C:/projects/MyProject.jar
			String OS = (System.getProperty("os.name")).toLowerCase();
			boolean is64bit = (System.getProperty("sun.arch.data.model").equals("64"));
			if (OS.indexOf("linux") != -1)
				libPath = loc.toString().substring(5).replaceAll(".jar", is64bit ? "64.so" : ".so");
			else
				libPath = loc.toString().substring(6).replaceAll(".jar", is64bit ? "64.dll" : ".dll");
			// The path is decoded with Glb.URLDecode before loading.
			libPath = Glb.URLDecode(libPath);
			System.out.println("Loading external library: " + libPath);
			System.load(libPath);

			// After a successful load of the original file, every numbered copy is deleted.
			cleanDummyLibs(libPath, libPath);
		} catch (UnsatisfiedLinkError e) {
			// The library could not be loaded (e.g. already loaded by another
			// class loader): copy it under the first free numbered name and
			// load the copy instead.
			boolean fixed = false;
			// The first free numbered name before the extension is used, so x64.so becomes
			// x64-1.so, then x64-2.so. Only that one copy is tried: the break follows whether or
			// not the load succeeds, and nothing is tried when copies 1 to 9 all exist.
			for (int i = 1; i < 10 && libPath.lastIndexOf(".") != -1; ++i) { // no dot (a classes folder): no copy to try
				String fn = libPath.substring(0, libPath.lastIndexOf(".")) + "-" + i
						+ libPath.substring(libPath.lastIndexOf("."));
				if (!new File(fn).exists()) {
					try {
						InputStream Src = new FileInputStream(new File(libPath));
						OutputStream Dst = new FileOutputStream(new File(fn));
						byte[] buf = new byte[1024];
						int len;
						while ((len = Src.read(buf)) > 0)
							Dst.write(buf, 0, len);
						Src.close();
						Dst.close();

						System.out.println("Loading external library(2): " + fn);
						System.load(fn);
						fixed = true;
						cleanDummyLibs(libPath, fn);
					} catch (Exception e2) {
					} catch (UnsatisfiedLinkError e3) {
					}
					break;
				}
			}
			// When no copy loaded, the original link error is reported on standard error and the
			// method returns normally.
			if (!fixed)
				System.err.println("Can't load Chilkat library. Try to restart Tomcat server" + "\n" + e);
			return;
		} catch (Exception e) {
			// Conferma l'errore avvenuto nel caricare la libreria esterna
			e.printStackTrace(System.err);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Deletes the numbered copies of the library, except the one in use
	static void cleanDummyLibs(String libPath, String myLib) {
		// Removes copies numbered 1 to 9, except myLib. When myLib is the original path, all nine
		// are removed. File.delete returns false rather than throwing when a file cannot be
		// deleted, so such a copy stays without any report.
		for (int i = 1; i < 10; ++i) {
			String s = libPath.substring(0, libPath.lastIndexOf(".")) + "-" + i
					+ libPath.substring(libPath.lastIndexOf("."));
			if (!s.equals(myLib)) {
				File fntmp = new File(s);
				if (fntmp.exists()) {
					try {
						fntmp.delete();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// The buffer size is taken from available() on the freshly opened stream, and the content is
	// read with one read call.
	public static byte[] readAllFile(String filePath) throws Exception {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte[] data;
		try {
			fis = new FileInputStream(filePath);
			bis = new BufferedInputStream(fis);
			data = new byte[bis.available()];
			bis.read(data, 0, data.length);
		} finally {
			if (fis != null)
				fis.close();
			if (bis != null)
				bis.close();
		}
		return data;
	}

	public static String readAllFileText(String filePath) throws Exception {
		// Defaults to UTF-8 decoding.
		return readAllFileText(filePath, "UTF-8");
	}

	public static String readAllFileText(String filePath, String encoding) throws Exception {
		return new String(readAllFile(filePath), encoding);
	}

	public static void LikeEscape(int DBType, IDVariant pattern, IDVariant escape) {
		// The escaping is written back into the pattern variant, and escape is set only when
		// something was escaped. Non-string patterns are left untouched.
		if (pattern.Type != IDVariant.STRING)
			return;
		if (Glb.ClassDB(DBType) == 65) {
			// For this database class, special characters go into brackets: "50%_off" becomes
			// "50[%][_]off". The '[' is replaced first, so the brackets added for '%' and '_' are
			// not bracketed again. The escape clause is not set.
			pattern.Value = ((String) pattern.Value).replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
			return;
		}
		// The backslash comes first in the list, so the backslashes added later for '%' and '_'
		// are not escaped a second time. For two database classes, '[' is escaped as well.
		IDArray list = new IDArray();
		list.add_Value(new IDVariant("\\"));
		list.add_Value(new IDVariant("%"));
		list.add_Value(new IDVariant("_"));
		// Per questi database anche '[' e' un carattere speciale

		if (Glb.ClassDB(DBType) == 12288 || Glb.ClassDB(DBType) == 408)
			list.add_Value(new IDVariant("["));
		for (int i = 0; i < list.Size(); i++) {

			String c = list.get_Value(new IDVariant(i)).stringValue();
			if (pattern.stringValue().contains(c)) {
				// Every occurrence gets a backslash in front, so "50%_" becomes "50\%\_", and
				// escape receives the clause " escape '\'".
				pattern.Value = pattern.stringValue().replace(c, "\\" + c);
				escape.Type = IDVariant.STRING;
				escape.Value = " escape '\\'";
			}
		}
	}
}
