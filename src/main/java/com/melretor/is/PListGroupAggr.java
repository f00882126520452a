package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;

public class PListGroupAggr implements Serializable {
	
	/** ************* List of allowed aggregations */ 
	
	/// No aggregation: aggregation data will not be collected for this column
	public static final int AGGR_NONE = 0;

	/// Sums the column
	public static final int AGGR_SUM = 1;

	/// Shows minimum value of the column
	public static final int AGGR_MIN = 2;

	/// Shows maximum value of the column
	public static final int AGGR_MAX = 3;

	/// Shows the number of non-null values in the column for the group
	public static final int AGGR_COUNT = 4;

	/// Shows the average value of the column
	public static final int AGGR_MEDIA = 5;

	/// Shows minimum and maximum value of the column
	public static final int AGGR_MINMAX = 6;

	/// Shows average value plus standard deviation of the column
	public static final int AGGR_SCARTO = 7;
	
	// ****************************************************
	// ************** PRIVATE/PROTECTED PROPERTIES ********
	// ****************************************************

	
	/// Number of non-null values found in the group
	protected int CountNN = 0;

	/// Sum of all values in the group (for SUM aggregation)
	protected IDVariant Sum = new IDVariant(0L);

	/// Min value found in the group (for MIN aggregation)
	protected IDVariant Min = new IDVariant();

	/// Max value found in the group (for MAX aggregation)
	protected IDVariant Max = new IDVariant();

	/// Sum of the squares of the values in the group (for SCARTO aggregation)
	protected IDVariant Sum2 = new IDVariant(0L);
	
	/// Code of field this aggregation is calculated on
	protected String FieldCode;

	/// Index of field this aggregation is calculated on
	protected int FieldIdx;

	/// Type of aggregation to be calculated (one of the AGGR_ constants)
	protected int Aggr = 0;

	/// Optional label (placed before aggregation value in the viewer) 
	protected IDVariant Label = null;
	
	private IDPanel ParentPanel = null;
	
	public PListGroupAggr(String fldcd, int fldidx, int aggr, IDVariant label,IDPanel parpan) {
		FieldCode = fldcd;
		FieldIdx = fldidx;
		Aggr = aggr;
		Label = label;
		ParentPanel = parpan;
	}

	/**
	 * AGGR_NONE fields write no "agr" node at all.
	 */
	public void RD3RenderDifference(XMLNode parNode){
		if (Aggr==AGGR_NONE)
			return;
		XMLNode myNode = parNode.AddNewElement("agr");
		IDVariant aggr = new IDVariant();
		switch(Aggr) {
		case AGGR_SUM:
			aggr = FormatAggr(Sum);
			break;
		case AGGR_MIN:
			aggr = FormatAggr(Min);
			break;
		case AGGR_MAX:
			aggr = FormatAggr(Max);
			break;
		case AGGR_COUNT:
			aggr = new IDVariant(CountNN);
			break;
		case AGGR_MEDIA:
			// The average is only computed when the sum is numeric, and otherwise "-" is shown.
			if (Sum.Type == 1 || Sum.Type == 4 || Sum.Type == 2)
				aggr = FormatAggr(new IDVariant(IDL.Div(Sum,new IDVariant(CountNN))));
			else
				aggr = new IDVariant("-");
			break;
		case AGGR_MINMAX:
			aggr = new IDVariant(FormatAggr(Min).stringValue()+"-"+FormatAggr(Max).stringValue());
			break;
		case AGGR_SCARTO:
			if (Sum.Type == 1 || Sum.Type == 4 || Sum.Type == 2){
				// Uses sqrt(n*Σx² - (Σx)²)/n; for values 2 and 4 this is sqrt(2*20 - 36)/2 = 1,
				// shown as mean 3 "+-" 2.0, which is twice the standard deviation.
				double stdev=Math.sqrt(CountNN*Sum2.dblValue()-Sum.dblValue()*Sum.dblValue())/CountNN;
				aggr = new IDVariant(FormatAggr(IDL.Div(Sum,new IDVariant(CountNN))).stringValue() + "+-" + (2.00*stdev));
			}else
				aggr = new IDVariant("-");
			break;
		
		} 
		// A default label is filled in only when none was given, and it is then kept for later
		// renders.
		if(IDL.IsNull(Label)){
			switch (Aggr) {
			case AGGR_NONE:
				break;
			case AGGR_SUM:
				Label=new IDVariant("Sum: ");
				break;
			case AGGR_MIN:
				Label=new IDVariant("Min: ");
				break;
			case AGGR_MAX:
				Label=new IDVariant("Max: ");
				break;
			case AGGR_MEDIA:
				Label=new IDVariant("Med: ");
				break;
			case AGGR_COUNT:
				Label=new IDVariant("Num: ");
				break;
			case AGGR_MINMAX:
				Label=new IDVariant("Min-Max: ");
				break;
			case AGGR_SCARTO:
				Label=new IDVariant("Med+-2Stdev: ");
				break;
			}
		}
		
		String shw=Label.stringValue()+aggr.stringValue();
		myNode.SetAttribute("shw", shw);
		myNode.SetAttribute("fid", Integer.toString(FieldIdx));
	}
	

	/**
	 * Returns a properly formatted value
	 * @param aggr value to be formatted
	 * @return the formatted value
	 */
	public IDVariant FormatAggr(IDVariant aggr){
		// These value types are returned as they are, without applying any mask.
		if (aggr.Type == 6 || aggr.Type==3 || aggr.Type==86400000L || aggr.Type==0 || aggr.Type==5 || aggr.Type==25569L)
			// These types are returned unformatted
			return aggr;
		PField fld = ParentPanel.Fields[FieldIdx];
		int vsi = fld.VisualStyle;
		String msk = ParentPanel.VS.Mask(vsi);
		boolean VSMask = true;
		if (!fld.Mask.equals("")) {
			msk = fld.Mask;
			VSMask = false;
		}
		// Editor type 1 also skips masking.
		if (msk.equals("=") || fld.EditorType == 1 )
			// No mask
			return aggr;
		
		IDVariant vText = new IDVariant();
		IDVariant vMask = new IDVariant();
		IDVariant vMaskType = new IDVariant();
		fld.GetClientMask(vText, vMask, aggr, msk, aggr.stringValue(), vMaskType, false, VSMask);
		return vText;
	}

}
