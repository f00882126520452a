/*
 * Adapts a generic graph-library interface onto a GraphDesignerJFreeChart: most accessors read or
 * write designer fields directly, so this object mainly holds the designer plus the series labels,
 * the time period and the ids of the visual styles it applied. Visual-style ids are looked up in
 * MainFrm's VisualStyleList, and their colors, fonts, gradients and line widths are copied into
 * the designer, so setMainFrm must be called before any style setter is given an id other than -1.
 * setNumSeries sizes the per-series arrays here and in the designer, and the per-series setters
 * depend on it. drawGraph hands the data and labels to the designer and draws into GraphFile, and
 * Render then writes an HTML img tag pointing at that file.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IMDBObj;

import java.io.Serializable;

public class GraphLibraryJFreeChart implements IAGraphLibrary, Serializable {

	/**
	 * Holds nearly all chart settings; created in the constructor and never replaced, so every
	 * delegating getter reads back what its setter wrote.
	 */
	private GraphDesignerJFreeChart designer;
	private WebEntryPoint MainFrm;

	/**
	 * Output file path read by drawGraph and Render; setGraphFile may append an extension, but
	 * writing this public field directly does not.
	 */
	public String GraphFile = ""; //$NON-NLS-1$
	/**
	 * Its length is the series count reported by getNumSeries; it stays null until setNumSeries
	 * runs.
	 */
	private String[] ColLabels; //le etichette relative alle varie serie
	/**
	 * Kept here and copied into the designer only when drawGraph runs, so changes after drawing
	 * have no effect until the next draw.
	 */
	private int timePeriod = 2; //periodo da usare nel caso di asse X temporale
		
	/**
	 * Each style id is -1 until a style is applied; the getters return the last id passed in, not
	 * anything read back from the designer.
	 */
	private int visualStyleGrafico = -1;
	private int visualStyleAsseX = -1;
	private int visualStyleAsseY = -1;
	private int visualStyleAsseYDuale = -1;
	private int visualStylePieGraph = -1;
	
	/** i visualstyle ID delle varie serie, in ogni posizione e` registrato il numero di visualstyle corretto*/
	private int[] seriesVisualStyle;

	public GraphLibraryJFreeChart() {
		designer = new GraphDesignerJFreeChart();
	}

	public void setTitleandSubtitle(String nome, String descrizione) {
	  designer.titolo = nome;
	  designer.sottotitolo = descrizione;
	}

	public String getSubtitle() {
	  return designer.sottotitolo;
	}

	public void setTitle(String titolo) {
	  designer.titolo = titolo;
	}

	public String getTitle() {
	  return designer.titolo;
	}

	public void setChartType(int tipo) {
	  designer.setChartType(tipo);
	}

	public int getChartType() {
	  return designer.chartType;
	}

	public void setXAxisVisible(boolean visibile) {
	  designer.asseXVisibile = visibile;
	}

	public boolean getXAxisVisible() {
	  return designer.asseXVisibile;
	}

	public void setLabelXAxis(String label) {
	  designer.asseX = label;
	}

	public String getLabelXAxis() {
	  return designer.asseX;
	}

	public void setYAxisVisible(boolean visibile) {
	  designer.asseYVisibile = visibile;
	}

	public boolean getYAxisVisible() {
	  return designer.asseYVisibile;
	}

	public void setLabelYAxis(String label) {
	  designer.asseY = label;
	}

	public String getLabelYAxis() {
	  return designer.asseY;
	}
	
	public void setDualLabelYAxis(String label) {
	  designer.dualAsseY = label;
	}
	
	public String getDualLabelYAxis() {
	  return designer.dualAsseY;
	}
	
	public void setLegendVisible(boolean visibile) {
	  designer.legend = visibile;
	}

	public boolean getLegendVisible() {
	  return designer.legend;
	}

	public void setLegendPosition(int posizione) {
	  designer.posizioneLegenda = posizione;
	}

	public int getLegendPosition() {
	  return designer.posizioneLegenda;
	}

	public void setBorderVisible(boolean visibile) {
	  designer.bordoVisibile = visibile;
	}

	public boolean getBorderVisible() {
	  return designer.bordoVisibile;
	}

	public void setLabelOrientation(int orientation) {
	  designer.direzioneLabel = orientation;
	}

	public int getLabelOrientation() {
	  return designer.direzioneLabel;
	}

	public void setStackedChart(boolean stacked) {
	  designer.stackedCharts = stacked;
	}

	public boolean getStackedChart() {
	  return designer.stackedCharts;
	}

	/**
	 * The designer stores the value as a float, so getAlpha returns the narrowed value widened
	 * back to double.
	 */
	public void setAlpha(double alpha) {
	  designer.setTrasparenza( (float) alpha);
	}

	public double getAlpha() {
	  return designer.alpha;
	}

	public void setUrlString(String prefisso, int frameIndex, int formIndex) {
	  designer.setUrlString(prefisso, frameIndex, formIndex);
	}

	public void setHyperlink(boolean cliccabile) {
	  designer.hyperlink = cliccabile;
	}

	public boolean getHyperlink() {
	  return designer.hyperlink;
	}

	public void setTooltipsVisible(boolean visibile) {
	  designer.tooltips = visibile;
	}

	public boolean getTooltipsVisible() {
	  return designer.tooltips;
	}

	public void setShowPoints(boolean visibile) {
	  designer.mostraShapes = visibile;
	}

	public boolean getShowPoints() {
	  return designer.mostraShapes;
	}

	public void setOrientation(int orientation) {
	  designer.orientation = orientation;
	}

	public int getOrientation() {
	  return designer.orientation;
	}

	public void setOutputFormat(int output) {
	  designer.formato = output;
	}

	public int getOutputFormat() {
	  return designer.formato;
	}

	public void setPercentVisible(boolean visibile) {
	  designer.mostraPercentuale = visibile;
	}

	public boolean getPercentVisible() {
	  return designer.mostraPercentuale;
	}

	public void activateAutoRangeX() {
	  designer.activateAutoRangeX();
	}

	public boolean AutoRangeX() {
	  return designer.autorangeX;
	}

	public void activateAutoRangeY() {
	  designer.activateAutoRangeY();
	}

	public boolean AutoRangeY() {
	  return designer.autorangeY;
	}
	
	public void activateAutoRangeDualY() {
	  designer.activateAutoRangeDualY();
	}

	public boolean AutoRangeDualY() {
	  return designer.dualAutorangeY;
	}
	
	public void setRangeX(double minValue, double maxValue) {
	  designer.setRangeX(minValue, maxValue);
	}

	public double maxValueX() {
	  return designer.maxValueX;
	}

	public double minValueX() {
	  return designer.minValueX;
	}

	public void setRangeY(double minValue, double maxValue) {
	  designer.setRangeY(minValue, maxValue);
	}

	public double maxValueY() {
	  return designer.maxValueY;
	}

	public double minValueY() {
	  return designer.minValueY;
	}

	public void setRangeDualY(double minValue, double maxValue) {
	  designer.setRangeDualY(minValue, maxValue);
	}

	public double maxValueDualY() {
	  return designer.dualMaxValueY;
	}

	public double minValueDualY() {
	  return designer.dualMinValueY;
	}

	public void setShowValueLabel(boolean visibile) {
	  designer.globalMostraValori = visibile;
	}

	public boolean getShowValueLabel() {
	  return designer.globalMostraValori;
	}
	
	public void setXGridVisible(boolean visibile) {
	  designer.showGrigliaX = visibile;
	}

	public boolean getXGridVisible() {
	  return designer.showGrigliaX;
	}

	public void setYGridVisible(boolean visibile) {
	  designer.showGrigliaY = visibile;
	}

	public boolean getYGridVisible() {
	  return designer.showGrigliaY;
	}

	/**
	 * Only stored; drawGraph pushes it to the designer.
	 */
	public void setTimePeriod(int TimePeriod) {
	  timePeriod = TimePeriod;
	}

	public int getTimePeriod() {
	  return timePeriod;
	  }

	public Object getChartObject() {
	  return designer.getChart();
	}

	public String getImageMap(String codice) {
	  return designer.getImageMap(codice);
	}

	/**
	 * Passing -1 only resets the stored id and leaves the fonts and colors already in the designer
	 * untouched. Otherwise the axis text color comes from slot 19, falling back to slot 3 when
	 * slot 19 is -1.
	 */
	public void setVisualStyleXAxis(int visualStyle) {
		if (visualStyle == -1) { visualStyleAsseX = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);
		if (style.Color(19) == -1) 
			designer.asseXColoreCaratteri = AGraph.getColor(style.Color(3));
		else
			designer.asseXColoreCaratteri = AGraph.getColor(style.Color(19));
		designer.asseXFont = AGraph.getFont(style.Font(6));
		designer.ValueAsseXFont = AGraph.getFont(style.Font(1));
		designer.ValueAsseXColor = AGraph.getColor(style.Color(1));
		visualStyleAsseX = visualStyle;
	}

	public int getVisualStyleXAxis() {
		return visualStyleAsseX;
	}

	/**
	 * Same mapping as the X axis, written to the Y-axis fields of the designer.
	 */
	public void setVisualStyleYAxis(int visualStyle) {
		if (visualStyle == -1) { visualStyleAsseY = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);
		if (style.Color(19) == -1) 
			designer.asseYColoreCaratteri = AGraph.getColor(style.Color(3));
		else
			designer.asseYColoreCaratteri = AGraph.getColor(style.Color(19));
		designer.asseYFont = AGraph.getFont(style.Font(6));
		designer.ValueAsseYFont = AGraph.getFont(style.Font(1));
		designer.ValueAsseYColor = AGraph.getColor(style.Color(1));		
		visualStyleAsseY = visualStyle;
	}

	public int getVisualStyleYAxis() {
		return visualStyleAsseY;
	}

	/**
	 * Same mapping again, written to the dual Y-axis fields.
	 */
	public void setVisualStyleDualYAxis(int visualStyle) {
		if (visualStyle == -1) { visualStyleAsseYDuale = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);
		if (style.Color(19) == -1) 
			designer.dualAsseYColoreCaratteri = AGraph.getColor(style.Color(3));
		else
			designer.dualAsseYColoreCaratteri = AGraph.getColor(style.Color(19));
		designer.dualAsseYFont = AGraph.getFont(style.Font(6));
		designer.dualValueAsseYFont = AGraph.getFont(style.Font(1));
		designer.dualValueAsseYColor = AGraph.getColor(style.Color(1));		
		visualStyleAsseYDuale = visualStyle;
	}

	public int getVisualStyleDualYAxis() {
		return visualStyleAsseYDuale;
	}
	
	/**
	 * Copies the chart-wide look from the style. A style only adds to the designer's state:
	 * gradient cases not matched below keep their earlier values, and flags can force grids or
	 * value labels off, overriding the plain setters called before it.
	 */
	public void setVisualStyleChart(int visualStyle) {
		if (visualStyle == -1) { visualStyleGrafico = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);

		// Scales the style opacity by 2.55 into an alpha value; for example an opacity of 40 gives
		// round(102.0) = 102.
		int opc = Math.round((float)2.55*(float)style.Opacity(6));
		designer.coloreSfondo = AGraph.getColor(style.Color(6), opc);
		
		// Gradient direction 1 clears the end color for a plain fill, 2 and 3 set a gradient with
		// designer direction 0 or 1; any other value keeps the previous end color and direction.
		if (style.GradDir(6) == 1) designer.coloreEndSfondo = null;
		if (style.GradDir(6) == 2) {
			designer.coloreEndSfondo = AGraph.getColor(style.GradCol(6));
			designer.direzioneGradienteSfondo = 0;
		}
		if (style.GradDir(6) == 3) {
			designer.coloreEndSfondo = AGraph.getColor(style.GradCol(6));
			designer.direzioneGradienteSfondo = 1;
		}
		
		designer.coloreSfondoEsterno = AGraph.getColor(style.Color(7));
		
		if (style.GradDir(7) == 1) designer.coloreSfondoEsternoEnd = null;
		if (style.GradDir(7) == 2) {
			designer.coloreSfondoEsternoEnd = AGraph.getColor(style.GradCol(7));
			designer.direzioneSfondoEsternoGradiente = 0;
		}
		if (style.GradDir(7) == 3) {
			designer.coloreSfondoEsternoEnd = AGraph.getColor(style.GradCol(7));
			designer.direzioneSfondoEsternoGradiente = 1;
		}		
		
		// Border type 1 hides the border; any other type only sets its color and does not make the
		// border visible again.
		if (style.BorderType(1) == 1)
			designer.setBordoVisibile(false);
		else
			designer.coloreBordo = AGraph.getColor(style.Color(11));
		
		designer.titoloFont = AGraph.getFont(style.Font(2));
		
		// Title alignment defaults to 2; style alignment 3 maps to 6 and 4 maps to 4, every other
		// value falls back to 2.
		int allineamento = 2;
		int ali = style.Alignment(2);
		if (ali == 3) allineamento = 6;
		if (ali == 4) allineamento = 4;
		designer.setAllineamentoTitolo(allineamento);
		
		designer.titoloColor = AGraph.getColor(style.Color(2));
		designer.legendaFont = AGraph.getFont(style.Font(3));
		designer.legendaColor = AGraph.getColor(style.Color(3));
		designer.legendaSfondo = AGraph.getColor(style.Color(8));		
		visualStyleGrafico = visualStyle;
		
		// A grid color of -1 switches that grid off, overriding setYGridVisible or
		// setXGridVisible; a real color sets it but leaves visibility as it was.
		if (style.CBorColor(1) != -1)
			designer.grigliaColorY = AGraph.getColor(style.CBorColor(1));
		else designer.showGrigliaY = false;

		if (style.CBorColor(2) != -1)
			designer.grigliaColorX = AGraph.getColor(style.CBorColor(2));
		else designer.showGrigliaX = false;

		designer.ColoreAsseX = AGraph.getColor(style.CBorColor(3));
		designer.ColoreAsseY = AGraph.getColor(style.CBorColor(4));
		
		designer.stileLineaGrigliaX = style.CBorType(2);
		// Each border width is scaled by /4 /72 *96; for example a width of 3 gives 0.75 / 72 * 96
		// = 1.0, and a width of 6 gives 2.0.
		designer.spessoreLineaGrigliaX = (float)style.CBorWidth(2) / (float)4 / (float)72 * (float)96;
		designer.stileLineaGrigliaY = style.CBorType(1);
		designer.spessoreLineaGrigliaY = (float)style.CBorWidth(1) / (float)4 / (float)72 * (float)96;
		designer.stileLineaAsseX = style.CBorType(3);
		designer.spessoreLineaAsseX = (float)style.CBorWidth(3) / (float)4 / (float)72 * (float)96;
		designer.stileLineaAsseY = style.CBorType(4);
		designer.spessoreLineaAsseY = (float)style.CBorWidth(4) / (float)4 / (float)72 * (float)96;
		
		// Bit 0x20000 of the style flags decides value labels for the whole chart, replacing
		// whatever setShowValueLabel set earlier.
		if ((style.Flags() & 0x20000) > 0) designer.globalMostraValori = true;
		else designer.globalMostraValori = false;
		
		return;
	}

	public int getVisualStyleChart() {
		return visualStyleGrafico;
	}
    
    /**
     * Accepted for the interface but does nothing; the paired getters return null or -1.
     */
    public void setSerieColors(int serieNum, IDArray colors) {
    	//non serve
    }

    public IDArray getSerieColors(int serieNum) {
    	//non serve
    	return null;
    }
    
    public void setRingHole(double holePerc) {
    	//non serve
    }
    
    public double getRingHole() {
    	//non serve
    	return -1.0;
    }
    
    /**
     * Pie labels take font and color from slot 3 and background from slot 8; -1 only resets the
     * stored id.
     */
    public void setVisualStylePieGraph(int visualStyle) {
		if (visualStyle == -1) { visualStylePieGraph = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);
		designer.setPieLabel(AGraph.getFont(style.Font(3)),
				AGraph.getColor(style.Color(3)),
				AGraph.getColor(style.Color(8)));
		
		visualStylePieGraph = visualStyle;		
    }
    
    public int getVisualStylePieGraph() {
    	return visualStylePieGraph;
    }
    
	/**
	 * Num is one-based and must lie within the count set by setNumSeries, since it indexes
	 * seriesVisualStyle and the designer's mostraValori array directly. Gradient direction 1 gives
	 * a solid series color, 2 and 3 a gradient with direction 0 or 1; other values leave the
	 * series color unchanged.
	 */
	public void setSerieVisualStyle(int Num, int visualStyle) {
		if (visualStyle == -1) { seriesVisualStyle[Num-1] = visualStyle; return; }
		VisAttrObj style = MainFrm.VisualStyleList.VisualAttribute(visualStyle);
		if (style.GradDir(4) == 1) designer.setSerieColor(Num - 1, AGraph.getColor(style.Color(4)));
		if (style.GradDir(4) == 2) designer.setSerieColor(Num - 1, AGraph.getColor(style.Color(4)),
				AGraph.getColor(style.GradCol(4)), 0, 400);
		if (style.GradDir(4) == 3) designer.setSerieColor(Num - 1, AGraph.getColor(style.Color(4)),
				AGraph.getColor(style.GradCol(4)), 1, 400);
		
		// The designer's per-series maps are keyed by the zero-based series index as an Integer.
		designer.seriesLineStyle.remove(new Integer(Num - 1));
		designer.seriesLineStyle.put(new Integer(Num - 1), new Integer(style.CBorType(1)));
		designer.seriesLineWidth.remove(new Integer(Num - 1));
		designer.seriesLineWidth.put(new Integer(Num - 1), 
				new Float((float)style.CBorWidth(1) / (float)4 / (float)72 * (float)96));
		designer.seriesValueColor.remove(new Integer(Num - 1));
		designer.seriesValueColor.put(new Integer(Num - 1),
				AGraph.getColor(style.Color(1)));
	
		designer.seriesValueFont.remove(new Integer(Num - 1));
		designer.seriesValueFont.put(new Integer(Num - 1),
				AGraph.getFont(style.Font(1)));
		
		designer.seriesBorderColor.remove(new Integer(Num - 1));
		designer.seriesBorderColor.put(new Integer(Num - 1),
					AGraph.getColor(style.CBorColor(1)));
		
		seriesVisualStyle[Num-1] = visualStyle;
		
		// The same flag bit as the chart style sets this series' value labels to 1 or 0, replacing
		// the -1 default given by setNumSeries.
		if ((style.Flags() & 0x20000) > 0)
			designer.mostraValori[Num-1] = 1;
		else
			designer.mostraValori[Num-1] = 0;
		return;
	}

	public int getSerieVisualStyle(int Num) {
		return seriesVisualStyle[Num-1];
	}
	
	/**
	 * The format is set, the time period copied and the data loaded with the current labels before
	 * drawing, so the designer renders with this call's settings; the result is the designer's
	 * return code.
	 */
	public int drawGraph(IDCachedRowSet RS, int width, int height, int formato) {
		designer.setOutputFormat(formato);
		designer.timePeriod = timePeriod;
		designer.UpdateGraphRS(RS, ColLabels);
		return designer.drawGraph(this.GraphFile, width, height);
	}

	/**
	 * Same sequence as the row-set version, but loads data from the given IMDB data source.
	 */
	public int drawGraph(IMDBObj IMDB, int dataSource, int width, int height, int formato) {
		designer.setOutputFormat(formato);
		designer.timePeriod = timePeriod;
		designer.UpdateGrahpIMDB(IMDB, dataSource, ColLabels);
		return designer.drawGraph(this.GraphFile, width, height);
	}

	/**
	 * Resizes every per-series array to Num, keeping entries whose index fits both sizes. For
	 * example, going from 3 to 5 series keeps the first three labels, types, dual-axis flags,
	 * value-label settings and styles, and gives the new two "", -1, false, -1 and -1. Datasets,
	 * URL generators and renderers are always reset to null and series colors cleared, even for
	 * kept series.
	 */
	public void setNumSeries(int Num) {
		designer.numSeries = Num;
		designer.seriesColor.clear();

		String ColLabelsOld[] = ColLabels;
		ColLabels = new String[Num];
		for (int i = 0; i < Num; i++) ColLabels[i] = "";//$NON-NLS-1$

		int[] seriesVsOld = seriesVisualStyle;
		seriesVisualStyle = new int[Num];
		for (int i = 0; i < Num; i++) seriesVisualStyle[i] = -1;

		designer.SeriesDataset = new Object[Num];
		for (int i = 0; i < Num; i++) designer.SeriesDataset[i] = null;

		designer.SeriesURLGenerator = new Object[Num];
		for (int i = 0; i < Num; i++) designer.SeriesURLGenerator[i] = null;

		designer.SeriesRenderer = new Object[Num];
		for (int i = 0; i < Num; i++) designer.SeriesRenderer[i] = null;

		int[] SeriesGraphTypesOld = designer.SeriesGraphTypes;
		designer.SeriesGraphTypes = new int[Num];
		for (int i = 0; i < Num; i++) designer.SeriesGraphTypes[i] = -1;

		boolean[] SerieDoppioAsseOld = designer.SerieDoppioAsse;
		designer.SerieDoppioAsse = new boolean[Num];
		for (int i = 0; i < Num; i++) designer.SerieDoppioAsse[i] = false;

		int[] SeriesMostraValoriOld = designer.mostraValori;
		designer.mostraValori = new int[Num];
		for (int i = 0; i < Num; i++) designer.mostraValori[i] = -1;
		
		if (ColLabelsOld != null)
			for (int i = 0; i < Math.min(ColLabelsOld.length, ColLabels.length); i++)
				ColLabels[i] = ColLabelsOld[i];

		if (seriesVsOld != null)
			for (int i = 0; i < Math.min(seriesVsOld.length, seriesVisualStyle.length); i++)
				seriesVisualStyle[i] = seriesVsOld[i];
		
		if (SeriesGraphTypesOld != null)
			for (int i = 0; i < Math.min(SeriesGraphTypesOld.length, designer.SeriesGraphTypes.length); i++)
				designer.SeriesGraphTypes[i] = SeriesGraphTypesOld[i];

		if (SerieDoppioAsseOld != null)
			for (int i = 0; i < Math.min(SerieDoppioAsseOld.length, designer.SerieDoppioAsse.length); i++)
				designer.SerieDoppioAsse[i] = SerieDoppioAsseOld[i];

		if (SeriesMostraValoriOld != null)
			for (int i = 0; i < Math.min(SeriesMostraValoriOld.length, designer.mostraValori.length); i++)
				designer.mostraValori[i] = SeriesMostraValoriOld[i];
	}

	/**
	 * Returns 0 before setNumSeries has been called.
	 */
	public int getNumSeries() {
		if (ColLabels == null) return 0;
		else return ColLabels.length;
	}

	/**
	 * Out-of-range numbers and calls made before setNumSeries are silently ignored by this and the
	 * other per-series setters.
	 */
	public void setSerieLabel(int Num, String Label) {
		if (ColLabels == null || Num < 1 || Num > ColLabels.length) return;
		ColLabels[Num - 1] = Label;
	}

	/**
	 * Only the upper bound is checked, so Num must be at least 1 and setNumSeries must already
	 * have run.
	 */
	public String getSerieLabel(int Num) {
		if (Num > ColLabels.length) return "";//$NON-NLS-1$
		else return ColLabels[Num - 1];
	}

	public void setSerieType(int Num, int type) {
		if (ColLabels == null || Num < 1 || Num > ColLabels.length) return;
		designer.SeriesGraphTypes[Num - 1] = type;
	}
	
	public int getSerieType(int Num) {
		if (Num > ColLabels.length) return -1;
		else return designer.SeriesGraphTypes[Num - 1];
	}
	
	public void setSerieDualYAxis(int Num, boolean set) {
		if (ColLabels == null || Num < 1 || Num > ColLabels.length) return;
		designer.SerieDoppioAsse[Num - 1] = set;
	}
	
	public boolean getSerieDualYAxis(int Num) {
		if (Num > ColLabels.length) return false;
		else return designer.SerieDoppioAsse[Num - 1];
	}
	
	public void setDualYAxisVisible(boolean visible) {
		designer.dualAsseYVisibile = visible;
	}
	
	public boolean getDualYAxisVisible() {
		return designer.dualAsseYVisibile;
	}
	
	/**
	 * Sections are one-based and negative ones are ignored. Section 0 first calls the designer
	 * with index -1 and 0.0, then again with index -1 and the given value.
	 */
	public void setExplosion(int section, double explosion) {
		if (section < 0) return;
		if (section == 0) designer.setExplosion(-1, 0.0);
		designer.setExplosion(section - 1, explosion);
	}
	
	/**
	 * Passes section minus one, so section 0 reads the designer's index -1.
	 */
	public double getExplosion(int section) {
		return designer.getExplosion(section - 1);
	}
	
	public String getGraphFile() {
		return GraphFile;
	}

	/**
	 * The extension depends on the designer's format at the moment of this call: format 0 appends
	 * ".jpg" and 1 appends ".png" unless already present, so "chart1" with format 1 becomes
	 * "chart1.png". setOutputFormat should therefore come first; an empty name is kept as is.
	 */
	public void setGraphFile(String gf) {
		this.GraphFile = gf;
		if (GraphFile.length() > 0) {
			if (designer.formato == 0 && !GraphFile.endsWith(".jpg")) GraphFile += ".jpg"; //$NON-NLS-1$ //$NON-NLS-2$
			if (designer.formato == 1 && !GraphFile.endsWith(".png")) GraphFile += ".png"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Shared with the designer; the style setters and Render read VisualStyleList and the URL base
	 * from it.
	 */
	public void setMainFrm(WebEntryPoint wep) {
		MainFrm = wep;
		designer.setMainFrm(wep);
	}

	public WebEntryPoint getMainFrm() {
		return MainFrm;
	}

	/**
	 * Writes nothing when no graph file is set. The image URL is made relative through MainFrm,
	 * not the writer w; with hyperlinks on, the img tag names GraphCode as its map and the
	 * designer's image map for that code follows it.
	 */
	public void Render(WebEntryPoint w, String GraphCode) {
		if (GraphFile.length() == 0) return;
		String gf = Glb.ToRelativeUrl(MainFrm, GraphFile);
		if (getHyperlink()) {
			w.WriteStr("<img class=Graph src=\"" + gf + "\" alt=\"\" usemap=\"#" + GraphCode + "\">");
			w.WriteStr(getImageMap(GraphCode));
		} else w.WriteStr("<img class=Graph src=\"" + gf + "\" alt=\"\">");
	}

	/**
	 * Interface stubs: options are not kept, so this returns null, the setter ignores its input
	 * and getChartTypeCode always returns -1.
	 */
	public String GraphOptions() {
		//non serve
		return null;
	}

	public void set_GraphOptions(String opt) {
		//non serve
	}

	public int getChartTypeCode(String typeName) {
		//non serve
		return -1;
	}
}
