/*
 * Builds a JFreeChart chart from settings held in fields and from row data, renders it to a JPEG
 * or PNG file, and can return an HTML image map for the rendered image. A caller first picks a
 * kind with setChartType, which creates both the chart and the dataset object kept in data. The
 * UpdateGraph methods then refill that dataset from a row set or an IMDBObj table and build one
 * click URL per point. drawGraph dispatches to a category, pie, time or XY drawing method, which
 * applies every styling field and then saves the image. Series that have their own chart kind or
 * sit on the second Y axis are kept apart in SeriesDataset, SeriesURLGenerator and SeriesRenderer,
 * indexed by series number, and are added to the plot as extra datasets at draw time. Methods
 * return 40 on the normal path, 41 on rejected data and 42 when drawGraph has no branch for the
 * type.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.CustomCategoryURLGenerator;
import org.jfree.chart.urls.CustomPieURLGenerator;
import org.jfree.chart.urls.CustomXYURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * Keeps every chart option in a mutable field with a default. The fields chart, data, urlGenerator
 * and chartRenderingInfo describe one chart at a time; setChartType, resetDataset and the
 * UpdateGraph methods replace them together, so they must not be swapped one by one from outside.
 */
@SuppressWarnings("serial")
public class GraphDesignerJFreeChart implements Serializable
{
  /**
   * Set by setChartType, where the codes are 1 and 2 for 2D and 3D bars, 3 for lines, 4 for area,
   * 5 and 6 for 2D and 3D pie, 7 for ring, 8 and 9 for time series, 10 for XY lines, 11 for
   * scatter and 12 for spider web; every draw and update method branches on it.
   */
  protected int chartType;
  protected String asseX = "";
  protected String asseY = "";
  /**
   * Label of the second Y axis, which the category, time and XY draw methods build only when some
   * SerieDoppioAsse entry is true.
   */
  protected String dualAsseY = "";
  protected String titolo = "";
  protected String sottotitolo = "";
  protected boolean legend = true;
  protected boolean tooltips = true;
  protected boolean hyperlink = false;
  protected Color coloreSfondo = Color.WHITE;
  /**
   * When non-null, the plot background becomes a GradientPaint from coloreSfondo to this colour,
   * running along direzioneGradienteSfondo; when null, the plot keeps a flat coloreSfondo whose
   * alpha channel also sets the plot's background alpha.
   */
  protected Color coloreEndSfondo = null;
  protected int direzioneGradienteSfondo = 1; // 0 : orizzontale, 1 : verticale
  /**
   * Paint behind the whole chart, titles and legend included, as opposed to coloreSfondo, which
   * fills only the plot area.
   */
  protected Color coloreSfondoEsterno = Color.WHITE;
  protected Color coloreSfondoEsternoEnd = null;
  /**
   * Uses the same codes as direzioneGradienteSfondo: 0 spreads the outer gradient across the image
   * width and 1 spreads it down the height; any other value leaves the chart's previous background
   * paint in place.
   */
  protected int direzioneSfondoEsternoGradiente = 1;
  protected Font chartFont = null;
  protected Color coloreFont = Color.BLACK;
  /**
   * Holds the same object that the chart's plot holds, so values added here appear in the chart
   * without re-attaching it. Its class follows chartType: DefaultCategoryDataset,
   * DefaultPieDataset, TimeSeriesCollection or XYSeriesCollection. The add methods cast it to
   * match.
   */
  protected Object data; //JFreeChart.Dataset;
  /**
   * Stays null until setChartType runs; every draw, reset and save path casts it to JFreeChart.
   */
  protected Object chart; //JFreeChart
  /**
   * Foreground alpha for category and pie plots; setTrasparenza keeps it within 0 to 1.
   */
  protected float alpha = 1.00f;
  /**
   * For chart types 1, 2 and 4, drawCategoryGraph installs the stacked variant of the main
   * renderer when this is true and the plain one otherwise.
   */
  protected boolean stackedCharts = false;
  /**
   * Keyed by Integer series number; a value is a Color or, from the five-argument setSerieColor, a
   * GradientPaint. Its keys decide which series get styled at draw time. Every key must also have
   * entries in seriesLineStyle and seriesLineWidth, and in mostraValori and the series arrays,
   * because the draw loops unbox or index them without checks.
   */
  protected Hashtable seriesColor = new Hashtable();//colori singole serie
  /**
   * Integer style code per series, using the 1 to 4 codes listed before stileLineaAsseX.
   */
  protected Hashtable seriesLineStyle = new Hashtable();//Stili Linee singole serie
  /**
   * Float stroke width per series; it is used for line strokes or for bar outlines, depending on
   * how the series is rendered.
   */
  protected Hashtable seriesLineWidth = new Hashtable();//Linee singole serie
  protected Hashtable seriesValueFont = new Hashtable();//Font valori singole serie
  protected Hashtable seriesValueColor = new Hashtable();//colori valori singole serie
  /**
   * Outline colour applied only when a series is drawn as bars and so receives an outline stroke
   * instead of a line stroke.
   */
  protected Hashtable seriesBorderColor = new Hashtable();// colori bordo per singole serie
  /**
   * Holds a HorizontalAlignment set by setAllineamentoTitolo; while it is null, the title keeps
   * the alignment JFreeChart gave it.
   */
  protected Object allineamentoTitolo = null;
  protected boolean bordoVisibile = true;
  protected Color coloreBordo = Color.BLACK;
  protected int formato = 1; // 0 : JPG, 1 : PNG
  //info x mappa a blocchi
  protected Object chartRenderingInfo = null; //ChartRenderingInfo
  /**
   * URL source for the main dataset, of the same family as data. The UpdateGraph methods append
   * one URL list per main series to it, and the draw methods attach it to the main renderer only
   * when hyperlink is true.
   */
  protected Object urlGenerator = null; //CustomCategoryURLGenerator,CustomPieURLGenerator,CustomXYURLGenerator
  /**
   * Prefix of every generated point URL; with frameIndex and formIndex it comes from setUrlString.
   */
  protected String prefisso = "";
  /**
   * Written with a leading zero when it is 9 or less, so frame 3 appears as 03 in point URLs;
   * values of 10 and above are written as they are.
   */
  protected int frameIndex = 1;
  private int formIndex=0;
  //gestione asse X-Y
  protected boolean showGrigliaX = true;
  protected boolean showGrigliaY = true;
  protected Color grigliaColorX = Color.GRAY;
  protected Color grigliaColorY = Color.GRAY;
  protected int posizioneLegenda = 5; // 2 : sinistra, 3 : alto, 4 : destra, 5 : basso
  protected Font legendaFont = null;
  protected Color legendaColor = Color.BLACK;
  protected Color legendaSfondo = Color.WHITE;
  protected Font titoloFont = null;
  protected Color titoloColor = Color.BLACK;
  protected Font asseXFont = null;
  protected Color asseXColoreCaratteri = Color.BLACK;
  protected Font asseYFont = null;
  protected Color asseYColoreCaratteri = Color.BLACK;
  protected Font dualAsseYFont = null;
  protected Color dualAsseYColoreCaratteri = Color.BLACK;
  protected int orientation = 1; // 0 : orizzontale, 1 : verticale
  protected boolean asseXVisibile = true;
  protected boolean asseYVisibile = true;
  protected  boolean dualAsseYVisibile = false;
  /**
   * The min and max pairs below are applied only while the matching autorange flag is false;
   * setRange calls clear that flag and activateAutoRange calls set it again.
   */
  protected double minValueX = 0.0;
  protected double maxValueX = 0.0;
  protected double minValueY = 0.0;
  protected double maxValueY = 0.0;
  protected double dualMinValueY = 0.0;
  protected double dualMaxValueY = 0.0;
  /**
   * Only drawXYGraph reads this flag and the X range; category and time charts always keep their
   * own domain axis scaling.
   */
  protected boolean autorangeX = true;
  protected boolean autorangeY = true;
  protected boolean dualAutorangeY = true;
  /**
   * Governs shapes, outlines and fill paint on line renderers for types 3, 8 and 10, on both the
   * main renderer and the extra line renderers.
   */
  protected boolean mostraShapes = true;
  /**
   * Base item-label switch for the main renderer; a series whose mostraValori entry is -1 follows
   * it.
   */
  protected boolean globalMostraValori = false;
  /**
   * A -1 entry follows globalMostraValori, 1 forces that series' labels on, and any other value
   * forces them off. There must be an entry for every key of seriesColor.
   */
  protected int[] mostraValori = null;// x visibilità valori per singole serie
  protected int timePeriod = 1; //0 : anno, 1 : mese, 2 : giorno,3 : ora, 4 : minuti, 5 : settimana
  protected Font labelFont = null;
  protected Color labelFontColor = Color.BLACK;
  protected Font ValueAsseXFont = null;
  protected Color ValueAsseXColor = Color.BLACK;
  protected Font ValueAsseYFont = null;
  protected Color ValueAsseYColor = Color.BLACK;
  protected  Font dualValueAsseYFont = null;
  protected Color dualValueAsseYColor = Color.BLACK;
  protected Color ColoreAsseX = Color.BLACK;
  protected Color ColoreAsseY = Color.BLACK;
  protected Color dualColoreAsseY = Color.BLACK;
  protected int direzioneLabel = 0; // 0 ->orizzontale  1->90'
  /**
   * Recomputed from SerieDoppioAsse at the start of each axis set-up in the category, time and XY
   * draws, so assigning it directly has no lasting effect.
   */
  protected boolean doppioAsseY = false;
  /**
   * Slot i is written only for a series with its own type or on the second axis; the add methods
   * put every other series into data instead.
   */
  protected Object[] SeriesDataset; //JFreeChart.Dataset;
  /**
   * Must have an entry for every series index passed to the add methods and for every index below
   * numSeries, since those paths read it without bounds checks.
   */
  protected int[] SeriesGraphTypes;// tipo grafico delle singole serie, -1 se uguale al grafico principale
  /**
   * Holds a per-series URL generator that the UpdateGraph methods create for series kept outside
   * data; the draw methods attach it to that series' own renderer.
   */
  protected Object[] SeriesURLGenerator; //CustomCategoryURLGenerator,CustomPieURLGenerator,CustomXYURLGenerator
  /**
   * Written by the draw loops so the later styling loop can reach the renderer that actually draws
   * a separate series.
   */
  protected Object[] SeriesRenderer; // User x duplicare anche i renderer delle serie DuaAsse
  /**
   * A true entry makes the draw methods build a second NumberAxis and map that series' dataset to
   * range axis index 2.
   */
  protected boolean[] SerieDoppioAsse; //teniamo traccia delle serie su asse Y doppio non sovrapponibili sul grafico standard
  protected float spessoreLineaAsseX = 1.0f;
  protected float spessoreLineaAsseY = 1.0f;
  protected float dualSpessoreLineaAsseY = 1.0f;
  protected float spessoreLineaGrigliaX = 1.0f;
  protected float spessoreLineaGrigliaY = 1.0f;
  // stili linea: 1 : continua, 2 : punteggiata, 3 : tratteggiata, 4 : nessuna
  protected int stileLineaAsseX = 1;
  protected int stileLineaAsseY = 1;
  protected int dualStileLineaAsseY = 1;
  protected int stileLineaGrigliaX = 1;
  protected int stileLineaGrigliaY = 1;
  /**
   * One-element dash array, which BasicStroke repeats as 5 units drawn and 5 units skipped; used
   * for style 3.
   */
  protected float dash[] = { 5.0f };
  /**
   * Length of the seriesRealIndex table built in each draw, so it must be above every series
   * number used as a key in seriesColor.
   */
  protected int numSeries=0;
  /**
   * Maps an Integer section index to a Double explode percent; drawPieGraph reads it for every pie
   * item.
   */
  protected Hashtable explosion = new Hashtable();  //esplosione settori torta
  protected Color labelBackColor = Color.WHITE ;
  protected boolean mostraPercentuale = false;
  /**
   * Written by each gradient setSerieColor call; its last value picks a HORIZONTAL or VERTICAL
   * gradient transformer for every bar renderer at draw time, whichever series set it.
   */
  private int globalGradientDirection = 1;// mi tengo quella globale .. l'ultima definita

  WebEntryPoint w=null;

  /**
   * Creates a ChartRenderingInfo up front so getImageMap has an object to read even before the
   * first render.
   */
  public GraphDesignerJFreeChart ()
  {
    chartRenderingInfo = new ChartRenderingInfo();
  }

  /**
   * Has an empty body; nothing is prepared here.
   */
  public void init()
  {
  }

  /**
   * Stores the reference that error messages, exceptions and URL-style checks go through later, so
   * it must be called before any add, update, draw or save call. When IsMobile() returns true the
   * border is turned off; a later setBordoVisibile call can turn it back on.
   */
  public void setMainFrm(WebEntryPoint wep)
  {
    this.w=wep;
    if (w.IsMobile())
    {
      this.setBordoVisibile(false);
    }
  }

  public void setLabelAsseX(String nomeX)
  {
    asseX = nomeX;
  }

  public String getLabelAsseX()
  {
    return asseX;
  }

   public void setLabelAsseY(String nomeY)
  {
    asseY = nomeY;
  }

  public String getLabelAsseY()
  {
    return asseY;
  }

  /**
   * The title is passed to the factory in setChartType and set again at every draw, so a title
   * changed after setChartType still shows.
   */
  public void setTitoloGrafico(String titoloGraph)
  {
    titolo = titoloGraph;
  }

  public String getTitoloGrafico()
  {
    return titolo;
  }

  /**
   * Code 6 centres, 2 aligns left and 4 aligns right; any other value leaves the earlier choice,
   * or null, untouched.
   */
  public void setAllineamentoTitolo(int allineamento)
  {
    if(allineamento==6)
    {
      allineamentoTitolo=HorizontalAlignment.CENTER;
    }
     if(allineamento==2)
    {
      allineamentoTitolo=HorizontalAlignment.LEFT;
    }
      if(allineamento==4)
    {
      allineamentoTitolo=HorizontalAlignment.RIGHT;
    }
  }

  public void setBordoVisibile(boolean visibile)
  {
    bordoVisibile = visibile;
  }

  public boolean getBordoVisibile()
  {
    return bordoVisibile;
  }

  public void setColoreBordo (Color colore)
  {
    coloreBordo = colore;
  }

  public Color getColoreBordo ()
  {
    return coloreBordo;
  }

    /**
     * Read at draw time by line renderers only; bar, area and pie charts ignore it.
     */
    public void setVisibilitaForme(boolean visibile)
  {
    mostraShapes = visibile;
  }

  /**
   * The draw methods rebuild the legend on every call, so this flag can be changed between draws.
   */
  public void setLegendaVisibile(boolean legenda)
  {
    this.legend = legenda;
  }

  public boolean getLegendaVisibile()
  {
    return this.legend;
  }

  /**
   * Gates the tooltip generators set at draw time and the tooltip tag generator passed to
   * getImageMap.
   */
  public void setTooltipVisibile(boolean tooltip)
  {
    this.tooltips = tooltip;
  }

  public boolean getTooltipVisibile()
  {
    return this.tooltips;
  }

  public void setColoreSfondoGrafico(Color backgroundColor)
  {
    this.coloreSfondo = backgroundColor;
  }

  public Color getColoreSfondoGrafico()
  {
    return coloreSfondo;
  }

  /**
   * Gates both the URL generators attached at draw time and the URL tag generator used in
   * getImageMap.
   */
  public void setHyperlink(boolean visibile)
  {
    hyperlink = visibile;
  }

  public Font getFontGrafico()
  {
    return chartFont;
  }

  /**
   * Stored only; no drawing method reads the subtitle.
   */
  public void setSottotitolo( String sottoT )
  {
    sottotitolo = sottoT;
  }

  public void setAsseXvisibile(boolean visibile)
  {
    asseXVisibile=visibile;
  }

  public void setAsseYvisibile(boolean visibile)
  {
    asseYVisibile=visibile;
  }

  public void setGrigliaXVisible(boolean visible)
  {
    showGrigliaX = visible;
  }

  public void setGrigliaYVisible(boolean visible)
  {
    showGrigliaY = visible;
  }
  public void setGrigliaColorX(Color color)
  {
    grigliaColorX = color;
  }
  public void setGrigliaColorY(Color color)
  {
    grigliaColorY = color;
  }
  /**
   * Codes 2, 3, 4 and 5 place the legend left, top, right and bottom; any other value leaves the
   * LegendTitle on its default edge.
   */
  public void setPosizioneLegenda(int posizione)
  {
    posizioneLegenda = posizione;
  }
  public void setLegendaFont(Font legenda)
  {
    legendaFont = legenda;
  }

  public void setLegendaSfondoColor(Color color)
  {
    legendaSfondo = color;
  }

  public void setTitoloFont (Font titolo)
  {
    titoloFont = titolo;
  }
  public void setAsseXFont (Font asseX)
  {
    asseXFont = asseX;
  }
  public void setAsseYFont (Font asseY)
  {
    asseYFont = asseY;
  }
  public void setTitoloColor(Color c)
  {
    this.titoloColor = c;
  }
  public void setLegendaFontColor(Color c)
  {
    this.legendaColor = c;
  }
  public void setAsseXFontColor(Color c)
  {
    this.asseXColoreCaratteri = c;
  }
  public void setAsseYFontColor(Color c)
  {
    this.asseYColoreCaratteri = c;
  }

  public String getTitolo()
  {
    return titolo;
  }
  /**
   * Code 0 gives a horizontal plot and any other value a vertical one; pie and spider charts
   * ignore it.
   */
  public void setOrientation(int direction)
  {
    orientation = direction;
  }

  public void setLabelFont (Font font)
  {
    labelFont = font;
  }
  public void setLabelFontColor (Color fontColor)
  {
    labelFontColor = fontColor;
  }
  public void setLabelBackgroundColor(Color labelColor)
  {
    labelBackColor = labelColor;
  }
  public void setMostraPercentuale (boolean mostra)
  {
    mostraPercentuale = mostra;
  }
  /**
   * These three calls undo an earlier setRange call for the same axis, and the stored min and max
   * are kept for later reuse.
   */
  public void activateAutoRangeX()
  {
    autorangeX = true;
  }
  public void activateAutoRangeY()
  {
    autorangeY = true;
  }
  public void activateAutoRangeDualY()
  {
    dualAutorangeY = true;
  }
  /**
   * Clears autorangeX so drawXYGraph applies the fixed range; category and time charts never read
   * it.
   */
  public void setRangeX(double minValue, double maxValue)
  {
    autorangeX = false;
    minValueX = minValue;
    maxValueX = maxValue;
  }
  /**
   * Category, time and XY draws all apply this fixed range to the main Y axis.
   */
  public void setRangeY(double minValue, double maxValue)
  {
    autorangeY = false;
    minValueY = minValue;
    maxValueY = maxValue;
  }
   /**
    * Applied only to the second Y axis, which exists only when some series is flagged for it.
    */
   public void setRangeDualY(double minValue, double maxValue)
  {
    dualAutorangeY = false;
    dualMinValueY = minValue;
    dualMaxValueY = maxValue;
  }
   /**
    * A null font keeps the axis' current tick font, while the colour is always applied.
    */
   public void setFontValoriAsseX (Font valoriAsseX , Color colorValoriAsseX)
  {
    ValueAsseXFont = valoriAsseX;
    ValueAsseXColor= colorValoriAsseX;
  }
  public Font getFontValoriAsseX()
  {
     return ValueAsseXFont;
  }
   public Color getColorValoriAsseX()
  {
     return ValueAsseXColor;
  }

    public void setFontValoriAsseY (Font valoriAsseY, Color  colorValoriAsseY)
  {
    ValueAsseYFont = valoriAsseY;
    ValueAsseYColor = colorValoriAsseY;
  }
  public Font getFontValoriAsseY()
  {
     return ValueAsseYFont;
  }
   public Color getColorValoriAsseY()
  {
     return ValueAsseYColor;
  }

  /**
   * Overwrites six font fields at once, so calling it after the specific font setters undoes them;
   * call it first and refine afterwards.
   */
  public void setFontGrafico(Font font)
  {
    this.chartFont = font;
    legendaFont = font;
    titoloFont = font;
    asseXFont = font;
    asseYFont = font;
    labelFont = font;
  }

   /**
    * Clamps the value into 0 to 1: -0.5 becomes 0.0 and 1.7 becomes 1.0.
    */
   public void setTrasparenza( float Alpha )
  {
    if( Alpha < 0.00f)
    {
      Alpha = 0.00f;
    }
    if( Alpha > 1.00f)
    {
      Alpha = 1.00f;
    }
    this.alpha = Alpha;
  }

  /**
   * Builds the map from the entities recorded during the last save, so it must be called after
   * drawGraph; code becomes the map's name. Tag generators are created only for the enabled
   * features and passed as null otherwise, and any exception yields an empty string.
   */
  public String getImageMap( String code )
  {
    ChartRenderingInfo rend = (ChartRenderingInfo)chartRenderingInfo;
    StandardURLTagFragmentGenerator urlTagGen = null;
    StandardToolTipTagFragmentGenerator toolTipGen = null;
    if(this.hyperlink)
    {
      urlTagGen = new StandardURLTagFragmentGenerator();
    }
    if(this.tooltips)
    {
      toolTipGen = new StandardToolTipTagFragmentGenerator();
    }
    try
    {
      return (ImageMapUtilities.getImageMap( code,rend,toolTipGen,urlTagGen));
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Overloads set font and colour together; unlike the font-only setters, they also overwrite the
   * colour.
   */
  public void setTitoloFont(Font font, Color color)
  {
    titoloFont = font;
    titoloColor = color;
  }

  public void setLegendaFont(Font font, Color color)
  {
    legendaFont = font;
    legendaColor = color;
  }
  public void setAsseXFont (Font font, Color color)
  {
    asseXFont = font;
    asseXColoreCaratteri = color;
  }

  public void setAsseYFont (Font font, Color color)
  {
    asseYFont = font;
    asseYColoreCaratteri =color;
  }

  /**
   * Point URLs combine prefix and frame, for example prefix g with frame 3 as g03S01I5. The form
   * index appears only in the javascript variant chosen when both UseRD flags are on.
   */
  public void setUrlString(String prefix,int numFrame,int formIdx)
  {
    this.prefisso = prefix;
    this.frameIndex = numFrame;
    this.formIndex= formIdx;
  }

  /**
   * Pie label font, text colour and label box background, read only by drawPieGraph.
   */
  public void setPieLabel(Font label,Color fontColor,Color labelBackgroundColor)
  {
    labelFont = label;
    labelFontColor = fontColor;
    labelBackColor = labelBackgroundColor;
  }

  /**
   * Any code other than 0 (JPEG) or 1 (PNG) falls back to 1, so the draw methods always find a
   * matching save branch.
   */
  public void setOutputFormat( int format )
  {
    formato = format;
    if( ( formato != 0 ) &&
        ( formato != 1 ) )
    {
      formato = 1;
    }
  }

  /**
   * Returns the same value as getChartType.
   */
  public int getType()
  {
    return chartType;
  }


  /**
   * Section -1 clears every stored explosion. Any other index stores or replaces its percent;
   * drawPieGraph then applies 0.0 to every section without an entry.
   */
  public void setExplosion (int section, double percent)
  {
    if (section == -1)
    {
      explosion.clear();
      return;
    }
    explosion.put(new Integer(section), new Double(percent));
  }

  /**
   * Returns 0.0 for a section with no stored explosion, which matches what drawPieGraph applies in
   * that case.
   */
  public double getExplosion (int section)
  {
    if (explosion.containsKey(new Integer(section)))
    {
      return ((Double)explosion.get(new Integer(section))).doubleValue();
    }
    return 0.0;
  }

  public void setMostraValori(boolean visible)
  {
    this.globalMostraValori = visible;
  }

  /**
   * Uses the codes of the timePeriod field. The UpdateGraph methods pass it to addTimeSerie, and
   * any code outside 0 to 5 builds a series that receives no points.
   */
  public void setTimePeriod(int period)
  {
    this.timePeriod = period;
  }

  public Object getChart()
  {
    return chart;
  }

  /**
   * Removing before putting is equivalent to a plain put on a Hashtable; the entry's key also
   * enrols the series for per-series styling at draw time.
   */
  public void setSerieColor(int serie, Color color)
  {
    seriesColor.remove( new Integer(serie) );
    seriesColor.put(new Integer(serie),color);
  }

  /**
   * Direction 0 gives a horizontal gradient from x=1 to x=length and 1 a vertical one from y=1 to
   * y=length; with length 200, for example, the end colour is reached 199 units from the start.
   * Any other direction stores nothing. The direction also becomes the global one for all bar
   * renderers.
   */
  public void setSerieColor(int serie, Color startColor, Color endColor, int gradientDirection, int length)
  {
    if (gradientDirection == 0)
    {
      globalGradientDirection = 0;
      Paint p = new GradientPaint(1.0f, 1.0f,startColor, length, 1.0f, endColor);
      seriesColor.remove(new Integer(serie));
      seriesColor.put(new Integer(serie),p);
    }
    if (gradientDirection == 1)
    {
      globalGradientDirection = 1;
      Paint p = new GradientPaint(1.0f, 1.0f,startColor, 1.0f, length, endColor);
      seriesColor.remove(new Integer(serie));
      seriesColor.put(new Integer(serie),p);
    }
  }

  /**
   * Builds a new chart, dataset and URL generator of the requested kind, using the current title
   * and axis labels. Factory legends, tooltips and URLs are all off because the draw methods add
   * their own. An unlisted code leaves the previous chart and data in place.
   */
  public void setChartType( int graphType )
  {
    chartType = graphType;
    switch (chartType)
    {
      case 1 : // Grafico istogramma 2D
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        chart = ChartFactory.createBarChart(titolo,asseX,asseY, (DefaultCategoryDataset)data, PlotOrientation.VERTICAL, false, false, false);
        break;

      case 2 : // Grafico istogramma 3D
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        chart = ChartFactory.createBarChart3D(titolo,asseX,asseY,(DefaultCategoryDataset)data,PlotOrientation.VERTICAL,false,false, false);
        break;

      case 3 : // Grafico a linee
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        chart = ChartFactory.createLineChart(titolo,asseX,asseY,(DefaultCategoryDataset)data,PlotOrientation.VERTICAL,false,false, false);
        break;

      case 4:  // Grafico ad area
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        chart = ChartFactory.createAreaChart(titolo,asseX,asseY,(DefaultCategoryDataset)data,PlotOrientation.VERTICAL,false,false, false);
        break;

      case 5:   // Grafico a torta 2D
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        chart = ChartFactory.createPieChart(titolo,(DefaultPieDataset) data,false,false,false);
        break;

      case 6:  // Grafico a torta 3D
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        chart = ChartFactory.createPieChart3D(titolo,(DefaultPieDataset) data,false,false,false);
        break;

      case 7:    // Grafico a anello
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        chart = ChartFactory.createRingChart(titolo,(DefaultPieDataset) data,false,false,false);
        break;

      // Codes 8 and 9 build the same time-series chart; for type 9 drawTimeGraph later swaps in a
      // clustered bar renderer.
      case 9 : // serie temporale a barre
        data = new TimeSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        chart = ChartFactory.createTimeSeriesChart(titolo,asseX,asseY,(TimeSeriesCollection) data ,false,false,false );
        break;

      case 8 : // serie temporale a linee
        data = new TimeSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        chart = ChartFactory.createTimeSeriesChart(titolo,asseX,asseY,(TimeSeriesCollection) data , false,false,false);
        break;

      case 10: // XY a linee
        data = new XYSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        chart = ChartFactory.createXYLineChart(titolo, asseX, asseY, (XYDataset)data, PlotOrientation.VERTICAL, false, false, false);
        break;

      case 11: // XY scatter-plot
        data = new XYSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        chart = ChartFactory.createScatterPlot(titolo,asseX,asseY,(XYDataset)data,PlotOrientation.VERTICAL,false,false,false);
        break;

      // The spider plot is built by hand around the dataset, with the default title font and no
      // legend.
      case 12: { // grafico SpiderWeb
        data= new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        SpiderWebPlot spiderPlot = new SpiderWebPlot((DefaultCategoryDataset)data );
        chart = new JFreeChart(titolo,JFreeChart.DEFAULT_TITLE_FONT,spiderPlot, false);
        break;
      }
      default:
        break;
    }
    ((JFreeChart)chart).setAntiAlias( true );
  }

  public int getChartType()
  {
    return chartType;
  }

  /**
   * Switches on the stored chartType and gives the existing chart's plot a new empty dataset and a
   * new URL generator of the matching family, keeping all plot and axis settings. Calling it
   * before setChartType fails, since chart is still null.
   */
  public void resetDataset (int graphType)
  {
    switch (chartType)
    {
      case 1 : // Grafico istogramma 2D
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        CategoryPlot plot = ((JFreeChart)chart).getCategoryPlot();
        plot.setDataset ((DefaultCategoryDataset)data);
        break;

      case 2 : // Grafico istogramma 3D
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        plot = ((JFreeChart)chart).getCategoryPlot();
        plot.setDataset ((DefaultCategoryDataset)data);
        break;

      case 3 : // Grafico a linee
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        plot = ((JFreeChart)chart).getCategoryPlot();
        plot.setDataset ((DefaultCategoryDataset)data);
        break;

      case 4:  // Grafico ad area
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        plot = ((JFreeChart)chart).getCategoryPlot();
        plot.setDataset ((DefaultCategoryDataset)data);
        break;

      case 5:   // Grafico a torta 2D
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        // PiePlot3D and RingPlot extend PiePlot, and cases 6 and 7 cast to the exact subclass the
        // factory created.
        PiePlot plotPie = (PiePlot)((JFreeChart)chart).getPlot();
        plotPie.setDataset ((DefaultPieDataset)data);
        break;

      case 6:  // Grafico a torta 3D
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        PiePlot3D plotPie3D = (PiePlot3D)((JFreeChart)chart).getPlot();
        plotPie3D.setDataset ((DefaultPieDataset)data);
        break;

      case 7:    // Grafico a anello
        data = new DefaultPieDataset();
        urlGenerator = new CustomPieURLGenerator();
        RingPlot plotRing = (RingPlot)((JFreeChart)chart).getPlot();
        plotRing.setDataset ((DefaultPieDataset)data);
        break;

      case 9 :
        data = new TimeSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        XYPlot plotXY = (XYPlot)((JFreeChart)chart).getPlot();
        plotXY.setDataset( (TimeSeriesCollection)data);
        break;

      case 8 :
        data = new TimeSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        plotXY = (XYPlot)((JFreeChart)chart).getPlot();
        plotXY.setDataset((TimeSeriesCollection)data);
        break;

      case 10:
        data = new XYSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        plotXY = (XYPlot)((JFreeChart)chart).getPlot();
        plotXY.setDataset( (XYSeriesCollection)data );
        break;

      case 11:
        data = new XYSeriesCollection();
        urlGenerator = new CustomXYURLGenerator();
        plotXY = (XYPlot)((JFreeChart)chart).getPlot();
        plotXY.setDataset( (XYSeriesCollection)data );
        break;

      case 12: {
        data = new DefaultCategoryDataset();
        urlGenerator = new CustomCategoryURLGenerator();
        SpiderWebPlot plotSpider = (SpiderWebPlot)((JFreeChart)chart).getPlot();
        plotSpider.setDataset( (DefaultCategoryDataset)data );
        break;
      }

      default:
        break;
    }
  }

  /**
   * Adds one category series. A plain series (type -1 and not on the second axis) goes into the
   * shared dataset; any other gets its own single-series dataset in SeriesDataset[index].
   * Mismatched array lengths return 41 and add nothing, and empty arrays add nothing and return
   * 40.
   */
  public int addCategorySerie( int index, String nomeSerie, double[] valori, String[] nomigruppi )
  {
    if( valori.length != nomigruppi.length )
    {
      w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::addCategorySerie", "Wrong data: category column and value column have different length for serie " + nomeSerie );
      return 41;
    }

    // Requires SeriesGraphTypes and SerieDoppioAsse to reach index; the same test in the
    // UpdateGraph methods decides which URL generator receives this series' URLs.
    if((SeriesGraphTypes[index]== -1) && SerieDoppioAsse[index] == false)
    {
      // addValue with a row and column pair already present replaces the value, so a repeated
      // category label keeps only its last value in this series.
      for (int i=0; i < valori.length ; i++)
      {
        ((DefaultCategoryDataset)data).addValue(valori[i],nomeSerie,nomigruppi[i]);
      }
    }
    else
    {
      DefaultCategoryDataset set = new DefaultCategoryDataset();
      for (int i=0; i < valori.length ; i++)
      {
        set.addValue(valori[i],nomeSerie,nomigruppi[i]);
      }
      SeriesDataset[index] = set;
    }
    return 40;
  }

   /**
    * Pie values are keyed by label, so a repeated label replaces the earlier slice value rather
    * than adding a second slice. Length mismatch returns 41 before anything is stored.
    */
   public int addPieData( String[] etichette, double[] valori )
  {
    if( etichette.length != valori.length )
      {
        w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::addPieData", "Wrong data: category column and value column have different length" );
        return 41;
      }
      for (int i=0; i < etichette.length ; i++)
      {
        ((DefaultPieDataset)data).setValue(etichette[i],valori[i]);
      }
      return 40;
  }

//  TimeScale indica la periodicita' da utilizzare per i dati del grafico: 0 : anno, 1 : mese, 2 : giorno, 3 : ora, 4 : minuti 5 settimana
  public int addTimeSerie( int index, String nomeSerie, int TimeScale, java.util.Date[] dates, double[] vals )
  {
      // Builds one TimeSeries at the granularity chosen by TimeScale and routes it like
      // addCategorySerie: into data for a plain series, otherwise into its own collection in
      // SeriesDataset[index].
      if( dates.length != vals.length )
      {
        w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::addTimeSerie", "Wrong data: category column and value column have different length for serie "+ nomeSerie );
        return 41;
      }
      // Day is the fallback period class; an out-of-range TimeScale then matches none of the add
      // lines and leaves the series empty.
      Class c = Day.class;
      if ( TimeScale == 0) c = Year.class  ;
      if ( TimeScale == 1) c = Month.class ;
      if ( TimeScale == 2) c = Day.class   ;
      if ( TimeScale == 3) c = Hour.class  ;
      if ( TimeScale == 4) c = Minute.class;
      if ( TimeScale == 5) c = Week.class;
      TimeSeries s = new TimeSeries(nomeSerie,c);
      // TimeSeries rejects a second value for the same period with an exception, and the empty
      // catch drops it. With TimeScale 1, for example, two dates in the same month keep only the
      // first value.
      for( int i = 0; i < dates.length; i++ )
      {
        try
        {
          if ( TimeScale == 0) s.add(new Year(dates[i]),  vals[i]);
          if ( TimeScale == 1) s.add(new Month(dates[i]), vals[i]);
          if ( TimeScale == 2) s.add(new Day(dates[i]),vals[i]);
          if ( TimeScale == 3) s.add(new Hour(dates[i]), vals[i]);
          if ( TimeScale == 4) s.add(new Minute(dates[i]),vals[i]);
          if ( TimeScale == 5) s.add(new Week(dates[i]),vals[i]);
        }
        catch( Exception e )
        {
        }
      }
      if((SeriesGraphTypes[index]== -1) && SerieDoppioAsse[index] == false)
      {
        ((TimeSeriesCollection)data).addSeries(s);
      }
      else
      {
        TimeSeriesCollection set = new TimeSeriesCollection();
        set.addSeries(s);
        SeriesDataset[index] = set;
      }
      return 40;
  }

  /**
   * Adds one XY series, routed like the other add methods. The series is built unsorted and with
   * duplicate X values allowed, so points keep row order.
   */
  public int addXYSerie(int index, String nomeserie, double[] valoriX, double[] valoriY)
  {
    if( valoriX.length != valoriY.length )
    {
      w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::addXYSerie", "Wrong data: category column and value column have different length for serie "+ nomeserie );
      return 41;
    }
    XYSeries serie = new XYSeries(nomeserie,false,true);
    for( int i = 0; i < valoriX.length; i++ )
    {
      try
      {
        serie.add(valoriX[i], valoriY[i]);
      }
      catch( Exception e )
      {
      }
    }
    if((SeriesGraphTypes[index]== -1) && SerieDoppioAsse[index] == false)
      {
        ((XYSeriesCollection)data).addSeries(serie);
      }
      else
      {
        XYSeriesCollection set = new XYSeriesCollection();
        set.addSeries(serie);
        SeriesDataset[index] = set;
      }
    return 40;
  }


  /**
   * Installs a fresh DefaultDrawingSupplier so automatic series colours restart from the first one
   * on each draw, then dispatches by chartType and returns the chosen draw method's code.
   */
  public int drawGraph(String fileName,int width, int height)
  {
    JFreeChart jfreeChart = (JFreeChart)chart;

    Plot plot = jfreeChart.getPlot();
    plot.setDrawingSupplier(new DefaultDrawingSupplier());

    // Types 1 to 4 and 12 share the category path; the spider chart leaves it early through
    // disegnaSpiderWebChart.
    if( (this.chartType == 4)
        || (this.chartType == 2)
        || (this.chartType == 1)
        || (chartType == 3)
        || (chartType == 12 ))
    {
        return drawCategoryGraph(fileName,width,height);
    }
    else
    {
      if((this.chartType == 5)
        || (chartType == 6)
        || (chartType == 7))
      {
        return drawPieGraph(fileName,width,height);
      }
      else
      {
        if((chartType == 9)
           ||(chartType ==  8))
            return drawTimeGraph(fileName,width,height);
        else
        {
          if((chartType == 10)
              || (chartType == 11))
              return drawXYGraph(fileName,width,height);
        }
      }
    }
    // Reached only for a type with no drawing branch; nothing is rendered and 42 is returned.
    w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::drawGraph", "Unsupported graph type" );
    return 42;
  }

  /**
   * Renders bar, line, area and spider charts. It sets renderers, backgrounds, gridlines, title,
   * legend and axes, adds the separate series as extra datasets from slot 2, applies per-series
   * styles, and then saves. Every option is reapplied from fields, so repeated calls with changed
   * fields produce consistent output.
   */
  public int drawCategoryGraph(String fileName,int width, int height)
  {
    // Orientation code 0 makes a horizontal plot; every other code keeps vertical.
    PlotOrientation orient = PlotOrientation.VERTICAL;
    if(orientation == 0)
    {
      orient = PlotOrientation.HORIZONTAL;
    }
    else
    {
      orient = PlotOrientation.VERTICAL;
    }

    JFreeChart jfreeChart = (JFreeChart)chart;
    //GESTIONE GRAFICHE PARTICOLARI
    if (chartType == 4)
    {
      // A new renderer is installed on every draw for types 1, 2 and 4, so per-series paint and
      // strokes from an earlier draw are discarded and applied again below. Type 3 keeps the line
      // renderer built by the factory.
      if (this.stackedCharts)
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new StackedAreaRenderer());
      else
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new AreaRenderer());
    }
    if (chartType == 1)
    {
      if (this.stackedCharts)
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new StackedBarRenderer());
      else
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new BarRenderer());
    }
    if (chartType == 2)
    {
      if (this.stackedCharts)
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new StackedBarRenderer3D());
      else
        ((CategoryPlot)jfreeChart.getPlot()).setRenderer(new BarRenderer3D());
    }

    jfreeChart.setTitle(titolo);
    // Without an end colour the outer background is flat. Otherwise a gradient spans the image,
    // for example from x=1 to x=600 for a 600-pixel-wide horizontal gradient.
    if(coloreSfondoEsternoEnd==null)
    {
      jfreeChart.setBackgroundPaint( coloreSfondoEsterno );
    }
    else
    {
      if (direzioneSfondoEsternoGradiente == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, width,1.0f, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
      if (direzioneSfondoEsternoGradiente == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, 1.0f,height, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
    }
    // The spider chart uses a SpiderWebPlot, not a CategoryPlot, so it gets its own drawing method
    // once the outer background is set.
    if (chartType == 12)
    {
      return disegnaSpiderWebChart(chart,fileName,height,width);
    }
    jfreeChart.setBorderVisible(bordoVisibile);
    jfreeChart.setBorderPaint(coloreBordo);

    CategoryPlot plot = jfreeChart.getCategoryPlot();
    plot.setOrientation(orient);
    // The foreground alpha makes bars and areas see-through, so gridlines and overlapping series
    // stay visible when alpha is below 1.
    plot.setForegroundAlpha(alpha);
    if(coloreEndSfondo==null)
    {
      plot.setBackgroundPaint(coloreSfondo);
      // The plot's background alpha follows the colour's own alpha: 255 gives 1.0, 64 gives about
      // 0.25 and 0 gives 0.
      plot.setBackgroundAlpha(coloreSfondo.getAlpha() > 0 ? coloreSfondo.getAlpha()/255.0f : 0);
    }
    else
    {
      if (direzioneGradienteSfondo == 0)
      {
        // Gradient end points are (1,1) and (width,1), so the full colour change spans the image
        // width, not only the plot area.
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, width,1.0f, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
      if (direzioneGradienteSfondo == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, 1.0f, height, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
    }
    plot.setDomainGridlinePaint(grigliaColorX);
    plot.setRangeGridlinePaint(grigliaColorY);
    // Style 3 uses the shared 5-on, 5-off dash with a miter limit of 10.
    if (stileLineaGrigliaX == 3)
         plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    // Style 2 dots as 2 units drawn and 2 units skipped.
    if (stileLineaGrigliaX == 2)
    {
      float dot[] = { 2.0f };
      plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    // Styles 1 and 4 both get a solid stroke of the chosen width.
    if (stileLineaGrigliaX == 1 || stileLineaGrigliaX == 4)
         plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX));

    if (stileLineaGrigliaY == 3)
         plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaGrigliaY == 2)
    {
      float dot[] = { 2.0f };
      plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if (stileLineaGrigliaY == 1 || stileLineaGrigliaY == 4)
         plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY));

    plot.setDomainGridlinesVisible(showGrigliaX);
    plot.setRangeGridlinesVisible(showGrigliaY);

    // The factory-built title exists because setChartType passed titolo. Its font changes only
    // when a font is set, while its colour is always applied.
    TextTitle title = jfreeChart.getTitle();
    if (titoloFont != null )
      title.setFont(titoloFont);
    title.setPaint(titoloColor);
    if(allineamentoTitolo != null)
    {
      title.setHorizontalAlignment((HorizontalAlignment)allineamentoTitolo);
    }
    // The factory created the chart without a legend. Any legend is removed before a new
    // LegendTitle is added, so repeated draws never stack two legends.
    if (legend)
    {
       jfreeChart.removeLegend();
      LegendTitle legenda= new LegendTitle(jfreeChart.getPlot());
      legenda.setLegendItemGraphicLocation(RectangleAnchor.CENTER);
      if (posizioneLegenda == 5)
        legenda.setPosition(RectangleEdge.BOTTOM);
      if (posizioneLegenda == 3)
        legenda.setPosition(RectangleEdge.TOP);
      if (posizioneLegenda == 2)
        legenda.setPosition(RectangleEdge.LEFT);
      if (posizioneLegenda == 4)
        legenda.setPosition(RectangleEdge.RIGHT);
      if (legendaFont != null)
        legenda.setItemFont(legendaFont);
      legenda.setItemPaint(legendaColor);
      legenda.setBackgroundPaint(legendaSfondo);
      legenda.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
      legenda.setFrame(new LineBorder());
      jfreeChart.addLegend(legenda);
    }
    else
    {
      jfreeChart.removeLegend();
    }

     // The axis label is set again here because setChartType used the value asseX had at that
     // moment.
     CategoryAxis domainAxis = plot.getDomainAxis();
     domainAxis.setLabel(asseX);
     if (asseXFont!=null)
       domainAxis.setLabelFont(asseXFont);
     domainAxis.setLabelPaint(asseXColoreCaratteri);
     if ( ValueAsseXFont != null)
       domainAxis.setTickLabelFont(ValueAsseXFont);
     domainAxis.setTickLabelPaint(ValueAsseXColor);
     domainAxis.setAxisLinePaint(ColoreAsseX);
     // Code 1 turns category labels 90 degrees, and any other value keeps them horizontal.
     if (direzioneLabel == 1) // configura la rotazione dei valori x90' su X
       domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
     else
       domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
     if (stileLineaAsseX == 3)
          domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
     if (stileLineaAsseX == 2)
     {
      float dot[] = { 2.0f };
      domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
     }
     if (stileLineaAsseX == 1 || stileLineaAsseX == 4)
          domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX));
     domainAxis.setVisible(asseXVisibile);
     // The cast holds because every category factory chart, and therefore types 1 to 4, has a
     // NumberAxis as its range axis.
     NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
     rangeAxis.setLabel(asseY);
     if ( asseYFont!=null)
        rangeAxis.setLabelFont(asseYFont);
     rangeAxis.setLabelPaint(asseYColoreCaratteri);
     if (ValueAsseYFont != null)
       rangeAxis.setTickLabelFont(ValueAsseYFont);
     rangeAxis.setTickLabelPaint(ValueAsseYColor);
     rangeAxis.setAxisLinePaint(ColoreAsseY);
     if (stileLineaAsseY == 3)
          rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
     if (stileLineaAsseY == 2)
     {
        float dot[] = { 2.0f };
        rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 2.0f, dot, 0.0f));
     }
     if (stileLineaAsseY == 1 || stileLineaAsseY == 4)
          rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY) );

     rangeAxis.setVisible(asseYVisibile);
     if( !autorangeY )
        rangeAxis.setRange(minValueY, maxValueY);
     else
        rangeAxis.setAutoRange(true);
      //gestione doppio asse
       doppioAsseY = false;
       // Any single true entry is enough to require the second axis; scanning every entry means
       // series order does not matter.
       for (int i=0; i < SerieDoppioAsse.length; i++)
       {
         if( SerieDoppioAsse[i] )
          doppioAsseY = true;
       }
      if( doppioAsseY )
      {
        // A new axis is built on every draw and placed at range axis index 2, the index that the
        // mapping calls below use.
        NumberAxis dualY = new NumberAxis();
        dualY.setLabel(dualAsseY);
        if (dualAsseYFont!=null)
          dualY.setLabelFont(dualAsseYFont);
        dualY.setLabelPaint(dualAsseYColoreCaratteri);
        if (dualValueAsseYFont != null)
          dualY.setTickLabelFont(dualValueAsseYFont);
        dualY.setTickLabelPaint(dualValueAsseYColor);
        dualY.setAxisLinePaint(dualColoreAsseY);

        if (dualStileLineaAsseY == 3)
          dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
        if(dualStileLineaAsseY == 2)
        {
          float dot[] = { 2.0f };
          dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 2.0f, dot, 0.0f));
        }
        if ((dualStileLineaAsseY == 1) || (dualStileLineaAsseY == 4))
          dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY) );
        dualY.setVisible(dualAsseYVisibile);
        if( !dualAutorangeY )
          dualY.setRange(dualMinValueY, dualMaxValueY);
        else
          dualY.setAutoRange(true);
        plot.setRangeAxis(2,dualY);
      }
     //GESTIONE GRAFICA SERIE SINGOLE con configurazione di ciascuna serie
     //AGGIUNTA SERIE
     int seriesIndex = 2;
     // Adds every separate series as its own dataset and renderer. Slots start at 2 and rise by
     // one per separate series, in array order. For example, with types [-1, 3, -1] and axis flags
     // [false, false, true] on a bar chart, series 1 gets slot 2 with a line renderer, and series
     // 2 gets slot 3 with a BarRenderer mapped to axis 2.
     for( int index = 0; index < SeriesGraphTypes.length; index++)
     {
        if( (SeriesGraphTypes[index] == 1) ||
            (SeriesGraphTypes[index] == 2) ||
            (SeriesGraphTypes[index] == 3) ||
            (SeriesGraphTypes[index] == 4)
          )
        {
          // The cast requires SeriesDataset[index] to hold the category dataset that
          // addCategorySerie stores for this series.
          plot.setDataset(seriesIndex,(CategoryDataset)SeriesDataset[index]);
          Object o = null;
          if(SeriesGraphTypes[index] == 1)
          {
             CategoryItemRenderer renderer = new BarRenderer();
             o = renderer;
          }
          if(SeriesGraphTypes[index] == 2)
          {
             CategoryItemRenderer renderer = new BarRenderer3D();
             o = renderer;
          }
          if(SeriesGraphTypes[index] == 3)
          {
            // The shape settings are repeated here because a new extra renderer does not inherit
            // them from the main one.
            LineAndShapeRenderer renderer =  new LineAndShapeRenderer();
            ((LineAndShapeRenderer)renderer).setShapesVisible(mostraShapes);
            ((LineAndShapeRenderer)renderer).setDrawOutlines(mostraShapes);
            ((LineAndShapeRenderer)renderer).setUseFillPaint(mostraShapes);
            o = renderer;
          }
        if(SeriesGraphTypes[index] == 4)
        {
          CategoryItemRenderer renderer = new AreaRenderer();
          o = renderer;
        }
        ((CategoryItemRenderer)o).setBaseItemURLGenerator((CategoryURLGenerator)SeriesURLGenerator[index]);
        plot.setRenderer(seriesIndex, (CategoryItemRenderer)o);
        // Remembered by series number so the styling loop can style this renderer; its single
        // series is at index 0.
        SeriesRenderer[index] = o;

        // Mapping to axis 2 makes the series scale against the second Y axis instead of the main
        // one.
        if( SerieDoppioAsse[index] )
        {
          plot.mapDatasetToRangeAxis(seriesIndex, 2);
          seriesIndex++;
        }
        else
        {
          seriesIndex++;
        }
      }
      else
      {
        // serie dello stesso tipo del grafico ma sul doppio asse Y
        if( SerieDoppioAsse[index] )
        {
          // A series with type -1 but flagged for the second axis is drawn with a renderer of the
          // chart's own kind, since it was kept out of the shared dataset.
          plot.setDataset(seriesIndex,(CategoryDataset)SeriesDataset[index]);
          plot.mapDatasetToRangeAxis(seriesIndex, 2);
          Object o = null;
          if(chartType == 1)
          {
            o = new BarRenderer();
          }
          if(chartType == 2)
          {
            o = new BarRenderer3D();
          }
          if(chartType == 3)
          {
            LineAndShapeRenderer renderer =  new LineAndShapeRenderer();
            renderer.setShapesVisible(mostraShapes);
            renderer.setDrawOutlines(mostraShapes);
            renderer.setUseFillPaint(mostraShapes);
            o = renderer;
          }
          if(chartType == 4)
          {
            o = new AreaRenderer();
          }
          ((CategoryItemRenderer)o).setBaseItemURLGenerator((CategoryURLGenerator)SeriesURLGenerator[index]);
          plot.setRenderer(seriesIndex, (CategoryItemRenderer)o);
          SeriesRenderer[index] = o;
          seriesIndex++;
        }
      }
     }

     //CONFIGURA SERIE CATEGORY
     CategoryItemRenderer renderer = (CategoryItemRenderer)plot.getRenderer();
     // Per-series styling runs only for series that have a colour entry; others keep the
     // renderer's automatic paint.
     Enumeration SerieEnum = seriesColor.keys();

    // Maps series numbers to positions inside the shared dataset, counting only plain series. For
    // example, types [-1, 3, -1, -1] with axis flags [false, false, true, false] give 0, 0, 0 and
    // 1: series 3 is the second row of data, while series 1 and 2 sit alone at index 0 of their
    // own datasets.
    Integer[] seriesRealIndex = new Integer[this.numSeries];
    int indexReal=0;
    for(int contSerie=0; contSerie<numSeries; contSerie++)
    {
      seriesRealIndex[contSerie] = new Integer(indexReal);
      if((SeriesGraphTypes[contSerie]== -1) && SerieDoppioAsse[contSerie] == false)//serie del renderer principale
      {
        indexReal++;
      }
      else
      {
        seriesRealIndex[contSerie] = new Integer(0);
      }
    }
     while (SerieEnum.hasMoreElements())
     {
        int serieNumber = ((Integer)SerieEnum.nextElement()).intValue();
        Integer key = new Integer(serieNumber);
        // The key is used as an array index, so every seriesColor key must be below numSeries.
        int serieIndex = seriesRealIndex[serieNumber].intValue();
        if((SeriesGraphTypes[serieNumber]== -1) && SerieDoppioAsse[serieNumber] == false)
        {
          renderer = (CategoryItemRenderer)plot.getRenderer();
        }
        else // serie presa dal vettore corrispondente a quello dei renderer
        {
          // A separate series is the only one in its dataset, so its renderer is styled at index
          // 0.
          renderer = (CategoryItemRenderer)SeriesRenderer[serieNumber];
          serieIndex = 0;
          key = new Integer(serieNumber);
        }
        // With a gradient colour, the transformer stretches the gradient to each bar along the
        // last direction set by any setSerieColor call.
        if (renderer instanceof BarRenderer)
        {
           StandardGradientPaintTransformer trasf = null;
           if (globalGradientDirection == 0)
             trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL);
           else
             trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL);
           ((BarRenderer)renderer).setGradientPaintTransformer(trasf);
        }
        renderer.setSeriesPaint(serieIndex,(Paint)seriesColor.get(key));
        // Because && binds tighter than ||, the outline path is taken when the series is drawn as
        // bars: a plain series of a type 1 or 2 chart, or a separate series of type 1 or 2 that
        // differs from the chart type. Bars then get a dashed outline in the border colour; every
        // other series gets a dashed line stroke.
        if (((Integer)seriesLineStyle.get(key)).intValue() == 3)
        {
          if(((this.chartType == 1) ||  (this.chartType == 2))
              && (SeriesGraphTypes[key.intValue()] == -1)
             ||(SeriesGraphTypes[key.intValue()] == 2) && (this.chartType != 2)
             ||(SeriesGraphTypes[key.intValue()] == 1) && (this.chartType != 1))
          {
            if ((this.chartType == 2 && SeriesGraphTypes[key.intValue()]== -1)
               ||(SeriesGraphTypes[key.intValue()] == 2 && this.chartType != 2))
            {
              // The cast holds only because the condition above reaches here for 3D bars alone,
              // whether from a type 2 chart or a separate type 2 series.
              BarRenderer3D r = ((BarRenderer3D)renderer);
              r.setDrawBarOutline(true);
            }
            if((this.chartType == 1 && SeriesGraphTypes[key.intValue()]== -1)
                ||(SeriesGraphTypes[key.intValue()] == 1 && this.chartType != 1))
            {
              BarRenderer r = ((BarRenderer)renderer);
              r.setDrawBarOutline(true);
            }
            //in questo caso le forme serie devono essere disegnate con differente spessore di bordo
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            // The outline stroke needs drawBarOutline on, otherwise bars would ignore it.
            renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
            renderer.setSeriesOutlinePaint(serieIndex,(Color)seriesBorderColor.get(key));
          }
          else
          {
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
          }
       }
       // Style 2 repeats the same bar and line split with the 2-on, 2-off dot pattern.
       if(((Integer)seriesLineStyle.get(key)).intValue() == 2)
       {
          if(((this.chartType == 1) ||  (this.chartType == 2))
              && (SeriesGraphTypes[key.intValue()] == -1)
             ||(SeriesGraphTypes[key.intValue()] == 2) && (this.chartType != 2)
             ||(SeriesGraphTypes[key.intValue()] == 1) && (this.chartType != 1))
          {
            if ((this.chartType == 2 && SeriesGraphTypes[key.intValue()]== -1)
               ||(SeriesGraphTypes[key.intValue()] == 2 && this.chartType != 2))
            {
              BarRenderer3D r = ((BarRenderer3D)renderer);
              r.setDrawBarOutline(true);
            }
            if((this.chartType == 1 && SeriesGraphTypes[key.intValue()]== -1)
                ||(SeriesGraphTypes[key.intValue()] == 1 && this.chartType != 1))
            {
              BarRenderer r = ((BarRenderer)renderer);
              r.setDrawBarOutline(true);
            }
            //in questo caso le forme serie devono essere disegnate con differente spessore di bordo
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            float dot[] = { 2.0f };
            renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
            renderer.setSeriesOutlinePaint(serieIndex,(Color)seriesBorderColor.get(key));
          }
          else
          {
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            float dot[] = { 2.0f };
            renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
          }
       }
       // Styles 1 and 4 repeat the split with a solid stroke of the series width.
       if((((Integer)seriesLineStyle.get(key)).intValue() == 1)
            || ((Integer)seriesLineStyle.get(key)).intValue() == 4  )
       {
          if(((this.chartType == 1) ||  (this.chartType == 2))
              && (SeriesGraphTypes[key.intValue()] == -1)
             ||(SeriesGraphTypes[key.intValue()] == 2) && (this.chartType != 2)
             ||(SeriesGraphTypes[key.intValue()] == 1) && (this.chartType != 1))
          {
            if ((this.chartType == 2 && SeriesGraphTypes[key.intValue()]== -1)
               ||(SeriesGraphTypes[key.intValue()] == 2 && this.chartType != 2))
            {
              BarRenderer3D r = ((BarRenderer3D)renderer);
              r.setDrawBarOutline(true);
            }
            if((this.chartType == 1 && SeriesGraphTypes[key.intValue()]== -1)
                ||(SeriesGraphTypes[key.intValue()] == 1 && this.chartType != 1))
            {
              BarRenderer r = ((BarRenderer)renderer);
              r.setDrawBarOutline(true);
            }
            //in questo caso le forme serie devono essere disegnate con differente spessore di bordo
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea));
            renderer.setSeriesOutlinePaint(serieIndex,(Color)(seriesBorderColor.get(key)));
          }
          else
          {
            float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
            renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea));
          }
       }

       // A missing font or colour entry stores null for this series, and the renderer then falls
       // back to its base value.
       Font fontValore = (Font)(seriesValueFont.get(key));
       renderer.setSeriesItemLabelFont(serieIndex,fontValore);
       Color colorValore = (Color)(seriesValueColor.get(key));
       renderer.setSeriesItemLabelPaint(serieIndex, colorValore);
       //gestisco la visualizzazione dei valori su una singola serie
       if(mostraValori[serieNumber] == -1 )
       {
         // For a -1 entry, the base label visibility of this series' renderer follows the global
         // flag; the last such series processed sets it for the whole renderer.
         renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
         renderer.setBaseItemLabelsVisible(globalMostraValori);
       }
       else // mostraValori true or false
       {
         // A generator is set in both cases because item labels need one before they can show at
         // all.
         renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
         if(mostraValori[serieNumber] == 1)
           renderer.setSeriesItemLabelsVisible(serieIndex,true);
         else
           renderer.setSeriesItemLabelsVisible(serieIndex,false);
       }
    }
    // Hyperlinks and tooltips are attached only to the main renderer; separate series carry their
    // own URL generators from the loop above.
    renderer = (CategoryItemRenderer)plot.getRenderer();
    if( hyperlink )
      renderer.setBaseItemURLGenerator((CustomCategoryURLGenerator)urlGenerator);
    if( tooltips )
      renderer.setBaseToolTipGenerator (new StandardCategoryToolTipGenerator());

    // For type 3 the factory line renderer is kept, so the shape settings have to be applied to it
    // here.
    if (this.chartType == 3)
    {
      LineAndShapeRenderer lineRenderer = (LineAndShapeRenderer)plot.getRenderer();
      lineRenderer.setBaseShapesVisible(mostraShapes);
      lineRenderer.setDrawOutlines(mostraShapes);
      lineRenderer.setUseFillPaint(mostraShapes);
    }

    // Runs after the per-series loop, so the main renderer's base label visibility always ends up
    // equal to globalMostraValori.
    if( globalMostraValori) // gestione generale mostra labels sui grafici
    {
      plot.getRenderer().setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
      plot.getRenderer().setBaseItemLabelsVisible(true);
    }
    else
    {
      plot.getRenderer().setBaseItemLabelsVisible(false);
    }
    // The value stays -1 only when formato is neither 0 nor 1, which setOutputFormat does not
    // allow.
    int res = -1;
    if (formato == 0 )
    {
      res = saveChartToJPG(chart, fileName, width,height );
    }
    if ( formato == 1 )
    {
      res = saveChartToPNG(chart,fileName,width,height);
    }
    return res;
  }

    /**
     * Styles and saves pie, 3D pie and ring charts. There are no axes or separate series here:
     * only backgrounds, title, legend, explosions, labels and link or tooltip generators.
     */
    public int drawPieGraph( String fileName ,int width, int height)
    {
      JFreeChart jfreeChart = (JFreeChart)chart;
      jfreeChart.setTitle(titolo);
      if(coloreSfondoEsternoEnd==null)
      {
        jfreeChart.setBackgroundPaint( coloreSfondoEsterno );
      }
      else
      {
        if (direzioneSfondoEsternoGradiente == 0)
        {
          Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, width,1.0f, coloreSfondoEsternoEnd);
          jfreeChart.setBackgroundPaint( p );
        }
        if (direzioneSfondoEsternoGradiente == 1)
        {
          Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, 1.0f,height, coloreSfondoEsternoEnd);
          jfreeChart.setBackgroundPaint( p );
        }
      }
      jfreeChart.setBorderVisible(bordoVisibile);
      jfreeChart.setBorderPaint(coloreBordo);

    TextTitle title = jfreeChart.getTitle();
     if (titoloFont !=null )
       title.setFont(titoloFont);
    title.setPaint(titoloColor);
    if(allineamentoTitolo != null)
    {
      title.setHorizontalAlignment((HorizontalAlignment)allineamentoTitolo);
    }
    if (legend)
    {
      jfreeChart.removeLegend();
      LegendTitle legenda = new LegendTitle(jfreeChart.getPlot());
      legenda.setLegendItemGraphicLocation(RectangleAnchor.CENTER);
      if (posizioneLegenda == 5)
        legenda.setPosition(RectangleEdge.BOTTOM);
      if (posizioneLegenda == 3)
        legenda.setPosition(RectangleEdge.TOP);
      if (posizioneLegenda == 2)
        legenda.setPosition(RectangleEdge.LEFT);
      if (posizioneLegenda == 4)
        legenda.setPosition(RectangleEdge.RIGHT);
      if (legendaFont != null)
        legenda.setItemFont(legendaFont);
      legenda.setItemPaint(legendaColor);
      legenda.setBackgroundPaint(legendaSfondo);
      legenda.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
      legenda.setFrame(new LineBorder());
      jfreeChart.addLegend(legenda);
    }
    else
    {
      jfreeChart.removeLegend();
    }

    // The cast to PiePlot also covers PiePlot3D and RingPlot, which extend it.
    PiePlot piePlot = (PiePlot)jfreeChart.getPlot();
    if(coloreEndSfondo==null)
    {
      piePlot.setBackgroundPaint(coloreSfondo);
      piePlot.setBackgroundAlpha(coloreSfondo.getAlpha() > 0 ? coloreSfondo.getAlpha()/255.0f : 0);
    }
    else
    {
      if (direzioneGradienteSfondo == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, width,1.0f, coloreEndSfondo);
        piePlot.setBackgroundPaint( p );
      }
      if (direzioneGradienteSfondo == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, 1.0f, height, coloreEndSfondo);
        piePlot.setBackgroundPaint( p );
      }
    }
    //gestione esplosioni
    int numItems = ((DefaultPieDataset)data).getItemCount();
    // Every item is set, including 0.0 for sections without an entry, so a cleared or changed
    // explosion never lingers from an earlier draw. For example, with four slices and only section
    // 1 stored at 0.2, slice 1 is pulled out and slices 0, 2 and 3 stay in place.
    for (int idx = 0; idx < numItems; idx++)
    {
        //PiePlot o PiePlot3D
        if (explosion.containsKey(new Integer(idx)))
          piePlot.setExplodePercent(idx,((Double)explosion.get(new Integer(idx))).doubleValue ());
        else
          piePlot.setExplodePercent(idx, 0.0);
    }

    piePlot.setForegroundAlpha(alpha);
    if (this.mostraPercentuale)
    {
      // The percent format keeps at most two decimals, so a one-third share renders as 33.33% in
      // an English locale.
      NumberFormat percent = NumberFormat.getPercentInstance();
      percent.setMaximumFractionDigits(2);
      // Pattern keys {0}, {1} and {2} are section key, value and percentage, giving labels like A
      // = 50 (33.33%).
      piePlot.setLabelGenerator( new StandardPieSectionLabelGenerator("{0} = {1} ({2})",  NumberFormat.getNumberInstance(), percent));
    }
    else
    {
       piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {1}"));
    }
    if (labelFont != null)
      piePlot.setLabelFont(labelFont);
    piePlot.setLabelPaint(labelFontColor);
    piePlot.setLabelBackgroundPaint(labelBackColor);
    // The pie URL generator holds a label-to-URL map filled by the UpdateGraph methods, so slices
    // are linked by label.
    if( hyperlink )
      piePlot.setURLGenerator((CustomPieURLGenerator)urlGenerator);
    if ( tooltips )
      piePlot.setToolTipGenerator(new StandardPieToolTipGenerator());

    int res = -1;
    if (formato == 0 )
    {
      res = saveChartToJPG(chart,fileName,width,height);
    }

    if ( formato == 1 )
    {
      res = saveChartToPNG(chart,fileName,width,height);
    }
    return res;
  }
/**
 * DRAW TIME GRAPH
 * */
  public int drawTimeGraph(String fileName, int width, int height)
  {
    // drawTimeGraph styles the plot, adds separate series from dataset slot 2, picks the bar or
    // line main renderer for type 9 or 8, sets axes and the optional second Y axis, applies
    // per-series styles, and saves. Orientation code 0 is horizontal; anything else is vertical.
    PlotOrientation orient = PlotOrientation.VERTICAL;
    if(orientation == 0)
    {
      orient = PlotOrientation.HORIZONTAL;
    }
    else
    {
      orient = PlotOrientation.VERTICAL;
    }
    JFreeChart jfreeChart = (JFreeChart)chart;
    jfreeChart.setTitle(titolo);

    if(coloreSfondoEsternoEnd==null)
    {
      jfreeChart.setBackgroundPaint( coloreSfondoEsterno );
    }
    else
    {
      if (direzioneSfondoEsternoGradiente == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, width,1.0f, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
      if (direzioneSfondoEsternoGradiente == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, 1.0f,height, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
    }
    jfreeChart.setBorderVisible(bordoVisibile);
    jfreeChart.setBorderPaint(coloreBordo);
    TextTitle title = jfreeChart.getTitle();
    if (titoloFont !=null)
      title.setFont(titoloFont);
    title.setPaint(titoloColor);
    if(allineamentoTitolo != null)
    {
      title.setHorizontalAlignment((HorizontalAlignment)allineamentoTitolo);
    }
    if (legend)
    {
      jfreeChart.removeLegend();
      LegendTitle legenda = new LegendTitle(jfreeChart.getPlot());
      legenda.setLegendItemGraphicLocation(RectangleAnchor.CENTER);
      if (posizioneLegenda == 5)
        legenda.setPosition(RectangleEdge.BOTTOM);
      if (posizioneLegenda == 3)
        legenda.setPosition(RectangleEdge.TOP);
      if (posizioneLegenda == 2)
        legenda.setPosition(RectangleEdge.LEFT);
      if (posizioneLegenda == 4)
        legenda.setPosition(RectangleEdge.RIGHT);
      if (legendaFont != null)
        legenda.setItemFont(legendaFont);
      legenda.setItemPaint(legendaColor);
      legenda.setBackgroundPaint(legendaSfondo);
      legenda.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
      legenda.setFrame(new LineBorder());
      jfreeChart.addLegend(legenda);
    }
    else
    {
     jfreeChart.removeLegend();
    }
    // Time-series factory charts use an XYPlot, so this cast holds for types 8 and 9.
    XYPlot plot = (XYPlot)jfreeChart.getPlot();
    plot.setOrientation(orient);
    if(coloreEndSfondo==null)
    {
      plot.setBackgroundPaint(coloreSfondo);
      plot.setBackgroundAlpha(coloreSfondo.getAlpha() > 0 ? coloreSfondo.getAlpha()/255.0f : 0);
    }
    else
    {
      if (direzioneGradienteSfondo == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, width,1.0f, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
      if (direzioneGradienteSfondo == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, 1.0f, height, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
    }
    if (stileLineaGrigliaX == 3)
      plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f,dash, 0.0f));
    if (stileLineaGrigliaX == 2)
    {
      float dot[] = { 2.0f };
      plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f,dot, 0.0f));
    }
    if (stileLineaGrigliaX == 1 || stileLineaGrigliaX == 4)
      plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX));
    if (stileLineaGrigliaY == 3)
      plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f,dash, 0.0f));
    if (stileLineaGrigliaY == 2)
    {
      float dot[] = { 2.0f };
      plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f,dot, 0.0f));
    }
    if (stileLineaGrigliaY == 1 || stileLineaGrigliaY == 4)
      plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY));

    plot.setDomainGridlinePaint(grigliaColorX);
    plot.setRangeGridlinePaint(grigliaColorY);
    plot.setDomainGridlinesVisible(showGrigliaX);
    plot.setRangeGridlinesVisible(showGrigliaY);
        // Both crosshairs are switched on for time and XY charts on every draw, whatever the other
        // fields hold.
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
        int seriesIndex = 2;
        // Same slot scheme as the category path, starting at 2: type 9 separate series become bar
        // renderers and type 8 separate series become line and shape renderers.
        for( int index = 0; index < SeriesGraphTypes.length; index++)
        {
         if ( (SeriesGraphTypes[index] == 9)
                        || (SeriesGraphTypes[index] == 8))
         {
          // The cast requires the TimeSeriesCollection that addTimeSerie stored for this series.
          plot.setDataset(seriesIndex,(TimeSeriesCollection)SeriesDataset[index]);
          Object o = null;
          if(SeriesGraphTypes[index] == 9)
          {
             XYItemRenderer renderer = new XYBarRenderer();
             o = renderer;
          }
          if(SeriesGraphTypes[index] == 8)
          {
            XYLineAndShapeRenderer renderer =  new XYLineAndShapeRenderer();
            ((XYLineAndShapeRenderer)renderer).setBaseShapesVisible(mostraShapes);
            ((XYLineAndShapeRenderer)renderer).setBaseShapesFilled(mostraShapes);
            o = renderer;
          }
          ((XYItemRenderer)o).setURLGenerator((XYURLGenerator)(SeriesURLGenerator[index]));
          plot.setRenderer(seriesIndex, (XYItemRenderer)o);
          SeriesRenderer[index] = o;
          if( SerieDoppioAsse[index] )
          {
            plot.mapDatasetToRangeAxis(seriesIndex, 2);
            seriesIndex++;
          }
          else
          {
            seriesIndex++;
          }
        }
        else
        {
          // serie dello stesso tipo del grafico ma sul doppio asse Y
          if( SerieDoppioAsse[index] )
          {
            // A flagged series of the chart's own type gets a renderer matching chartType and is
            // mapped to the second axis.
            plot.setDataset(seriesIndex,(TimeSeriesCollection)SeriesDataset[index]);
            plot.mapDatasetToRangeAxis(seriesIndex, 2);
            Object o = null;
            if(chartType == 9)
            {
              o = new XYBarRenderer();
            }
            if(chartType == 8)
            {
              XYLineAndShapeRenderer renderer =  new XYLineAndShapeRenderer();
              renderer.setBaseShapesVisible(mostraShapes);
              renderer.setBaseShapesFilled(mostraShapes);
              o = renderer;
            }
            ((XYItemRenderer)o).setURLGenerator((XYURLGenerator)(SeriesURLGenerator[index]));
            plot.setRenderer(seriesIndex, (XYItemRenderer)o);
            SeriesRenderer[index] = o;
            seriesIndex++;
          }
        }
       }//end for
       // grafico temporale a barre
       if(chartType == 9)
       {
          // A type 9 chart replaces the factory's line renderer with a clustered bar renderer on
          // every draw, so series appear as side-by-side bars per period.
          plot.setRenderer(new ClusteredXYBarRenderer());
          XYItemRenderer renderer = (ClusteredXYBarRenderer)plot.getRenderer();
          Enumeration SerieEnum = seriesColor.keys();
          // set bars outline
          ((ClusteredXYBarRenderer)renderer).setDrawBarOutline(true);

          // Same row-position table as in the category path: plain series count up through the
          // shared collection, and separate series sit at index 0.
          Integer[] seriesRealIndex = new Integer[this.numSeries];
          int indexReal=0;
          for(int contSerie=0; contSerie<numSeries; contSerie++)
          {
            seriesRealIndex[contSerie] = new Integer(indexReal);
            if((SeriesGraphTypes[contSerie]== -1) && SerieDoppioAsse[contSerie] == false)//serie del renderer principale
            {
              indexReal++;
            }
            else
            {
              seriesRealIndex[contSerie] = new Integer(0);
            }
          }
          while (SerieEnum.hasMoreElements())
          {
            int serieNumber = ((Integer)SerieEnum.nextElement()).intValue();
            Integer key = new Integer(serieNumber);
            int serieIndex = seriesRealIndex[serieNumber].intValue();
            if((SeriesGraphTypes[key.intValue()]== -1) && SerieDoppioAsse[key.intValue()] == false)
            {
              renderer = (ClusteredXYBarRenderer)plot.getRenderer();
            }
            else // serie presa dal vettore corrispondente a quello dei renderer
            {
              // The renderer stored by the loop above draws this series alone, so index 0
              // addresses it.
              renderer = (XYItemRenderer)SeriesRenderer[key.intValue()];
              serieIndex = 0;
            }
            if (renderer instanceof ClusteredXYBarRenderer)
            {
              StandardGradientPaintTransformer trasf = null;
              if (globalGradientDirection == 0)
                trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL);
              else
                trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL);
              ((ClusteredXYBarRenderer)renderer).setGradientPaintTransformer(trasf);
            }
            renderer.setSeriesPaint(serieIndex,(Paint)seriesColor.get(key));
            // On a bar chart, a plain series (-1) gets a dashed outline in its border colour,
            // while a separate line series (type 8) gets a dashed line stroke; separate bar series
            // get neither.
            if (((Integer)seriesLineStyle.get(key)).intValue() == 3)
            {
               if( SeriesGraphTypes[key.intValue()] == -1)
             {
                float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
                renderer.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
             }
             if( SeriesGraphTypes[key.intValue()] == 8)
             {
                float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
             }
           }
           // Style 2 follows the same split with the dotted pattern.
           if(((Integer)seriesLineStyle.get(key)).intValue() == 2)
           {
              if( SeriesGraphTypes[key.intValue()] == -1)
              {
                float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                float dot[] = { 2.0f };
                renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
                renderer.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
             }
             if( SeriesGraphTypes[key.intValue()] == 8)
             {
              float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
              float dot[] = { 2.0f };
              renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
             }
          }
          // Styles 1 and 4 follow the same split with a solid stroke.
          if((((Integer)seriesLineStyle.get(key)).intValue() == 1)
            || ((Integer)seriesLineStyle.get(key)).intValue() == 4  )
          {
            if( SeriesGraphTypes[key.intValue()] == -1)
            {
              float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
              renderer.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea));
              renderer.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
            }
            if( SeriesGraphTypes[key.intValue()] == 8)
            {
             float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
             renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea));
            }
          }
          Font fontValore = (Font)(seriesValueFont.get(key));
          renderer.setSeriesItemLabelFont(serieIndex,fontValore);
          Color colorValore = (Color)(seriesValueColor.get(key));
          renderer.setSeriesItemLabelPaint(serieIndex, colorValore);
          //gestisco la visualizzazione dei valori su una singola serie
          if(mostraValori[serieNumber] == -1)
          {
            // For a -1 entry, the renderer's base label visibility follows the global flag; the
            // last such series processed decides it.
            renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            renderer.setBaseItemLabelsVisible(globalMostraValori);
          }
          else // mostraValori true or false
          {
            renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            if(mostraValori[serieNumber] == 1)
              renderer.setSeriesItemLabelsVisible(serieIndex,true);
            else
              renderer.setSeriesItemLabelsVisible(serieIndex,false);
         }
       } //end while
       // The cast holds because a ClusteredXYBarRenderer was installed above in this same branch.
       renderer = (ClusteredXYBarRenderer)plot.getRenderer();
       if( hyperlink )
          renderer.setURLGenerator((CustomXYURLGenerator)urlGenerator);
       if( tooltips )
          renderer.setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
    }
    // The factory's time axis is handled through ValueAxis here, so only settings common to all
    // value axes are applied.
    ValueAxis domainAxis = plot.getDomainAxis();
    domainAxis.setLabel(asseX);
    if (asseXFont!=null)
      domainAxis.setLabelFont(asseXFont);
    domainAxis.setLabelPaint(asseXColoreCaratteri);
    if ( ValueAsseXFont != null)
      domainAxis.setTickLabelFont(ValueAsseXFont);
    domainAxis.setTickLabelPaint(ValueAsseXColor);
    domainAxis.setAxisLinePaint(ColoreAsseX);
       // Code 1 writes tick labels vertically, and any other value writes them horizontally.
       if (direzioneLabel == 1) // configura la rotazione dei valori x90' su X
       domainAxis.setVerticalTickLabels(true);
     else
       domainAxis.setVerticalTickLabels(false);
     if (stileLineaAsseX == 3)
             domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
     if (stileLineaAsseX == 2)
     {
         float dot[] = { 2.0f };
         domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
     }
     if ((stileLineaAsseX == 1) || (stileLineaAsseX == 4))
     domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX) );
    domainAxis.setVisible(asseXVisibile);
    // The range axis of a factory time-series chart is a NumberAxis, which is why the fixed range
    // and auto range calls below work.
    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    rangeAxis.setLabel(asseY);
    if ( asseYFont != null )
      rangeAxis.setLabelFont(asseYFont);
    rangeAxis.setLabelPaint(asseYColoreCaratteri);
    rangeAxis.setTickLabelPaint( ValueAsseYColor );
    if ( ValueAsseYFont != null )
      rangeAxis.setTickLabelFont(ValueAsseYFont);
    rangeAxis.setAxisLinePaint(ColoreAsseY);
    if (stileLineaAsseY == 3)
             rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaAsseY == 2)
    {
        float dot[] = { 2.0f };
        rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if ((stileLineaAsseY == 1) || (stileLineaAsseY == 4))
    rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY) );
    rangeAxis.setVisible(asseYVisibile);
    if( !autorangeY )
       rangeAxis.setRange(minValueY, maxValueY);
    else
       rangeAxis.setAutoRange(true);
    //gestione doppio asse
    doppioAsseY = false;
    // As in the category path, one flagged series is enough to build axis 2.
    for (int i=0; i < SerieDoppioAsse.length; i++)
    {
       if( SerieDoppioAsse[i] )
         doppioAsseY = true;
    }
    if( doppioAsseY )
    {
       NumberAxis dualY = new NumberAxis();
       dualY.setLabel(dualAsseY);
       if (dualAsseYFont!=null)
         dualY.setLabelFont(dualAsseYFont);
       dualY.setLabelPaint(dualAsseYColoreCaratteri);
       if (dualValueAsseYFont != null)
         dualY.setTickLabelFont(dualValueAsseYFont);
       dualY.setTickLabelPaint(dualValueAsseYColor);
       dualY.setAxisLinePaint(dualColoreAsseY);
       if (dualStileLineaAsseY == 3)
           dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
       if(dualStileLineaAsseY == 2)
       {
           float dot[] = { 2.0f };
           dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 2.0f, dot, 0.0f));
       }
       if ((dualStileLineaAsseY == 1) || (dualStileLineaAsseY == 4))
           dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY) );
       dualY.setVisible(dualAsseYVisibile);
       if( !dualAutorangeY )
         dualY.setRange(dualMinValueY, dualMaxValueY);
       else
         dualY.setAutoRange(true);
       plot.setRangeAxis(2,dualY);
    }
     // grafico temporale a linee
     if(chartType == 8)
     {
       // The check compares the exact class, so the shape settings apply only when the main
       // renderer is a plain XYLineAndShapeRenderer and not a subclass.
       XYItemRenderer r = plot.getRenderer();
       if (r.getClass() == XYLineAndShapeRenderer.class)
        {
          XYLineAndShapeRenderer renderer =  (XYLineAndShapeRenderer)r;
         renderer.setBaseShapesVisible(mostraShapes);
         renderer.setBaseShapesFilled(mostraShapes);
        }
        Enumeration SerieEnum = seriesColor.keys();

    // Same row-position table, rebuilt for the line chart branch.
    Integer[] seriesRealIndex = new Integer[this.numSeries];
    int indexReal=0;
    for(int contSerie=0; contSerie<numSeries; contSerie++)
    {
      seriesRealIndex[contSerie] = new Integer(indexReal);
      if((SeriesGraphTypes[contSerie]== -1) && SerieDoppioAsse[contSerie] == false)//serie del renderer principale
      {
        indexReal++;
      }
      else
      {
        seriesRealIndex[contSerie] = new Integer(0);
      }
    }
        while (SerieEnum.hasMoreElements())
        {
            int serieNumber = ((Integer)SerieEnum.nextElement()).intValue();
            Integer key = new Integer(serieNumber);
            int serieIndex = seriesRealIndex[serieNumber].intValue();
            if((SeriesGraphTypes[key.intValue()]== -1) && SerieDoppioAsse[key.intValue()] == false)
            {
              r = (XYItemRenderer)plot.getRenderer();
            }
            else // serie presa dal vettore corrispondente a quello dei renderer
            {
              r = (XYItemRenderer)SeriesRenderer[key.intValue()];
              serieIndex = 0;
            }
            if (r instanceof ClusteredXYBarRenderer)
            {
              StandardGradientPaintTransformer trasf = null;
              if (globalGradientDirection == 0)
                trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL);
              else
                trasf = new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL);
              ((ClusteredXYBarRenderer)r).setGradientPaintTransformer(trasf);
            }
            r.setSeriesPaint(serieIndex,(Paint)seriesColor.get(key));
            // On a line chart, a plain series (-1) gets a dashed line stroke, while a separate bar
            // series (type 9) gets a dashed outline in its border colour.
            if (((Integer)seriesLineStyle.get(key)).intValue() == 3)
            {
               if( SeriesGraphTypes[key.intValue()] == -1)
               {
                 float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                 r.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
               }
               if( SeriesGraphTypes[key.intValue()] == 9)
               {
                  float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                  r.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
                  r.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
               }
            }
            // Style 2 follows the same split with the dotted pattern.
            if(((Integer)seriesLineStyle.get(key)).intValue() == 2)
            {
               if( SeriesGraphTypes[key.intValue()] == -1)
               {
                 float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                 float dot[] = { 2.0f };
                 r.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
               }
               if( SeriesGraphTypes[key.intValue()] == 9)
               {
                  float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                  float dot[] = { 2.0f };
                  r.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
                  r.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
               }
           }
           // Styles 1 and 4 follow the same split with a solid stroke.
           if((((Integer)seriesLineStyle.get(key)).intValue() == 1 )
              || ((Integer)seriesLineStyle.get(key)).intValue() == 4  )
           {
              if( SeriesGraphTypes[key.intValue()] == -1)
              {
                float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                r.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea));
              }
              if( SeriesGraphTypes[key.intValue()] == 9)
              {
                  float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
                  r.setSeriesOutlineStroke(serieIndex, new BasicStroke(spessoreLinea));
                  r.setSeriesOutlinePaint(serieIndex,(Paint)seriesBorderColor.get(key));
              }
            }
             Font fontValore = (Font)(seriesValueFont.get(key));
             r.setSeriesItemLabelFont(serieIndex,fontValore);
             Color colorValore = (Color)(seriesValueColor.get(key));
             r.setSeriesItemLabelPaint(serieIndex, colorValore);
             //gestisco la visualizzazione dei valori su una singola serie
             if(mostraValori[serieNumber] == -1)
             {
               r.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
               r.setBaseItemLabelsVisible(globalMostraValori);
             }
             else // mostraValori true or false
             {
               r.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
               if(mostraValori[serieNumber] == 1)
                 r.setSeriesItemLabelsVisible(serieIndex,true);
               else
                 r.setSeriesItemLabelsVisible(serieIndex,false);
             }
        }
        // Hyperlinks and time-formatted tooltips go on the main line renderer only.
        r = plot.getRenderer();
        if( hyperlink )
       {
        r.setURLGenerator((CustomXYURLGenerator)urlGenerator);
       }
       if( tooltips )
       {
         r.setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
       }
    }
     // Runs for both time types after styling, so the main renderer's base label visibility ends
     // up equal to globalMostraValori.
     if( globalMostraValori) // gestione generale mostra labels sui grafici
    {
      plot.getRenderer().setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
      plot.getRenderer().setBaseItemLabelsVisible(true);
    }
    else
    {
      plot.getRenderer().setBaseItemLabelsVisible(false);
    }
    int res = -1;
    if (formato == 0 )
      res=saveChartToJPG(chart,fileName,width,height);
    if ( formato == 1 )
      res = saveChartToPNG(chart,fileName,width,height);
    return res;
  }

/***
 * DRAW XY GRAPH
 *
*/
  public int drawXYGraph(String fileName,int width, int height)
  {
      // drawXYGraph renders XY line and scatter charts with the same sequence as the time path,
      // plus the fixed X range that only this method applies. Orientation code 0 is horizontal and
      // anything else vertical.
      PlotOrientation orient = PlotOrientation.VERTICAL;
    if(orientation == 0)
        orient = PlotOrientation.HORIZONTAL;
    else
       orient = PlotOrientation.VERTICAL;
    JFreeChart jfreeChart = (JFreeChart)chart;
    jfreeChart.setTitle(titolo);
    if(coloreSfondoEsternoEnd==null)
    {
      jfreeChart.setBackgroundPaint( coloreSfondoEsterno );
    }
    else
    {
      if (direzioneSfondoEsternoGradiente == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, width,1.0f, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
      if (direzioneSfondoEsternoGradiente == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, 1.0f,height, coloreSfondoEsternoEnd);
        jfreeChart.setBackgroundPaint( p );
      }
    }
    jfreeChart.setBorderVisible(bordoVisibile);
    jfreeChart.setBorderPaint(coloreBordo);
    TextTitle title = jfreeChart.getTitle();
    if (titoloFont!=null)
      title.setFont(titoloFont);
    title.setPaint(titoloColor);
    if(allineamentoTitolo != null)
    {
        title.setHorizontalAlignment((HorizontalAlignment)allineamentoTitolo);
    }
    if (this.legend)
    {
      jfreeChart.removeLegend();
      LegendTitle legenda = new LegendTitle(jfreeChart.getPlot());
      legenda.setLegendItemGraphicLocation(RectangleAnchor.CENTER);
      if (posizioneLegenda == 5)
        legenda.setPosition(RectangleEdge.BOTTOM);
      if (posizioneLegenda == 3)
        legenda.setPosition(RectangleEdge.TOP);
      if (posizioneLegenda == 2)
        legenda.setPosition(RectangleEdge.LEFT);
      if (posizioneLegenda == 4)
        legenda.setPosition(RectangleEdge.RIGHT);
      if (legendaFont != null)
        legenda.setItemFont(legendaFont);
      legenda.setItemPaint(legendaColor);
      legenda.setBackgroundPaint(legendaSfondo);
      legenda.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
      legenda.setFrame(new LineBorder());
      jfreeChart.addLegend(legenda);
    }
    else
    {
     jfreeChart.removeLegend();
    }
    // The factory XY line and scatter charts both use an XYPlot.
    XYPlot plot = (XYPlot)jfreeChart.getPlot();
    plot.setOrientation(orient);
    if(coloreEndSfondo==null)
    {
      plot.setBackgroundPaint(coloreSfondo);
      plot.setBackgroundAlpha(coloreSfondo.getAlpha() > 0 ? coloreSfondo.getAlpha()/255.0f : 0);
    }
    else
    {
      if (direzioneGradienteSfondo == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, width,1.0f, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
      if (direzioneGradienteSfondo == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, 1.0f, height, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
    }
    if (stileLineaGrigliaX == 3)
         plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaGrigliaX == 2)
    {
      float dot[] = { 2.0f };
      plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if (stileLineaGrigliaX == 1 || stileLineaGrigliaX == 4)
         plot.setDomainGridlineStroke(new BasicStroke(spessoreLineaGrigliaX));

    if (stileLineaGrigliaY == 3)
         plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaGrigliaY == 2)
    {
      float dot[] = { 2.0f };
      plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if (stileLineaGrigliaY == 1 || stileLineaGrigliaY == 4)
         plot.setRangeGridlineStroke(new BasicStroke(spessoreLineaGrigliaY));

    plot.setDomainGridlinePaint(grigliaColorX);
    plot.setRangeGridlinePaint(grigliaColorY);
    plot.setDomainGridlinesVisible(showGrigliaX);
    plot.setRangeGridlinesVisible(showGrigliaY);
    plot.setDomainCrosshairVisible(true);
    plot.setRangeCrosshairVisible(true);
     ValueAxis domainAxis = plot.getDomainAxis();
     domainAxis.setLabel(asseX);
     if (asseXFont!=null)
       domainAxis.setLabelFont(asseXFont);
     domainAxis.setLabelPaint(asseXColoreCaratteri);
     domainAxis.setTickLabelPaint(ValueAsseXColor);
     if ( ValueAsseXFont != null)
       domainAxis.setTickLabelFont(ValueAsseXFont);
     domainAxis.setAxisLinePaint(ColoreAsseX);
     if (direzioneLabel == 1) // configura la rotazione dei valori x90' su X
         domainAxis.setVerticalTickLabels(true);
     else
         domainAxis.setVerticalTickLabels(false);
     if (stileLineaAsseX == 3)
             domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaAsseX == 2)
    {
        float dot[] = { 2.0f };
        domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if ((stileLineaAsseX == 1) || (stileLineaAsseX == 4))
    domainAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseX) );
    domainAxis.setVisible(asseXVisibile);
    // The only place the X range fields are read; with autorangeX false, for example, setRangeX(0,
    // 50) fixes the domain axis to 0 through 50.
    if( !autorangeX )
      domainAxis.setRange(minValueX, maxValueX);
    else
      domainAxis.setAutoRange(true);
     // The factory XY charts use a NumberAxis for range, so the cast holds.
     NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
     rangeAxis.setLabel(asseY);
     if ( asseYFont != null )
        rangeAxis.setLabelFont(asseYFont);
     rangeAxis.setLabelPaint( asseYColoreCaratteri );
     rangeAxis.setTickLabelPaint( ValueAsseYColor );
     if ( ValueAsseYFont != null)
        rangeAxis.setTickLabelFont(ValueAsseYFont);

     rangeAxis.setAxisLinePaint(ColoreAsseY);
     if (stileLineaAsseY == 3)
             rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
    if (stileLineaAsseY == 2)
    {
        float dot[] = { 2.0f };
        rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
    }
    if ((stileLineaAsseY == 1) || (stileLineaAsseY == 4))
    rangeAxis.setAxisLineStroke(new BasicStroke(spessoreLineaAsseY) );
    rangeAxis.setVisible(asseYVisibile);
    if( !autorangeY )
       rangeAxis.setRange(minValueY, maxValueY);
    else
       rangeAxis.setAutoRange(true);
    //gestione doppio asse
      doppioAsseY = false;
      // One flagged series is enough to build the second Y axis at index 2.
      for (int i=0; i < SerieDoppioAsse.length; i++)
      {
         if( SerieDoppioAsse[i] )
          doppioAsseY = true;
      }
      if( doppioAsseY )
      {
        NumberAxis dualY = new NumberAxis();
        dualY.setLabel(dualAsseY);
        if (dualAsseYFont!=null)
          dualY.setLabelFont(dualAsseYFont);
        dualY.setLabelPaint(dualAsseYColoreCaratteri);
        if (dualValueAsseYFont != null)
          dualY.setTickLabelFont(dualValueAsseYFont);
        dualY.setTickLabelPaint(dualValueAsseYColor);
        dualY.setAxisLinePaint(dualColoreAsseY);
        if (dualStileLineaAsseY == 3)
            dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f, dash, 0.0f));
        if(dualStileLineaAsseY == 2)
        {
            float dot[] = { 2.0f };
            dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 2.0f, dot, 0.0f));
        }
        if ((dualStileLineaAsseY == 1) || (dualStileLineaAsseY == 4))
            dualY.setAxisLineStroke(new BasicStroke(dualSpessoreLineaAsseY) );
        dualY.setVisible(dualAsseYVisibile);
        if( !dualAutorangeY )
          dualY.setRange(dualMinValueY, dualMaxValueY);
        else
          dualY.setAutoRange(true);
      plot.setRangeAxis(2,dualY);
      }
     //AGGIUNTA SERIE
     int seriesIndex = 2;
     // Separate XY series start at dataset slot 2: type 11 gets a renderer with lines off and
     // shapes on, and type 10 gets a line renderer following mostraShapes.
     for( int index = 0; index < SeriesGraphTypes.length; index++)
     {
        if (   (SeriesGraphTypes[index] == 10)
            || (SeriesGraphTypes[index] == 11))
        {
          // The cast requires the XYSeriesCollection that addXYSerie stored for this series.
          plot.setDataset(seriesIndex,(XYSeriesCollection)SeriesDataset[index]);
          XYLineAndShapeRenderer renderer = null;
          if(SeriesGraphTypes[index] == 11)
          {
            renderer =  new XYLineAndShapeRenderer(false, true/*lineVisibile, shape visibile*/);
          }
          if(SeriesGraphTypes[index] == 10)
          {
            renderer =  new XYLineAndShapeRenderer();
            renderer.setBaseShapesVisible(mostraShapes);
            renderer.setBaseShapesFilled(mostraShapes);
            renderer.setShapesVisible(mostraShapes);
            renderer.setDrawOutlines(mostraShapes);
            renderer.setUseFillPaint(mostraShapes);
          }
          ((XYItemRenderer)renderer).setURLGenerator((XYURLGenerator)(SeriesURLGenerator[index]) );
          plot.setRenderer(seriesIndex, (XYItemRenderer)renderer);
          // Stored by series number so the styling loop below can reach it with series index 0.
          SeriesRenderer[index] = renderer;
          if( SerieDoppioAsse[index] )
          {
            plot.mapDatasetToRangeAxis(seriesIndex, 2);
            seriesIndex++;
          }
          else
          {
            seriesIndex++;
          }
       }
       else
       {
          // serie dello stesso tipo del grafico ma sul doppio asse Y
          if( SerieDoppioAsse[index] )
          {
            // A flagged series of the chart's own type is rebuilt with a renderer matching
            // chartType and mapped to axis 2.
            plot.setDataset(seriesIndex,(XYSeriesCollection)SeriesDataset[index]);
            plot.mapDatasetToRangeAxis(seriesIndex, 2);
            XYLineAndShapeRenderer renderer = null;
            if(chartType == 11)
            {
              renderer =  new XYLineAndShapeRenderer(false, true/*lineVisibile, shape visibile*/);
            }
            if(chartType == 10)
            {
              renderer =  new XYLineAndShapeRenderer();
              renderer.setBaseShapesVisible(mostraShapes);
              renderer.setBaseShapesFilled(mostraShapes);
              renderer.setShapesVisible(mostraShapes);
              renderer.setDrawOutlines(mostraShapes);
              renderer.setUseFillPaint(mostraShapes);
            }
            ((XYItemRenderer)renderer).setURLGenerator((XYURLGenerator)(SeriesURLGenerator[index]) );
            plot.setRenderer(seriesIndex, (XYItemRenderer)renderer);
            SeriesRenderer[index] = renderer;
            seriesIndex++;
          }
       }
      }
     XYItemRenderer renderer = plot.getRenderer();
      Enumeration SerieEnum = seriesColor.keys();
    // Same row-position table as the other paths: plain series count up, and separate ones use
    // index 0.
    Integer[] seriesRealIndex = new Integer[this.numSeries];
    int indexReal=0;
    for(int contSerie=0; contSerie<numSeries; contSerie++)
    {
      seriesRealIndex[contSerie] = new Integer(indexReal);
      if((SeriesGraphTypes[contSerie]== -1) && SerieDoppioAsse[contSerie] == false)//serie del renderer principale
      {
        indexReal++;
      }
      else
      {
        seriesRealIndex[contSerie] = new Integer(0);
      }
    }
        while (SerieEnum.hasMoreElements())
        {
            int serieNumber = ((Integer)SerieEnum.nextElement()).intValue();
            Integer key = new Integer(serieNumber);
            int serieIndex = seriesRealIndex[serieNumber].intValue();
            if((SeriesGraphTypes[key.intValue()]== -1) && SerieDoppioAsse[key.intValue()] == false)
            {
              renderer = plot.getRenderer();
            }
            else // serie presa dal vettore corrispondente a quello dei renderer
            {
              // Separate series are drawn alone by their own renderer, hence index 0.
              renderer = (XYItemRenderer)SeriesRenderer[key.intValue()];
              serieIndex = 0;
            }
           // The series paint and the strokes below use serieIndex.
           renderer.setSeriesPaint(serieIndex,(Paint)seriesColor.get(key));
           // XY series are lines or shapes, so styles set only the line stroke here and never an
           // outline.
           if (((Integer)seriesLineStyle.get(key)).intValue() == 3)
           {
             float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
             renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,10f, dash, 0.0f));
           }
           if(((Integer)seriesLineStyle.get(key)).intValue() == 2 )
           {
              float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
              float dot[] = { 2.0f };
              renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,2.0f, dot, 0.0f));
           }
           if((((Integer)seriesLineStyle.get(key)).intValue() == 1)
                || ((Integer)seriesLineStyle.get(key)).intValue() == 4  )
           {
              float spessoreLinea = ((Float)seriesLineWidth.get(key)).floatValue();
              renderer.setSeriesStroke(serieIndex, new BasicStroke(spessoreLinea));
           }
           Font fontValore = (Font)(seriesValueFont.get(key));
           renderer.setSeriesItemLabelFont(serieIndex,fontValore);
           Color colorValore = (Color)(seriesValueColor.get(key));
           renderer.setSeriesItemLabelPaint(serieIndex, colorValore);
           //gestisco la visualizzazione dei valori su una singola serie
           if(mostraValori[serieNumber] == -1)
           {
             // For a -1 entry, the renderer's base label visibility follows the global flag, and
             // the last such series processed decides it.
             renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
             renderer.setBaseItemLabelsVisible(globalMostraValori);
           }
           else // mostraValori true or false
           {
             renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
             if(mostraValori[serieNumber] == 1)
               renderer.setSeriesItemLabelsVisible(serieIndex, true);
             else
               renderer.setSeriesItemLabelsVisible(serieIndex, false);
           }
        }
        // Hyperlinks and standard XY tooltips go on the main renderer only.
        renderer = plot.getRenderer();
        if( hyperlink )
          renderer.setURLGenerator((CustomXYURLGenerator)urlGenerator);
        if ( tooltips )
          renderer.setBaseToolTipGenerator (new StandardXYToolTipGenerator());
        // The factory line chart keeps its renderer, so shape settings are applied to it here; the
        // scatter chart keeps its default shapes.
        if (chartType == 10)
        {
          XYLineAndShapeRenderer xyLineRenderer = (XYLineAndShapeRenderer)plot.getRenderer();
          xyLineRenderer.setShapesVisible(mostraShapes);
          xyLineRenderer.setDrawOutlines(mostraShapes);
          xyLineRenderer.setUseFillPaint(mostraShapes);
        }
        // Runs last, so the main renderer's base label visibility equals globalMostraValori.
        if( globalMostraValori) // gestione generale mostra labels sui grafici
        {
          plot.getRenderer().setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
          plot.getRenderer().setBaseItemLabelsVisible(true);
        }
        else
        {
          plot.getRenderer().setBaseItemLabelsVisible(false);
        }
      int res = -1;
      if (formato == 0 )
        res = saveChartToJPG(chart,fileName,width,height);
      if ( formato == 1 )
        res = saveChartToPNG(chart,fileName,width,height);
      return res;
  }

  /**
   * Renders into an RGB image with no alpha channel, which JPEG cannot store, while recording item
   * areas into chartRenderingInfo for getImageMap. The return value is 40 whether or not writing
   * succeeded.
   */
  public int saveChartToJPG( Object chart,String fileName,int width,int height )
  {
    try
    {
      ChartRenderingInfo rendInfo = (ChartRenderingInfo)chartRenderingInfo;
      JFreeChart grafico = (JFreeChart)chart;
      File intputFile = new File(fileName);
      // Only the chart passed in is drawn, but the areas are recorded into this object's shared
      // rendering info.
      BufferedImage rgb = grafico.createBufferedImage(width,height, BufferedImage.TYPE_INT_RGB,rendInfo);
      ImageIO.write(rgb, "jpg", intputFile);
    }
    catch (Exception e)
    {
      // Failures are handed to w.DTTObj.AddException with the exception attached and are not
      // thrown to the caller.
      w.DTTObj.AddException ("", "GraphDesignerJFreeChart::saveChartToJPG", "Can't create graph", e);
    }
    return 40;
  }

  /**
   * Writes a PNG through the library helper, recording item areas into chartRenderingInfo for a
   * later getImageMap call. The return value is 40 whether or not writing succeeded.
   */
  public int saveChartToPNG( Object chart , String fileName, int width, int height )
  {
    try
    {
      ChartRenderingInfo rendInfo = (ChartRenderingInfo)chartRenderingInfo;
      JFreeChart grafico = (JFreeChart)chart;
      ChartUtilities.saveChartAsPNG(new File(fileName),grafico,width,height,  rendInfo);
    }
    catch (Exception e)
    {
      w.DTTObj.AddException ("", "GraphDesignerJFreeChart::saveChartToPNG", "Can't create graph", e);
    }
    return 40;
  }


/**
 * disegna un grafico SpiderWeb
 *
 *
 * @param chart Object
 * @param path String
 * @param altezza int
 * @param larghezza int
 */
public int disegnaSpiderWebChart(Object chart,String path, int altezza, int larghezza)
{
  // Styles and saves the spider web chart; it is reached from drawCategoryGraph with the height
  // and width in that order, matching this parameter list.
  SpiderWebPlot plot = null;

  JFreeChart spiderChart = (JFreeChart)chart;
  spiderChart.setTitle(titolo);
  if(coloreSfondoEsternoEnd==null)
  {
    spiderChart.setBackgroundPaint( coloreSfondoEsterno );
  }
  else
  {
    if (direzioneSfondoEsternoGradiente == 0)
    {
      Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, larghezza,1.0f, coloreSfondoEsternoEnd);
      spiderChart.setBackgroundPaint( p );
    }
    if (direzioneSfondoEsternoGradiente == 1)
    {
      Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondoEsterno, 1.0f,altezza, coloreSfondoEsternoEnd);
      spiderChart.setBackgroundPaint( p );
    }
  }
  // Border settings are applied here because drawCategoryGraph returns before its own border code
  // for this type.
  spiderChart.setBorderVisible(bordoVisibile);
  spiderChart.setBorderPaint(coloreBordo);

  plot = (SpiderWebPlot)spiderChart.getPlot();
  // The category URL generator holds one URL list per series, aligned to the category order built
  // in the UpdateGraph methods.
  if( hyperlink )
    plot.setURLGenerator((CategoryURLGenerator)urlGenerator);
 if ( tooltips )
   plot.setToolTipGenerator (new StandardCategoryToolTipGenerator());
 // Without an end colour, the plot background alpha follows the colour's own alpha, as on the
 // other plots.
 if(coloreEndSfondo==null)
 {
      plot.setBackgroundPaint(coloreSfondo);
      plot.setBackgroundAlpha(coloreSfondo.getAlpha() > 0 ? coloreSfondo.getAlpha()/255.0f : 0);
    }
    else
    {
      if (direzioneGradienteSfondo == 0)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, larghezza,1.0f, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
      if (direzioneGradienteSfondo == 1)
      {
        Paint p = new GradientPaint(1.0f, 1.0f, coloreSfondo, 1.0f, altezza, coloreEndSfondo);
        plot.setBackgroundPaint( p );
      }
    }

  TextTitle title = spiderChart.getTitle();
   if (titoloFont !=null )
       title.setFont(titoloFont);
   title.setPaint(titoloColor);
   if(allineamentoTitolo != null)
    {
        title.setHorizontalAlignment((HorizontalAlignment)allineamentoTitolo);
    }
   // Same legend rebuild as the other paths, except that the item graphic location is left at its
   // default.
   if (legend)
  {
      spiderChart.removeLegend();
      LegendTitle legenda= new LegendTitle(spiderChart.getPlot());
      if (posizioneLegenda == 5)
        legenda.setPosition(RectangleEdge.BOTTOM);
      if (posizioneLegenda == 3)
        legenda.setPosition(RectangleEdge.TOP);
      if (posizioneLegenda == 2)
        legenda.setPosition(RectangleEdge.LEFT);
      if (posizioneLegenda == 4)
        legenda.setPosition(RectangleEdge.RIGHT);
      if (legendaFont != null)
        legenda.setItemFont(legendaFont);
      legenda.setItemPaint(legendaColor);
      legenda.setBackgroundPaint(legendaSfondo);
      legenda.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
      legenda.setFrame(new LineBorder());
      spiderChart.addLegend(legenda);
   }
   else
  {
      spiderChart.removeLegend();
  }
  // Spider spoke labels reuse the X axis label font and colour, and the web outline reuses the X
  // axis line colour.
  if (asseXFont!=null)
     plot.setLabelFont(asseXFont);
   plot.setLabelPaint(asseXColoreCaratteri);
   plot.setOutlinePaint(ColoreAsseX);
   // definizione colori serie sul grafico reticolato SpiderWebPlot
   Enumeration SerieEnum = seriesColor.keys();
   // Every coloured series number is used directly as a spider series index, since this chart has
   // no separate series.
   while (SerieEnum.hasMoreElements())
   {
      Integer key = (Integer)SerieEnum.nextElement();
      plot.setSeriesPaint(key,(Paint)seriesColor.get(key));
   }
   // The size is passed as width then height, the order the save methods expect.
   int res = -1;
   if (formato == 0)
     res = saveChartToJPG(chart,path,larghezza,altezza);
   if (formato == 1)
     res = saveChartToPNG(chart,path,larghezza,altezza);
   return res;
 }

  /**
   * Refills the current chart's data from a row set whose fields are read 1-based. A pie uses
   * label in field 1 and value in field 2; XY series take field pairs; time and category series
   * take one value field each after field 1. Rows with null values are skipped but still counted,
   * so URL row numbers follow row-set positions. Any exception returns 41.
   */
  public int UpdateGraphRS( IDCachedRowSet recordSet, String[] seriesName )
  {
    try
    {
      // A fresh rendering info drops the areas from the previous render, so an image map requested
      // before the next draw has no stale entries.
      chartRenderingInfo = new ChartRenderingInfo();
      // Gives the plot a new empty dataset and URL generator before filling, so repeated updates
      // replace data instead of appending.
      resetDataset (chartType);
      if((chartType == 6)
          || (chartType== 5)
          || (chartType== 7))
      {
        HashMap map = new HashMap();
        IDVariant labelIDV, valIDV;
        // Row counter that starts at 1 and advances even for skipped rows, so URL numbers match
        // row positions.
        int i = 1;
        ArrayList etichette = new ArrayList();
        ArrayList val = new ArrayList();
        recordSet.MoveFirst();
        while (!recordSet.EOF())
        {
          // Checked on every row, so an empty row set passes without it and ends with an empty pie
          // and 40.
          if (recordSet.GetNumFields()< 2)
          {
            return 41;
          }
          labelIDV = recordSet.Get(1);
          valIDV = recordSet.Get(2);
          // A row missing either label or value is reported through AddMsg and left out of the
          // pie.
          if(labelIDV.Value!=null && valIDV.Value !=null)
          {
            try
            {
              etichette.add(labelIDV.stringValue());
              val.add(new Double(valIDV.dblValue()));
              // The pie has one series, hence S01. With prefix g, frame 3 and the fifth row this
              // gives g03S01I5.
              String URL = prefisso + ((frameIndex <= 9)?"0":"") + frameIndex + "S01" + "I" + i;
              // When both flags are on, the link is replaced by a javascript call string that
              // carries frame, form, series and row.
              if( w.UseRD && w.ParamsObj().UseRD3)
              {
                URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+this.formIndex+"', 'OnGraphClick', null,'S01I" + i + "');";
              }
              // Keyed by label, so a repeated label keeps the URL of its last row, just as the pie
              // keeps its last value.
              map.put(labelIDV.stringValue(), URL);
            }
            catch (NumberFormatException e)
            {
              w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + i + ": invalid number");
            }
          }
          else
          {
            w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + i + ": value or label is NULL");
          }
          recordSet.MoveNext();
          i++;
        }
        // The collected lists are copied into arrays because the add methods take primitive
        // arrays.
        double[] vals = new double[val.size()];
        for (int ind=0; ind < val.size(); ind++)
        {
          vals[ind] = ((Double)val.get(ind)).doubleValue();
        }
        String[] labels = new String[etichette.size()];
        for(int ind=0; ind < val.size(); ind++)
        {
          labels[ind] = (String)etichette.get(ind);
        }
        addPieData(labels, vals);
        ((CustomPieURLGenerator)urlGenerator).addURLs(map);
      }
      else
      {
        // XY charts read series i from two adjacent fields, X then Y, walking the row set once per
        // series.
        if ((chartType == 11)
                  || (chartType == 10))
        {
          // Series i uses fields 1+2i and 2+2i; with two series, fields 1 and 2 feed the first and
          // fields 3 and 4 the second.
          int col = 1;
          for ( int i=0; i < seriesName.length; i++ )
          {
            IDVariant xIDV, yIDV;
            ArrayList list = new ArrayList();
            int numValue = 1;
            ArrayList Xval = new ArrayList();
            ArrayList Yval = new ArrayList();
            recordSet.MoveFirst();
            while ( !recordSet.EOF() )
            {
              xIDV = recordSet.Get(col);
              yIDV = recordSet.Get(col + 1);
              if (yIDV.Value != null && xIDV.Value !=null)
              {
                try
                {
                  Xval.add(new Double( xIDV.dblValue() ) );
                  Yval.add( new Double( yIDV.dblValue() ) );
                  // Series numbers take two digits when they are 9 or less, so the tenth series
                  // writes S10 and the eleventh S11.
                  String URL = prefisso + ((frameIndex <=9)? "0":"") + frameIndex + "S"+((i+1<=9)? "0" : "") + (i+1)  + "I" + numValue;
                  if( w.UseRD && w.ParamsObj().UseRD3)
                  {
                    URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+this.formIndex+"', 'OnGraphClick', null,'S" + ((i+1<=9)? "0" : "") + (i+1) +  "I" + numValue + "');";
                  }
                  list.add(URL);
                }
                catch (NumberFormatException e)
                {
                  w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row "+ numValue + ": invalid number");
                }
              }
              else
              {
                w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row "+ numValue + ": value or label is NULL");
              }
            numValue++;
            recordSet.MoveNext();
            }
            double[] valsX = new double[Xval.size()];
            for (int ind=0; ind < Xval.size(); ind++)
            {
              valsX[ind] = ((Double)Xval.get(ind)).doubleValue();
            }
            double[] valsY = new double[Yval.size()];
            for(int ind=0; ind < Yval.size(); ind++)
            {
              valsY[ind] = ((Double)Yval.get(ind)).doubleValue();
            }
            //aggiunge una serie per ogni iterazione del ciclo
            addXYSerie(i,seriesName[i],valsX, valsY);
            // Moves to the next X and Y pair for the following series.
            col +=2;
            // The same plain-series test as addXYSerie, so the URL list ends up in the generator
            // that draws the series.
            if((SeriesGraphTypes[i]== -1) && SerieDoppioAsse[i] == false)
            {
              ((CustomXYURLGenerator)urlGenerator).addURLSeries(list);
            }
            else
            {
             CustomXYURLGenerator gen = new CustomXYURLGenerator();
             gen.addURLSeries(list);
             SeriesURLGenerator[i] = gen;
           }
         }
       }
       else
       {
         if (chartType == 9
                || chartType == 8)
         {
           IDVariant dateIDV, valIDV;
           // Field 1 holds the date for every series, and series i reads its values from field
           // 2+i.
           int col = 2;
           for ( int i=0; i < seriesName.length; i++ )
           {
             ArrayList list = new ArrayList();
             int numValue = 1;
             ArrayList dates = new ArrayList();
             ArrayList val = new ArrayList();
             recordSet.MoveFirst();
             while ( !recordSet.EOF() )
             {
               dateIDV = recordSet.Get(1);
               valIDV = recordSet.Get(col);
               if(valIDV.Value != null && dateIDV.Value != null)
               {
                 try
                  {
                    // A date or number that fails to convert with a NumberFormatException is
                    // reported, and the row is skipped.
                    dates.add(dateIDV.dateValue());
                    val.add(new Double(valIDV.dblValue()));
                    String URL = prefisso + ((frameIndex <= 9)?"0":"") + frameIndex + "S"+((i + 1 <= 9)? "0" : "") + (i + 1) + "I" + numValue;
                    if( w.UseRD && w.ParamsObj().UseRD3)
                    {
                      URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+this.formIndex+"', 'OnGraphClick', null,'S" + ((i + 1 <= 9)? "0" : "") + (i + 1) + "I" + numValue + "');";
                    }
                    list.add(URL);
                  }
                  catch (NumberFormatException e)
                  {
                    w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + numValue + ": invalid number or date");
                  }
               }
               else
               {
                 w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + numValue + ": value or label is NULL");
               }
               recordSet.MoveNext();
               numValue++;
             }
             Date[] dateX = new Date[dates.size()];
             for (int ind=0; ind < dates.size(); ind++)
             {
               dateX[ind] = ((Date)dates.get(ind));
             }
             double[] valsY = new double[val.size()];
             for(int ind=0; ind < val.size(); ind++)
             {
               valsY[ind] = ((Double)val.get(ind)).doubleValue();
             }
             //aggiunge una serie per ogni iterazione del ciclo
             addTimeSerie(i, seriesName[i], this.timePeriod, dateX, valsY );
             // Moves to the next value field for the next series, while the date field stays at 1.
             col++;
             // URLs follow their series into the shared generator or a per-series generator, as
             // the values did.
             if((SeriesGraphTypes[i]== -1) && SerieDoppioAsse[i] == false)
             {
               ((CustomXYURLGenerator)urlGenerator).addURLSeries(list);
             }
             else
             {
               CustomXYURLGenerator gen = new CustomXYURLGenerator();
               gen.addURLSeries(list);
               SeriesURLGenerator[i] = gen;
             }
           }
         }
         else
         {
           // Category and spider charts read labels from field 1 and series i from field 2+i.
           if (
               (this.chartType == 4)
               || (this.chartType == 2)
               || (this.chartType == 1)
               || (chartType == 3)
               || (chartType == 12)
             )
           {
             IDVariant labelIDV, valIDV;
             int col = 2;
             // One label-to-URL table per series; the tables are aligned to category order once
             // every series is loaded.
             Hashtable[] Urls = new Hashtable[seriesName.length];
             for (int i=0; i < seriesName.length; i++)
             {
               Hashtable list = new Hashtable();
               int numValue = 1;
               ArrayList valori = new ArrayList();
               ArrayList labels = new ArrayList();
               recordSet.MoveFirst();
               while (!recordSet.EOF())
               {
                 labelIDV = recordSet.Get(1);
                 valIDV = recordSet.Get(col);
                 if (valIDV.Value != null && labelIDV.Value != null)
                 {
                   try
                   {
                     valori.add(new Double(valIDV.dblValue()));
                     labels.add(labelIDV.stringValue());
                     String URL = ""+prefisso+  ((frameIndex <= 9)?"0":"") + frameIndex+  "S" + ((i + 1 <= 9)? "0" : "") + (i + 1 ) + "I" + numValue;
                     if( w.UseRD && w.ParamsObj().UseRD3)
                     {
                       URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+this.formIndex+"', 'OnGraphClick', null,'S" + ((i + 1 <= 9)? "0" : "") + (i + 1 ) + "I" + numValue + "');";
                     }
                     // Keyed by label, so a repeated label keeps the URL of its last row, matching
                     // addValue keeping the last value.
                     list.put(labelIDV.stringValue(), URL);
                   }
                   catch (NumberFormatException e)
                   {
                     w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + numValue + ": invalid number");
                   }
                 }
                 else
                 {
                   w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphRS", "Row " + numValue + ": value or label is NULL");
                 }
                 recordSet.MoveNext();
                 numValue++;
               }
               double[] vals = new double[valori.size()];
               for (int ind=0; ind < valori.size(); ind++)
               {
                 vals[ind] = ((Double)valori.get(ind)).doubleValue();
               }
               String[] etichette = new String[labels.size()];
               for(int ind=0; ind < labels.size(); ind++)
               {
                 etichette[ind] = (String)labels.get(ind);
               }
               // Series numbers here match SeriesGraphTypes indexes, which decides whether the
               // series joins data or gets its own dataset.
               addCategorySerie(i,seriesName[i], vals, etichette );
               col++;
               Urls[i] = list;
             }
             // Column keys list every category of the shared dataset in first-seen order. For
             // example, series 0 with rows A and B and series 1 with rows B and C give [A, B, C],
             // so the lists become [urlA, urlB, ""] and ["", urlB, urlC].
             List categories = ((DefaultCategoryDataset)data).getColumnKeys();
             for (int countSeries=0; countSeries<seriesName.length; countSeries++)
             {
               ArrayList urlListSerie = new ArrayList();
               for(int countRows=0; countRows<categories.size(); countRows++)
               {
                 // A category absent from this series gets an empty URL so the list positions stay
                 // aligned with the column indexes.
                 if (Urls[countSeries].get(categories.get(countRows).toString())==null)
                 {
                   urlListSerie.add("");  //Non c'e' una URL corrispondente per la riga countRows
                 }
                 else
                 {
                   String url = Urls[countSeries].get(categories.get(countRows).toString()).toString();
                   urlListSerie.add(url);
                 }
               }
               // Plain series add their list to the shared generator in series order; the others
               // get a generator of their own.
               if((SeriesGraphTypes[countSeries]== -1) && SerieDoppioAsse[countSeries] == false)
               {
                 ((CustomCategoryURLGenerator)urlGenerator).addURLSeries(urlListSerie);
               }
               else
               {
                 CustomCategoryURLGenerator gen = new CustomCategoryURLGenerator();
                 gen.addURLSeries(urlListSerie);
                 SeriesURLGenerator[countSeries] = gen;
               }
             }
           }
           else
           {
             // A type with no loading branch returns 41 without a message and leaves the freshly
             // reset, empty dataset.
             return 41;
           }
         }
       }
     }
   }
   catch( Exception e )
   {
     // Any exception met while loading is passed to AddException, and 41 is returned; data loaded
     // up to that point stays in the dataset.
     w.DTTObj.AddException ("", "GraphDesignerJFreeChart::UpdateGraphRS", "Invalid database data", e);
     return 41;
   }

   return 40;
 }


 //---------------------------
 // IMDBObj
 //--------------------------
 public int UpdateGrahpIMDB( IMDBObj imdbObj, int IMDBDataSource, String[] seriesName )
 {
   // Same filling as UpdateGraphRS, but from an IMDBObj table addressed by IMDBDataSource with
   // field positions starting at 0. Values are kept as IDVariant while scanning and converted
   // after each scan. There is no outer catch, so a conversion failure there reaches the caller.
   chartRenderingInfo = new ChartRenderingInfo();
   // Replaces the dataset and URL generator so this update does not append to the previous one.
   resetDataset (chartType);
   if((chartType == 6)
       || (chartType== 5)
       || (chartType== 7))
   {
     HashMap map = new HashMap();
     IDVariant labelIDV, valIDV;
     int i = 1;
     ArrayList etichette = new ArrayList();
     ArrayList val = new ArrayList();
     // Each scan moves to the first row of the source before reading, so every series sees every
     // row.
     imdbObj.TblMoveFirst(IMDBDataSource,0);
     while ( !imdbObj.Eof(IMDBDataSource,0) )
     {
       // Checked inside the row loop, so an empty table skips it and ends with an empty pie and
       // 40.
       if (imdbObj.TblNumField(IMDBDataSource)< 2)
       {
         return 41;
       }
       // Field 0 holds the label and field 1 the value, one position lower than the row-set path.
       labelIDV = imdbObj.Value(IMDBDataSource,0,0);
       valIDV =  imdbObj.Value(IMDBDataSource,1 , 0);
       if(labelIDV.Value!=null && valIDV.Value !=null)
       {
         try
         {
           etichette.add(labelIDV.stringValue());
           // The IDVariant itself is stored; dblValue runs only in the loop after the scan,
           // outside this try.
           val.add(valIDV);
           // Same URL shape as the row-set path; the row counter counts skipped rows too.
           String URL = prefisso + ((frameIndex <= 9)?"0":"") + frameIndex + "S01" + "I" + i;
           if( w.UseRD && w.ParamsObj().UseRD3)
           {
             URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+formIndex+"', 'OnGraphClick', null,'S01I" + i + "');";
           }
           map.put(labelIDV.stringValue(), URL);
         }
         catch (NumberFormatException e)
         {
           w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Row " + i + ": invalid number" );
         }
       }
       else
       {
         w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Row " + i + ": value or label is NULL");
       }
       imdbObj.TblMoveNext(IMDBDataSource,0);
       i++;
     }
     double[] vals = new double[val.size()];
     for (int ind=0; ind < val.size(); ind++)
     {
       vals[ind] = ((IDVariant)val.get(ind)).dblValue();
     }
     String[] labels = new String[etichette.size()];
     for(int ind=0; ind < val.size(); ind++)
     {
       labels[ind] = (String)etichette.get(ind);
     }
     addPieData(labels, vals);
     ((CustomPieURLGenerator)urlGenerator).addURLs(map);
   }
   else
   {
     // XY series i reads X from field 2i and Y from field 2i+1, so the first series uses fields 0
     // and 1.
     if ((chartType == 11)
               || (chartType == 10))
     {
       int col = 0;
       for ( int i=0; i < seriesName.length; i++ )
       {
         IDVariant xIDV, yIDV;
         ArrayList list = new ArrayList();
         int numValue = 1;
         ArrayList Xval = new ArrayList();
         ArrayList Yval = new ArrayList();
         imdbObj.TblMoveFirst(IMDBDataSource,0);
         while ( !imdbObj.Eof(IMDBDataSource,0) )
         {
           xIDV =  imdbObj.Value(IMDBDataSource,col , 0);
           yIDV =  imdbObj.Value(IMDBDataSource,col + 1 , 0);
           if (yIDV.Value != null && xIDV.Value !=null)
           {
             // Values are added without conversion here, so a non-numeric value fails later at
             // dblValue instead of being reported per row.
             Xval.add( xIDV );
             Yval.add( yIDV );
             String URL = prefisso + ((frameIndex <=9)? "0":"") + frameIndex + "S"+((i+1<=9)? "0" : "") + (i+1)  + "I" + numValue;
             if( w.UseRD && w.ParamsObj().UseRD3)
             {
               URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+formIndex+"', 'OnGraphClick', null,'S" + ((i+1<=9)? "0" : "") + (i+1) +  "I" + numValue + "');";
             }
             list.add(URL);
           }
           else
           {
             w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Row "+ numValue + ": value or label is NULL");
           }
         numValue++;
         imdbObj.TblMoveNext(IMDBDataSource,0);
         }
         double[] valsX = new double[Xval.size()];
         for (int ind=0; ind < Xval.size(); ind++)
         {
           valsX[ind] = ((IDVariant)Xval.get(ind)).dblValue();
         }
         double[] valsY = new double[Yval.size()];
         for(int ind=0; ind < Yval.size(); ind++)
         {
           valsY[ind] = ((IDVariant)Yval.get(ind)).dblValue();
         }
         //aggiunge una serie per ogni iterazione del ciclo
         addXYSerie(i,seriesName[i],valsX, valsY);
         // Moves to the next X and Y field pair for the following series.
         col +=2;
         // Routes the URL list with the same plain-series test that addXYSerie used for the
         // values.
         if((SeriesGraphTypes[i]== -1) && SerieDoppioAsse[i] == false)
         {
           ((CustomXYURLGenerator)urlGenerator).addURLSeries(list);
         }
         else
         {
           CustomXYURLGenerator gen = new CustomXYURLGenerator();
           gen.addURLSeries(list);
           SeriesURLGenerator[i] = gen;
         }
       }
     }
     else
     {
       if (chartType == 9
               || chartType ==8)
       {
         IDVariant dateIDV, valIDV;
         // The date is in field 0 for every series, and series i reads values from field 1+i.
         int col = 1;
         for ( int i=0; i < seriesName.length; i++ )
         {
           ArrayList list = new ArrayList();
           int numValue = 1;
           ArrayList dates = new ArrayList();
           ArrayList val = new ArrayList();
           imdbObj.TblMoveFirst(IMDBDataSource,0);
           while ( !imdbObj.Eof(IMDBDataSource,0) )
           {
             dateIDV =  imdbObj.Value(IMDBDataSource,0 ,0);
             valIDV =  imdbObj.Value(IMDBDataSource,col , 0);
             if(valIDV.Value != null && dateIDV.Value != null)
             {
               // Stored unconverted; dateValue and dblValue run after the scan.
               dates.add(dateIDV);
               val.add(valIDV);
               String URL = prefisso + ((frameIndex <= 9)?"0":"") + frameIndex + "S"+((i + 1 <= 9)? "0" : "") + (i + 1) + "I" + numValue;
               if( w.UseRD && w.ParamsObj().UseRD3)
               {
                 URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+formIndex+"', 'OnGraphClick', null,'S" + ((i + 1 <= 9)? "0" : "") + (i + 1) + "I" + numValue + "');";
               }
               list.add(URL);
             }
             else
             {
               w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Row " + numValue + ": value or label is NULL");
             }
             numValue++;
             imdbObj.TblMoveNext(IMDBDataSource,0);
           }
           Date[] dateX = new Date[dates.size()];
           for (int ind=0; ind < dates.size(); ind++)
           {
             dateX[ind] = ((IDVariant)dates.get(ind)).dateValue();
           }
           double[] valsY = new double[val.size()];
           for(int ind=0; ind < val.size(); ind++)
           {
             valsY[ind] = ((IDVariant)val.get(ind)).dblValue();
           }
           //aggiunge una serie per ogni iterazione del ciclo
           addTimeSerie(i, seriesName[i], this.timePeriod, dateX, valsY );
           // Moves to the next value field, while the date stays in field 0.
           col++;
           // URLs follow the series into the shared or per-series generator.
           if((SeriesGraphTypes[i]== -1) && SerieDoppioAsse[i] == false)
           {
             ((CustomXYURLGenerator)urlGenerator).addURLSeries(list);
           }
           else
           {
             CustomXYURLGenerator gen = new CustomXYURLGenerator();
             gen.addURLSeries(list);
             SeriesURLGenerator[i] = gen;
           }
         }
       }
       else
       {
         if (
             (this.chartType == 4)
             || (this.chartType == 2)
             || (this.chartType == 1)
             || (chartType == 3)
             || (chartType == 12)
           )
         {
           IDVariant labelIDV, valIDV;
           // Labels are in field 0 and series i values in field 1+i.
           int col = 1;
           Hashtable[] Urls = new Hashtable[seriesName.length];
           for (int i=0; i < seriesName.length; i++)
           {
             Hashtable list = new Hashtable();
             int numValue = 1;
             ArrayList valori = new ArrayList();
             ArrayList labels = new ArrayList();
             imdbObj.TblMoveFirst(IMDBDataSource,0);
             while (!imdbObj.Eof(IMDBDataSource,0))
             {
               labelIDV = imdbObj.Value(IMDBDataSource,0,0);
               valIDV = imdbObj.Value(IMDBDataSource,col,0);
               if (valIDV.Value != null && labelIDV.Value != null)
               {
                 // Both label and value are kept as IDVariant and converted after the scan.
                 valori.add(valIDV);
                 labels.add(labelIDV);
                 String URL = ""+prefisso+  ((frameIndex <= 9)?"0":"") + frameIndex+  "S" + ((i + 1 <= 9)? "0" : "") + (i + 1 ) + "I" + numValue;
                 if( w.UseRD && w.ParamsObj().UseRD3)
                 {
                   URL = "javascript:RD3_DesktopManager.CallEventHandler('gra:"+frameIndex+":"+formIndex+"', 'OnGraphClick', null,'S" + ((i + 1 <= 9)? "0" : "") + (i + 1 ) + "I" + numValue + "');";
                 }
                 // Keyed by label text, so a repeated label keeps its last row's URL.
                 list.put(labelIDV.stringValue(), URL);
               }
               else
               {
                 w.DTTObj.AddMsg( 2, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Row " + numValue + ": value or label is NULL");
               }
               numValue++;
               imdbObj.TblMoveNext(IMDBDataSource,0);
             }
             double[] vals = new double[valori.size()];
             for (int ind=0; ind < valori.size(); ind++)
             {
               vals[ind] = ((IDVariant)valori.get(ind)).dblValue();
             }
             String[] etichette = new String[labels.size()];
             for(int ind=0; ind < labels.size(); ind++)
             {
               etichette[ind] = (String)((IDVariant)labels.get(ind)).stringValue();
             }
             // The series number decides, through SeriesGraphTypes and SerieDoppioAsse, whether
             // the values join data or a separate dataset.
             addCategorySerie(i,seriesName[i], vals, etichette );
             col++;
             Urls[i] = list;
           }
           // Column keys give every category in first-seen order; each series' URL list is padded
           // with empty strings where it has no value.
           List categories = ((DefaultCategoryDataset)data).getColumnKeys();
           for (int countSeries=0; countSeries<seriesName.length; countSeries++)
           {
             ArrayList urlListSerie = new ArrayList();
             for(int countRows=0; countRows<categories.size(); countRows++)
             {
               if (Urls[countSeries].get(categories.get(countRows).toString())==null)
               {
                 urlListSerie.add("");  //Non c'e' una URL corrispondente per la riga countRows
               }
               else
               {
                 String url = Urls[countSeries].get(categories.get(countRows).toString()).toString();
                 urlListSerie.add(url);
               }
             }
             if((SeriesGraphTypes[countSeries]== -1) && SerieDoppioAsse[countSeries] == false)
             {
               ((CustomCategoryURLGenerator)urlGenerator).addURLSeries(urlListSerie);
             }
             else
             {
               CustomCategoryURLGenerator gen = new CustomCategoryURLGenerator();
               gen.addURLSeries(urlListSerie);
               SeriesURLGenerator[countSeries] = gen;
             }
           }
         }
         else
         {
           // A type with no loading branch is reported to AddMsg and returns 41, leaving an empty
           // dataset.
           w.DTTObj.AddMsg( 1, "", 100, "GraphDesignerJFreeChart::UpdateGraphIMDB", "Invalid IMDB data");
           return 41;
         }
       }
     }
   }

   // Reached when the data was loaded; rows skipped for null values do not change this result.
   return 40;
 }
}
