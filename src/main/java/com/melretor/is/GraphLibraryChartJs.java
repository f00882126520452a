/*
 * Turns rows from a cached rowset or an in-memory table into a JSON chart configuration string
 * with Chart.js-style keys, and stores it in GraphFile. Setters fill per-series arrays and display
 * options. setNumSeries must run first, because it allocates the label, type, style, dual-axis,
 * value, data-type and color arrays that the other methods index with 1-based series numbers.
 * drawGraph copies column one into xValues and each following column into one yValues list,
 * records a data-type string per column, then CreateJS walks these buffers and options to emit the
 * JSON. Style lookups and error reports go through the WebEntryPoint set by setMainFrm.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;

import java.awt.Font;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * All chart settings and data live in mutable fields, so one instance describes one chart; each
 * drawGraph call clears and refills the data buffers and overwrites GraphFile.
 */
public class GraphLibraryChartJs implements IAGraphLibrary, Serializable {
	// configurazione generata del grafico
	public String GraphFile = "";
	// ID dell'imdb object
	public int IMDBDataSource = -1;
	public String ChartJS;

	// numero delle serie
	public int series = 1;

	/**
	 * Stays null until setNumSeries; getNumSeries reports its length, and setSerieDualYAxis
	 * bounds-checks against it.
	 */
	protected String[] ColLabels; // Nomi delle serie

	/**
	 * A value of -1 means the dataset gets no own "type" key and follows the chart type.
	 */
	protected int[] SeriesTypes; // Tipo delle Serie
	protected boolean[] SeriesDualYAxis; // attivazione dell'asse Y duale
	private String prefixString = "";
	private int frame = 1;
	private int formIdx = 0;
	private boolean graficoMisto = false; // tipo grafico misto
	private boolean graficoMisto3D = false; // Grafico misto con almeno un serie
											// di tipo line3d
	private String titolo = "";
	private String sottotitolo = "";
	/**
	 * CreateJS passes this code to getChartTypeName, which names only 1, 3, 5, 7, 11, 13, 14 and
	 * 15; the default 42 has no case there and gives an empty type string. CreateJS also tests 5,
	 * 7, 11 and 15 directly to pick its branch.
	 */
	private int tipoGrafico = 42; // Vedi costanti
	private boolean asseXVisibile = true;
	private String asseXLabel = "";
	private boolean asseYVisibile = true;
	private String asseYLabel = "";
	private boolean dualAsseYVisibile = false;
	private String dualAsseYLabel = "";
	protected boolean mostraValori = false;
	private boolean LegendaVisibile = true;

	/**
	 * getLegendPositionName maps 2 to 5 onto left, top, right and bottom, so the default 5 emits
	 * "bottom"; other values emit "none".
	 */
	private int posizioneLegenda = 5;
	/**
	 * Null until setNumSeries creates it, so setExplosion and getExplosion with a section above
	 * zero need that call first.
	 */
	private Hashtable explosions;
	private boolean bordoVisibile = true;
	private double trasparenza = 1;
	private boolean hyperlink = false;
	private boolean visibilitàPunti = true;
	private boolean tooltips = true;
	/**
	 * Only read by getChartTypeName: 0 turns type 1 into "horizontalBar", any other value keeps
	 * "bar".
	 */
	private int orientation = 1;
	private int direzioneLabel = 0; // orientamento delle etichette
	private boolean showPercentValues = false;
	private boolean showYGrid = false;
	private boolean showXGrid = false;
	// gestioni scale
	private double MinValueX = 0;
	private double MaxValueX = 0;
	private double MinValueY = 0;
	private double MaxValueY = 0;
	private boolean autoRangeY = true;
	private boolean autoRangeX = true;
	private double dualMinValueY = 0;
	private double dualMaxValueY = 0;
	private boolean dualAutoRangeY = true;
	// X values
	protected ArrayList xValues = new ArrayList();
	private String xDataType = "";
	// valori serie
	protected ArrayList[] yValues = new ArrayList[1];
	// tipi dei valori delle serie
	private String[] seriesDataType = new String[1];

	private boolean stackedCharts = false;
	// time period
	private int timePeriod = 2;

	// ring hole
	private double ringHole = -1;

	/**
	 * When non-empty, this text replaces the whole generated options object verbatim, so it must
	 * itself be a valid JSON object.
	 */
	private String options = "";

	// stili visuali
	private int visualStyleGrafico = -1;
	private int visualStyleAsseX = -1;
	private int visualStyleAsseY = -1;
	private int visualStyleAsseYDuale = -1;
	private int visualStylePieGraph = -1;
	private int[] seriesVisualStyle;
	// serie colors
	private ArrayList[] serieColors = new ArrayList[1];
	/**
	 * Once setSerieColors sets it, nothing here resets it, not even setNumSeries. It is read only
	 * in the bubble branch of CreateJS.
	 */
	private boolean serieColorsCustom = false;

	/**
	 * Overwritten by both data-bound drawGraph overloads before the data refresh.
	 */
	public int width = 800;
	public int heigth = 600;

	/**
	 * Supplies the error sink (DTTObj) and the style list (VisualStyleList) used by UpdateGraphRS
	 * and CreateJS; both paths dereference it without a null check.
	 */
	private WebEntryPoint w;

	/**
	 * CreateJS writes only the title into the JSON; the subtitle is kept for getSubtitle.
	 */
	public void setTitleandSubtitle(String nome, String descrizione) {
		titolo = nome;
		sottotitolo = descrizione;
	}

	public String getSubtitle() {
		return sottotitolo;
	}

	public void setTitle(String titolo) {
		this.titolo = titolo;
	}

	public String getTitle() {
		return titolo;
	}

	public void setChartType(int tipo) {
		tipoGrafico = tipo;
	}

	public int getChartType() {
		return tipoGrafico;
	}

	public void setXAxisVisible(boolean visibile) {
		asseXVisibile = visibile;
	}

	public boolean getXAxisVisible() {
		return asseXVisibile;
	}

	public void setLabelXAxis(String label) {
		asseXLabel = label;
	}

	public String getLabelXAxis() {
		return asseXLabel;
	}

	public void setVisualStyleXAxis(int visualStyle) {
		this.visualStyleAsseX = visualStyle;
	}

	public int getVisualStyleXAxis() {
		return visualStyleAsseX;
	}

	public void setYAxisVisible(boolean visibile) {
		asseYVisibile = visibile;
	}

	public boolean getYAxisVisible() {
		return asseYVisibile;
	}

	public void setLabelYAxis(String label) {
		asseYLabel = label;
	}

	public String getLabelYAxis() {
		return asseYLabel;
	}

	public void setVisualStyleYAxis(int visualStyle) {
		this.visualStyleAsseY = visualStyle;
	}

	public int getVisualStyleYAxis() {
		return visualStyleAsseY;
	}

	public void setVisualStyleDualYAxis(int visualStyle) {
		this.visualStyleAsseYDuale = visualStyle;
	}

	public int getVisualStyleDualYAxis() {
		return visualStyleAsseYDuale;
	}

	public void setDualYAxisVisible(boolean visible) {
		dualAsseYVisibile = visible;
	}

	public boolean getDualYAxisVisible() {
		return dualAsseYVisibile;
	}

	public void setDualLabelYAxis(String label) {
		dualAsseYLabel = label;
	}

	public String getDualLabelYAxis() {
		return dualAsseYLabel;
	}

	public void setVisualStyleChart(int visualStyle) {
		this.visualStyleGrafico = visualStyle;
	}

	public int getVisualStyleChart() {
		return visualStyleGrafico;

	}

	/**
	 * serieNum is 1-based and needs setNumSeries first. The series' palette is replaced by the
	 * given colors converted with toString, and the flag is set for the whole chart, not for this
	 * series alone.
	 */
	public void setSerieColors(int serieNum, IDArray colors) {
		serieColors[serieNum - 1].clear();
		ArrayList c = (ArrayList) colors.GetNative();
		for (int i = 0; i < c.size(); i++)
			serieColors[serieNum - 1].add(c.get(i).toString());
		serieColorsCustom = true;
	}

	/**
	 * Builds a fresh IDArray of IDVariant strings, so changes to the result do not touch the
	 * stored list.
	 */
	public IDArray getSerieColors(int serieNum) {
		IDArray sc = new IDArray();
		for (int i = 0; i < serieColors[serieNum - 1].size(); i++)
			sc.add_Value(new IDVariant(serieColors[serieNum - 1].get(i).toString()));
		return sc;
	}

	public void setRingHole(double holePerc) {
		ringHole = holePerc;

	}

	public double getRingHole() {
		return ringHole;
	}

	/**
	 * The status code from UpdateGraphRS is discarded. drawGraph() regenerates the JSON from
	 * whatever the buffers hold, which is empty labels and data if the update stopped early.
	 */
	public int drawGraph(IDCachedRowSet RS, int Width, int Height, int formato) {
		width = Width;
		heigth = Height;
		UpdateGraphRS(RS, ColLabels);
		return drawGraph();
	}

	/**
	 * Same sequence as the rowset overload. Exceptions from the in-memory table are not caught in
	 * UpdateGrahpIMDB and reach this caller.
	 */
	public int drawGraph(IMDBObj IMDB, int dataSource, int Width, int Height, int formato) {

		width = Width;
		heigth = Height;
		UpdateGrahpIMDB(IMDB, dataSource, ColLabels);
		return drawGraph();
	}

	public String getGraphFile() {
		return GraphFile;
	}

	public void setGraphFile(String gf) {
		this.GraphFile = gf;
	}

	/**
	 * Resizes every per-series structure to Num. Labels, visual styles, types and dual-axis flags
	 * keep their first min(old, new) entries and pad with "", -1, -1 and false. For example, going
	 * from 2 to 3 series keeps labels 1 and 2 and adds an empty third. Data lists, data types,
	 * explosions and colors are rebuilt from scratch.
	 */
	public void setNumSeries(int Num) {
		String[] oldColLabels = ColLabels;
		ColLabels = new String[Num];
		for (int i = 0; i < Num; i++)
			ColLabels[i] = "";
		int[] oldSeriesVS = seriesVisualStyle;
		seriesVisualStyle = new int[Num];
		for (int i = 0; i < Num; i++)
			seriesVisualStyle[i] = -1;
		int[] oldSeriesTypes = SeriesTypes;
		SeriesTypes = new int[Num];
		for (int i = 0; i < Num; i++)
			SeriesTypes[i] = -1;
		boolean[] oldSeriesDual = SeriesDualYAxis;
		SeriesDualYAxis = new boolean[Num];
		for (int i = 0; i < Num; i++)
			SeriesDualYAxis[i] = false;

		// The old arrays are copied only after the new ones are filled with defaults, so padded
		// slots keep their defaults.
		if (oldColLabels != null)
			for (int i = 0; i < Math.min(oldColLabels.length, ColLabels.length); i++)
				ColLabels[i] = oldColLabels[i];
		if (oldSeriesVS != null)
			for (int i = 0; i < Math.min(oldSeriesVS.length, seriesVisualStyle.length); i++)
				seriesVisualStyle[i] = oldSeriesVS[i];
		if (oldSeriesTypes != null)
			for (int i = 0; i < Math.min(oldSeriesTypes.length, SeriesTypes.length); i++)
				SeriesTypes[i] = oldSeriesTypes[i];
		if (oldSeriesDual != null)
			for (int i = 0; i < Math.min(oldSeriesDual.length, SeriesDualYAxis.length); i++)
				SeriesDualYAxis[i] = oldSeriesDual[i];
		// Any explosions set before a resize are dropped.
		explosions = new Hashtable();

		yValues = new ArrayList[Num];
		for (int i = 0; i < Num; i++)
			yValues[i] = new ArrayList();

		// Entries start null; UpdateGraphRS or UpdateGrahpIMDB must fill them before CreateJS
		// compares them with equals.
		seriesDataType = new String[Num];

		series = Num;
		serieColors = new ArrayList[Num];
		String colorsArray[] = new String[] { "rgb(80, 163, 225)", "rgb(133, 187, 68)", "rgb(235, 56, 159)",
				"rgb(86, 252, 248)", "rgb(170, 105, 232)", "rgb(34, 112, 76)", "rgb(244, 79, 77)", "rgb(76, 1, 231)",
				"rgb(131, 3, 92)", "rgb(152, 160, 67)", "rgb(201, 97, 77)", "rgb(143, 208, 186)", "rgb(186, 75, 22)",
				"rgb(161, 155, 110)", "rgb(173, 115, 36)", "rgb(216, 192, 141)", "rgb(35, 135, 247)",
				"rgb(152, 144, 107)", "rgb(246, 41, 232)", "rgb(225, 104, 53)", "rgb(199, 171, 73)", "rgb(67, 189, 91)",
				"rgb(181, 223, 7)", "rgb(154, 146, 159)", "rgb(144, 12, 96)", "rgb(50, 83, 179)", "rgb(221, 158, 140)",
				"rgb(195, 169, 65)", "rgb(205, 116, 24)", "rgb(118, 234, 202)", };
		// Each series gets its own list with the palette in the same order. The stacked branch of
		// CreateJS picks entry i for series i, so stacked series still get distinct colors.
		for (int i = 0; i < Num; i++) {
			serieColors[i] = new ArrayList();
			for (int j = 0; j < colorsArray.length; j++) {
				serieColors[i].add(colorsArray[j]);
			}
		}

	}

	/**
	 * Returns 0 before the first setNumSeries.
	 */
	public int getNumSeries() {
		if (ColLabels == null)
			return 0;
		return ColLabels.length;
	}

	/**
	 * A number above the series count is ignored silently.
	 */
	public void setSerieLabel(int Num, String Label) {
		if ((ColLabels == null) || (ColLabels.length < Num))
			return;
		ColLabels[Num - 1] = Label;
	}

	/**
	 * Returns "" for a number above the series count.
	 */
	public String getSerieLabel(int Num) {
		if (Num > ColLabels.length)
			return "";
		return (ColLabels[Num - 1]);
	}

	/**
	 * Out-of-range numbers are ignored. Type 2 also raises graficoMisto3D, and nothing here lowers
	 * it again.
	 */
	public void setSerieType(int Num, int type) {
		if ((SeriesTypes == null) || (SeriesTypes.length < Num))
			return;
		SeriesTypes[Num - 1] = type;
		// serie di tipo line3d
		if (type == 2)
			graficoMisto3D = true;

	}

	public int getSerieType(int Num) {
		if (Num > SeriesTypes.length)
			return -1;
		return SeriesTypes[Num - 1];
	}

	/**
	 * Out-of-range numbers, including 0, are ignored. Setting true also makes the dual axis
	 * visible, but setting false never hides it again.
	 */
	public void setSerieDualYAxis(int Num, boolean set) {
		if ((ColLabels == null) || (Num < 1) || (Num > ColLabels.length))
			return;
		SeriesDualYAxis[Num - 1] = set;
		if (set)
			setDualYAxisVisible(true);

	}

	public boolean getSerieDualYAxis(int Num) {
		if (Num > ColLabels.length)
			return false;
		return (SeriesDualYAxis[Num - 1]);
	}

	/**
	 * Num must lie in 1 to getNumSeries(); other values throw ArrayIndexOutOfBoundsException.
	 */
	public void setSerieVisualStyle(int Num, int visualStyle) {
		this.seriesVisualStyle[Num - 1] = visualStyle;

	}

	public int getSerieVisualStyle(int Num) {

		return seriesVisualStyle[Num - 1];

	}

	public void setLegendVisible(boolean visibile) {
		LegendaVisibile = visibile;
	}

	public boolean getLegendVisible() {
		return LegendaVisibile;
	}

	public void setLegendPosition(int posizione) {
		posizioneLegenda = posizione;
	}

	public int getLegendPosition() {
		return posizioneLegenda;
	}

	public void setLabelOrientation(int orientation) {

		direzioneLabel = orientation;

	}

	public int getLabelOrientation() {

		return direzioneLabel;

	}

	public void setStackedChart(boolean stacked) {
		this.stackedCharts = stacked;

	}

	public boolean getStackedChart() {

		return stackedCharts;
	}

	public void setOutputFormat(int output) {

	}

	public int getOutputFormat() {

		return -1;
	}

	/**
	 * Section 0 clears every explosion, an explosion of 0.0 removes that section's entry, and any
	 * other value is stored by section number.
	 */
	public void setExplosion(int section, double explosion) {
		if (section == 0) {
			explosions.clear();
			return;
		}
		if (explosion == 0.0) {
			explosions.remove(new Integer(section));
			return;
		}
		explosions.put(new Integer(section), new Double(explosion));
	}

	/**
	 * Negative or unset sections read as 0.
	 */
	public double getExplosion(int section) {
		if (section < 0)
			return 0;
		if (explosions.containsKey(new Integer(section)))
			return (Double) explosions.get(new Integer(section));
		return 0;
	}

	public void setBorderVisible(boolean visibile) {
		bordoVisibile = visibile;
	}

	public boolean getBorderVisible() {
		return bordoVisibile;
	}

	public void setAlpha(double alpha) {
		trasparenza = alpha;
	}

	public double getAlpha() {
		return trasparenza;
	}

	public void setUrlString(String prefisso, int frameIndex, int formIndex) {
		prefixString = prefisso;
		frame = frameIndex;
		formIdx = formIndex;
	}

	public void setHyperlink(boolean cliccabile) {
		hyperlink = cliccabile;
	}

	public boolean getHyperlink() {
		return hyperlink;
	}

	public void setTooltipsVisible(boolean visibile) {
		tooltips = visibile;
	}

	public boolean getTooltipsVisible() {
		return tooltips;
	}

	public void setShowPoints(boolean visibile) {
		visibilitàPunti = visibile;
	}

	public boolean getShowPoints() {
		return visibilitàPunti;
	}

	public void setOrientation(int orientamento) {
		orientation = orientamento;
	}

	public int getOrientation() {
		return orientation;

	}

	public void setPercentVisible(boolean visibile) {
		showPercentValues = visibile;
	}

	public boolean getPercentVisible() {
		return showPercentValues;
	}

	public void activateAutoRangeX() {
		autoRangeX = true;

	}

	public boolean AutoRangeX() {
		return autoRangeX;
	}

	public void activateAutoRangeY() {
		autoRangeY = true;

	}

	public boolean AutoRangeY() {
		return autoRangeY;
	}

	public void activateAutoRangeDualY() {
		dualAutoRangeY = true;
	}

	public boolean AutoRangeDualY() {
		return dualAutoRangeY;
	}

	/**
	 * Fixes the X range and disables auto-ranging. activateAutoRangeX re-enables it but keeps the
	 * stored min and max.
	 */
	public void setRangeX(double minValue, double maxValue) {
		autoRangeX = false;
		MinValueX = minValue;
		MaxValueX = maxValue;

	}

	public double maxValueX() {
		return MaxValueX;
	}

	public double minValueX() {
		return MinValueX;
	}

	public void setRangeY(double minValue, double maxValue) {
		autoRangeY = false;
		MinValueY = minValue;
		MaxValueY = maxValue;

	}

	public double maxValueY() {
		return MaxValueY;
	}

	public double minValueY() {
		return MinValueY;
	}

	public void setRangeDualY(double minValue, double maxValue) {
		dualAutoRangeY = false;
		dualMinValueY = minValue;
		dualMaxValueY = maxValue;

	}

	public double maxValueDualY() {
		return dualMaxValueY;
	}

	public double minValueDualY() {
		return dualMinValueY;
	}

	public void setShowValueLabel(boolean visibile) {
		mostraValori = visibile;
	}

	public boolean getShowValueLabel() {
		return mostraValori;
	}

	public void setXGridVisible(boolean visibile) {
		showXGrid = visibile;

	}

	public boolean getXGridVisible() {
		return showXGrid;
	}

	public void setYGridVisible(boolean visibile) {
		showYGrid = visibile;

	}

	public boolean getYGridVisible() {
		return showYGrid;
	}

	public void setTimePeriod(int TimePeriod) {
		this.timePeriod = TimePeriod;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public void setVisualStylePieGraph(int visualStyle) {
		this.visualStylePieGraph = visualStyle;
	}

	public int getVisualStylePieGraph() {
		return visualStylePieGraph;
	}

	public Object getChartObject() {
		return null;
	}

	public String getImageMap(String codice) {
		return "";
	}

	public void setMainFrm(WebEntryPoint wep) {
		w = wep;

	}

	public WebEntryPoint getMainFrm() {
		return w;
	}

	/**
	 * Column 1 feeds xValues and columns 2 to series+1 feed the series. Returns 40 on success, 41
	 * when there are too few columns, and 43 when any step throws, after logging the exception
	 * through w. seriesName is not read.
	 */
	private int UpdateGraphRS(IDCachedRowSet recordSet, String[] seriesName) {
		try {
			xValues.clear();
			xDataType = "";
			for (int temp = 0; temp < yValues.length; temp++)
				yValues[temp].clear();
			// tipi
			for (int temp = 0; temp < seriesDataType.length; temp++)
				seriesDataType[temp] = "";
			// The buffers are already cleared at this point, so a 41 return leaves empty data
			// behind. For example, 2 series need at least 3 columns.
			if (recordSet.GetNumFields() < series + 1)
				return 41;
			// tipi
			ResultSetMetaData md = recordSet.getMetaData();
			// JDBC metadata is 1-based, so column 1 is the X column and series k is column k+1.
			xDataType = getChartDataType(md.getColumnTypeName(1));
			// Both bounds are needed: the series count limits the loop, and the column count
			// guards extra series. With the check above they always agree.
			for (int i = 1; ((i < recordSet.GetNumFields()) && (i <= series)); i++) {
				seriesDataType[i - 1] = getChartDataType(md.getColumnTypeName(i + 1));
			}

			// Every row appends one X value and one value per series, so all lists share a length
			// that CreateJS relies on when indexing xValues by series position.
			recordSet.MoveFirst();
			while (!recordSet.EOF()) {
				xValues.add(recordSet.Get(1));
				for (int actualSerie = 0; actualSerie < series; actualSerie++) {
					yValues[actualSerie].add(recordSet.Get(actualSerie + 2));
				}
				recordSet.MoveNext();
			}
		} catch (Exception e) {
			w.DTTObj.AddException("", "GraphLibraryChartJs.UpdateGraphRS", "Exception while updating graph", e);
			return 43;
		}
		return 40;
	}

	/**
	 * Uses 0-based field indexes: field 0 is X and fields 1 to series are the series. It returns
	 * 40 or 41 like UpdateGraphRS, but has no catch block. Type codes go through getIMDBDatatype
	 * rather than getChartDataType.
	 */
	private int UpdateGrahpIMDB(IMDBObj imdbObj, int IMDBDataSource, String[] seriesName) {
		// xValues
		xValues.clear();
		xDataType = "";

		// svuoto gli arrayList
		for (int temp = 0; temp < yValues.length; temp++)
			yValues[temp].clear();
		// tipi
		for (int temp = 0; temp < seriesDataType.length; temp++)
			seriesDataType[temp] = "";

		// As in the rowset path, returning here leaves the already-cleared buffers empty.
		if (imdbObj.TblNumField(IMDBDataSource) < series + 1)
			return 41;
		// tipi
		xDataType = getIMDBDatatype(imdbObj.GetFldDataType(IMDBDataSource, 0));
		String t;
		for (int actualSerie = 0; actualSerie < series; actualSerie++) {
			t = getIMDBDatatype(imdbObj.GetFldDataType(IMDBDataSource, actualSerie + 1));
			seriesDataType[actualSerie] = t;
		}

		// The table is rewound first, so repeated draws read from the first row again.
		imdbObj.TblMoveFirst(IMDBDataSource, 0);

		while (!imdbObj.Eof(IMDBDataSource, 0)) {
			xValues.add(imdbObj.Value(IMDBDataSource, 0, 0));
			for (int actualSerie = 0; actualSerie < series; actualSerie++) {
				yValues[actualSerie].add(imdbObj.Value(IMDBDataSource, actualSerie + 1, 0));
			}

			imdbObj.TblMoveNext(IMDBDataSource, 0);
		}
		return 40;
	}

	/**
	 * Always returns 40, even when CreateJS produced an empty string.
	 */
	public int drawGraph() {

		setGraphFile(CreateJS());
		return 40;

	}

	/**
	 * Builds the JSON in three blocks: data (labels plus datasets), then options (caller text or
	 * generated axes, title, legend and tooltip), then a "custom" block with style colors. The
	 * bubble and xy branches return "" when the data-type check fails. Every branch needs
	 * setNumSeries and a prior data update.
	 */
	public String CreateJS() {
		String chartType = getChartTypeName(tipoGrafico);
		ArrayList al;
		// generazione del codice
		StringBuffer js = new StringBuffer();
		// An empty chartType string still produces a valid "type" key with an empty value.
		js.append("{\"type\": \"" + chartType + "\",");
		js.append("\"data\":{ \"labels\": [");
		// scrittura della prima serie (X)
		for (int i = 0; i < xValues.size(); i++) {
			// Labels are always quoted strings after escaping, whatever the X column type.
			String v = ReplaceSpecialChars(xValues.get(i).toString()).stringValue();
			js.append("\"" + v + "\"");

			if (i < xValues.size() - 1)
				js.append(",");
		}
		js.append("], \"datasets\": [");
		// scrittura delle altre serie(Y)
		// grafico bubble
		if (tipoGrafico == 15) {
			// verifica tipi di dato
			if (!checkDataType("number")) {
				// Bubble needs X and every series typed "number". On failure a message goes to w
				// and "" is returned.
				w.DTTObj.AddMsg(1, "", 226, "GraphLibraryChartJs.CreateJs", "Data type error");
				return "";
			}
			// Bubble emits one dataset per X row, each holding a single point labelled with the
			// first series name. X comes from xValues, y from series 1 and r from series 2.
			ArrayList yV = yValues[0];
			for (int i = 0; i < xValues.size(); i++) {
				js.append("{\"label\":\"" + ReplaceSpecialChars(ColLabels[0]).stringValue() + "\"");
				js.append(", \"data\":[");
				// la seconda serie, se presente, fornisce il raggio
				ArrayList radius = null;
				if (yValues.length > 1)
					radius = yValues[1];
				// Values that print as "" become JSON null; others are appended unquoted, relying
				// on the numeric type check above.
				js.append("{ \"x\": " + ((xValues.get(i).toString().length() == 0) ? "null" : xValues.get(i)));
				js.append(", \"y\": " + ((yV.get(i).toString().length() == 0) ? "null" : yV.get(i)));
				// Without a second series the radius is fixed at 10; with one, row i's radius is
				// series 2 row i.
				js.append(", \"r\": " + ((radius != null) ? ((radius.get(i).toString().length() == 0) ? "null" : radius.get(i)) : 10) + "}");
				js.append("]");
				VisAttrObj styleSerie = null;
				// Series 1's style colors every bubble. Its fill is skipped when custom colors are
				// set, so that both paths do not write backgroundColor.
				if (seriesVisualStyle[0] != -1) {
					styleSerie = w.VisualStyleList.VisualAttribute(seriesVisualStyle[0]);

					if (!serieColorsCustom)
						js.append(", \"backgroundColor\" : " + "\"" + Glb.GetWebColor(styleSerie.Color(4)) + "\"");
					js.append(", \"borderColor\":" + "\"" + Glb.GetWebColor(styleSerie.CBorColor(1)) + "\"");

					// The style width is divided by 4, scaled by 96/72, floored and capped at 5.
					// For example, width 12 gives 12/4=3, then 3*96/72=4. Width 20 gives
					// 5*96/72≈6.67, floored to 6, then capped to 5.
					double borderThickness = Math.floor((double) styleSerie.CBorWidth(1) / 4 / 72 * 96);
					if (borderThickness > 5)
						borderThickness = 5;

					js.append(", \"borderWidth\":" + borderThickness);
				}
				// Custom colors cycle per row: with 3 colors, rows 0, 1, 2, 3 get colors 0, 1, 2,
				// 0.
				if (serieColorsCustom) {
					ArrayList colors = serieColors[0];
					js.append(", \"backgroundColor\" : " + "\"" + colors.get(i % colors.size()) + "\"");
				}

				js.append("}");
				if (i < xValues.size() - 1)
					js.append(",");
			}
		// grafico xy
		} else if (tipoGrafico == 11) {
			// verifica tipi di dato
			if (!checkDataType("number")) {
				w.DTTObj.AddMsg(1, "", 227, "GraphLibraryChartJs.CreateJs", "Data type error");
				return "";
			}
			// For xy charts each series becomes one dataset of {x, y} pairs. Row k of a series is
			// paired with xValues row k, which works because both lists were filled row by row.
			for (int i = 0; i < series; i++) {
				js.append("{\"data\":[");
				ArrayList yV = yValues[i];
				for (int k = 0; k < yV.size(); k++) {
					js.append("{ \"x\": " + ((xValues.get(k).toString().length() == 0) ? "null" : xValues.get(k)));
					js.append(", \"y\": " + ((yV.get(k).toString().length() == 0) ? "null" : yV.get(k)) + "}");
					if (k < yV.size() - 1)
						js.append(",");
				}
				js.append("]");
				VisAttrObj styleSerie = null;
				// Styled xy series always get the style's fill color; serieColors is not consulted
				// in this branch.
				if (seriesVisualStyle[i] != -1) {
					styleSerie = w.VisualStyleList.VisualAttribute(seriesVisualStyle[i]);

					js.append(", \"backgroundColor\" : " + "\"" + Glb.GetWebColor(styleSerie.Color(4)) + "\"");
					js.append(", \"borderColor\":" + "\"" + Glb.GetWebColor(styleSerie.CBorColor(1)) + "\"");

					double borderThickness = Math.floor((double) styleSerie.CBorWidth(1) / 4 / 72 * 96);
					if (borderThickness > 5)
						borderThickness = 5;
					js.append(", \"borderWidth\":" + borderThickness);
				}
				js.append("}");
				if (i != series - 1)
					js.append(",");
			}

		}
		// se non è un grafico bubble o xy
		else {

			// Every other chart type emits one dataset per series, labelled with its escaped
			// series name.
			for (int i = 0; i < series; i++) {
				js.append("{\"label\":\"" + ReplaceSpecialChars(ColLabels[i]).stringValue() + "\"");
				// A per-series type (mixed charts) is converted through the same name table as the
				// chart type, so orientation affects bar series too.
				if (SeriesTypes[i] != -1)
					js.append(", \"type\": \"" + getChartTypeName(SeriesTypes[i]) + "\"");
				js.append(", \"data\":[");
				al = yValues[i];

				for (int k = 0; k < al.size(); k++) {
					// Text, date, datetime and time-of-day values are escaped and quoted. Numbers
					// and booleans are written raw, and empty values become null.
					if ((seriesDataType[i].equals("string"))
							|| (seriesDataType[i].equals("date"))		
							|| (seriesDataType[i].equals("datetime"))
							|| (seriesDataType[i].equals("timeofday"))
							)
						js.append("\"" + ReplaceSpecialChars(al.get(k).toString()).stringValue() + "\"");
					else
						js.append((al.get(k).toString().length() == 0) ? "null" : al.get(k));
					if (k < al.size() - 1)
						js.append(",");
				}
				js.append("]");

				// pie o doughnut
				if (tipoGrafico == 5 || tipoGrafico == 7) {

					// Pie and doughnut get one fill per slice, cycling the series palette. With 32
					// labels and 30 colors, labels 31 and 32 reuse colors 1 and 2.
					js.append(", \"backgroundColor\": [");
					ArrayList colors = serieColors[i];
					for (int j = 0; j < xValues.size(); j++) {
						js.append("\"" + colors.get(j % colors.size()) + "\"");
						if (j < xValues.size() - 1)
							js.append(",");
					}

					js.append("]");
				}
				VisAttrObj styleSerie = null;
				if (seriesVisualStyle[i] != -1) {
					styleSerie = w.VisualStyleList.VisualAttribute(seriesVisualStyle[i]);

					// Pie and doughnut keep the per-slice array above; any other type takes a
					// single fill color from the style.
					if ((tipoGrafico != 7) && (tipoGrafico != 5)) {
						// se non si tratta di pie o doughnout
						// allora setto il colore del riempimento
						String backgroundColor = Glb.GetWebColor(styleSerie.Color(4));
						js.append(", \"backgroundColor\" : " + "\"" + backgroundColor + "\"");
					}
					js.append(", \"borderColor\":" + "\"" + Glb.GetWebColor(styleSerie.CBorColor(1)) + "\"");

					double borderThickness = Math.floor((double) styleSerie.CBorWidth(1) / 4 / 72 * 96);
					if (borderThickness > 5)
						borderThickness = 5;
					js.append(", \"borderWidth\":" + borderThickness);
				} else if (stackedCharts) {
					ArrayList colors = serieColors[i];
					js.append(", \"backgroundColor\" : " + "\"" + colors.get(i % colors.size()) + "\"");
				}
				js.append("}");
				if (i != series - 1)
					js.append(",");
			}

		}
		js.append("]");

		js.append("},");
		// The caller's options text is inserted as is, and none of the generated title, axis,
		// legend or tooltip settings are added.
		if (options != null && options.length() > 0)
			js.append("\"options\": " + options);
		else {
			js.append("\"options\":{\"responsive\":false");

			// The title block is emitted only for a non-empty title. Without a chart style it
			// falls back to Tahoma, size 8.
			if (!titolo.equals("")) {
				js.append(", \"title\":{");
				js.append("\"display\": true,");

				js.append("\"text\":\"" + ReplaceSpecialChars(titolo).stringValue() + "\"");
				if (visualStyleGrafico != -1) {
					VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
					Font fontTitolo = AGraph.getFont(style.Font(2));
					js.append(",\"fontFamily\": \"" + fontTitolo.getFamily() + "\"");
					js.append(",\"fontSize\": " + fontTitolo.getSize());
					js.append(",\"fontColor\": \"" + Glb.GetWebColor(style.Color(2)) + "\"");
				} else {
					js.append(",\"fontFamily\": \"Tahoma\"");
					js.append(",\"fontSize\": 8");
				}

				js.append("}");
			}
			// xy charts use the "line" type name, so lines are switched off here to leave only
			// points.
			if (tipoGrafico == 11) {
				js.append(", \"showLines\" : false");
			}
			if (tipoGrafico == 7) {
				if (ringHole > -1) {
					js.append(", \"cutoutPercentage\": " + ringHole);
				}
			}
			// The X axis object always gets display, ticks and gridLines, and gets stacked and
			// scaleLabel only when their settings call for them.
			js.append(",\"scales\":{ \"xAxes\":[{");
			js.append("\"display\":" + ((asseXVisibile) ? "true" : "false"));
			// gestione grafici sovrapposti
			if (stackedCharts) {
				js.append(",\"stacked\": true");
			}
			if (asseXLabel.length() > 0) {
				js.append(", \"scaleLabel\": { " + "\"display\": true," + " \"labelString\": \""
						+ ReplaceSpecialChars(asseXLabel).stringValue() + "\"");
				// aggiunto lo stile visuale del titolo dell'asse come stile
				// visuale del grafico
				if (visualStyleGrafico != -1) {
					VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
					Font labelFont = AGraph.getFont(style.Font(6));
					js.append(",\"fontFamily\": \"" + labelFont.getFamily() + "\"");
					js.append(",\"fontSize\": " + labelFont.getSize());
					js.append(",\"textColor\": \"" + Glb.GetWebColor(style.Color(19)) + "\"");
				}
				js.append("}");
			}

			js.append(", \"ticks\": {");
			if (!autoRangeX) {
				// A root-locale number format without grouping keeps "." as the separator and
				// drops thousands separators, so 1234.5 prints as 1234.5. The default number
				// instance keeps at most three fraction digits, so 0.12345 prints as 0.123.
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
				DecimalFormat df = (DecimalFormat) nf;
				df.setGroupingUsed(false);
				js.append("\"min\": " + df.format(MinValueX));
				js.append(", \"max\": " + df.format(MaxValueX));
			}
			// The comma is needed only when min/max were written just before. With auto-range and
			// no style, ticks stays an empty object.
			if (visualStyleAsseX != -1) {
				if (!autoRangeX)
					js.append(", ");
				VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseX);
				Font labelFont = AGraph.getFont(style.Font(6));
				js.append("\"fontFamily\": \"" + labelFont.getFamily() + "\"");
				js.append(", \"fontSize\": " + labelFont.getSize());
				js.append(", \"fontColor\": " + "\"" + Glb.GetWebColor(style.Color(1)) + "\"");
			}
			js.append("}");

			js.append(", \"gridLines\": { " + "\"display\":" + ((showXGrid) ? "true" : "false"));
			// stile di layout del grid
			if (visualStyleGrafico != -1) {
				// X grid colors and widths are applied only when the X grid is shown.
				if (showXGrid) {
					VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
					js.append(",\"color\" : \"" + Glb.GetWebColor(style.CBorColor(1)) + "\"");

					// gestione spessore asse
					double gridThickness = Math.floor((double) style.CBorWidth(1) / 4 / 72 * 96);
					if (gridThickness > 5)
						gridThickness = 5;
					js.append(",\"lineWidth\" : " + gridThickness);
					// drawBorder is false only when the style's first border type equals 1.
					js.append(",\"drawBorder\" : " + ((style.BorderType(1) == 1) ? "false" : "true"));

				}
			}
			js.append("}}],");

			// asse Y
			js.append("\"yAxes\": [{");
			js.append("\"display\":" + ((asseYVisibile) ? "true" : "false"));

			// gestione grafici sovrapposti
			if (stackedCharts) {
				js.append(",\"stacked\": true");
			}
			if (asseYLabel.length() > 0) {
				js.append(", \"scaleLabel\": { " + "\"display\": true," + " \"labelString\": \""
						+ ReplaceSpecialChars(asseYLabel).stringValue() + "\"");
				// aggiunto lo stile visuale del titolo dell'asse come stile
				// visuale del grafico
				if (visualStyleGrafico != -1) {
					VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
					Font labelFont = AGraph.getFont(style.Font(6));
					js.append(",\"fontFamily\": \"" + labelFont.getFamily() + "\"");
					js.append(", \"fontSize\": " + labelFont.getSize());
					js.append(", \"fontColor\": " + "\"" + Glb.GetWebColor(style.Color(19)) + "\"");
				}
				js.append("}");
			}
			js.append(", \"ticks\": {");
			if (!autoRangeY) {
				DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ROOT);
				df.setGroupingUsed(false);
				js.append("\"min\": " + df.format(MinValueY));
				js.append(", \"max\": " + df.format(MaxValueY));
			}
			if (visualStyleAsseY != -1) {
				if (!autoRangeY)
					js.append(", ");
				VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseY);
				Font labelFont = AGraph.getFont(style.Font(6));
				js.append("\"fontFamily\": \"" + labelFont.getFamily() + "\"");
				js.append(", \"fontSize\": " + labelFont.getSize());
				js.append(", \"fontColor\": " + "\"" + Glb.GetWebColor(style.Color(1)) + "\"");
			}
			js.append("}");

			js.append(", \"gridLines\": { " + "\"display\":" + ((showYGrid) ? "true" : "false"));
			// stile di layout del grid
			if (visualStyleGrafico != -1) {
				// Unlike the X grid, Y grid styling is written whether or not showYGrid is on. It
				// takes color and width from border entry 2, while drawBorder still reads border
				// type 1.
				VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
				js.append(",\"color\" : \"" + Glb.GetWebColor(style.CBorColor(2)) + "\"");
				// gestione spessore asse
				double gridThickness = Math.floor((double) style.CBorWidth(2) / 4 / 72 * 96);
				if (gridThickness > 5)
					gridThickness = 5;
				js.append(",\"lineWidth\" : " + gridThickness);
				js.append(",\"drawBorder\" : " + ((style.BorderType(1) == 1) ? "false" : "true"));

			}

			js.append("}}]");

			js.append("}");

			// The legend always gets display and position; font settings come from the chart style
			// when one is set.
			js.append(",\"legend\" : {");
			js.append("\"display\" : " + ((LegendaVisibile) ? "true" : "false"));
			js.append(",\"position\" : \"" + getLegendPositionName() + "\"");

			// lo stile visuale della legenda viene considerato come
			// distribuito sul grafico
			if (visualStyleGrafico != -1) {
				js.append(", \"labels\" : {");
				VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
				Font fontLeg = AGraph.getFont(style.Font(3));
				js.append("\"fontFamily\": \"" + fontLeg.getFamily() + "\"");
				js.append(", \"fontSize\": " + fontLeg.getSize());
				js.append(", \"fontColor\": \"" + Glb.GetWebColor(style.Color(3)) + "\"");
				js.append("}");
			}
			js.append("}");
			// gestione tooltip
			if (tooltips) {
				// The block is written only when tooltips are on; when they are off, nothing is
				// emitted.
				js.append(", \"Tooltip\" : {");
				js.append("\"enabled\" : true");
				js.append("}");
			}
			js.append("}");
		}

		// The custom block follows options in both branches, so it is present even with
		// caller-supplied options, and it stays empty when there is no chart style.
		js.append(", \"custom\": {");
		if (visualStyleGrafico != -1) {
			// When the style flags have bit 0x20000 set, showDataLabels is written with a trailing
			// comma; the chartBackgroundColor entry always follows, which keeps the JSON valid.
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
			// flag di visualizzazione dei valori dei dati
			if ((style.Flags() & 0x20000) > 0)
				js.append("\"showDataLabels\": true,");

			js.append("\"chartBackgroundColor\" : \"" + Glb.GetWebColor(style.Color(6)) + "\"");
			js.append(",\"overallBackgroundColor\" : \"" + Glb.GetWebColor(style.Color(7)) + "\"");

		}
		js.append("}");
		js.append("}");
		return js.toString();
	}

	public void Render(WebEntryPoint w, String GraphCode) {

	}

	/**
	 * Wraps the string so that both overloads share one escaping path.
	 */
	public IDVariant ReplaceSpecialChars(String str) {
		return ReplaceSpecialChars(new IDVariant(str));
	}

	/**
	 * The order matters: backslashes are doubled before quotes and control characters are escaped,
	 * so the backslashes added later are not doubled again. For example, a"b\c becomes a\"b\\c, a
	 * newline becomes \n, and a single quote becomes &#39;.
	 */
	public IDVariant ReplaceSpecialChars(IDVariant str) {
		IDVariant strret = IDL.Replace(str, new IDVariant("'"), new IDVariant("&#39;"));
		strret = IDL.Replace(strret, new IDVariant("\\"), new IDVariant("\\\\"));
		strret = IDL.Replace(strret, new IDVariant("\""), new IDVariant("\\\""));
		strret = IDL.Replace(strret, new IDVariant("\r"), new IDVariant("\\r"));
		strret = IDL.Replace(strret, new IDVariant("\n"), new IDVariant("\\n"));
		strret = IDL.Replace(strret, new IDVariant("\t"), new IDVariant("\\t"));
		return strret;
	}

	/**
	 * Unknown codes return "". Codes 3 and 11 both give "line", and CreateJS tells them apart by
	 * its own checks on 11.
	 */
	public String getChartTypeName(int type) {
		String chartType = "";
		switch (type) {
		case 1:
			// orientamento 0 = orizzontale
			chartType = (orientation == 0) ? "horizontalBar" : "bar";
			break;
		case 3:
			chartType = "line";
			break;
		case 5:
			chartType = "pie";
			break;
		case 7:
			chartType = "doughnut";
			break;
		case 11:
			chartType = "line";
			break;
		case 13:
			chartType = "radar";
			break;
		case 14:
			chartType = "polarArea";
			break;
		case 15:
			chartType = "bubble";
			break;
		}
		return chartType;
	}

	/**
	 * Matching is exact and case-sensitive. Any unlisted name, such as "bigint" or "VARCHAR",
	 * falls back to "string", so its values are quoted and fail the bubble/xy number check. All
	 * date and time names collapse to "datetime".
	 */
	public String getChartDataType(String type) {
		String dataType = "string";
		if (type.equals("text") || type.equals("char") || type.equals("varchar"))
			dataType = "string";
		else if (type.equals("integer") || type.equals("float") || type.equals("double precision")
				|| type.equals("numeric") || type.equals("decimal"))
			dataType = "number";
		else if (type.equals("datetime") || type.equals("date") || type.equals("time") || type.equals("timestamp"))
			dataType = "datetime";
		return dataType;
	}

	public String getLegendPositionName() {
		String pos = "none";
		switch (posizioneLegenda) {
		
		case 2: pos="left"; break;
		case 3: pos="top"; break;			
		case 4: pos="right";break;
		case 5: pos="bottom"; 	break;
		}
		return pos;
	}

	/**
	 * Codes 1–4 give "number", 6 "date", 7 "timeofday", 8 "datetime" and 11 "boolean"; any other
	 * code gives "string".
	 */
	public String getIMDBDatatype(int type) {
		String imdbType = "string";
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
			imdbType = "number";
			break;
		case 6:
			imdbType = "date";
			break;
		case 7:
			imdbType = "timeofday";
			break;
		case 8:
			imdbType = "datetime";
			break;
		case 11:
			imdbType = "boolean";
			break;
		}
		return imdbType;
	}

	public String GraphOptions() {
		return options;
	}

	public void set_GraphOptions(String opt) {
		this.options = opt;

	}

	/**
	 * True only if the X type and every series type equal datatype; the loop stops at the first
	 * mismatch. For example, X "number" with series "number" and "string" gives false at the
	 * second series.
	 */
	public boolean checkDataType(String datatype) {
		boolean verified = true;
		verified = xDataType.equals(datatype);
		for (int i = 0; i < seriesDataType.length && verified; i++) {
			verified = seriesDataType[i].equals(datatype);
		}
		return verified;
	}

	public int getChartTypeCode(String typeName) {

		return -1;
	}

}
