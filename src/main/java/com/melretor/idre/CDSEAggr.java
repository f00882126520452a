package com.melretor.idre;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;

//
// The class Aggr is used to accumulate and compute aggregate functions.
// Call Update(Value) to add a new Value to the Object, and GetAggrFunct() to extract the
// aggregate function value from the current Aggr object.

public final class CDSEAggr implements Serializable
{
	/**
	 * Count of non-null values; this is the divisor for averages and deviation.
	 */
	int CountNN;
	IDVariant Sum = new IDVariant();
	double Sum2;
	IDVariant Min = new IDVariant();
	IDVariant Max = new IDVariant();
	IDVariant DistinctSum = new IDVariant();
	boolean UpdateDistinctSum = true;
	
    CDSEAggr()
    {
    	CountNN = 0;
    	Sum2 = 0.0;
    }

    void Update(IDVariant Value)
    {
        // Null values are ignored entirely, so they count towards no aggregate.
        if (Value.Type == 0 /* NULL */)
        	return;

        CountNN++;
        // Keeps the reference to the passed value, not a copy.
        if (Max.Type == 0 || Compare(Value,Max) > 0)
        	Max = Value;
        if (Min.Type == 0 || Compare(Value,Min) < 0)
        	Min = Value;
        // Only numeric types add to the sums; non-numeric values still count and take part in min
        // and max.
        if (IsNumber(Value))
        {
            Sum.set(IDL.Add(Sum, Value));
            double d = Value.dblValue();
            Sum2 += d*d;
            if (UpdateDistinctSum)
            {
            	// The distinct sum takes only the first numeric value seen by this object; merged
            	// objects add their own distinct sums.
            	UpdateDistinctSum = false;	// only write into the distinct sum once
            	DistinctSum.set(IDL.Add(DistinctSum, Value));
            }
        }
    }

    // Add another aggregate object to this Aggr object
    void Update(CDSEAggr Src)
    {
        CountNN += Src.CountNN;
        // Compare is called on Src.Max even when Src holds no values, so it must accept a
        // null-typed variant.
        if (Max.Type == 0 || Compare(Src.Max,Max) > 0)
        	Max = Src.Max;		// diretta
        if (Min.Type == 0 || Compare(Src.Min,Min) < 0) 
        	Min = Src.Min;		// diretta
        Sum.set(IDL.Add(Sum, Src.Sum));
        DistinctSum.set(IDL.Add(DistinctSum, Src.DistinctSum));
        Sum2 += Src.Sum2;
    }
    
    int Compare(IDVariant v1, IDVariant v2)
    {
    	return v1.compareTo(v2);
    }

    // returns true if the value holds an item which current type is suitable for number manipulation
    boolean IsNumber(IDVariant v)
    {
        switch (v.Type)
        {
        case 1:	// DBL
        case 2:	// LNG
        case 4:	// PER
            return true;
        }
        return false;
    }

	//
	// This method extracts from this Aggr object the Value of an aggregate function.
	// FuctType 1=FCT_SUM 2=FCT_AVG 3=FCT_AVG2 4=FCT_STDEV 5=FCT_CNT 6=FCT_MIN 7=FCT_MAX 8=FCT_DST_SUM
	//
    void GetAggrFunct(int FunctType, IDVariant RetVal)
    {
        switch (FunctType)
        {
        case 1:	// FCT_SUM
        	RetVal.set(Sum);
        	break;

        case 2: // FCT_AVG
        	if (CountNN == 0)
        		return;
            // With no values RetVal is left unchanged.
            RetVal.set(IDL.Div(Sum, new IDVariant(CountNN)));
            break;

        case 3:	// FCT_AVG2
        	// Returns the square of the standard deviation, that is the sample variance.
        	GetAggrFunct(4, RetVal);
            RetVal.set(IDL.Mul(RetVal, RetVal));
            break;

        case 4:	// FCT_STDEV
        	{
	            double sum = Sum.dblValue();
	            double Average = (double) (sum / CountNN);
	            // Sample standard deviation from running sums: sqrt((sum of squares - n*mean*mean)
	            // / (n - 1)); e.g. values 1,2,3 give sqrt((14 - 12)/2) = 1. With one value this
	            // divides by zero and yields NaN.
	            double sigma = Math.sqrt((double) (Sum2 + CountNN*Average*Average - 2*Average*sum) / (double)(CountNN - 1));
	            RetVal.set(new IDVariant(sigma));
        	}
            break;

        case 5:	// FCT_CNT
            RetVal.set(new IDVariant(CountNN));
            break;

        case 6:	// FCT_MIN
        	RetVal.set(Min);
        	break;

        case 7:	// FCT_MAX
            RetVal.set(Max);
            break;

        case 8:	// FCT_DST_SUM
        	RetVal.set(DistinctSum);
        	break;
        }
    }

}
