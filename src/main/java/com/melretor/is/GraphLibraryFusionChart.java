/*
 * Builds an XML data file for an embedded .swf chart and writes the HTML object tag that loads it.
 * Callers first call setNumSeries, then the option and per-series setters. One of the drawGraph
 * overloads then copies rows from a cached row set or an in-memory table into xValues and the
 * per-series yValues lists. The no-argument drawGraph turns those lists and options into
 * attributes and child nodes of chartNode, and saves the document to GraphFile. Render then picks
 * a movie name from the chart type, orientation, stacking and the mixed and dual-axis flags that
 * drawGraph computed, and points the object at the saved file.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class GraphLibraryFusionChart implements IAGraphLibrary, Serializable {
   /**
    * Path where drawGraph saves the XML and that Render turns into the dataURL; setGraphFile
    * appends ".xml", and while it is empty Render writes nothing.
    */
   public String GraphFile = "";
   public XMLDoc document;
   /**
    * The single root element, created once in the constructor and reused by every draw; resetNodes
    * strips its categories, dataset, set and styles children before each rebuild.
    */
   public XMLNode chartNode;
   public int IMDBDataSource = -1;
   /**
    * Number of series read from the data source; setNumSeries sets it, and drawGraph forces it to
    * 1 for chart types 5, 6 and 7, where it stays until setNumSeries runs again.
    */
   public int series = 1;
   /**
    * Per-series label, type override and dual-axis flag, indexed by series number minus 1;
    * setNumSeries sizes all three together.
    */
   protected String[] ColLabels;
   protected int[] SeriesTypes;
   protected boolean[] SeriesDualYAxis;
   /**
    * Needed by drawGraph for visual styles and the hyperlink mode, and by the exception handlers
    * in the drawGraph overloads; setMainFrm must run before any draw that uses them.
    */
   private WebEntryPoint w;
   
   // Parametri per creare l'hyperlink
   private String prefixString = "";
   /**
    * frame and formIdx are written into every click link; frame is zero-padded to two digits, so
    * frame 3 becomes "03" and frame 12 stays "12".
    */
   private int frame = 1;
   private int formIdx = 0;
   
   // Informazioni sul grafico
   private boolean graficoMisto = false;
   /**
    * Set by setSerieType when a series gets type 2.
    */
   private boolean graficoMisto3D = false;
   private String titolo = "";
   private String sottotitolo = "";
   /**
    * 42 matches no case in GetFlashFileName and none of the type tests in drawGraph, so until
    * setChartType runs the movie name is empty and no categories, datasets or sets are written.
    */
   private int tipoGrafico = 42;
   private boolean asseXVisibile = true;
   private String asseXLabel = "";
   private boolean asseYVisibile = true;
   private String asseYLabel = "";
   private boolean dualAsseYVisibile = true;
   private String dualAsseYLabel = "";
   protected boolean mostraValori = false;
   private boolean LegendaVisibile = true;
   /**
    * drawGraph turns 5 into BOTTOM and 4 into RIGHT; any other value writes no legendPosition
    * attribute.
    */
   private int posizioneLegenda = 5;
   /**
    * Keys are Integer point indexes, counted from 1, and the value is always Boolean true, so only
    * the key's presence matters. The table is null until setNumSeries creates it.
    */
   private Hashtable explosions;
   /**
    * One slicing distance shared by every exploded slice; each non-zero setExplosion overwrites
    * it.
    */
   private double explosionPixel = 20;
   private boolean bordoVisibile = true;
   /**
    * Multiplied by 100 for plotFillAlpha, so the default 1 is written as "100.0".
    */
   private double trasparenza = 1;
   private boolean hyperlink = false;
   private boolean visibilitàPunti = true;
   private boolean tooltips = true;
   /**
    * drawGraph and GetFlashFileName test it for 0 (bars, 90° gradient) and 1 (columns, 270°
    * gradient).
    */
   private int orientation = 1;
   /**
    * 0 gives labelDisplay Stagger and 1 gives Rotate; any other value writes nothing.
    */
   private int direzioneLabel = 0;
   private boolean showPercentValues = false;
   private boolean showYGrid = false;
   private boolean showXGrid = false;
   private double MinValueY = 0;
   private double MaxValueY = 0;
   /**
    * While true, drawGraph writes adjustDiv 1 and no explicit limits; setRangeY clears it and
    * activateAutoRangeY sets it again.
    */
   private boolean autoRangeY = true;
   private double dualMinValueY = 0;
   private double dualMaxValueY = 0;
   private boolean dualAutoRangeY = true;
   /**
    * X value of each point, shared by all series; each yValues list is filled to the same length,
    * so index v in any series pairs with xValues index v.
    */
   private ArrayList xValues = new ArrayList();
   private ArrayList[] yValues = new ArrayList[1]; // Ogni sezione contiene i valori delle serie es. : yValues[0] conterrà tutti i valori della serie 1
   private boolean stackedCharts = false;
   /**
    * Recomputed on every drawGraph: true when at least one series is bound to the secondary axis.
    * GetFlashFileName reads it, so Render must follow drawGraph.
    */
   private boolean dualYAxis = false;

   private int visualStyleGrafico = -1;
   private int visualStyleAsseX = -1;
   private int visualStyleAsseY = -1;
   private int visualStyleAsseYDuale = -1;
   private int visualStylePieGraph = -1;
   /**
    * -1 means the series has no visual style and drawGraph leaves its dataset colour and dash
    * attributes unset.
    */
   private int[] seriesVisualStyle;
   
	// Dimensioni immagine del grafico
	public int width = 800;
	/**
	 * Size of the object tag written by Render; the drawGraph overloads overwrite both fields
	 * before drawing.
	 */
	public int heigth = 600;
  
  /**
   * Creates the document with its single "chart" root element; every draw reuses this node.
   */
  public GraphLibraryFusionChart() {
  	document = new XMLDoc();
  	chartNode = document.AddNewElement("chart");
  }

	/**
	 * Imposta titolo e sottotitolo del grafico
	 * 
	 * @param nome
	 * @param descrizione
	 */
	@Override
	public void setTitleandSubtitle(String nome, String descrizione) {
		titolo = nome;
		sottotitolo = descrizione;
	}

	@Override
	public String getSubtitle() {
		return sottotitolo;
	}

	@Override
	public void setTitle(String titolo) {
		this.titolo = titolo;
	}

	@Override
	public String getTitle() {
		return titolo;
	}

	/**
	 * Imposta il tipo di grafico
	 * 
	 * @param tipo
	 */
	@Override
	public void setChartType(int tipo) {
		tipoGrafico = tipo;
	}

	@Override
	public int getChartType() {
		return tipoGrafico;
	}

	/**
	 * Rende visibile o invisibile le label dell'asse X
	 * 
	 * @param visibile
	 */
	@Override
	public void setXAxisVisible(boolean visibile) {
		asseXVisibile = visibile;
	}

	@Override
	public boolean getXAxisVisible() {
		return asseXVisibile;
	}

	/**
	 * Imposta label dell'asse X
	 * 
	 * @param label
	 */
	@Override
	public void setLabelXAxis(String label) {
		this.asseXLabel = label;
	}

	@Override
	public String getLabelXAxis() {
		return asseXLabel;
	}

	/**
	 * Imposta lo stile visuale relativo all'asse X
	 * 
	 * @param visualStyle
	 */
	@Override
	public void setVisualStyleXAxis(int visualStyle) {
		this.visualStyleAsseX = visualStyle;
	}

	@Override
	public int getVisualStyleXAxis() {
		return visualStyleAsseX;
	}

	/**
	 * Rende visibile o invisibile le label dell'asse Y
	 * 
	 * @param visibile
	 */
	@Override
	public void setYAxisVisible(boolean visibile) {
		asseYVisibile = visibile;
	}

	@Override
	public boolean getYAxisVisible() {
		return asseYVisibile;
	}

	/**
	 * Imposta label dell'asse Y
	 * 
	 * @param label
	 */
	@Override
	public void setLabelYAxis(String label) {
		this.asseYLabel = label;
	}

	@Override
	public String getLabelYAxis() {
		return asseYLabel;
	}

	/**
	 * Imposta lo stile visuale relativo all'asse Y
	 * 
	 * @param visualStyle
	 */
	@Override
	public void setVisualStyleYAxis(int visualStyle) {
		this.visualStyleAsseY = visualStyle;
	}

	@Override
	public int getVisualStyleYAxis() {
		return visualStyleAsseY;
	}

	/**
	 * Imposta lo stile visuale relativo all'asse Y duale
	 * 
	 * @param visualStyle
	 */
	@Override
	public void setVisualStyleDualYAxis(int visualStyle) {
		this.visualStyleAsseYDuale = visualStyle;
	}

	@Override
	public int getVisualStyleDualYAxis() {
		return visualStyleAsseYDuale;
	}

	/**
	 * Rende visibile o nascosto l'asse Y duale
	 * 
	 * @param visible
	 */
	@Override
	public void setDualYAxisVisible(boolean visible) {
		dualAsseYVisibile = visible;
	}

	@Override
	public boolean getDualYAxisVisible() {
		return dualAsseYVisibile;
	}

	/**
	 * Imposta titolo asse Y duale
	 * 
	 * @param label
	 */
	@Override
	public void setDualLabelYAxis(String label) {
		dualAsseYLabel = label;
	}

	@Override
	public String getDualLabelYAxis() {
		return dualAsseYLabel;
	}

	/**
	 * Imposta lo stile visuale relativo al grafico
	 * 
	 * @param visualStyle
	 */
	@Override
	public void setVisualStyleChart(int visualStyle) {
		this.visualStyleGrafico = visualStyle;
	}

	@Override
	public int getVisualStyleChart() {
		return visualStyleGrafico;
	}

	/**
	 * Imposta i colori delle serie per i grafici non sequenziali (una enumerazione contenente una stringa di 6 cifre esadecimali)
	 * 
	 * @param serieNum
	 * @param colors
	 */
	@Override
	public void setSerieColors(int serieNum, IDArray colors) {
		// TODO implementare
		
	}

	@Override
	public IDArray getSerieColors(int serieNum) {
		// TODO implementare
		return null;
	}

	/**
	 * Permette di impostare la percentuale del diametro del grafico ad anello da riservare per il buco centrale. Il valore è compreso tra
	 * 0 e 1
	 * @param holePerc
	 */
	@Override
	public void setRingHole(double holePerc) {
		// TODO implementare
		
	}

	@Override
	public double getRingHole() {
		// TODO implementare
		return -1;
	}

  @Override
	public int drawGraph(IDCachedRowSet RS, int Width, int Height, int formato) {
		try {
			// The size is stored before loading, so Render uses it even if drawing later throws.
			width = Width;
			heigth = Height;
			// Clears and reloads xValues and yValues from the row set, then builds and saves the
			// XML; its status code is returned as is.
			UpdateGraphRS(RS, ColLabels);
			return drawGraph();
		} catch (Exception e) {
			// Any failure is logged through w, which setMainFrm must have set, and the method
			// returns 43 instead of the drawGraph result.
			w.DTTObj.AddException("", "GraphLibraryFusionChart.drawGraph", "Exception while drawing graph", e);
		}
		return 43;
	}

  @Override
	public int drawGraph(IMDBObj IMDB, int dataSource, int Width, int Height, int formato) {
		try {
			// Same sequence as the row-set overload, with rows read from table dataSource of the
			// in-memory store.
			width = Width;
			heigth = Height;
			UpdateGrahpIMDB(IMDB, dataSource, ColLabels);
			return drawGraph();
		} catch (Exception e) {
			w.DTTObj.AddException("", "GraphLibraryFusionChart.drawGraph", "Exception while drawing graph", e);
		}
		return 43;
	}

  @Override
	public String getGraphFile() {
		return GraphFile;
	}

  @Override
	public void setGraphFile(String gf) {
		GraphFile = gf;
		// "chart" becomes "chart.xml" and "chart.xml" is kept, while an empty name stays empty so
		// Render skips output.
		if (GraphFile.length() > 0 && !GraphFile.endsWith(".xml"))
			GraphFile += ".xml";
	}

	/**
	 * Imposta il numero di serie ed inizializza gli array che ne contengono le informazioni.
	 * 
	 * @param Num
	 */
  @Override
	public void setNumSeries(int Num) {
		// Every per-series array is rebuilt at the new size, and old entries are copied up to the
		// shorter length. Going from 2 to 3 series keeps the first two labels, styles, types and
		// dual flags, and gives the third "", -1, -1 and false.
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
		// Unlike the arrays above, explosions and yValues start empty again, so earlier slice
		// marks and loaded data are dropped. setExplosion, getExplosion and drawGraph all need
		// these objects.
		explosions = new Hashtable();
		yValues = new ArrayList[Num];
		for (int i = 0; i < Num; i++)
			yValues[i] = new ArrayList();
		series = Num;
	}

  @Override
	public int getNumSeries() {
		// Returns the array length, so it reports 0 until setNumSeries has run.
		if (ColLabels == null)
			return 0;
		return ColLabels.length;
	}

  @Override
	public void setSerieLabel(int Num, String Label) {
		// Num counts from 1, and a Num above the array length is ignored; setSerieLabel(2,
		// "Sales") writes ColLabels[1].
		if (ColLabels == null || ColLabels.length < Num)
			return;
		ColLabels[Num - 1] = Label;
	}

  @Override
	public String getSerieLabel(int Num) {
		if (Num > ColLabels.length)
			return "";
		return ColLabels[Num - 1];
	}

	/**
	 * Permette di impostare un valore differente a seconda della serie considerata. Per ora utilizzato per i grafici misti.
	 * 
	 * @param Num
	 * @param type
	 */
  @Override
	public void setSerieType(int Num, int type) {
		// Type overrides are read per series in drawGraph: 1, 2 and 9 render the series as
		// columns, 3, 8 and 10 as lines, and any of these marks the chart as mixed.
		if (SeriesTypes == null || SeriesTypes.length < Num)
			return;
		SeriesTypes[Num - 1] = type;
		if (type == 2)
			graficoMisto3D = true;
	}

  @Override
	public int getSerieType(int Num) {
		if (Num > SeriesTypes.length)
			return -1;
		return SeriesTypes[Num - 1];
	}

	/**
	 * Forza l'associazione della serie alla y duale del grafico
	 * 
	 * @param Num
	 * @param set
	 */
  @Override
	public void setSerieDualYAxis(int Num, boolean set) {
		// Ignores Num outside 1..number of series, and before setNumSeries; a series set here gets
		// parentYAxis S when drawn.
		if (ColLabels == null || Num < 1 || Num > ColLabels.length)
			return;
		SeriesDualYAxis[Num - 1] = set;
	}

  @Override
	public boolean getSerieDualYAxis(int Num) {
		if (Num > ColLabels.length)
			return false;
		return SeriesDualYAxis[Num - 1];
	}

	@Override
	public void setSerieVisualStyle(int Num, int visualStyle) {
		// Writes seriesVisualStyle[Num - 1] with no range test, so setNumSeries must already have
		// sized the array.
		seriesVisualStyle[Num - 1] = visualStyle;
	}

	@Override
	public int getSerieVisualStyle(int Num) {
		return seriesVisualStyle[Num - 1];
	}

	/**
	 * Rende visibile o nascondo la legenda del grafico
	 * 
	 * @param visibile
	 */
  @Override
	public void setLegendVisible(boolean visibile) {
		LegendaVisibile = visibile;
	}

  @Override
	public boolean getLegendVisible() {
		return LegendaVisibile;
	}

	/**
	 * Imposta la posizione della legenda. Di defaul la legenda è posizionata in basso
	 * 
	 * @param posizione
	 */
  @Override
	public void setLegendPosition(int posizione) {
		posizioneLegenda = posizione;
	}

  @Override
	public int getLegendPosition() {
		return posizioneLegenda;
	}

	/**
	 * Imposta l'esplosione della fetta indicata; con section uguale a 0 le azzera tutte
	 * 
	 * @param section
	 * @param explosion
	 */
  @Override
	public void setExplosion(int section, double explosion) {
		// Section 0 clears all marks, and an explosion of 0 unmarks one slice. Any other value
		// marks the slice and replaces the shared distance, so after setExplosion(2, 15) and
		// setExplosion(4, 30) both slices report 30.
		if (section == 0)
			explosions.clear();
		else if (explosion == 0)
			explosions.remove(new Integer(section));
		else {
			explosions.put(new Integer(section), new Boolean(true));
			explosionPixel = explosion;
		}
	}

  @Override
	public double getExplosion(int section) {
		// Negative sections report 0; a marked slice reports the shared explosionPixel, not the
		// value it was set with.
		if (section < 0)
			return 0;
		if (explosions.containsKey(new Integer(section)))
			return explosionPixel;
		else
			return 0;
	}

	/**
	 * Rende visibile o meno il bordo del grafico
	 * 
	 * @param visibile
	 */
  @Override
	public void setBorderVisible(boolean visibile) {
		bordoVisibile = visibile;
	}

  @Override
	public boolean getBorderVisible() {
		return bordoVisibile;
	}

	/**
	 * Imposta il formato del grafico di output
	 * 
	 * @param output
	 */
  @Override
	public void setOutputFormat(int output) {
		// TODO implementare
	}

  @Override
	public int getOutputFormat() {
		return -1;
	}

  @Override
	public void setAlpha(double alpha) {
		trasparenza = alpha;
	}

  @Override
	public double getAlpha() {
		return trasparenza;
	}

	/**
	 * Imposta la stringa per poter settare la url da richiamare quando si effettua l'onClick su qualunque serie del grafico
	 * 
	 * @param prefisso
	 * @param frameIndex
	 * @param formIndex
	 */
  @Override
	public void setUrlString(String prefisso, int frameIndex, int formIndex) {
		// prefisso is used only when w.UseRD is false; drawGraph appends frame, series and point
		// index to it.
		prefixString = prefisso;
		frame = frameIndex;
		formIdx = formIndex;
	}

  @Override
	public void setHyperlink(boolean cliccabile) {
		hyperlink = cliccabile;
	}

  @Override
	public boolean getHyperlink() {
		return hyperlink;
	}

  @Override
	public void setTooltipsVisible(boolean visibile) {
		tooltips = visibile;
	}

  @Override
	public boolean getTooltipsVisible() {
		return tooltips;
	}

	@Override
	public void setShowPoints(boolean visibile) {
		visibilitàPunti = visibile;
	}

  @Override
	public boolean getShowPoints() {
		return visibilitàPunti;
	}

	/**
	 * Imposta l'orientamento del grafico. Può essere orizzontale o verticale
	 * 
	 * @param orientamento
	 */
  @Override
	public void setOrientation(int orientamento) {
		orientation = orientamento;
	}

  @Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public void setPercentVisible(boolean visibile) {
		showPercentValues = visibile;
	}

  @Override
	public boolean getPercentVisible() {
		return showPercentValues;
	}

	@Override
	public void activateAutoRangeX() {
		// FIXME implementare autorangeX
	}

	/**
	 * Valido solo per i grafici XY. Permette di auto gestire il range dati sull'asse X
	 * 
	 * @return
	 */
	@Override
	public boolean AutoRangeX() {
		// FIXME implementare autorangeX
		return true;
	}

	@Override
	public void activateAutoRangeY() {
		// Only sets the flag again; MinValueY and MaxValueY keep their old values but are not
		// written while auto range is on.
		autoRangeY = true;
	}

	/**
	 * Permette di forzare un auto range sulle ordinate
	 * 
	 * @return
	 */
	@Override
	public boolean AutoRangeY() {
		return autoRangeY;
	}

	@Override
	public void activateAutoRangeDualY() {
		dualAutoRangeY = true;
	}

	/**
	 * Permette di forzare un auto range sulle dual ordinate
	 * 
	 * @return
	 */
	@Override
	public boolean AutoRangeDualY() {
		return dualAutoRangeY;
	}

	/**
	 * Imposta l'estensione del range per le X
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	@Override
	public void setRangeX(double minValue, double maxValue) {
		// FIXME Implementare setRangeX
	}

	@Override
	public double maxValueX() {
		return 0;
	}

	@Override
	public double minValueX() {
		return 0;
	}

	/**
	 * Imposta l'estensione del range per le Y
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	@Override
	public void setRangeY(double minValue, double maxValue) {
		// Switches drawGraph to fixed limits: setRangeY(0, 100) produces adjustDiv 0,
		// yAxisMaxValue "100.0" and yAxisMinValue "0.0".
		autoRangeY = false;
		MinValueY = minValue;
		MaxValueY = maxValue;
	}

	@Override
	public double maxValueY() {
		return MaxValueY;
	}

	@Override
	public double minValueY() {
		return MinValueY;
	}

	/**
	 * Imposta l'estensione del range per le Y duale
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	@Override
	public void setRangeDualY(double minValue, double maxValue) {
		// Stores the secondary-axis limits and turns off its auto flag; drawGraph does not read
		// these fields.
		dualAutoRangeY = false;
		dualMinValueY = minValue;
		dualMaxValueY = maxValue;
	}

	@Override
	public double maxValueDualY() {
		return dualMaxValueY;
	}

	@Override
	public double minValueDualY() {
		return dualMinValueY;
	}

	/**
	 * Imposta la visibilità del valore di ogni serie
	 * 
	 * @param visibile
	 */
	@Override
	public void setShowValueLabel(boolean visibile) {
		mostraValori = visibile;
	}

	@Override
	public boolean getShowValueLabel() {
		return mostraValori;
	}

	/**
	 * Imposta la visibilità della griglia per l'asse X
	 * 
	 * @param visibile
	 */
	@Override
	public void setXGridVisible(boolean visibile) {
		showXGrid = visibile;

	}

	@Override
	public boolean getXGridVisible() {
		return showXGrid;
	}

	/**
	 * Imposta la visibilità della griglia per l'asse Y
	 * 
	 * @param visibile
	 */
	@Override
	public void setYGridVisible(boolean visibile) {
		showYGrid = visibile;
	}

	@Override
	public boolean getYGridVisible() {
		return showYGrid;
	}

	/**
	 * Imposta numero di periodi di tempo da mostrare
	 * 
	 * @param TimePeriod
	 */
	@Override
	public void setTimePeriod(int TimePeriod) {
	}

	@Override
	public int getTimePeriod() {
		return 2;
	}

	/**
	 * Imposta e definisce lo stile relativo al grafico a torta
	 * 
	 * @param visualStyle
	 */
	@Override
	public void setVisualStylePieGraph(int visualStyle) {
		this.visualStylePieGraph = visualStyle;
	}

	@Override
	public int getVisualStylePieGraph() {
		return visualStylePieGraph;
	}

  @Override
	public Object getChartObject() {
		return chartNode;
	}

	@Override
	public String getImageMap(String codice) {
		// Non serve per fusion chart
		return "";
	}

	/**
	 * Imposta orientamento label
	 * 
	 * @param orientation
	 */
	@Override
	public void setLabelOrientation(int orientation) {
		direzioneLabel = orientation;
	}

	@Override
	public int getLabelOrientation() {
		return direzioneLabel;
	}

  @Override
	public void setStackedChart(boolean stacked) {
		stackedCharts = stacked;
	}

  @Override
	public boolean getStackedChart() {
		return stackedCharts;
	}

  @Override
	public void setMainFrm(WebEntryPoint wep) {
		w = wep;
		// Su mobile il bordo del grafico viene nascosto
		if (w.IsMobile()) {
			// Only clears the flag, so a later setBorderVisible(true) shows the border again.
			setBorderVisible(false);
		}
	}

  @Override
	public WebEntryPoint getMainFrm() {
		return w;
	}

	private int UpdateGraphRS(IDCachedRowSet recordSet, String[] seriesName) {
		try {

			// Cleared first so that reloading does not append to the previous draw's points; the
			// number of yValues lists comes from setNumSeries.
			xValues.clear();
			for (int temp = 0; temp < yValues.length; temp++)
				yValues[temp].clear();

			// Needs one X column plus one column per series; with 3 series at least 4 fields must
			// exist, otherwise it returns 41 with the lists left empty.
			if (recordSet.GetNumFields() < series + 1)
				return 41;

			// Types 5, 6 and 7: column 1 gives slice labels and column 2 gives values, whatever
			// the series count.
			if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
				recordSet.MoveFirst();
				while (!recordSet.EOF()) {
					xValues.add(recordSet.Get(1));
					yValues[0].add(recordSet.Get(2));
					recordSet.MoveNext();
				}
				return 40;
			} else if (tipoGrafico == 11 || tipoGrafico == 10) { // I grafici XY hanno un diverso RS come struttura
				// Types 10 and 11 read one column pair per series and merge their X values. If
				// series 1 has X {1, 3} and series 2 has X {2, 3}, xValues becomes 1, 2, 3 and
				// series 1 gets an empty value at X 2.
				Hashtable[] tables = new Hashtable[series];
				ArrayList doubleXValues = new ArrayList();
				// Estraggo i valori per ogni serie
				for (int actualSerie = 1; actualSerie <= series; actualSerie++) {
					tables[actualSerie - 1] = new Hashtable();
					recordSet.MoveFirst();
					while (!recordSet.EOF()) {
						// Series k reads X from column 2k-1 and Y from column 2k, so series 2 uses
						// columns 3 and 4.
						double Xcol = recordSet.Get(actualSerie * 2 - 1).dblValue();
						if (!doubleXValues.contains(new Double(Xcol)))
							doubleXValues.add(new Double(Xcol));
						// If the same X occurs twice within a series, the later row's Y replaces
						// the earlier one.
						tables[actualSerie - 1].put(new Double(Xcol), recordSet.Get(actualSerie * 2));
						recordSet.MoveNext();
					}
				}
				// Points are emitted in ascending X, not in row order.
				Collections.sort(doubleXValues);
				for (int temp = 0; temp < doubleXValues.size(); temp++) {
					double x = ((Double) doubleXValues.get(temp)).doubleValue();
					xValues.add(new IDVariant(x));
					for (int actualSerie = 0; actualSerie < series; actualSerie++) {
						// Every series gets exactly one entry per merged X, with an empty
						// IDVariant where it has no point, which keeps index v aligned with
						// xValues.
						if (tables[actualSerie].containsKey(new Double(x)))
							yValues[actualSerie].add(tables[actualSerie].get(new Double(x)));
						else
							yValues[actualSerie].add(new IDVariant());
					}
				}
			} else {
				// Category charts rewind the row set once per series: X comes from column 1 on the
				// first pass only, and series k takes column k+1.
				for (int actualSerie = 1; actualSerie <= series; actualSerie++) {
					recordSet.MoveFirst();
					while (!recordSet.EOF()) {
						if (actualSerie == 1) // Se sono alla prima serie mi copio i valori di X
							xValues.add(recordSet.Get(1));
						yValues[actualSerie - 1].add(recordSet.Get(actualSerie + 1));
						recordSet.MoveNext();
					}
				}
			}
		} catch (Exception e) {
			// The error is logged and the method still returns 40; the lists may hold only the
			// rows read before the failure.
			w.DTTObj.AddException("", "GraphLibraryFusionChart.UpdateGraphRS", "Database error", e);
		}
		return 40;
	}

	private int UpdateGrahpIMDB(IMDBObj imdbObj, int IMDBDataSource, String[] seriesName) {
		// Mirrors UpdateGraphRS, but the in-memory table uses columns counted from 0 and always
		// cursor 0.
		xValues.clear();
		for (int temp = 0; temp < yValues.length; temp++)
			yValues[temp].clear();

		// As with the row set, it needs one X column plus one per series, else it returns 41 with
		// empty lists.
		if (imdbObj.TblNumField(IMDBDataSource) < series + 1)
			return 41;

		if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
			imdbObj.TblMoveFirst(IMDBDataSource, 0);
			while (!imdbObj.Eof(IMDBDataSource, 0)) {
				// Pie types: column 0 gives labels and column 1 gives values.
				xValues.add(imdbObj.Value(IMDBDataSource, 0, 0));
				yValues[0].add(imdbObj.Value(IMDBDataSource, 1, 0));
				imdbObj.TblMoveNext(IMDBDataSource, 0);
			}
			return 40;
		} else if (tipoGrafico == 11 || tipoGrafico == 10) { // I grafici XY hanno un diverso RS come struttura
			Hashtable[] tables = new Hashtable[series];
			ArrayList doubleXValues = new ArrayList();
			// Estraggo i valori per ogni serie
			for (int actualSerie = 1; actualSerie <= series; actualSerie++) {
				tables[actualSerie - 1] = new Hashtable();
				imdbObj.TblMoveFirst(IMDBDataSource, 0);
				while (!imdbObj.Eof(IMDBDataSource, 0)) {
					// Series k reads X from column 2k-2 and Y from column 2k-1, so series 2 uses
					// columns 2 and 3.
					double Xcol = imdbObj.Value(IMDBDataSource, actualSerie * 2 - 2, 0).dblValue();
					if (!doubleXValues.contains(new Double(Xcol)))
						doubleXValues.add(new Double(Xcol));
					tables[actualSerie - 1].put(new Double(Xcol), imdbObj.Value(IMDBDataSource, actualSerie * 2 - 1, 0));
					imdbObj.TblMoveNext(IMDBDataSource, 0);
				}
			}
			Collections.sort(doubleXValues);
			for (int temp = 0; temp < doubleXValues.size(); temp++) {
				double x = ((Double) doubleXValues.get(temp)).doubleValue();
				xValues.add(new IDVariant(x));
				for (int actualSerie = 1; actualSerie <= series; actualSerie++) {
					if (tables[actualSerie - 1].containsKey(new Double(x)))
						yValues[actualSerie - 1].add(tables[actualSerie - 1].get(new Double(x)));
					else
						yValues[actualSerie - 1].add(new IDVariant());
				}
			}
		} else {
			// Category charts: X comes from column 0 on the first pass, and series k takes column
			// k.
			for (int actualSerie = 1; actualSerie <= series; actualSerie++) {
				imdbObj.TblMoveFirst(IMDBDataSource, 0);
				while (!imdbObj.Eof(IMDBDataSource, 0)) {
					if (actualSerie == 1) // Se sono alla prima serie mi copio i valori di X
						xValues.add(imdbObj.Value(IMDBDataSource, 0, 0));
					yValues[actualSerie - 1].add(imdbObj.Value(IMDBDataSource, actualSerie, 0));
					imdbObj.TblMoveNext(IMDBDataSource, 0);
				}
			}
		}
		return 40;
	}

	/**
	 * Rebuilds chartNode from the loaded lists and current options, then saves to GraphFile. It
	 * needs setNumSeries (for explosions, ColLabels and the per-series arrays), needs w when
	 * styles or hyperlinks are used, and returns 40 once saved.
	 */
	public int drawGraph() throws Exception {
		// Strips the previous draw's data and style children so the nodes added below are not
		// duplicated.
		chartNode = resetNodes(chartNode);
		chartNode.SetAttribute("caption", titolo);
		chartNode.SetAttribute("subCaption", sottotitolo);
		if (!asseXVisibile)
			chartNode.SetAttribute("showLabels", "0");
		chartNode.SetAttribute("xAxisName", asseXLabel);
		chartNode.SetAttribute("yAxisName", asseYLabel);
		// The same Y label goes to both the single-axis and the primary-axis attribute names.
		chartNode.SetAttribute("PYAxisName", asseYLabel);
		chartNode.SetAttribute("SYAxisName", dualAsseYLabel);
		// This showValues may be written again further down, from the chart style's flags, when
		// visualStyleGrafico is set.
		if (!mostraValori)
			chartNode.SetAttribute("showValues", "0");
		else
			chartNode.SetAttribute("showValues", "1");
		if (!LegendaVisibile)
			chartNode.SetAttribute("showLegend", "0");
		if (posizioneLegenda == 5)
			chartNode.SetAttribute("legendPosition", "BOTTOM");
		if (posizioneLegenda == 4)
			chartNode.SetAttribute("legendPosition", "RIGHT");
		if (!bordoVisibile)
			chartNode.SetAttribute("showBorder", "0");
		// trasparenza 0.5 is written as "50.0".
		chartNode.SetAttribute("plotFillAlpha", "" + (trasparenza * 100));
		if (!hyperlink)
			chartNode.SetAttribute("drawAnchors", "0");
		if (!tooltips)
			chartNode.SetAttribute("showToolTip", "0");
		if (!showPercentValues)
			chartNode.SetAttribute("showPercentValues", "0");
		if (!asseYVisibile)
			chartNode.SetAttribute("showYAxisValues", "0");
		if (!dualAsseYVisibile)
			chartNode.SetAttribute("showSYAxisValues", "0");
		if (!showYGrid)
			chartNode.SetAttribute("divLineAlpha", "0");
		// Explicit limits are written only when auto range is off; adjustDiv switches between
		// fixed and automatic divisions.
		if (!autoRangeY) {
			chartNode.SetAttribute("adjustDiv", "0");
			chartNode.SetAttribute("yAxisMaxValue", "" + MaxValueY);
			chartNode.SetAttribute("yAxisMinValue", "" + MinValueY);
		} else
			chartNode.SetAttribute("adjustDiv", "1");

		// Gli attributi di ogni grafico sono differenti per tipo. Diciamo che questa verione funzione solo con grafici Categorizati in ordine e con grafici scatter
		if (tipoGrafico == 4 || tipoGrafico == 2 || tipoGrafico == 1 || tipoGrafico == 9 || tipoGrafico == 8 || tipoGrafico == 10 || tipoGrafico == 3) {
			XMLNode categoryNode = chartNode.AddNewElement("categories");
			for (int i = 0; i < xValues.size(); i++) {
				IDVariant iv = (IDVariant) xValues.get(i);
				XMLNode label = categoryNode.AddNewElement("category");
				label.SetAttribute("label", iv.stringValue());
			}
		}
		// Type 11 category nodes carry both a label and an x equal to the X value.
		if (tipoGrafico == 11) {
			XMLNode categoryNode = chartNode.AddNewElement("categories");
			for (int i = 0; i < xValues.size(); i++) {
				IDVariant iv = (IDVariant) xValues.get(i);
				XMLNode label = categoryNode.AddNewElement("category");
				label.SetAttribute("label", iv.stringValue());
				label.SetAttribute("x", iv.stringValue());
				if (showXGrid)
					label.SetAttribute("showVerticalLine", "1");
				else
					label.SetAttribute("showVerticalLine", "0");
				// These attributes sit on the shared categories node but are set inside the
				// per-category loop, so the same values are written once for each category.
				if (visualStyleGrafico != -1) {
					VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
					categoryNode.SetAttribute("verticalLineColor", Glb.GetWebColor(style.CBorColor(2)).substring(1));
					if (style.CBorColor(2) == -1)
						categoryNode.SetAttribute("verticalLineAlpha", "0");
					// Border width to pixels: a width of 12 gives 12/4 = 3, then 3/72·96 = 4.0; a
					// width of 40 gives 13.33, floored to 13 and capped below at 5.
					double gridThickness = Math.floor(((double) ((double) style.CBorWidth(1) / 4.0) / 72.0) * 96.0);
					if (gridThickness > 5)
						gridThickness = 5;
					categoryNode.SetAttribute("verticalLineThickness", "" + gridThickness);
					if (style.CBorType(1) == 3) {
						categoryNode.SetAttribute("verticalLineDashed", "1");
						categoryNode.SetAttribute("verticalLineDashLen", "3");
						categoryNode.SetAttribute("verticalLineDashGap", "2");
					}
					if (style.CBorType(1) == 2) {
						categoryNode.SetAttribute("verticalLineDashed", "1");
						categoryNode.SetAttribute("verticalLineDashLen", "1");
						categoryNode.SetAttribute("verticalLineDashGap", "2");
					}
				}
			}
		}
		// For pie types the series count drops to 1, so the dataset branch does not run and only
		// yValues[0] is drawn.
		if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
			chartNode.SetAttribute("slicingDistance", "" + explosionPixel);
			series = 1; // Se grafico è Categorizzato va considerato che ogni categoria è il labels della seria
		}
		// Reset before the dataset loop so that only series bound in this draw enable the
		// secondary axis.
		dualYAxis = false;
		if (tipoGrafico == 4 || tipoGrafico == 2 || tipoGrafico == 1 || tipoGrafico == 9 || tipoGrafico == 8 || tipoGrafico == 10 || tipoGrafico == 11 || tipoGrafico == 3) {
			// Series are written in index order, each with its label from ColLabels[i]; nothing
			// here checks that ColLabels, seriesVisualStyle or SeriesTypes have at least series
			// entries.
			for (int i = 0; i < series; i++) {
				XMLNode datasetNode = chartNode.AddNewElement("dataset");
				datasetNode.SetAttribute("seriesName", ColLabels[i]);
				
				// The series style's element 4 gives the plot colour: gradient direction 1 writes
				// a single colour, and 2 or 3 write "colour,gradient colour" with a chart-wide
				// fill angle.
				if (seriesVisualStyle[i] != -1){
					VisAttrObj styleSerie = w.VisualStyleList.VisualAttribute(seriesVisualStyle[i]);
					if (styleSerie.GradDir(4) == 1)
						datasetNode.SetAttribute("color", Glb.GetWebColor(styleSerie.Color(4)).substring(1));
					if (styleSerie.GradDir(4) == 2){
						chartNode.SetAttribute("plotFillAngle", "0");
						datasetNode.SetAttribute("color", Glb.GetWebColor(styleSerie.Color(4)).substring(1)+","+Glb.GetWebColor(styleSerie.GradCol(4)).substring(1));
					}			
					if (styleSerie.GradDir(4) == 3){
						// With gradient direction 3 the angle follows orientation: 270 when it is
						// 1, 90 when it is 0, and for other orientation values no angle is
						// written.
						if (getOrientation() == 1)
							chartNode.SetAttribute("plotFillAngle", "270");
						if (getOrientation() == 0)
							chartNode.SetAttribute("plotFillAngle", "90");
						datasetNode.SetAttribute("color", Glb.GetWebColor(styleSerie.Color(4)).substring(1)+","+Glb.GetWebColor(styleSerie.GradCol(4)).substring(1));
					}				
					// Border types 3 and 2 dash the series with dash length 3 or 1 and gap 2. The
					// length and gap attributes are chart-wide, so the last dashed series drawn
					// sets them for all.
					if (styleSerie.CBorType(1) == 3){
						datasetNode.SetAttribute("dashed", "1");
						chartNode.SetAttribute("lineDashLen", "3");
						chartNode.SetAttribute("lineDashGap", "2");
						chartNode.SetAttribute("plotBorderDashed", "1");
						chartNode.SetAttribute("plotBorderDashLen", "3");
						chartNode.SetAttribute("plotBorderDashGap", "2");
					}
					if (styleSerie.CBorType(1) == 2){
						datasetNode.SetAttribute("dashed", "1");
						chartNode.SetAttribute("lineDashLen", "1");
						chartNode.SetAttribute("lineDashGap", "2");
						chartNode.SetAttribute("plotBorderDashed", "1");
						chartNode.SetAttribute("plotBorderDashLen", "1");
						chartNode.SetAttribute("plotBorderDashGap", "2");
					}
					if (styleSerie.CBorType(1) == 1 || styleSerie.CBorType(1) == 4)
						datasetNode.SetAttribute("dashed", "0");
					// When the series style's Flags have bit 0x20000 set, values are shown for
					// this dataset, otherwise they are hidden.
					if ((styleSerie.Flags() & 0x20000) > 0)
						datasetNode.SetAttribute("showValues", "1");
					else datasetNode.SetAttribute("showValues", "0");
				}

				// Se una serie è associata all'asse y duale la collego all'asse secondario
				if (SeriesDualYAxis[i]) {
					datasetNode.SetAttribute("parentYAxis", "S");
					dualYAxis = true;
				}

				// Point index counted from 1; it names the point in click links and is the key
				// checked against explosions.
				int value = 1;
				for (int v = 0; v < yValues[i].size(); v++) {
					IDVariant iv = (IDVariant) yValues[i].get(v);
					XMLNode set = datasetNode.AddNewElement("set");
					// Scatter sets carry y plus the x taken from xValues at the same position;
					// other types write only value.
					if (tipoGrafico != 11)
						set.SetAttribute("value", iv.stringValue());
					else {
						set.SetAttribute("y", iv.stringValue());
						set.SetAttribute("x", ((IDVariant) xValues.get(value - 1)).stringValue());
					}
					if (hyperlink) {
						// With w.UseRD the link posts an IWGraphClick event, or calls the RD3
						// desktop handler when the parameters enable UseRD3; otherwise it appends
						// to prefixString. For frame 3, the second series and its first point, the
						// code is "03S02I1".
						if (w.UseRD)
							if (!w.ParamsObj().UseRD3)
								set.SetAttribute("link", "javascript:pb('WCI=IWGraphClick&WCE=" + (frame <= 9 ? "0" : "") + frame + "S" + (i + 1 <= 9 ? "0" : "") + (i + 1) + "I" + value + "')");
							else
								set.SetAttribute("link", "javascript:RD3_DesktopManager.CallEventHandler('gra:" + frame + ":" + formIdx + "', 'OnGraphClick', null,'S" + (i + 1 <= 9 ? "0" : "") + (i + 1) + "I" + value + "');");
						else {
							// Written back to the field, so repeated draws are unaffected:
							// "p?a=1&amp;b=" becomes "p?a=1&b=".
							prefixString = prefixString.replaceAll("&amp;", "&");
							set.SetAttribute("link", prefixString + (frame <= 9 ? "0" : "") + frame + "S" + (i + 1 <= 9 ? "0" : "") + (i + 1) + "I" + value);
						}
					}
					// Slices are marked only on the first series' points.
					if (i == 0 && explosions.containsKey(new Integer(value)))
						set.SetAttribute("isSliced", "1");
					value++;
				}
				// Base rendering by chart type: 3, 10 and 8 as lines, 1, 2 and 9 as columns.
				if (tipoGrafico == 3 || tipoGrafico == 10 || tipoGrafico == 8)
					datasetNode.SetAttribute("renderAs", "Line");
				if (tipoGrafico == 1 || tipoGrafico == 2 || tipoGrafico == 9)
					datasetNode.SetAttribute("renderAs", "Column");

				// Modifico il renderAs della serie corrente
				if (SeriesTypes[i] == 1) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Column");
				}
				if (SeriesTypes[i] == 2) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Column");
				}
				if (SeriesTypes[i] == 3) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Line");
				}
				if (SeriesTypes[i] == 8) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Line");
				}
				if (SeriesTypes[i] == 9) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Column");
				}
				if (SeriesTypes[i] == 10) {
					graficoMisto = true;
					datasetNode.SetAttribute("renderAs", "Line");
				}
			}
		}
		// Pie types write set nodes directly under chart, labelled with the X value at the same
		// position and linked as series "S01".
		if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
			int value = 1;
			for (int v = 0; v < yValues[0].size(); v++) {
				XMLNode set = chartNode.AddNewElement("set");
				IDVariant iv = (IDVariant) yValues[0].get(v);
				// i valori di X nel pie sono considerati labels dei settori
				set.SetAttribute("label", ((IDVariant) xValues.get(value - 1)).stringValue());
				set.SetAttribute("value", iv.stringValue());

				if (hyperlink) {
					if (w.UseRD)
						if (!w.ParamsObj().UseRD3)
							set.SetAttribute("link", "javascript:pb('WCI=IWGraphClick&WCE=" + (frame <= 9 ? "0" : "") + frame + "S01" + "I" + value + "')");
						else
							set.SetAttribute("link", "javascript:RD3_DesktopManager.CallEventHandler('gra:" + frame + ":" + formIdx + "', 'OnGraphClick', null,'S01" + "I" + value + "');");
					else {
						prefixString = prefixString.replaceAll("&amp;", "&");
						set.SetAttribute("link", prefixString + (frame <= 9 ? "0" : "") + frame + "S01" + "I" + value);
					}
				}
				// Unlike the dataset branch, every slice here is checked against the explosion
				// marks.
				if (explosions.containsKey(new Integer(value)))
					set.SetAttribute("isSliced", "1");
				value++;
			}
		}
		// Written on every draw, whatever the chart type.
		chartNode.SetAttribute("connectNullData", "1");
		// Cambio di orientamento per il gruppo dei labels
		if (direzioneLabel == 0) // Sfalsato
			chartNode.SetAttribute("labelDisplay", "Stagger");
		if (direzioneLabel == 1) // verticale
			chartNode.SetAttribute("labelDisplay", "Rotate");
		// Style definitions and the objects they apply to are built as two sibling lists;
		// createStyle fills the first and createApplication the second.
		XMLNode stylesNode = chartNode.AddNewElement("styles");
		XMLNode definition = stylesNode.AddNewElement("definition");
		XMLNode application = stylesNode.AddNewElement("application");
		if (visualStyleGrafico != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
			//CANVAS BACKGROUND
			if (style.GradDir(6) == 1) // Nessun gradiente
				chartNode.SetAttribute("canvasbgColor", Glb.GetWebColor(style.Color(6)).substring(1));
			if (style.GradDir(6) == 2){ // Orizzontale
				chartNode.SetAttribute("canvasbgColor", Glb.GetWebColor(style.Color(6)).substring(1)+","+Glb.GetWebColor(style.GradCol(6)).substring(1));
				chartNode.SetAttribute("canvasBgAngle", "0");
			}
			if (style.GradDir(6) == 3){ // Verticale
				chartNode.SetAttribute("canvasbgColor", Glb.GetWebColor(style.Color(6)).substring(1)+","+Glb.GetWebColor(style.GradCol(6)).substring(1));
				chartNode.SetAttribute("canvasBgAngle", "90");
			}
			//CHART BACKGROUND
			if (style.GradDir(7) == 1) // Nessun gradiente
				chartNode.SetAttribute("bgColor", Glb.GetWebColor(style.Color(7)).substring(1));
			if (style.GradDir(7) == 2){ // Orizzontale
				chartNode.SetAttribute("bgColor", Glb.GetWebColor(style.Color(7)).substring(1)+","+Glb.GetWebColor(style.GradCol(7)).substring(1));
				chartNode.SetAttribute("bgAngle", "0");
			}
			if (style.GradDir(7) == 3){ // Verticale
				chartNode.SetAttribute("bgColor", Glb.GetWebColor(style.Color(7)).substring(1)+","+Glb.GetWebColor(style.GradCol(7)).substring(1));
				chartNode.SetAttribute("bgAngle", "90");
			}
			
			// Border type 1 hides the border and any other type colours it, which can show a
			// border that bordoVisibile hid earlier in this method.
			if (style.BorderType(1) == 1) 
				chartNode.SetAttribute("showBorder", "0");
			else chartNode.SetAttribute("borderColor", Glb.GetWebColor(style.Color(11)).substring(1));

			// Title font and colour come from elements 2 of the chart style; legend and data
			// values come from elements 3.
			Font fontTitolo = AGraph.getFont(style.Font(2));
			createStyle(definition, "titoloStyle", fontTitolo, Glb.GetWebColor(style.Color(2)).substring(1));
			createApplication(application, "Caption", "titoloStyle");

			Font fontLegenda = AGraph.getFont(style.Font(3));
			createStyle(definition, "legendaStyle", fontLegenda, Glb.GetWebColor(style.Color(3)).substring(1));
			createApplication(application, "Legend", "legendaStyle");
			// DataValues is applied to the legend style here, and applied again to the Y-axis
			// value style below when visualStyleAsseY is set.
			createApplication(application, "DataValues", "legendaStyle");
			
			chartNode.SetAttribute("legendBgColor", Glb.GetWebColor(style.Color(8)).substring(1));
			// A second showValues, taken from the chart style's bit 0x20000, is written after the
			// one derived from mostraValori.
			if ((style.Flags() & 0x20000) > 0)
				chartNode.SetAttribute("showValues", "1");
			else chartNode.SetAttribute("showValues", "0");
		}
		// Each axis style gives its name font from element 6 with colour 19, and its value font
		// from element 1.
		if (visualStyleAsseX != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseX);
			Font fontAsseXLabel = AGraph.getFont(style.Font(6));
			createStyle(definition, "asseXStyle", fontAsseXLabel, Glb.GetWebColor(style.Color(19)).substring(1));
			createApplication(application, "XAxisName", "asseXStyle");
			style = w.VisualStyleList.VisualAttribute(visualStyleAsseX);
			Font fontAsseXValues = AGraph.getFont(style.Font(1));
			// A value colour of -1 falls back to the colour of element 3.
			if (style.Color(1) == -1)
				createStyle(definition, "asseXValuesStyle", fontAsseXValues, Glb.GetWebColor(style.Color(3)).substring(1));
			else
				createStyle(definition, "asseXValuesStyle", fontAsseXValues, Glb.GetWebColor(style.Color(1)).substring(1));
			createApplication(application, "DataLabels", "asseXValuesStyle");
		}
		if (visualStyleAsseY != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseY);
			Font fontAsseYLabel = AGraph.getFont(style.Font(6));
			createStyle(definition, "asseYStyle", fontAsseYLabel, Glb.GetWebColor(style.Color(19)).substring(1));
			createApplication(application, "YAxisName", "asseYStyle");
			createApplication(application, "PYAxisName", "asseYStyle");
			style = w.VisualStyleList.VisualAttribute(visualStyleAsseY);
			Font fontAsseYValues = AGraph.getFont(style.Font(1));
			if (style.Color(1) == -1)
				createStyle(definition, "asseYValuesStyle", fontAsseYValues, Glb.GetWebColor(style.Color(3)).substring(1));
			else
				createStyle(definition, "asseYValuesStyle", fontAsseYValues, Glb.GetWebColor(style.Color(1)).substring(1));
			createApplication(application, "DataValues", "asseYValuesStyle");
		}
		if (visualStyleAsseYDuale != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseYDuale);
			Font fontDualAsseYLabel = AGraph.getFont(style.Font(6));
			createStyle(definition, "dualAsseYStyle", fontDualAsseYLabel, Glb.GetWebColor(style.Color(19)).substring(1));
			createApplication(application, "SYAxisName", "dualAsseYStyle");
			style = w.VisualStyleList.VisualAttribute(visualStyleAsseYDuale);
			Font fontDualAsseYValues = AGraph.getFont(style.Font(1));
			if (style.Color(1) == -1)
				createStyle(definition, "dualAsseYValuesStyle", fontDualAsseYValues, Glb.GetWebColor(style.Color(3)).substring(1));
			else
				createStyle(definition, "dualAsseYValuesStyle", fontDualAsseYValues, Glb.GetWebColor(style.Color(1)).substring(1));
			// The secondary axis values get their own style, applied as SDataValues.
			createApplication(application, "SDataValues", "dualAsseYValuesStyle");
		}
		if (visualStyleGrafico != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
			// Horizontal div lines use border colour 1, but their transparency is decided by
			// border colour 2.
			chartNode.SetAttribute("divLineColor", Glb.GetWebColor(style.CBorColor(1)).substring(1));
			// Imposto l'alpha a 0 se il colore è -1
			if (style.CBorColor(2) == -1)
				chartNode.SetAttribute("divLineAlpha", "0");
			// Converte lo spessore del bordo in pixel, al massimo 5
			double gridThickness = Math.floor(((double) ((double) style.CBorWidth(1) / 4.0) / 72.0) * 96.0);
			// Same pixel conversion as the scatter vertical lines: a border width of 24 gives
			// 6/72·96 = 8, which is capped to 5.
			if (gridThickness > 5) gridThickness = 5;
			chartNode.SetAttribute("divLineThickness", "" + gridThickness);
			if (style.CBorType(1) == 3) {
				chartNode.SetAttribute("divLineIsDashed", "1");
				chartNode.SetAttribute("divLineDashLen", "3");
				chartNode.SetAttribute("divLineDashGap", "2");
			}
			if (style.CBorType(1) == 2) {
				chartNode.SetAttribute("divLineIsDashed", "1");
				chartNode.SetAttribute("divLineDashLen", "1");
				chartNode.SetAttribute("divLineDashGap", "2");
			}
			// Border types 1 and 4 write undashed lines; types 2 and 3 use the dash settings
			// above.
			if (style.CBorType(1) == 1 || style.CBorType(1) == 4)
				chartNode.SetAttribute("divLineIsDashed", "0");
		}
		// Writes the whole document to GraphFile, which Render later points at.
		document.Save(GraphFile);
		return 40;
	}

	/**
	 * Adds one font style definition; the size is the integer point size of the AWT font.
	 */
	private void createStyle(XMLNode definition, String name, Font font, String color) {
		XMLNode style = definition.AddNewElement("style");
		style.SetAttribute("name", name);
		style.SetAttribute("type", "font");
		style.SetAttribute("font", font.getFamily());
		style.SetAttribute("size", "" + font.getSize());
		style.SetAttribute("color", color);
		// Both tests compare with ==, so a font that is both bold and italic (style 3) gets bold 0
		// and italic 0.
		if (font.getStyle() == Font.BOLD)
			style.SetAttribute("bold", "1");
		else
			style.SetAttribute("bold", "0");
		if (font.getStyle() == Font.ITALIC)
			style.SetAttribute("italic", "1");
		else
			style.SetAttribute("italic", "0");
	}

	/**
	 * Links a chart object name, such as Caption or XAxisName, to a style defined by createStyle.
	 */
	private void createApplication(XMLNode application, String toObject, String styles) {
		XMLNode apply = application.AddNewElement("apply");
		apply.SetAttribute("toObject", toObject);
		apply.SetAttribute("styles", styles);
	}
	
	// Metodo che renderizza la componentistica swf legata al grafico
	// GraphCode equivale al nome oggetto dell'item
	@Override
	public void Render(WebEntryPoint w, String GraphCode){
		// No file name means nothing to load, so no markup is written.
		if (GraphFile.length() == 0) return;
		String gf = Glb.ToRelativeUrl(w, GraphFile);
		// The movie depends on dualYAxis and graficoMisto as left by the last drawGraph, so Render
		// must follow drawGraph.
		String tipoChart = GetFlashFileName();
		w.WriteStr("<object type='application/x-shockwave-flash' data='" + tipoChart + "' width='" + width + "' height='" + heigth + "'  id='" + GraphCode +"' >");
		w.WriteStr("<param name='movie' value='" + tipoChart + "' />");
		// The XML location goes to the movie as a dataURL flash variable, using the path made
		// relative for the web entry point.
		w.WriteStr("<param name='FlashVars' value='&dataURL=" + gf + "' />");
		w.WriteStr("<param name='quality' value='high' />"); 
		w.WriteStr("</object>"); 
	}
	
	/**
	 * Removes the data and style children that drawGraph rebuilds; any other children and the
	 * root's attributes are kept.
	 */
	private XMLNode resetNodes(XMLNode chartN){
		chartN.Reset();
		while (chartN.HasNextNode()){
			XMLNode node = chartN.GetNextNode();
			if (node.Name().equals("categories"))
				chartN.RemoveNode(node);		
			if (node.Name().equals("dataset"))
				chartN.RemoveNode(node);
			if (node.Name().equals("set"))
				chartN.RemoveNode(node);
			if (node.Name().equals("styles"))
				chartN.RemoveNode(node);
		}
		return chartN;
	}
	
	/**
	 * Maps the chart type and flags to a movie file name: for example type 2, orientation 1, not
	 * stacked, not mixed gives MSColumn3D.swf. Unknown types, and category types whose orientation
	 * is neither 0 nor 1, give "".
	 */
	public String GetFlashFileName(){
		String tipoChart = "";
		switch (getChartType()) {
		case 1:
			// Without the secondary axis, orientation and stacking choose between the bar and
			// column movies, and mixed charts switch to the combined ones.
			if (!dualYAxis){
				if (getOrientation() == 0 && !stackedCharts && !graficoMisto)
					tipoChart ="MSBar2D.swf";
				if (getOrientation() == 1 && !stackedCharts && !graficoMisto)
					tipoChart ="MSColumn2D.swf";
				if (getOrientation() == 0 && stackedCharts && !graficoMisto)
					tipoChart ="StackedBar2D.swf";
				if (getOrientation() == 1 && stackedCharts && !graficoMisto)
					tipoChart ="StackedColumn2D.swf";
				if (!stackedCharts && graficoMisto)
					tipoChart = "MSCombiDY2D.swf";
				if (stackedCharts && graficoMisto)
					tipoChart = "MSStackedColumn2DLineDY.swf";
			}
			else{
				// With the secondary axis, orientation is ignored and only stacking matters.
				if (!stackedCharts)
					tipoChart ="MSCombiDY2D.swf";
				if (stackedCharts)
					tipoChart ="MSStackedColumn2DLineDY.swf";
			}
			break;
		case 2:
			if (!dualYAxis){
				if (getOrientation() == 0 && !stackedCharts && !graficoMisto)
					tipoChart ="MSBar3D.swf";
				if (getOrientation() == 1 && !stackedCharts && !graficoMisto)
					tipoChart ="MSColumn3D.swf";
				if (getOrientation() == 0 && stackedCharts && !graficoMisto)
					tipoChart ="StackedBar3D.swf";
				if (getOrientation() == 1 && stackedCharts && !graficoMisto)
					tipoChart ="StackedColumn3D.swf";
				if (!stackedCharts && graficoMisto)
					tipoChart = "MSColumn3DLineDY.swf";
				if (stackedCharts && graficoMisto)
					tipoChart = "StackedColumn3DLineDY.swf";
			}
			else{
				if (!stackedCharts)
					tipoChart ="MSColumn3DLineDY.swf";
				if (stackedCharts)
					tipoChart ="StackedColumn3DLineDY.swf";
			}
			break;
		// Types 3 and 8 always use the combined movies, chosen only by stacking.
		case 3:
			if (!stackedCharts)
				tipoChart = "MSCombiDY2D.swf";
			if (stackedCharts)
				tipoChart = "MSStackedColumn2DLineDY.swf";
			break;
		case 4:
			if (stackedCharts)
				tipoChart = "StackedArea2D.swf";
			else tipoChart ="MSArea.swf";
			break;
		case 5:
			tipoChart = "Pie2D.swf";
			break;
		case 6:
			tipoChart = "Pie3D.swf";
			break;
		case 7:
			tipoChart = "Doughnut3D.swf";
			break;
		case 8:
			if (!stackedCharts)
				tipoChart = "MSCombiDY2D.swf";
			if (stackedCharts)
				tipoChart = "MSStackedColumn2DLineDY.swf";
			break;
		case 9:
			if (!dualYAxis){
				if (getOrientation() == 0 && !stackedCharts && !graficoMisto)
					tipoChart ="MSBar2D.swf";
				if (getOrientation() == 1 && !stackedCharts && !graficoMisto)
					tipoChart ="MSColumn2D.swf";
				if (getOrientation() == 0 && stackedCharts && !graficoMisto)
					tipoChart ="StackedBar2D.swf";
				if (getOrientation() == 1 && stackedCharts && !graficoMisto)
					tipoChart ="StackedColumn2D.swf";
				if (!stackedCharts && graficoMisto)
					tipoChart = "MSCombiDY2D.swf";
				if (stackedCharts && graficoMisto)
					tipoChart = "MSStackedColumn2DLineDY.swf";
			}
			else{
				if (!stackedCharts)
					tipoChart ="MSCombiDY2D.swf";
				if (stackedCharts)
					tipoChart ="MSStackedColumn2DLineDY.swf";
			}
			break;
		case 10:
			// Type 10 loads its data as an XY merge but is drawn with the multi-series line movie.
			tipoChart = "MSLine.swf";
			break;
		case 11:
			tipoChart = "Scatter.swf";
			break;
		case 12:
			tipoChart = "MSArea.swf";
			break;
		default:
			break;
		}
		return tipoChart;
	}

  @Override
	public String GraphOptions() {
		return null;
	}

  @Override
	public void set_GraphOptions(String opt) {
	}
  
	/**
	 * Restituisce il codice dl tipo di grafico
	 * 
	 * @param typeName
	 * @return
	 */
	@Override
	public int getChartTypeCode(String typeName) {
		// Always returns -1, whatever typeName is.
		return -1;
	}
  
}
