/*
 * Wraps a pluggable chart library object behind a form frame, with getters and setters that
 * forward to libraryObj and fall back to neutral values when it is null. Setters compare the old
 * and new value and, only on a change, call set_RD(true) and flag numbered RD3 properties through
 * RD3Change. RD3RenderDifferences later writes just those properties as XML attributes.
 * UpdateGraph draws the chart into a temporary file, reading either the ADynQuery result set or an
 * in-memory table chosen by IMDBDataSource, and turns failures into error text for the client.
 * setLibrary swaps the library object and copies settings across with copyFrom, while click
 * handlers decode a point id and pass it to the parent form's events.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLNode;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.Serializable;

/**
 *@ingroup IDES
 * Graph object
 *
 */
public final class AGraph extends WebFrame implements Serializable {
	// Supported libraries
	public static final int JFREECHART = 1;
	public static final int FUSIONCHART = 2;
	/**
	 * Neither OPENSOURCECHART nor EXTLIBRARY has a branch in setLibrary(int), so passing either
	 * there is logged as unsupported; EXTLIBRARY is set only by setLibrary(String).
	 */
	public static final int OPENSOURCECHART = 3; 
	public static final int EXTLIBRARY = 4; // external Java library
	public static final int JQPLOT = 5;
	public static final int CHARTJS = 6;
	public static final int GOOGLECHART = 7;

	// Chart types
	public static final int BARCHART = 1;
	/**
	 * Chart type codes are handed to the library through setChartType and read back by ChartType,
	 * which gives -1 while libraryObj is null.
	 */
	public static final int BAR3DCHART = 2;
	public static final int LINECHART = 3;
	public static final int AREACHART = 4;
	public static final int PIECHART = 5;
	public static final int PIE3DCHART = 6;
	public static final int RINGCHART = 7;
	public static final int TIMELINECHART = 8;
	public static final int TIMEBARCHART = 9;
	public static final int XYLINECHART = 10;
	public static final int SCATTERCHART = 11;
	public static final int SPIDERWEBCHART = 12;
	public static final int RADARCHART = 13;
	public static final int POLARAREACHART = 14;
	public static final int BUBBLECHART = 15;
	public static final int CALENDARCHART = 16;
	public static final int CANDLESTICKCHART = 17;
	public static final int COMBOCHART = 18;
	public static final int STEPPEDAREACHART = 19;
	public static final int TABLECHART = 20;
	public static final int TREEMAPCHART = 21;
	public static final int GAUGE = 22;
	public static final int GEOCHART = 23;
	public static final int HISTOGRAM = 24;
	public static final int ORGCHART = 25;

	// Flags
	public static final int FL_GRH_TOOLTIP = 0x100000;
	/**
	 * set_Flags tests FL_GRH_SHOWXAXIS through FL_GRH_ACTIVE; FL_GRH_TOOLTIP is not read there.
	 * Each mask is one bit below the sign bit, so the > 0 test in set_Flags is exact.
	 */
	public static final int FL_GRH_SHOWXAXIS = 0x200000;
	public static final int FL_GRH_SHOWYAXIS = 0x400000;
	public static final int FL_GRH_SHOWGRIDX = 0x800000;
	public static final int FL_GRH_SHOWGRIDY = 0x1000000;
	public static final int FL_GRH_ACTIVE =  0x2000000; 

	// Orientation
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	// Legend position
	public static final int NONE = 1;
	/**
	 * NONE makes set_Legenda hide the legend and makes set_LegendPosition store it as invisible;
	 * any other value is passed on as the position.
	 */
	public static final int LEFT = 2;
	public static final int TOP = 3;
	public static final int RIGTH = 4;
	public static final int BOTTOM = 5;
	public static final int CENTER = 6;

	// Error code
	public static final int OK = 40;
	/**
	 * Of these codes the methods here only return OK; LIBRARYERROR doubles as the starting value
	 * of libraryUsed until setLibrary succeeds.
	 */
	public static final int DATAERROR = 41;
	public static final int CHARTTYPEERROR = 42;
	public static final int GENERICERROR = 43;
	public static final int LIBRARYERROR = 44;
	public static final int FORMATNOTSUPPORTEDERROR = 45;

	// Time period
	public static final int YEAR = 0;
	public static final int MONTH = 1;
	public static final int DAY = 2;
	public static final int HOUR = 3;
	public static final int MINUTE = 4;
	public static final int WEEK = 5;
	
	// Format
	public static final int JPG = 0;
	/**
	 * outputFormat starts as PNG and reaches the library both through setOutputFormat and as the
	 * drawGraph argument.
	 */
	public static final int PNG = 1;

	// LIBRARY USED
	private int libraryUsed = LIBRARYERROR;

	// Query Object to be graphed
	public ADynQuery QueryObj = null;

	// IADS Query Object to be graphed
	public int IMDBDataSource = -1;
	
	// Graph code
	public String GraphCode="";

	// Object to be graphed
	public IAGraphLibrary libraryObj = null;

	// Graph output format.
	private int outputFormat=PNG;

	// String for Hyperlinks
	private String prefix = "";

	// Graph error text
	private String GraErrTxt = null; 
	
	
	// RD3 specific variables
	private boolean RD3Changed = false;
	/**
	 * Bit i marks RD3 property i as pending: 0 lib, 1 fil, 2 cod, 3 map, 4 swf, 5 ghe, 6 gwi, 7
	 * ena, 8 ger, 9 ged, matching the cases of SetRD3Property. RD3Change sets a bit together with
	 * RD3Changed, and RD3RenderDifferences clears both after writing.
	 */
	private BitArray RD3PropChg = new BitArray(10); // detect changes in 10 rd3 prop

	/**
	 * Sent as the clk attribute only on a full-tree render, and only when it differs from 7.
	 */
	public int ClickEventDef = 7; // 7 is the default value for the click event handling
	/**
	 * Sent as the sha attribute on full-tree renders whenever it is non-null.
	 */
	public String ShowAnimationDef = null; // null is the default for the Show Animation

	
	/**
	 * The query is bound to this frame before the default library is chosen; setLibrary reads
	 * Parent.MainFrm, so Parent must already be non-null when the constructor reaches that call.
	 */
	public AGraph(WebForm parent) {
		super(parent);
		
		// Create a dynamic query to this form
		QueryObj = new ADynQuery(this);
			
		// Set default library
		this.setLibrary(CHARTJS);
	}
	
	/**
	 * Only Parent is replaced; the query, library object and RD3 state built by the constructor
	 * are kept.
	 */
	public void Init(WebForm parent) {
		Parent = parent;
	}


	// METHODS
	public String GetCaption() {
		// FrIndex is used only when it points at an existing entry of Parent.Frames; otherwise,
		// including -1, the frame Code serves as caption.
		if (FrIndex != -1 && FrIndex < Parent.Frames.length)
			return Parent.Frames[FrIndex].Caption;
		return Code;
	}
	
	public String Description() {
		// Reads the subtitle; like most getters here it returns a neutral value ("", false, 0 or
		// -1) when libraryObj is null.
		return (libraryObj != null) ? libraryObj.getSubtitle() : "";
	}
	public void set_TitleDescription(String nome, String descrizione) {
		if (libraryObj != null) {
			String oldTitle = libraryObj.getTitle();
			String oldDesc = libraryObj.getSubtitle();
			// Setters share one pattern: compare with the library's current value and, only on a
			// difference, request a redraw and flag bits 1 to 3 (file, code, map), since a redraw
			// yields a new image file and image map. The new value is stored even when it is
			// unchanged.
			if (!oldTitle.equals(nome) || !oldDesc.equals(descrizione))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setTitleandSubtitle(nome, descrizione);
		}
	}
	

	public String Title() {
		return (libraryObj != null) ? libraryObj.getTitle() : "";
	}
	public void set_Title(String titolo) {
		if (libraryObj != null) {
			String oldTitle = libraryObj.getTitle();
			if (!oldTitle.equals(titolo))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setTitle(titolo);
		}
	}
	

	public int ChartType() {
		return (libraryObj != null) ? libraryObj.getChartType() : -1;
	}
	public void set_ChartType(int tipo) {
		set_ChartType(tipo, false);
	}
	public void set_ChartType(int tipo, boolean skipChange) {
		if (libraryObj != null) {
			int oldType = libraryObj.getChartType();
			if (oldType != tipo) {
				libraryObj.setChartType(tipo);
				// With skipChange the new type is stored but no redraw is requested and no bit is
				// flagged; otherwise a type change also flags bit 4, the FusionChart swf
				// attribute.
				if (skipChange)
					return;
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
				RD3Change(4);
			}
		}
	}

	public boolean AxisXVisible() {
		return (libraryObj != null) ? libraryObj.getXAxisVisible() : false;
	}
	public void set_AxisXVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getXAxisVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setXAxisVisible(visibile);
		}
	}

	public String LabelAxisX() {
		return (libraryObj != null) ? libraryObj.getLabelXAxis() : "";
	}
	public void set_LabelAxisX(String label) {
		if (libraryObj != null) {
			String oldLabel = libraryObj.getLabelXAxis();
			if (!oldLabel.equals(label))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setLabelXAxis(label);
		}
	}

	public boolean GridXVisible() {
		return (libraryObj != null) ? libraryObj.getXGridVisible() : false;
	}
	public void set_GridXVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getXGridVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setXGridVisible(visibile);
		}
	}

	public int VisualStyleAxisX() {
		return (libraryObj != null) ? libraryObj.getVisualStyleXAxis() : -1;
	}
	public void set_VisualStyleAxisX(int visualStyle) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getVisualStyleXAxis();
			if (oldVS != visualStyle)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setVisualStyleXAxis(visualStyle);
		}
	}

	public boolean AxisYVisible() {
		return (libraryObj != null) ? libraryObj.getYAxisVisible() : false;
	}
	public void set_AxisYVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getYAxisVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setYAxisVisible(visibile);
		}
	}

	public String LabelAxisY() {
		return (libraryObj != null) ? libraryObj.getLabelYAxis() : "";
	}
	public void set_LabelAxisY(String label) {
		if (libraryObj != null) {
			String oldLabel = libraryObj.getLabelYAxis();
			if (!oldLabel.equals(label))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setLabelYAxis(label);
		}
	}

	public boolean GridYVisible() {
		return (libraryObj != null) ? libraryObj.getYGridVisible() : false;
	}
	public void set_GridYVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getYGridVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setYGridVisible(visibile);
		}
	}

	public int VisualStyleAxisY() {
		return (libraryObj != null) ? libraryObj.getVisualStyleYAxis() : -1;
	}
	public void set_VisualStyleAxisY(int visualStyle) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getVisualStyleYAxis();
			if (oldVS != visualStyle)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setVisualStyleYAxis(visualStyle);
		}
	}

	public String LabelDualAxisY() {
		return (libraryObj != null) ? libraryObj.getDualLabelYAxis() : "";
	}
	public void set_LabelDualAxisY(String label) {
		if (libraryObj != null) {
			String oldLabel = libraryObj.getDualLabelYAxis();
			if (!oldLabel.equals(label))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setDualLabelYAxis(label);
		}
	}

	public boolean DualAxisYVisible() {
		return (libraryObj != null) ? libraryObj.getDualYAxisVisible() : false;
	}
	public void set_DualAxisYVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getDualYAxisVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setDualYAxisVisible(visibile);
		}
	}

	public int VisualStyleDualAxisY() {
		return (libraryObj != null) ? libraryObj.getVisualStyleDualYAxis() : -1;
	}
	public void set_VisualStyleDualAxisY(int visualStyle) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getVisualStyleDualYAxis();
			if (oldVS != visualStyle)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setVisualStyleDualYAxis(visualStyle);
		}
	}

	public int VisualStyleChart() {
		return (libraryObj != null) ? libraryObj.getVisualStyleChart() : -1;
	}
	public void set_VisualStyleChart(int visualStyle) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getVisualStyleChart();
			// One style is applied to the chart, both axes and the pie at once, but only a change
			// in the chart style itself raises the flags.
			if (oldVS != visualStyle)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setVisualStyleChart(visualStyle);
			libraryObj.setVisualStyleXAxis(visualStyle);
			libraryObj.setVisualStyleYAxis(visualStyle);
			libraryObj.setVisualStylePieGraph(visualStyle);
		}
	}

	public boolean BorderVisible() {
		return (libraryObj != null) ? libraryObj.getBorderVisible() : false;
	}
	public void set_BorderVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getBorderVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setBorderVisible(visibile);
		}
	}

	public double Alpha() {
		return (libraryObj != null) ? libraryObj.getAlpha() : 0;
	}
	public void set_Alpha(double alpha) {
		if (libraryObj != null) {
			double oldAlpha = libraryObj.getAlpha();
			if (oldAlpha != alpha)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setAlpha(alpha);
		}
	}

	public int Orientation() {
		return (libraryObj != null) ? libraryObj.getOrientation() : -1;
	}
	public void set_Orientation(int orientation) {
		if (libraryObj != null) {
			int oldOr = libraryObj.getOrientation();
			if (oldOr != orientation)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setOrientation(orientation);
		}
	}

	public int VisualStylePieGraph() {
		return (libraryObj != null) ? libraryObj.getVisualStylePieGraph() : -1;
	}
	public void set_VisualStylePieGraph(int style) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getVisualStylePieGraph();
			if (oldVS != style)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setVisualStylePieGraph(style);
		}
	}

	public boolean PiePercentVisible() {
		return (libraryObj != null) ? libraryObj.getPercentVisible() : false;
	}
	public void set_PiePercentVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getPercentVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setPercentVisible(visibile);
		}
	}

	public IDArray SerieColors(int serieNum) {
		return (libraryObj != null) ? libraryObj.getSerieColors(serieNum) : null;
	}
	public void set_SerieColors(int serieNum, IDArray serieColors) {
		if (libraryObj != null) {
			IDArray oldColors = libraryObj.getSerieColors(serieNum);
			// Only a missing previous array or a different number of colors counts as a change; an
			// equal-size array with other colors is still stored but requests no redraw.
			if (oldColors == null || oldColors.Size()!= serieColors.Size())  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setSerieColors(serieNum, serieColors);
		}
	}

	public double RingHole() {
		return (libraryObj != null) ? libraryObj.getRingHole() : -1;
	}
	public void set_RingHole(double holePerc) {
		if (libraryObj != null) {
			double oldHolePerc = libraryObj.getRingHole();
			if (oldHolePerc != holePerc)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setRingHole(holePerc);
		}
	}

	public boolean AutoRangeX() {
		return (libraryObj != null) ? libraryObj.AutoRangeX() : false;
	}
	public void activateAutoRangeX() {
		if (libraryObj != null) {
			// Flags are raised only when auto range was off, so a repeated call changes nothing on
			// the RD3 side.
			if (!libraryObj.AutoRangeX())  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.activateAutoRangeX();
		}
	}
	
	public boolean AutoRangeY() {
		return (libraryObj != null) ? libraryObj.AutoRangeY() : false;
	}
	public void activateAutoRangeY() {
		if (libraryObj != null) {
			if (!libraryObj.AutoRangeY())  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.activateAutoRangeY();
		}
	}
	
	public boolean AutoRangeDualY() {
		return (libraryObj != null) ? libraryObj.AutoRangeDualY() : false;
	}
	public void activateAutoRangeDualY() {
		if (libraryObj != null) {
			if (!libraryObj.AutoRangeDualY())  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.activateAutoRangeDualY();
		}
	}
	
	public double minValueX() {
		return (libraryObj != null) ? libraryObj.minValueX() : -1;
	}
	public double maxValueX() {
		return (libraryObj != null) ? libraryObj.maxValueX() : -1;
	}
	public void set_RangeX(double minValue, double maxValue) {
		if (libraryObj != null) {
			double oldMin = libraryObj.minValueX();
			double oldMax = libraryObj.maxValueX();
			// A change in either bound counts: going from 0 to 100 to a range of 0 to 50 flags
			// because the maximum differs.
			if (oldMin != minValue || oldMax != maxValue)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setRangeX(minValue, maxValue);
		}
	}
	
	public double minValueY() {
		return (libraryObj != null) ? libraryObj.minValueY() : -1;
	}
	public double maxValueY() {
		return (libraryObj != null) ? libraryObj.maxValueY() : -1;
	}
	public void set_RangeY(double minValue, double maxValue) {
		if (libraryObj != null) {
			double oldMin = libraryObj.minValueY();
			double oldMax = libraryObj.maxValueY();
			if (oldMin != minValue || oldMax != maxValue)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setRangeY(minValue, maxValue);
		}
	}
	
	public double minValueDualY() {
		return (libraryObj != null) ? libraryObj.minValueDualY() : -1;
	}
	public double maxValueDualY() {
		return (libraryObj != null) ? libraryObj.maxValueDualY() : -1;
	}
	public void set_RangeDualY(double minValue, double maxValue) {
		if (libraryObj != null) {
			double oldMin = libraryObj.minValueDualY();
			double oldMax = libraryObj.maxValueDualY();
			if (oldMin != minValue || oldMax != maxValue)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setRangeDualY(minValue, maxValue);
		}
	}
	
	public int NumSeries() {
		return (libraryObj != null) ? libraryObj.getNumSeries() : -1;
	}
	public void set_NumSeries(int Num) {
		if (libraryObj != null) {
			int oldNum = libraryObj.getNumSeries();
			if (oldNum != Num)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setNumSeries(Num);
		}
	}

	/**
	 * Series are addressed from 1, as copyFrom iterates from 1 up to getNumSeries().
	 */
	public String SerieLabel(int Num) {
		return (libraryObj != null) ? libraryObj.getSerieLabel(Num) : "";
	}
	public void set_SerieLabel(int Num, String Label) {
		if (libraryObj != null) {
			String oldLabel = libraryObj.getSerieLabel(Num);
			if (!oldLabel.equals(Label))  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setSerieLabel(Num, Label);
		}
	}
	public int SerieType(int Num) {
		return (libraryObj != null) ? libraryObj.getSerieType(Num) : -1;
	}
	public void set_SerieType(int Num, int type) {
		if (libraryObj != null) {
			int oldType = libraryObj.getSerieType(Num);
			if (oldType != type)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
				// Series type, dual-axis assignment and stacking also flag bit 4, like
				// set_ChartType.
				RD3Change(4);
			}
			libraryObj.setSerieType(Num, type);
		}
	}
	public boolean SerieDualAxis(int Num) {
		return (libraryObj != null) ? libraryObj.getSerieDualYAxis(Num) : false;
	}
	public void set_SerieDualAxis(int Num, boolean set) {
		if (libraryObj != null) {
			boolean oldType = libraryObj.getSerieDualYAxis(Num);
			if (oldType != set)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
				RD3Change(4);
			}
			libraryObj.setSerieDualYAxis(Num, set);
		}
	}

	public int LabelOrientation() {
		return (libraryObj != null) ? libraryObj.getLabelOrientation() : -1;
	}
	public void set_LabelOrientation(int orientation) {
		if (libraryObj != null) {
			int oldOr = libraryObj.getLabelOrientation();
			if (oldOr != orientation)  {
				set_RD(true);	
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setLabelOrientation(orientation);
		}
	}

	/**
	 * Height and width changes update the frame's size before the graph is redrawn, so the redraw
	 * uses the new size.
	 */
	public void set_Height(int h) {
		if (Height != h) {
			set_RD(true);	
			RD3Change(1);
			RD3Change(2);
			RD3Change(3);
			// Bit 5 carries the new height as ghe; set_Width uses bit 6 for gwi. UpdateGraph then
			// runs without a forced requery.
			RD3Change(5);
			super.set_Height(h);
			UpdateGraph(Parent.MainFrm);
		}
	}
	public void set_Width(int w) {
		if (Width != w) {
			set_RD(true);
			RD3Change(1);
			RD3Change(2);
			RD3Change(3);
			RD3Change(6);
			super.set_Width(w);
			UpdateGraph(Parent.MainFrm);
		}
	}

	public int VisualStyleSerie(int Num) {
		return (libraryObj != null) ? libraryObj.getSerieVisualStyle(Num) : -1;
	}
	public void set_VisualStyleSerie(int Num, int visualStyle) {
		if (libraryObj != null) {
			int oldVS = libraryObj.getSerieVisualStyle(Num);
			if (oldVS != visualStyle)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setSerieVisualStyle(Num, visualStyle);
		}
	}

	public boolean LegendVisible() {
		return (libraryObj != null) ? libraryObj.getLegendVisible() : false;
	}
	public void set_LegendVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getLegendVisible();
			if (oldVis != visibile)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);

			}
			libraryObj.setLegendVisible(visibile);
		}
	}

	public int LegendPosition() {
		return (libraryObj != null) ? libraryObj.getLegendPosition() : -1;
	}
	public void set_LegendPosition(int posizione) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getLegendVisible();
			int oldPos = libraryObj.getLegendPosition();
			// A hidden legend counts as a change even at the same position, because this call can
			// make it visible: legend hidden at TOP, then set_LegendPosition(TOP), still flags.
			if (!oldVis || oldPos != posizione)  {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			 
			// Visibility follows the position: NONE hides the legend, any other value shows it.
			boolean vis = posizione != NONE;
			libraryObj.setLegendVisible(vis);
			libraryObj.setLegendPosition(posizione);
		}
	}

	public boolean StackedChart() {
		return (libraryObj != null) ? libraryObj.getStackedChart() : false;
	}
	public void set_StackedChart(boolean stacked) {
		if (libraryObj != null) {
			boolean oldStacked = libraryObj.getStackedChart();
			if (oldStacked != stacked) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
				RD3Change(4);
			}
			libraryObj.setStackedChart(stacked);
		}
	}

	public double Explosion(int section) {
		return (libraryObj != null) ? libraryObj.getExplosion(section) : 0;
	}
	public void set_Explosion(int section, double explosion) {
		if (libraryObj != null) {
			double oldExp = libraryObj.getExplosion(section);
			if (oldExp != explosion) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setExplosion(section, explosion);
		}
	}

	public boolean ShowShapes() {
		return (libraryObj != null) ? libraryObj.getShowPoints() : false;
	}
	public void set_ShowShapes(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getShowPoints();
			if (oldVis != visibile) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setShowPoints(visibile);
		}
	}

	public boolean LabelValuesVisible() {
		return (libraryObj != null) ? libraryObj.getShowValueLabel() : false;
	}
	public void set_LabelValuesVisible(boolean visibile) {
		if (libraryObj != null) {
			boolean oldVis = libraryObj.getShowValueLabel();
			if (oldVis != visibile) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setShowValueLabel(visibile);
		}
	}

	public int TimePeriod() {
		return (libraryObj != null) ? libraryObj.getTimePeriod() : -1;
	}
	public void set_TimePeriod(int timePeriod) {
		if (libraryObj != null) {
			int oldPeriod = libraryObj.getTimePeriod();
			if (oldPeriod != timePeriod) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setTimePeriod(timePeriod);
		}
	}

	public boolean Hyperlink() {
		return (libraryObj != null) ? libraryObj.getHyperlink() : false;
	}
	public void set_Hyperlink(boolean cliccabile) {
		set_Hyperlink(cliccabile, false);
	}
	public void set_Hyperlink(boolean cliccabile, boolean framework) {
		if (libraryObj != null) {
			boolean oldClick = libraryObj.getHyperlink();
			if (oldClick != cliccabile) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3); 
				RD3Change(7);
			}
			libraryObj.setHyperlink(cliccabile); 
			// Enabled mirrors clickability and is what bit 7 sends as ena.
			Enabled = cliccabile;
			// With JFreeChart the image is redrawn at once unless framework is true; set_Flags
			// passes true, so applying flags does not redraw here.
			if (libraryUsed == JFREECHART && !framework)
				UpdateGraph(Parent.MainFrm);
				
		}
	}

	
	public int OutputFormat(int format) {
		return outputFormat;
	}
	public void set_OutputFormat(int format) {
		if (outputFormat != format) {
			set_RD(true);
			RD3Change(1);
			RD3Change(2);
			RD3Change(3);
		}
		outputFormat = format;
	}

	/**
	 * Returns the code of the library in use
	 *
	 * @return library code
	 */
	public int getLibrary() {
		return libraryUsed;
	}
	public void setLibrary(int library) { 
		IAGraphLibrary oldLibrary = libraryObj;
		int oldLibraryUsed = libraryUsed;
		// Each supported code builds a fresh instance, which holds the library's own defaults
		// until copyFrom runs.
		if (library == JFREECHART) {
			libraryObj = new GraphLibraryJFreeChart();
		}
		if (library == FUSIONCHART) {
			libraryObj = new GraphLibraryFusionChart();
		}

		if (library == JQPLOT) {
			libraryObj = new GraphLibraryJQPlot();
		}
		if (library == CHARTJS) {
			libraryObj = new GraphLibraryChartJs();
		}
		if (library == GOOGLECHART) {
			libraryObj = new GraphLibraryGoogleChart();
		}
		// The new library object is created before this check, so an unsupported code leaves
		// libraryObj as it was; that case is logged and nothing is changed.
		if (libraryObj != null && libraryObj != oldLibrary) {
			// Asking for the current library again still builds a new instance, so settings are
			// copied over and every library-related bit is flagged.
			set_RD(true);
			RD3Change(1);
			RD3Change(2);
			RD3Change(3);
			RD3Change(4);
			// Bit 0 sends the library code as lib; only the two setLibrary overloads flag it.
			RD3Change(0);
			libraryUsed = library;

			libraryObj.setMainFrm(Parent.MainFrm);
			
			// On the first call from the constructor oldLibrary is null, so nothing is copied and
			// the ChartJs defaults stand.
			if (oldLibrary != null)
				copyFrom(oldLibrary, libraryObj);
		}
		else {
			MainFrm.DTTObj.AddMsg(1, iGuid, 107, "AGraph.setLibrary", "Unsupported library type");
		}
	}
	public void setLibrary(String libraryName) throws Exception {
		IAGraphLibrary oldLibrary = libraryObj;

		set_RD(true);
		RD3Change(1);
		RD3Change(2);
		RD3Change(3);
		RD3Change(4);
		RD3Change(0);
		libraryUsed = EXTLIBRARY;
		// libraryName must name a class with an accessible no-argument constructor that implements
		// IAGraphLibrary. A failing load or cast throws to the caller after libraryUsed is already
		// EXTLIBRARY and the bits are set, while libraryObj keeps the old object.
		libraryObj = (IAGraphLibrary) Class.forName(libraryName).newInstance();
		libraryObj.setMainFrm(Parent.MainFrm);

		if (oldLibrary != null)
			copyFrom(oldLibrary, libraryObj);
	}
	
	public Object getChartObject() {
		return (libraryObj != null) ? libraryObj.getChartObject() : null;
	}

	public String getGraphFile() {
		return (libraryObj != null) ? libraryObj.getGraphFile() : "";
	}
	public void setGraphFile(String GraphFile) {
		if (libraryObj != null) {
			String oldFile = libraryObj.getGraphFile();
			if (!oldFile.equals(GraphFile)) {
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
			libraryObj.setGraphFile(GraphFile);
		}
	}

	/**
	 * Only the SQL text is kept, so later edits to the StringBuffer do not reach the query; guid
	 * is stored on the query object.
	 */
	public int SetQuery(StringBuffer SQL, IDConnection CN, WebEntryPoint w, String guid) {
		QueryObj.SetQuery(SQL.toString(), CN, w);
		QueryObj.iGuid = guid;
		return OK;
	}

	/**
	 * IMDBTable is where SelectPoint copies a clicked row when drawing from an in-memory table;
	 * the data source itself is chosen by IMDBDataSource.
	 */
	public int SetIMDBTable(int TblIdx) {
		QueryObj.IMDBTable = TblIdx;
		return OK;
	}

	public int UpdateGraph(WebEntryPoint entryPoint) {
		return UpdateGraph(entryPoint, false);
	}

	public int UpdateGraph(WebEntryPoint entryPoint, boolean flForceRequery) {
		// A hidden or collapsed graph is not drawn; the skip is logged and OK is still returned.
		if ((Visible) && (!Collapsed)) {
			try {
				// IMDBDataSource of -1 selects the ADynQuery result set; any other value is an
				// in-memory table index.
				if (IMDBDataSource == -1)
					UpdateGraphDB(entryPoint, iGuid, flForceRequery);
				else
					UpdateGraphIMDB(entryPoint, flForceRequery);
			}
			catch (Throwable e) {
				String DebugMsg = "";
				String LocalMsg = "";
				String RemoteMsg = "";
				// NoClassDefFoundError is read as a missing chart library jar; every other
				// Throwable gets the generic image error text.
				if (e instanceof java.lang.NoClassDefFoundError) {
					DebugMsg = "Missing graphic library (jcommon-1.0.12.jar or jfreechart-1.0.9.jar" +
							" not found in the application's lib directory). You can download them" +
							" from here: http://downloads.example/IDES/ID_DOC/1594C367-44D4-051F-74BD-0D58251A8283/JavaLib.zip";
					LocalMsg = "<br><br>Some graphic libraries are missing."
							+ "<br><br>File jcommon-1.0.12.jar or jfreechart-1.0.9.jar not found in the application lib directory."
							+ "<br><br>You can download them from <a href=\"http://downloads.example/IDES/ID_DOC/1594C367-44D4-051F-74BD-0D58251A8283/JavaLib.zip\" target=_new>here</a>";
					RemoteMsg = "<br><br>Some graphic libraries are missing."
							+ "<br><br>Contact the provider of the application and report this error";
				}
				else {
					DebugMsg = "Internal error while creating image";
					LocalMsg = "<br><br>Internal error while creating image." + "<br><br>"
							+ e.getMessage();
					RemoteMsg = "<br><br>Internal error while creating image."
							+ "<br><br>Contact the provider of the application and report this error";
				}
				if (DebugMsg.length() > 0) {
					entryPoint.DTTObj.AddMsg(1, iGuid, 72, "AGraph.UpdateGraph",
							"Graph " + GetCaption() + ": " + DebugMsg);
					entryPoint.DTTObj.AddException(iGuid, "AGraph.UpdateGraph", "",  e instanceof Exception ? (Exception) e : new Exception(e));
				}
				if (LocalMsg.length() > 0 && entryPoint.Request != null
				 && entryPoint.Request.getRemoteAddr().equals("127.0.0.1"))
					GraErrTxt = LocalMsg;
				else if (RemoteMsg.length() > 0)
					GraErrTxt = RemoteMsg;
				// Bit 8 makes the next RD3 render send the error text as ger.
				if (GraErrTxt.length() > 0)
					RD3Change(8);
			}
			// Failures are reported through GraErrTxt and the trace, not through the return code.
			return OK;
		}
		entryPoint.DTTObj
				.AddMsg(
						3,
						iGuid,
						72,
						"AGraph.UpdateGraph",
						"Graph "
								+ GetCaption()
								+ ": update not performed (the graph is either invisible, collapsed or not exposed)");
		return OK;
	}

	private boolean UpdateGraphDB(WebEntryPoint entryPoint, String guidParent, boolean flRequery) {
		// A closed result set forces a requery; UpdateParam may also ask for one, and the results
		// are OR-ed so a forced requery stays forced.
		if (!QueryObj.RS.IsOpen())
			flRequery = true;
		flRequery |= QueryObj.UpdateParam(entryPoint, flRequery);
		if (flRequery) {
			// Redraw flags are raised only when FindData reports success; a failed fetch leaves
			// them unchanged, though flRequery still leads into the drawing block below.
			if (QueryObj.FindData(entryPoint, "Graph " + Code))
			{
				set_RD(true);
				RD3Change(1);
				RD3Change(2);
				RD3Change(3);
			}
		}
		// Drawing happens when iRD is set or data were refetched.
		if (iRD || flRequery) {
			// An empty result clears the graph file and draws nothing.
			if (QueryObj.RS.RecordCount() == 0) {
				libraryObj.setGraphFile("");
				return true;
			}
			// The click URL, frame index and form index go to the library before drawing, so
			// points can link back to this graph.
			prefix = entryPoint.UrlFor(Glb.ITEM_GRAPH_CLICK);
			libraryObj.setUrlString(prefix, FrIndex, Parent.FormIdx);
			libraryObj.setOutputFormat(outputFormat);
			
			// Each draw uses a new name: TempPath, separator, GRA and a random int from 0 to
			// Integer.MAX_VALUE - 1. The final name is read back from the library after drawing
			// and registered in TempFiles.
			libraryObj.setGraphFile(entryPoint.TempPath() + File.separator + "GRA"
					+ (int) (Math.random() * Integer.MAX_VALUE));

			// draw/redraw graph
			int drawWidth = Width;
			int drawHeight = Height;
			// Under RD3 the drawing is 4 pixels smaller each way, so a 300×200 frame draws
			// 296×196; a frame of 4 pixels or less in either direction draws nothing.
			if (entryPoint.ParamsObj().UseRD3){
				drawWidth -= 4;
				drawHeight -= 4;
			}
			if (drawWidth > 0 && drawHeight > 0) {
				libraryObj.drawGraph(QueryObj.RS, drawWidth, drawHeight, outputFormat);
				
				String fileName = libraryObj.getGraphFile();
				if (fileName.length() > 0) {
					entryPoint.TempFiles.add(fileName);
				}
			}
		}
		return true;
	}
	
	private boolean UpdateGraphIMDB(WebEntryPoint entryPoint, boolean flRequery) {
        IMDBObj IMDB = Parent.IMDB;
		// A change reported by TblModified forces a requery; unlike the query path, a requery here
		// raises the redraw flags without any fetch check.
		if (IMDB.TblModified(IMDBDataSource, 1))
			flRequery = true;
		if (flRequery)
		{
			set_RD(true);
			RD3Change(1);
			RD3Change(2);
			RD3Change(3);
		}
		if (iRD || flRequery) {
			// A source table with no rows clears the graph file and skips drawing.
			if (IMDB.TblNumRows(IMDBDataSource) == 0) {
				libraryObj.setGraphFile("");
				return true;
			}
			prefix = entryPoint.UrlFor(Glb.ITEM_GRAPH_CLICK);
			libraryObj.setUrlString(prefix, FrIndex, Parent.FormIdx);
			libraryObj.setOutputFormat(outputFormat);
			
			libraryObj.setGraphFile(entryPoint.TempPath() + File.separator + "GRA"
					+ (int) (Math.random() * Integer.MAX_VALUE));

			// draw/redraw graph
			int drawWidth = Width;
			int drawHeight = Height;
			// Same 4-pixel shrink under RD3 as the query path.
			if (entryPoint.ParamsObj().UseRD3){
				drawWidth -= 4;
				drawHeight -= 4;
			}
			if (drawWidth > 0 && drawHeight > 0) {
				libraryObj.drawGraph(IMDB, IMDBDataSource, drawWidth, drawHeight, outputFormat);
				
				String fileName = libraryObj.getGraphFile();
				if (fileName.length() > 0) {
					entryPoint.TempFiles.add(fileName);
				}
			}
		}
		return true;
	}

	public void SelectPoint(int nPoint, IMDBObj IMDB, WebEntryPoint entryPoint) {
		// With a query source the row selection is left to ADynQuery; with an in-memory source the
		// cursor walk below is used.
		if (IMDBDataSource == -1)
			QueryObj.SelectRow(nPoint, IMDB, entryPoint);
		else {
			int i = 1;
			int tableIdx = QueryObj.IMDBTable;
			// nPoint is 1-based: 3 moves to the first row and then twice forward, landing on row
			// 3; values below 2 leave the cursor on the first row.
			IMDB.TblMoveFirst(IMDBDataSource, 0);
			for (i = 1; i < nPoint; i++)
				IMDB.TblMoveNext(IMDBDataSource, 0);

			// Every field of the current source row is copied into row 0 of QueryObj.IMDBTable,
			// matched by field position, with the count taken from the source table.
			for (i = 0; i < IMDB.TblNumField(IMDBDataSource); i++)
				IMDB.set_Value(tableIdx, i, 0, IMDB.Value(IMDBDataSource, i, 0));
		}
	}
	
	public void Render(WebEntryPoint entryPoint, WebForm form) {
		if (libraryObj != null) {
			// Rendering passes GraphCode, then ResetRD runs; with no library nothing is rendered
			// and ResetRD is skipped.
			libraryObj.Render(entryPoint, GraphCode);
			ResetRD();
		}		
	}

	
	/**
	 * For a value other than NONE both calls can raise flags, and set_LegendPosition sets
	 * visibility again.
	 */
	public void set_Legenda(int legenda) {
		if (legenda == NONE)
			set_LegendVisible(false);
		else {
			set_LegendVisible(true);
			set_LegendPosition(legenda);
		}
	}
	public void set_Flags(int flags) {
		// Each mask is tested on its own: flags 0xA00000 (SHOWXAXIS plus SHOWGRIDX) show the X
		// axis and X grid and turn off the Y axis, Y grid and hyperlinks.
		set_AxisXVisible((flags & FL_GRH_SHOWXAXIS) > 0);
		set_AxisYVisible((flags & FL_GRH_SHOWYAXIS) > 0);
		set_GridXVisible((flags & FL_GRH_SHOWGRIDX) > 0);
		set_GridYVisible((flags & FL_GRH_SHOWGRIDY) > 0);
		set_Hyperlink((flags & FL_GRH_ACTIVE) > 0, true);
	}
	
	/**
	 * Expects name,style,size: "Serif,BI,10" gives bold italic 10. Any other part count, a bad
	 * size or a null string falls back to plain tahoma 8 through the return below or the catch.
	 */
	public static Font getFont(String fontString) {
		try {
			String[] parts = fontString.split(",");
			if (parts.length == 3) {
				int FontStyle = Font.PLAIN;
				if (parts[1].startsWith("B"))
					FontStyle = Font.BOLD;
				if (parts[1].startsWith("I"))
					FontStyle = Font.ITALIC;
				// This test comes last, so for "BI" it overrides the earlier B match.
				if (parts[1].startsWith("BI"))
					FontStyle = Font.BOLD+Font.ITALIC;
				return new Font(parts[0], FontStyle, Integer.parseInt(parts[2]));
			}
			return new Font("tahoma", 0, 8);
		}
		catch (Exception e) {
			return new Font("tahoma", 0, 8);
		}
	}

	public static Color getColor(int color) {
		return getColor(color, 255);
	}
	/**
	 * -1 means no color and gives fully transparent white. Otherwise the low byte is red, the next
	 * byte green and the third blue, so 0x0000FF is pure red and 0xFF0000 pure blue; the top byte
	 * is ignored and opacity sets alpha.
	 */
	public static Color getColor(int color, int opacity) {
		if (color == -1)
			return new Color(255, 255, 255, 0);
			
		Color out = new Color((color & 0xFF), ((color & 0xFF00) >> 8), ((color & 0xFF0000) >> 16), opacity);
		return out;
	}

	public void FireGraphClick(String Point, WebEntryPoint entryPoint) {
		// Data point syntax
		// 1-2: serie number
		// 4-x: record number
		int NumSerie = Integer.parseInt(Point.substring(1,3));
		// Point needs at least five characters, with digits at positions 1 and 2 and from 4 on:
		// "p03-12" gives series 3 and record 12. A shorter or non-numeric id throws to the caller.
		int recordSelected = Integer.parseInt(Point.substring(4));
		
		// The record is selected before the event fires, so OnGraphClick handlers see the clicked
		// row.
		SelectPoint(recordSelected, Parent.IMDB, entryPoint);
		
		entryPoint.DTTObj.AddMsg(3, iGuid, 108, "AGraph.FireGraphClick", "Graph " + this.toString() + ": Fire GraphClick event");
		
		Parent.OnGraphClick(this, new IDVariant(NumSerie), new IDVariant(recordSelected));
	}
	
	/**
	 * Axis ranges are copied only when the source is not auto-ranged, leaving the destination's
	 * own range mode otherwise. The URL uses this graph's current prefix rather than a value read
	 * from source.
	 */
	public void copyFrom(IAGraphLibrary source, IAGraphLibrary destination) {
		destination.setTitle(source.getTitle());
		destination.setChartType(source.getChartType());
		destination.setNumSeries(source.getNumSeries());
		destination.setLegendVisible(source.getLegendVisible());
		destination.setLegendPosition(source.getLegendPosition());
		destination.setBorderVisible(source.getBorderVisible());
		destination.setAlpha(source.getAlpha());
		destination.setTooltipsVisible(source.getTooltipsVisible());
		destination.setOrientation(source.getOrientation());
		destination.setShowPoints(source.getShowPoints());
		destination.setShowValueLabel(source.getShowValueLabel());
		destination.setTimePeriod(source.getTimePeriod());
		destination.setUrlString(prefix, FrIndex, Parent.FormIdx);
		destination.setLabelOrientation(source.getLabelOrientation());
		destination.setHyperlink(source.getHyperlink());
		destination.setVisualStyleChart(source.getVisualStyleChart());
		destination.setStackedChart(source.getStackedChart());
		
		//Asse X
		destination.setLabelXAxis(source.getLabelXAxis());
		destination.setVisualStyleXAxis(source.getVisualStyleXAxis());
		destination.setXAxisVisible(source.getXAxisVisible());
		if (!source.AutoRangeX())
			destination.setRangeX(source.minValueX(), source.maxValueX());
		destination.setXGridVisible(source.getXGridVisible());

		//Asse Y
		destination.setLabelYAxis(source.getLabelYAxis());
		destination.setVisualStyleYAxis(source.getVisualStyleYAxis());
		destination.setYAxisVisible(source.getYAxisVisible());
		if (!source.AutoRangeY())
			destination.setRangeY(source.minValueY(), source.maxValueY());
		destination.setYGridVisible(source.getYGridVisible());

		//Pie
		destination.setVisualStylePieGraph(source.getVisualStylePieGraph());
		destination.setPercentVisible(source.getPercentVisible());
		
		// The name is cut at its last dot: /tmp/GRA42.png becomes /tmp/GRA42.
		String chartFile = source.getGraphFile();
		if (chartFile.lastIndexOf('.') != -1)
			chartFile = chartFile.substring(0, chartFile.lastIndexOf('.'));
		destination.setGraphFile(chartFile);
		
		// Series are copied by 1-based index up to the source count, which setNumSeries has
		// already given the destination.
		for (int i = 1; i <= source.getNumSeries(); i++) {
			destination.setSerieLabel(i, source.getSerieLabel(i));
		}
		for (int i = 1; i <= source.getNumSeries(); i++) {
			destination.setExplosion(i, source.getExplosion(i));
		}
		for (int i = 1; i <= source.getNumSeries(); i++) {
			destination.setSerieVisualStyle(i, source.getSerieVisualStyle(i));
		}
		for (int i = 1; i <= source.getNumSeries(); i++) {
			destination.setSerieType(i, source.getSerieType(i));
		}

		//Seconda asse Y
		destination.setDualYAxisVisible(source.getDualYAxisVisible());
		destination.setDualLabelYAxis(source.getDualLabelYAxis());
		for (int i = 1; i <= source.getNumSeries(); i++) {
			destination.setSerieDualYAxis(i, source.getSerieDualYAxis(i));
		}

	}
	/**
	 * Unlike UpdateGraph, there is no visibility check and no error handling, so drawing failures
	 * reach the caller; no requery is forced by this call.
	 */
	public String getWebFileName(WebEntryPoint entryPoint) {		
		if (libraryObj != null) {
			if (IMDBDataSource == -1)
				UpdateGraphDB(entryPoint, iGuid, false);
			else
				UpdateGraphIMDB(entryPoint, false);
			
			return libraryObj.getGraphFile();
		}
		else
			return "";
	}	
	public String GetRD3Name() { return "gra"; }
    /**
     * The one-argument form marks the property as changed; the two-argument form can also clear a
     * bit, and both set RD3Changed.
     */
    protected void RD3Change(int idx) { RD3Change(idx, true); }
    protected void RD3Change(int idx, boolean value) 
    { 
    	RD3PropChg.set(idx, value); 
    	RD3Changed = true; 
    }
	protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree)
	{
		// diff records whether anything must be sent: a pending property change or a node produced
		// by the superclass.
		boolean diff = RD3Changed;
		XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
		if (mynode == null) // node not created by sets?
			mynode = retval;
		diff |= (retval != null);
		if (mynode == null && RD3Changed) // properties changed without moving and resizing?
		{
			// When only graph properties changed, a chg element carrying this graph's id holds
			// them.
			mynode = pnode.AddNewElement("chg");
			mynode .SetAttribute("id", GetRD3Ident()); 
			retval = mynode;
		}
		if (fulltree || RD3Changed)
		{
			// some properties changed, check and update
	        for (int i = 0 ; i < RD3PropChg.length() ; ++i) {
	            // A full tree writes every property, changed or not.
	            if (RD3PropChg.get(i) || fulltree) { // changed or forced, check and update
	            	SetRD3Property(i, mynode, fulltree);
	            }
	        }
	        RD3Changed = false;
			// All bits are cleared after writing, so a change is not sent again unless flagged
			// anew.
			RD3PropChg.set(0, RD3PropChg.length(), false);			
		}
		if (fulltree) {
			if (ClickEventDef != 7) 
				mynode.SetAttribute("clk", Integer.toString(ClickEventDef)); 
			if (ShowAnimationDef != null) 
				mynode.SetAttribute("sha", ShowAnimationDef); 
		}
		
		ResetRD();

    	// null tells the caller nothing changed for this graph.
    	return diff ? retval : null; 
	}
    
    private void SetRD3Property(int idx, XMLNode t, boolean nodef)
    {
    	switch (idx) {
	   		case 0: // library 
	   			t.SetAttribute("lib", Integer.toString(getLibrary()));
	   			break;
	   		case 1: // file
               	// The graph file is sent as a URL relative to the main frame.
               	t.SetAttribute("fil", Glb.ToRelativeUrl(MainFrm, libraryObj.getGraphFile()));
                break;
	   		case 2: // cod
               	// Code and map share the GraphCode_FormIdx key: GraphCode g1 on form 2 gives g1_2.
               	t.SetAttribute("cod", GraphCode + "_" + Parent.FormIdx);
                break;
	   		case 3: // map
               	t.SetAttribute("map", libraryObj.getImageMap(GraphCode + "_" + Parent.FormIdx));
                break;
	   		case 4: // swf for fusion chart
	   			// Only FusionChart has a swf file; other libraries skip the attribute.
	   			if (!(libraryObj instanceof GraphLibraryFusionChart)) 
	   				break;
               	t.SetAttribute("swf", ((GraphLibraryFusionChart)libraryObj).GetFlashFileName()); 
                break;
	   		case 5: // ghe
               	t.SetAttribute("ghe", Integer.toString(Height));
                break;
	   		case 6: // gwi
               	t.SetAttribute("gwi", Integer.toString(Width));
                break;
	   		case 7: // ena
               	t.SetAttribute("ena", Enabled ?  "1" : "0");
                break;
	   		case 8: // ger
	   	   		// ger is sent only when an error text is present.
	   	   		if (GraErrTxt != null && GraErrTxt != "")
	   	   			t.SetAttribute("ger", GraErrTxt);
                break;
	   		case 9: // ged
               	// ged is always 1; ShowEditor flags it.
               	t.SetAttribute("ged", "1");
                break;
	   		default:
	   			break;
    	}
    }

	protected void RD3Resize(int width, int height, String text)
	{
		// The fields are set directly rather than through set_Height and set_Width, so the forced
		// UpdateGraph below is the only redraw.
		Height = height;
		Width = width;
		RD3Change(5);
		RD3Change(6);
		RD3Change(3);
		// true forces a requery, so the image is rebuilt at the new size before the superclass
		// handles the resize.
		UpdateGraph(MainFrm, true);			
		super.RD3Resize(width, height, text);
	}
	
	boolean RD3RawClick(int btn, int x, int y, int xb, int yb, boolean dbl, XMLNode node)
	{
		// par4 holds the point id in the FireGraphClick layout; an empty value reports -1 for both
		// series and record.
		String pointid = node.GetAttribute("par4");
		int NumSerie = -1;
		int recordSelected = -1;
		 if (pointid.length() > 0) {
			 NumSerie = Integer.parseInt(pointid.substring(1,3));
			 recordSelected = Integer.parseInt(pointid.substring(4));
		 }
		 IDVariant cancel = new IDVariant();
		 if (MainFrm != null) {
		   	 String eventName = dbl ? "OnMouseDoubleClick" : "OnMouseClick";
			 MainFrm.DTTObj.SetRequestName(eventName, "Graph" + Code + " " + eventName, 10);
			 MainFrm.DTTObj.AddMsg(3, iGuid, 205, "Graph." + eventName, "Graph " + Code + ": firing event " + eventName);
		 }
		 if (dbl) 
			 Parent.OnMouseDoubleClick(this, new IDVariant(btn), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(NumSerie), new IDVariant(recordSelected), cancel);
		 else
			 Parent.OnMouseClick(this, new IDVariant(btn), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(NumSerie), new IDVariant(recordSelected), cancel);
		 // Handlers can set cancel; its value is returned to the caller.
		 return cancel.isTrue();
	}
	
	public String GraphOptions() {
		return libraryObj.GraphOptions();
	}
	
	public void set_GraphOptions(String options) {
		set_GraphOptions(options, false);
	}
	public void set_GraphOptions(String options, boolean skipChange) {
		// With skipChange the options are stored without a redraw request; otherwise only bit 1
		// (fil) is flagged, not code or map.
		libraryObj.set_GraphOptions(options);
		if (skipChange)
			return;
		set_RD(true);
		RD3Change(1);
	}
	
	public void ShowEditor() {
		// Flags only bit 9, so the next RD3 render sends ged=1; no redraw is requested.
		RD3Change(9);
	}

	public int getChartTypeCode(String chartTypeName) {
		// Maps a chart type name to its code through the current library.
		return libraryObj.getChartTypeCode(chartTypeName);
	}
}
