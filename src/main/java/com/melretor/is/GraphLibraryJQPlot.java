package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Graphic library implementation based on JQPlot
 */
public class GraphLibraryJQPlot implements IAGraphLibrary {

    // GENERAL DATA
    public String GraphFile = "";
    public String ChartJS;

    /**
     * IMDB data source handle
     */
    public int IMDBDataSource = -1;

    /**
     * number of series of the actual graph
     */
    public int series = 1;

    /**
     * labels of the series in the actual graph
     */
    protected String[] ColLabels;

    /**
     * Series Types
     */
    protected int[] SeriesTypes;

    /**
    * Series Dual Y axis
    */
    protected boolean[] SeriesDualYAxis;

    /**
     * Webform module
     */
    private WebEntryPoint w;

    /**
     * Start part of URL for Hyperlinks to Web Action
     */
    private String prefixString = "";
    /**
     * Frame address parameter for Web Action
     */
    private int frame = 1;
    /**
     * Position of the web form in the chosen frame for Web Action
     */
    private int formIdx = 0;

    // DATA RELATED TO THE GRAPH APPEARANCE
    private boolean graficoMisto = false;
    private boolean graficoMisto3D = false;
    private String titolo = "";
    private String sottotitolo = "";
    private int tipoGrafico = 42;
    private boolean asseXVisibile = true;
    private String asseXLabel = "";
    private boolean asseYVisibile = true;
    private String asseYLabel = "";
    private boolean dualAsseYVisibile = true;
    private String dualAsseYLabel = "";
    protected boolean mostraValori = false;
    private boolean LegendaVisibile = true;
    private int posizioneLegenda = 5;
    private Hashtable explosions;
    private double explosionPixel = 20;
    private boolean bordoVisibile = true;
    private double trasparenza = 1.0;
    private boolean hyperlink = false;
    private boolean visibilitàPunti = true;
    private boolean tooltips = true;
    private int orientation = 1;
    private int direzioneLabel = 0;
    private boolean showPercentValues = false;
    private boolean showYGrid = false;
    private boolean showXGrid = false;
    private double MinValueY = 0;
    private double MaxValueY = 0;
    private boolean autoRangeY = true;
    private double dualMinValueY = 0;
    private double dualMaxValueY = 0;
    private boolean dualAutoRangeY = true;

    /**
    * values for the X axis
    */
    private ArrayList xValues = new ArrayList();
    /**
    * values for the Y axis
    */
    private ArrayList yValues[] = new ArrayList[1];

    /**
    * display series stacked?
    */
    private boolean stackedCharts = false;

    /**
    * Some serie is dual y axis?
    */
    private boolean dualYAxis = false;

    /**
     * Time period for time chart
     */
    private int timePeriod = 2;

    // DATA RELATED TO THE GRAPH APPEARANCE
    /**
     * Visual style code of the chart
     */
    private int visualStyleGrafico = -1;

    /**
     * Visual style of the X axis
     */
    private int visualStyleAsseX = -1;

    /**
     * Visual style of the Y axis
     */
    private int visualStyleAsseY = -1;

    /**
     * Visual style of the Dual Y axis
     */
    private int visualStyleAsseYDuale = -1;

    /**
     * Visual style of the PieGraph
     */
    private int visualStylePieGraph = -1;

    /**
     * Series visual style
     */
    private int[] seriesVisualStyle;

    /**
     * width of the chart
     */
    public int width = 800;

    /**
     * height of the chart
     */
    public int heigth = 600;

    /**
     * Set the title and subtitle value of the chart
     * 
     * @param nome title property
     * @param descrizione subtitle property
     * 
     */
    @Override
    public void setTitleandSubtitle(String nome, String descrizione) {
        titolo = nome;
        sottotitolo = descrizione;
    }

    /**
     * Return the subtitle value of the chart
     * 
     */
    @Override
    public String getSubtitle() {
        return sottotitolo;
    }

    /**
     * Set the title value of the chart
     * 
     * @param titolo title property
     *
     */
    @Override
    public void setTitle(String titolo) {
        this.titolo = titolo;
    }

    /**
     * Return the title value of the chart
     * 
     */
    @Override
    public String getTitle() {
        return titolo;
    }

    /**
     * Set the Type of the chart
     * 
     * @param tipo chart type
     *
     */
    @Override
    public void setChartType(int tipo) {
        tipoGrafico = tipo;
    }

    /**
     * Get the Type of the chart
     * 
     */
    @Override
    public int getChartType() {
        return tipoGrafico;
    }

    /**
     * Set the axis visible
     * 
     * @param visibile set the axis visible
     *
     */
    @Override
    public void setXAxisVisible(boolean visibile) {
        asseXVisibile = visibile;
    }

    /**
     * Get the axis s visible
     * 
     */
    @Override
    public boolean getXAxisVisible() {
        return asseXVisibile;
    }

    /**
     * Set the label axis
     * 
     * @param label label value
     *
     */
    @Override
    public void setLabelXAxis(String label) {
        asseXLabel = label;
    }

    /**
     * Return the label axis
     * 
     */
    @Override
    public String getLabelXAxis() {
        return asseXLabel;
    }

    /**
    * Set the visual style of the x axis
    *
    * @param visualStyle visual style code
    *
    */
    @Override
    public void setVisualStyleXAxis(int visualStyle) {
        visualStyleAsseX = visualStyle;
    }

    /**
     * Get the visual style of the x axis
     */
    @Override
    public int getVisualStyleXAxis() {
        return visualStyleAsseX;
    }

    /**
     * Set the axis visible
     * 
     * @param visibile set the axis visible
     *
     */
    @Override
    public void setYAxisVisible(boolean visibile) {
        asseYVisibile = visibile;
    }

    /**
     * Get the axis s visible
     * 
     */
    @Override
    public boolean getYAxisVisible() {
        return asseYVisibile;
    }

    /**
     * Set the label axis
     * 
     * @param label label value
     *
     */
    @Override
    public void setLabelYAxis(String label) {
        asseYLabel = label;
    }

    /**
     * Get the label axis
     * 
     */
    @Override
    public String getLabelYAxis() {
        return asseYLabel;
    }

    /**
     * Set the visual style of the y axis
     *
     * @param visualStyle visual style code
     *
     */
    @Override
    public void setVisualStyleYAxis(int visualStyle) {
        visualStyleAsseY = visualStyle;
    }

    /**
     * Get the visual style of the y axis
     */
    @Override
    public int getVisualStyleYAxis() {
        return visualStyleAsseY;
    }

    /**
    * Set the visual style of the dual y axis
    *
    * @param visualStyle visual style code
    *
    */
    @Override
    public void setVisualStyleDualYAxis(int visualStyle) {
        visualStyleAsseYDuale = visualStyle;
    }

    /**
     * Get the visual style of the dual y axis
     */
    @Override
    public int getVisualStyleDualYAxis() {
        return visualStyleAsseYDuale;
    }

    /**
    * Set the axis visible
    * 
    * @param visible visible property
    *
    */
    @Override
    public void setDualYAxisVisible(boolean visible) {
        dualAsseYVisibile = visible;
    }

    /**
     * Get the visible property
     * 
     */
    @Override
    public boolean getDualYAxisVisible() {
        return dualAsseYVisibile;
    }

    /**
    * Set the label axis
    * 
    * @param label label value
    *
    */
    @Override
    public void setDualLabelYAxis(String label) {
        dualAsseYLabel = label;
    }

    /**
     * Get the label axis
     * 
     */
    @Override
    public String getDualLabelYAxis() {
        return dualAsseYLabel;
    }

    /**
     * Set the visual style of the chart
     *
     * @param visualStyle visual style code
     *
    */
    @Override
    public void setVisualStyleChart(int visualStyle) {
        visualStyleGrafico = visualStyle;
    }

    /**
    * Get the visual style of the chart
    */
    @Override
    public int getVisualStyleChart() {
        return visualStyleGrafico;
    }

    /**
    * Serie colors are not supported by this library
    *
    * @param serieNum serie number
    * @param colors array of colors to give the serie
    * 
    */
    @Override
    public void setSerieColors(int serieNum, IDArray colors) {

    }

    /**
    * Serie colors are not supported by this library
    *
    * @param serieNum serie number
    * 
    */
    @Override
    public IDArray getSerieColors(int serieNum) {
        return null;

    }

    /**
     * Ring hole size is not supported by this library
     * 
     * @param holePerc percentage of the total of the HoleSize
     */
    @Override
    public void setRingHole(double holePerc) {

    }

    /**
     * Ring hole size is not supported by this library
     */
    @Override
    public double getRingHole() {
        return -1;

    }

    /**
     * Loads the chart data from a RecordSet and generates the chart javascript.
     * 
     * @param RS recordset containing the chart data
     * @param Width width of the chart
     * @param Height height of the chart
     * @param formato output format (not used)
     * @return error code
     */
    @Override
    public int drawGraph(IDCachedRowSet RS, int Width, int Height, int formato) {
        // Any exception while loading or generating is logged and reported as 43; a successful run
        // returns 40.
        try {
            width = Width;
            heigth = Height;
            UpdateGraphRS(RS, ColLabels);
            return drawGraph();
        } catch (Exception e) {
            System.err.println("GRAPH: ERROR: " + e.toString());
            return 43;
        }
    }

    /**
     * Loads the chart data from an IMDB data source and generates the chart javascript.
     * 
     * @param IMDB IMDB structure containing information retrieved
     * @param dataSource data source handle containing input data
     * @param Width width of the chart
     * @param Height height of the chart
     * @param formato output format (not used)
     * @return error code
     */
    @Override
    public int drawGraph(IMDBObj IMDB, int dataSource, int Width, int Height, int formato) {
        try {
            width = Width;
            heigth = Height;
            UpdateGrahpIMDB(IMDB, dataSource, ColLabels);
            return drawGraph();
        } catch (Exception e) {
            System.err.println("GRAPH: ERROR: " + e.toString());
            return 43;
        }
    }

    /**
     * Return the generated chart javascript
     * 
     * @return chart javascript
     */
    @Override
    public String getGraphFile() {
        return GraphFile;
    }

    /**
     * Sets the generated chart javascript
     * 
     * @param gf chart javascript
     */
    @Override
    public void setGraphFile(String gf) {
        GraphFile = gf;
    }

    /**
     * Set the number of series of the graph
     * 
     * @param Num numero di serie
     */
    @Override
    public void setNumSeries(int Num) {

        // store previous data
        String oldColLabels[] = ColLabels;
        int oldSeriesVS[] = seriesVisualStyle;
        int oldSeriesTypes[] = SeriesTypes;
        boolean oldSeriesDual[] = SeriesDualYAxis;

        // set the new values
        ColLabels = new String[Num];
        for (int i = 0; i < Num; i++)
            ColLabels[i] = "";
        seriesVisualStyle = new int[Num];
        for (int i = 0; i < Num; i++)
            seriesVisualStyle[i] = -1;
        SeriesTypes = new int[Num];
        for (int i = 0; i < Num; i++)
            SeriesTypes[i] = -1;
        SeriesDualYAxis = new boolean[Num];
        for (int i = 0; i < Num; i++)
            SeriesDualYAxis[i] = false;

        // get the previous data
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

        // other initializing
        explosions = new Hashtable();
        yValues = new ArrayList[Num];
        for (int i = 0; i < Num; i++)
            yValues[i] = new ArrayList();
        series = Num;
    }

    /**
     * Return the number of series of the actual graph
     * 
     * @return numero di serie
     */
    @Override
    public int getNumSeries() {
        if (ColLabels == null)
            return 0;
        else
            return ColLabels.length;
    }

    /**
    * Set the label of a serie
    * 
    * @param Num serie number
    * @param Label serie label
    */
    @Override
    public void setSerieLabel(int Num, String Label) {
        if (ColLabels == null || ColLabels.length < Num)
            return;
        // Series numbers are 1-based; Num 0 or below is not rejected here and throws an index
        // exception.
        ColLabels[Num - 1] = Label;
    }

    /**
     * Return the label of a serie
     * 
     * @param Num serie number
     */
    @Override
    public String getSerieLabel(int Num) {
        // Throws if setNumSeries has not been called yet, because ColLabels is then null.
        if (Num > ColLabels.length)
            return "";
        else
            return ColLabels[Num - 1];
    }

    /**
     * Set the serie type of a graphic
     * 
     * @param Num serie number
     * @param type serie type 
     */
    @Override
    public void setSerieType(int Num, int type) {
        if (SeriesTypes == null || SeriesTypes.length < Num)
            return;
        SeriesTypes[Num - 1] = type;
        // Serie type 2 sets graficoMisto3D, and nothing here ever resets it to false.
        if (type == 2)
            graficoMisto3D = true;
    }

    /**
     * Returns the serie type of a graphic
     * 
     * @param Num serie number
     */
    @Override
    public int getSerieType(int Num) {
        if (Num > SeriesTypes.length)
            return -1;
        else
            return SeriesTypes[Num - 1];
    }

    /**
     * Set the serie to use the DualYAxis
     * 
     * @param Num serie number
     * @param set use it or not the dual y axis
     */
    @Override
    public void setSerieDualYAxis(int Num, boolean set) {

        if (ColLabels == null || Num < 1 || Num > ColLabels.length)
            return;
        SeriesDualYAxis[Num - 1] = set;
    }

    /**
    * Return true if the serie use the dual Y axis
    * 
    * @param Num serie number
    */
    @Override
    public boolean getSerieDualYAxis(int Num) {
        if (Num > ColLabels.length)
            return false;
        else
            return SeriesDualYAxis[Num - 1];
    }

    /**
     * Set the visual style of the serie
     */
    @Override
    public void setSerieVisualStyle(int Num, int visualStyle) {
        seriesVisualStyle[Num - 1] = visualStyle;
    }

    /**
     * Return the visual style id of the serie
     * 
     */
    @Override
    public int getSerieVisualStyle(int Num) {
        return seriesVisualStyle[Num - 1];
    }

    /**
     * Set the legend visible
     * 
     * @param visibile visible
     */
    @Override
    public void setLegendVisible(boolean visibile) {
        LegendaVisibile = visibile;
    }

    /**
     * Get the legend visible property
     */
    @Override
    public boolean getLegendVisible() {
        return LegendaVisibile;
    }

    /**
     * Set the legend position
     * 
     * @param posizione position value
     */
    @Override
    public void setLegendPosition(int posizione) {
        posizioneLegenda = posizione;
    }

    /**
     * Get the legend position
     */
    @Override
    public int getLegendPosition() {
        return posizioneLegenda;
    }

    /**
     * Set an explosion for a specific section. If 0 is specified than reset all the explosions
     * 
     * @param section section
     * @param explosion explosion amount
     */
    @Override
    public void setExplosion(int section, double explosion) {
        // Section 0 clears every explosion. Only one pixel amount is stored, so the latest
        // non-zero explosion applies to all exploded sections.
        if (section == 0) {
            explosions.clear();
            return;
        }

        if (explosion == 0)
            explosions.remove(new Integer(section));

        else {
            explosions.put(new Integer(section), new Boolean(true));
            explosionPixel = explosion;
        }
    }

    /**
     * Return the explosion for the section
     *
     * @return explosion for the section
     */
    @Override
    public double getExplosion(int section) {
        if (section < 0)
            return 0;
        else if (explosions.containsKey(new Integer(section)))
            return explosionPixel;
        else
            return 0;
    }

    /**
     * Set the output border visible
     */
    @Override
    public void setBorderVisible(boolean visibile) {
        bordoVisibile = visibile;
    }

    /**
     * Get the output border visible
     */
    @Override
    public boolean getBorderVisible() {
        return bordoVisibile;
    }

    /**
     * Output format is not used by this library
     * 
     * @param output image type
     */
    @Override
    public void setOutputFormat(int output) {

    }

    /**
     * Output format is not used by this library
     * 
     */
    @Override
    public int getOutputFormat() {
        return -1;
    }

    /**
    * Set the transparency
    * 
    * @param alpha image trasparency
    *
    */
    @Override
    public void setAlpha(double alpha) {
        trasparenza = alpha;
    }

    /**
     * Get the transparency.
     * 
     */
    @Override
    public double getAlpha() {
        return trasparenza;
    }

    /**
    * Set the action url for the click on the chart
    * 
    * @param prefisso base address
    * @param frameIndex frame where the forms will be displayed
    * @param formIndex index of the form to display
    */
    @Override
    public void setUrlString(String prefisso, int frameIndex, int formIndex) {
        prefixString = prefisso;
        frame = frameIndex;
        formIdx = formIndex;
    }

    /**
     * Enable the hyperlink for the graph
     * 
     * @param cliccabile clickable
     */
    @Override
    public void setHyperlink(boolean cliccabile) {
        hyperlink = cliccabile;
    }

    /**
     * Get the hyperlink status of the graph
     */
    @Override
    public boolean getHyperlink() {
        return hyperlink;
    }

    /**
     * Set the tooltips visible property for the graph
     * 
     * @param visibile visible
     */
    @Override
    public void setTooltipsVisible(boolean visibile) {
        tooltips = visibile;
    }

    /**
     * Get the tooltips visible property of the graph
     */
    @Override
    public boolean getTooltipsVisible() {
        return tooltips;
    }

    /**
    * Set the points visibility property for the graph
    * 
    * @param visibile visible
    */
    @Override
    public void setShowPoints(boolean visibile) {
        visibilitàPunti = visibile;
    }

    /**
     * Point visibility
     */
    @Override
    public boolean getShowPoints() {
        return visibilitàPunti;
    }

    /**
     * Set the chart orientation
     * 
     * @param orientamento orientation value
     */
    @Override
    public void setOrientation(int orientamento) {
        orientation = orientamento;
    }

    /**
     * Get the chart orientation
     */
    @Override
    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the percent value display on the pie/donut section value label
     * 
     * @param visibile visible
     */
    @Override
    public void setPercentVisible(boolean visibile) {
        showPercentValues = visibile;
    }

    /**
     * Get if the percent is visible on the pie/donut section value label
     */
    @Override
    public boolean getPercentVisible() {
        return showPercentValues;
    }

    /**
     * AutoRange for X Axis is always active
     */
    @Override
    public void activateAutoRangeX() {
    }

    /**
    * check if AutoRange is enabled
    */
    @Override
    public boolean AutoRangeX() {
        return true;
    }

    /**
     * enable AutoRange for Y Axis
     */
    @Override
    public void activateAutoRangeY() {
        autoRangeY = true;
    }

    /**
     * check if AutoRange is enabled
     */
    @Override
    public boolean AutoRangeY() {
        return autoRangeY;
    }

    /**
     * enable autoRange for the dual y axis
     */
    @Override
    public void activateAutoRangeDualY() {
        dualAutoRangeY = true;
    }

    /**
    * check if AutoRange is enabled
    */
    @Override
    public boolean AutoRangeDualY() {
        return dualAutoRangeY;
    }

    /**
     * Set the range for the X Axis
     * 
     * @param minValue minimum value of the range
     * @param maxValue maximum value of the range
     */
    @Override
    public void setRangeX(double minValue, double maxValue) {
    }

    /**
     * Get the maximum value of the X axis range
     * 
     */
    @Override
    public double maxValueX() {
        return 0;
    }

    /**
     * Get the minimum value of the X axis range
     * 
     */
    @Override
    public double minValueX() {
        return 0;
    }

    /**
     * Set the range for the Y Axis
     * 
     * @param minValue minimum value of the range
     * @param maxValue maximum value of the range
     */
    @Override
    public void setRangeY(double minValue, double maxValue) {
        autoRangeY = false;
        MinValueY = minValue;
        MaxValueY = maxValue;
    }

    /**
     * Get the maximum value of the Y axis range
     *
     */
    @Override
    public double maxValueY() {
        return MaxValueY;
    }

    /**
     * Get the minimum value of the Y axis range
     *
     */
    @Override
    public double minValueY() {
        return MinValueY;
    }

    /**
    * Set the range for the dual Y Axis
    * 
    * @param minValue minimum value of the range
    * @param maxValue maximum value of the range
    */
    @Override
    public void setRangeDualY(double minValue, double maxValue) {
        dualAutoRangeY = false;
        dualMinValueY = minValue;
        dualMaxValueY = maxValue;
    }

    /**
     * Get the maximum value of the dual Y axis range
     * 
     */
    @Override
    public double maxValueDualY() {
        return dualMaxValueY;
    }

    /**
     * Get the minimum value of the dual Y axis range
     * 
     */
    @Override
    public double minValueDualY() {
        return dualMinValueY;
    }

    /**
     * Set the value labels visible
     * 
     * @param visibile visible
     */
    @Override
    public void setShowValueLabel(boolean visibile) {
        mostraValori = visibile;
    }

    /**
     * Get the value labels visible
     */
    @Override
    public boolean getShowValueLabel() {
        return mostraValori;
    }

    /**
     * Set the xGrid visible
     * 
     * @param visibile visible
     */
    @Override
    public void setXGridVisible(boolean visibile) {
        showXGrid = visibile;
    }

    /**
     * Get the xGrid visible
     */
    @Override
    public boolean getXGridVisible() {
        return showXGrid;
    }

    /**
     * Set the yGrid visible
     * 
     * @param visibile visible
     */
    @Override
    public void setYGridVisible(boolean visibile) {
        showYGrid = visibile;
    }

    /**
     * Get the yGrid visible
     */
    @Override
    public boolean getYGridVisible() {
        return showYGrid;
    }

    /**
     * set the time period for time chart
     * 
     * @param TimePeriod time period for time chart
     */
    @Override
    public void setTimePeriod(int TimePeriod) {
        timePeriod = TimePeriod;
    }

    @Override
    public int getTimePeriod() {
        return timePeriod;
    }

    /**
    * Set the visual style of the PieGraph
    *
    * @param visualStyle visual style code
    *
    */
    @Override
    public void setVisualStylePieGraph(int visualStyle) {
        visualStylePieGraph = visualStyle;
    }

    /**
     * Get the visual style of the Pie graph
     */
    @Override
    public int getVisualStylePieGraph() {
        return visualStylePieGraph;
    }

    /**
     * No chart object is available for this library
     */
    @Override
    public Object getChartObject() {
        return null;
    }

    // **************************************
    // **** METHODS FOR PUBLIC USAGE ********
    // **************************************

    /**
     * Image maps are not produced by this library
     * 
     * @param codice Code containing ImageMap string, if connected with browser
     * @return empty string
     */
    @Override
    public String getImageMap(String codice) {
        return "";
    }

    /**
     * Orientate the Label
     * 
     * @param orientation orientation
     */
    @Override
    public void setLabelOrientation(int orientation) {
        direzioneLabel = orientation;
    }

    /**
     * get the Label orientation
     */
    @Override
    public int getLabelOrientation() {
        return direzioneLabel;
    }

    /**
     * set the chart as stacked
     * 
     * @param stacked stacked
     */
    @Override
    public void setStackedChart(boolean stacked) {
        stackedCharts = stacked;
    }

    /**
     * get if the chart is stacked
     */
    @Override
    public boolean getStackedChart() {
        return stackedCharts;
    }

    /**
     * Set a reference to MainFrm object
     * 
     * @param wep module
     */
    @Override
    public void setMainFrm(WebEntryPoint wep) {
        w = wep;

        // no border on mobile devices
        if (w.IsMobile())
            setBorderVisible(false);
    }

    /**
     * Get a reference to MainFrm object
     * 
     * @return module
     */
    @Override
    public WebEntryPoint getMainFrm() {
        return w;
    }

    //--------------------------------------------------
    //-------------- UTILITY FUNCTIONS -----------------
    //--------------------------------------------------

    //------------------------------------------------------------------------------------
    //------- this method update all informations about the graph retrieved
    //------- from the IDCachedRowSet passed as parameter of the caller
    //------------------------------------------------------------------------------------
    private int UpdateGraphRS(IDCachedRowSet recordSet, String[] seriesName) {
        try {
            int actualSerie;
            int temp;
            xValues.clear();

            for (temp = 0; temp < yValues.length; temp++)
                yValues[temp].clear();
            // The check only requires series + 1 fields, which is the category layout; the XY
            // branch reads up to column 2 * series and so needs more columns than this test
            // guarantees.
            if (recordSet.GetNumFields() < series + 1)
                return 41;

            // retrieve values
            if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
                recordSet.MoveFirst();
                while (!recordSet.EOF()) {
                    xValues.add(recordSet.Get(1));
                    yValues[0].add(recordSet.Get(2));
                    recordSet.MoveNext();
                }
                // Pie, doughnut and type 5 charts read only column 1 as label and column 2 as
                // value, so any other series columns are ignored.
                return 40;
            } // XY CHARTS
            else if (tipoGrafico == 11 || tipoGrafico == 10) {
                Hashtable[] tables = new Hashtable[series];
                ArrayList doubleXValues = new ArrayList();

                // construct all tables that map X values into Y values
                for (actualSerie = 1; actualSerie <= series; actualSerie++) {

                    tables[actualSerie - 1] = new Hashtable();

                    recordSet.MoveFirst();
                    while (!recordSet.EOF()) {
                        // XY layout: each series takes a pair of columns, X then Y, using 1-based
                        // indexes on the row set. Series 1 reads columns 1 and 2, series 2 reads 3
                        // and 4, and so on.
                        double xvalue = recordSet.Get(actualSerie*2 - 1).dblValue();
                        if (!doubleXValues.contains(new Double(xvalue)))
                            doubleXValues.add(new Double(xvalue));
                        // A repeated X within one series overwrites the earlier Y, so only the
                        // last row for each X is kept.
                        tables[actualSerie - 1].put(new Double(xvalue), recordSet.Get(actualSerie*2));

                        recordSet.MoveNext();
                    }
                }

                // sort X values list
                Collections.sort(doubleXValues);
                // X values from all series are merged, deduplicated and sorted ascending; a series
                // with no value at a given X gets an empty IDVariant, so every yValues list stays
                // aligned with xValues.
                for (temp = 0; temp < doubleXValues.size(); temp++) {
                    double x = ((Double)doubleXValues.get(temp)).doubleValue();
                    xValues.add(new IDVariant(x));
                    for (actualSerie = 0; actualSerie < series; actualSerie++) {
                        if (tables[actualSerie].containsKey(new Double(x)))
                            yValues[actualSerie].add(tables[actualSerie].get(new Double(x)));
                        else
                            yValues[actualSerie].add(new IDVariant());
                    }
                }
            }
            else 

            {
                for (actualSerie = 1; actualSerie <= series; actualSerie++) {
                    // for the first it mantain also the X values
                    recordSet.MoveFirst();
                    while (!recordSet.EOF()) {
                        // X values are collected only during the first series pass, so xValues has
                        // one entry per row no matter how many series there are.
                        if (actualSerie == 1)
                            xValues.add(recordSet.Get(1));
                        yValues[actualSerie - 1].add(recordSet.Get(actualSerie + 1));
                        recordSet.MoveNext();
                    }
                }

            }
        } catch (Exception e) {
            // Failures while reading the row set are only logged; the method still returns 40 and
            // leaves whatever values were read before the error.
            System.err.println("GRAPH: DATABASE ERROR: " + e.toString());
        }
        return 40;
    }

    //------------------------------------------------------------------------------------
    //------- This private method save all the informations retrieved
    //------- from the IMDB memory database
    //------------------------------------------------------------------------------------
    private int UpdateGrahpIMDB(IMDBObj imdbObj, int IMDBDataSource, String[] seriesName) {
        int actualSerie;
        int temp;
        xValues.clear();

        for (temp = 0; temp < yValues.length; temp++)
            yValues[temp].clear();

        // Returns 41 when the table has fewer than series + 1 fields; the value is discarded by
        // the calling drawGraph, which goes on to render anyway.
        if (imdbObj.TblNumField(IMDBDataSource) < series + 1)
            return 41;

        // retrieve values
        if (tipoGrafico == 6 || tipoGrafico == 5 || tipoGrafico == 7) {
            imdbObj.TblMoveFirst(IMDBDataSource, 0);
            while (!imdbObj.Eof(IMDBDataSource, 0)) {
                xValues.add(imdbObj.Value(IMDBDataSource, 0, 0));
                yValues[0].add(imdbObj.Value(IMDBDataSource, 1, 0));
                imdbObj.TblMoveNext(IMDBDataSource, 0);
            }
        }
        // XY CHARTS
        else if (tipoGrafico == 11 || tipoGrafico == 10) {
            Hashtable[] tables = new Hashtable[series];
            ArrayList doubleXValues = new ArrayList();

            // construct all tables that map X values into Y values
            for (actualSerie = 1; actualSerie <= series; actualSerie++) {

                tables[actualSerie - 1] = new Hashtable();

                imdbObj.TblMoveFirst(IMDBDataSource, 0);
                while (!imdbObj.Eof(IMDBDataSource, 0)) {
                    // The IMDB source uses 0-based columns, so the XY pairs are shifted by one
                    // from the row-set version: series 1 reads columns 0 and 1.
                    double Xcol = imdbObj.Value(IMDBDataSource, actualSerie*2 - 2, 0).dblValue();
                    if (!doubleXValues.contains(new Double(Xcol)))
                        doubleXValues.add(new Double(Xcol));
                    tables[actualSerie - 1].put(new Double(Xcol), imdbObj.Value(IMDBDataSource, actualSerie*2 - 1, 0));

                    imdbObj.TblMoveNext(IMDBDataSource, 0);
                }
            }

            // sort X values list
            Collections.sort(doubleXValues);
            for (temp = 0; temp < doubleXValues.size(); temp++) {
                double x = ((Double)doubleXValues.get(temp)).doubleValue();
                xValues.add(new IDVariant(x));
                for (actualSerie = 1; actualSerie <= series; actualSerie++) {
                    if (tables[actualSerie-1].containsKey(new Double(x)))
                        yValues[actualSerie-1].add(tables[actualSerie-1].get(new Double(x)));
                    else
                        yValues[actualSerie-1].add(new IDVariant());
                }
            }
        }
         else {
            for (actualSerie = 1; actualSerie <= series; actualSerie++) {
                // for the first it mantain also the X values
                imdbObj.TblMoveFirst(IMDBDataSource, 0);
                while (!imdbObj.Eof(IMDBDataSource, 0)) {
                    if (actualSerie == 1)
                        xValues.add(imdbObj.Value(IMDBDataSource, 0, 0));
                    // Category layout: column 0 holds the X labels and column N holds series N.
                    yValues[actualSerie - 1].add(imdbObj.Value(IMDBDataSource, actualSerie, 0));
                    imdbObj.TblMoveNext(IMDBDataSource, 0);
                }
            }
        }
        return 40;
    }

    /**
     * drawGraph launch the dynamic generation of the javascript used to build the chart
     * 
     * @return error code
     */
    public int drawGraph() {

        // Regenerates the script from the current state and stores it in GraphFile, replacing any
        // previous output.
        setGraphFile(CreateJS());
        return 40;
    }

    /**
    * Create the javascript code to render the chart
    * 
    * @return chart javascript
    */
    public String CreateJS() {

        // Output shape is "[[series1],[series2],...], {options}": the data array and the options
        // object are emitted as two comma-separated arguments, so callers must splice this text
        // into a call that takes data then options.
        StringBuffer js = new StringBuffer();
        js.append("[");
        for (int i = 0; i < series; i++) {
            js.append((i != 0 ? "," : "") + "");
            js.append("[");
            for (int value = 0; value < yValues[i].size(); value++) 
            {
                IDVariant iv = (IDVariant)yValues[i].get(value);

                // skip null values for XY charts
                if (iv.Type == 0 && (tipoGrafico == 10 || tipoGrafico == 11))
                    continue;

                String yv = iv.stringValue();
                // Non-numeric values are quoted; the empty check comes after, so an empty value is
                // always emitted as the bare literal null rather than a quoted string.
                if (!IDL.IsNumber(iv))
                	yv = "'" + ReplaceSpecialChars(yv).stringValue() + "'";

                if (iv.Type == 0)
                    yv = "null";
                
                // Commas are keyed off the last emitted character, so a skipped XY point never
                // leaves a leading comma in the array.
                js.append((js.charAt(js.length() - 1) != '[' ? "," : ""));
                switch (tipoGrafico) {
                case 5:
                case 6:
                case 7:
                    // Label-value pairs use xValues at the same index as the Y value, which relies
                    // on the update step filling both lists in parallel.
                    js.append("['" + ReplaceSpecialChars(((IDVariant)xValues.get(value)).stringValue()) + "'," + yv + "]");
                	break;
                case 8:
                case 9: 
                	// Time axes format each X as a date string using timePeriod: 0 gives a year, 1
                	// gives month/year, anything else gives a full date. This must match the axis
                	// formatString chosen below.
                	IDVariant xval = new IDVariant((IDVariant)xValues.get(value));
                    IDVariant mask = new IDVariant("mm/dd/yyyy");
                    switch (timePeriod) {
                        case 0:
                            mask = new IDVariant("yyyy");
                            break;
                        case 1:
                            mask = new IDVariant("mm/yyyy");
                            break;
                    }
                    xval = IDL.Format(xval, mask, null);
                    js.append("['" + ReplaceSpecialChars(xval.stringValue()) + "'," + yv + "]");
                    break;
                case 10:
                case 11:
                    // XY X values are emitted without quotes so they parse as numbers; they come
                    // from doubles built during the update step.
                    js.append("[" + ReplaceSpecialChars(((IDVariant)xValues.get(value)).stringValue()) + "," + yv + "]");
                	break;
                default:
                    js.append(yv);
                	break;
                }
            }
            js.append("]");
        }
        js.append("]");
        js.append(", {");

        
        // TOOL VALUES
        js.append("stackSeries: " + (stackedCharts?"true":"false") + ", ");

        // TITLE
        js.append("title: {");
        js.append("text: '" + ReplaceSpecialChars(titolo).stringValue() + "',");
    	js.append("show: " + (titolo.equals("")?"false":"true"));

        // Every style branch reads w.VisualStyleList, so setMainFrm must have been called before
        // any style code other than -1 is set.
        if (visualStyleGrafico != -1) {
            VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
            Font fontTitolo = AGraph.getFont(style.Font(2));
            js.append(",fontFamily: '" + fontTitolo.getFamily() + "',");
            js.append("fontSize: '" + fontTitolo.getSize() + "pt' ,");
            js.append("textColor: '" + Glb.GetWebColor(style.Color(2)) + "'");
            
            String allineamento = "left";
            int ali = style.Alignment(2);
            if (ali == 3)
                allineamento = "center";
            if (ali == 4)
                allineamento = "right";
            
            js.append(", textAlign: '" + allineamento + "'");
        }
        else {
            js.append(",fontFamily: 'Tahoma'");
            js.append(",fontSize: '8pt'");
        }
        js.append("},");

        // AXES
        js.append("axes: {");

        // X AXIS
        js.append((orientation==1?"xaxis:":"yaxis:")+" {");
        js.append("show: " + (!asseXVisibile?"false":"true") + ",");
        js.append("label: '" + ReplaceSpecialChars(asseXLabel).stringValue() + "',");
        js.append("showLabel: true");
        
        if (tipoGrafico == 2 ||
            tipoGrafico == 1 ||
            tipoGrafico == 4 ||
            tipoGrafico == 3)
        {
            // Category chart types get explicit ticks from xValues, because their data arrays hold
            // only Y values with no X.
            js.append(",ticks: [");
            for (int i = 0; i < xValues.size(); i++) {
                js.append((i!=0?",":""));
                js.append("'" + ReplaceSpecialChars((IDVariant)xValues.get(i)).stringValue() + "'");
                
            }
            js.append("]");
            js.append(", renderer: $.jqplot.CategoryAxisRenderer");
        }
        else if (tipoGrafico == 9 || tipoGrafico == 8)
            js.append(", renderer: $.jqplot.DateAxisRenderer");
        
        // x labels direction
        if (direzioneLabel != 0)
            js.append(",tickRenderer: $.jqplot.CanvasAxisTickRenderer");
        else
            js.append(",tickRenderer: $.jqplot.AxisTickRenderer");
        
        // tickOptions stays open here: the visual-style and default branches below both append
        // properties and then close it with "}".
        js.append(",tickOptions : {");
        js.append("angle: " + direzioneLabel);

        // time labels formatting
        if (tipoGrafico == 9 || tipoGrafico == 8) {
            String formatStr = "%d/%m/%Y";
            switch (timePeriod) {
                case 0:
                    formatStr =  "%Y";
                    break;
                case 1:
                    formatStr =  "%m/%Y";
                    break;
            }
            js.append(",formatString:'" + formatStr + "'");
        }

        if (visualStyleAsseX != -1) {
            VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseX);
            int fnt = 1;
            int clr = 1;
            Font fontSerie = AGraph.getFont(style.Font(fnt));
            js.append(",fontFamily: '" + fontSerie.getFamily() + "',");
            js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
            js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
            // This closes the tickOptions object opened above; labelOptions follows as a sibling
            // property inside the same axis.
            js.append("}");
            
            fnt = 6;
            clr = 19;
            fontSerie = AGraph.getFont(style.Font(fnt));
            js.append(",labelOptions : {");
            js.append("fontFamily: '" + fontSerie.getFamily() + "',");
            js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
            js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
            js.append("}");
        }
        else {
            js.append(",fontFamily: 'Tahoma'");
            js.append(",fontSize: '8pt'");
            js.append("}");
            js.append(",labelOptions : {");
            js.append("fontFamily: 'Tahoma'");
            js.append(",fontSize: '8pt'");
            js.append("}");
        }
        js.append("},");

        // Y AXIS
        js.append((orientation==1?"yaxis:":"xaxis:")+" {");
        js.append("showTicks: " + (!asseYVisibile?"false":"true") + ",");
        js.append("label: '" + ReplaceSpecialChars(asseYLabel).stringValue() + "',");
        js.append("showLabel: true,");
        js.append("labelRenderer: $.jqplot.CanvasAxisLabelRenderer");
        
        
        if (visualStyleAsseY != -1) {
            VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseY);
            js.append(", tickOptions : {");
            int fnt = 1;
            int clr = 1;
            Font fontSerie = AGraph.getFont(style.Font(fnt));
            js.append("fontFamily: '" + fontSerie.getFamily() + "',");
            js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
            js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
            js.append("}");
            
            fnt = 6;
            clr = 19;
            fontSerie = AGraph.getFont(style.Font(fnt));
            js.append(",labelOptions : {");
            js.append("fontFamily: '" + fontSerie.getFamily() + "',");
            js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
            js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
            js.append("}");
        }
        else {
            js.append(", tickOptions : {");
            js.append("fontFamily: 'Tahoma'");
            js.append(",fontSize: '8pt'");
            js.append("}");
            js.append(",labelOptions : {");
            js.append("fontFamily: 'Tahoma'");
            js.append(",fontSize: '8pt'");
            js.append("}");
        }

        // check auto scaling
        if (!autoRangeY) {
            js.append(", min: '" + MinValueY + "',");
            js.append("max: '" + MaxValueY + "',");
            js.append("autoscale: false");
        }

        js.append("}");
        
        // The dual-axis flag is recomputed on every render from the per-series flags; this
        // requires setNumSeries to have run, or SeriesDualYAxis is null.
        dualYAxis = false;
        for (int dual = 0; dual < SeriesDualYAxis.length; dual++) {
            dualYAxis |= SeriesDualYAxis[dual];
        }

        // DUAL Y AXIS
        if (dualYAxis && dualAsseYVisibile) {
            js.append(",y2axis: {");
            js.append("show: " + (!dualAsseYVisibile?"false":"true") + ",");
            js.append("label: '" + ReplaceSpecialChars(dualAsseYLabel).stringValue() + "',");
            js.append("showLabel: true,");
            js.append("labelRenderer: $.jqplot.CanvasAxisLabelRenderer");


            if (visualStyleAsseYDuale != -1) {
                VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleAsseYDuale);
                js.append(", tickOptions : {");
                int fnt = 1;
                int clr = 1;
                Font fontSerie = AGraph.getFont(style.Font(fnt));
                js.append("fontFamily: '" + fontSerie.getFamily() + "',");
                js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
                js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
                js.append("}");
                
                fnt = 6;
                clr = 19;
                fontSerie = AGraph.getFont(style.Font(fnt));
                js.append(",labelOptions : {");
                js.append("fontFamily: '" + fontSerie.getFamily() + "',");
                js.append("fontSize: '" + fontSerie.getSize() + "pt' ,");
                js.append("textColor: '" + Glb.GetWebColor(style.Color(clr)) + "'");
                js.append("}");
            }
            else {
                js.append(", tickOptions : {");
                js.append("fontFamily: 'Tahoma'");
                js.append(",fontSize: '8pt'");
                js.append("}");
                js.append(",labelOptions : {");
                js.append("fontFamily: 'Tahoma'");
                js.append(",fontSize: '8pt'");
                js.append("}");
            }

            js.append("}");
        }
        
        js.append("},");
        
        // GRID VALUES
        js.append("grid: {");
        js.append("drawGridlines : " + (!showYGrid?"false":"true"));
        
        if (visualStyleGrafico != -1) {
            VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
            
            js.append(", gridLineColor : '" + Glb.GetWebColor(style.CBorColor(1)) + "',");
            
            // The border width is divided by 4 and then converted from points to pixels (96/72),
            // then capped at 5. For example, a width of 12 gives floor(3 / 72 * 96) = 4.
            double gridThickness = Math.floor((((double)style.CBorWidth(1)) / 4) / 72 * 96);
            if (gridThickness > 5) gridThickness = 5;
            
            js.append("gridLineWidth: " + gridThickness + ",");
            js.append("background : '" + Glb.GetWebColor(style.Color(6)) + "',");
            js.append("drawBorder : " + (style.BorderType(1) == 1?"false":"true") + ",");
            js.append("borderColor : '" + Glb.GetWebColor(style.Color(11)) + "'");
        }

        js.append("},");

        // LEGEND
        if (LegendaVisibile) {
            js.append("legend: {");

            js.append("show  : " + (!LegendaVisibile?"false":"true") + ",");
            String legPos = "s";
            // Legend position 2 is west, 3 north and 4 east; 5 and any other value fall back to
            // south.
            switch (posizioneLegenda) {
                case 2:
                    legPos = "w";
                    break;
                case 3:
                    legPos = "n";
                    break;
                case 4:
                    legPos = "e";
                    break;
            }

            js.append("placement: 'outsideGrid',");
            js.append("location :'" + legPos + "'");
            
            // The enhanced legend renderer is skipped for types 5 to 7, whose legend lists slices
            // instead of series.
            if (tipoGrafico != 5 && tipoGrafico != 6 && tipoGrafico != 7) {
                js.append(",renderer: $.jqplot.EnhancedLegendRenderer");

                // For north and south legends all entries are laid out on one row.
                if (posizioneLegenda == 5 || posizioneLegenda == 3)
                    js.append(",rendererOptions: {numberRows:1}");
            }
            if (visualStyleGrafico != -1) {
                VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);

                Font fontLeg = AGraph.getFont(style.Font(3));
                js.append(", fontFamily: '" + fontLeg.getFamily() + "',");
                js.append("fontSize: '" + fontLeg.getSize() + "pt' ,");
                js.append("textColor: '" + Glb.GetWebColor(style.Color(3)) + "', ");
                js.append("background: '" + Glb.GetWebColor(style.Color(8)) + "'");
            }
            
            js.append("},");
        }
        
        
        // TOOLTIPS
        if (tooltips && tipoGrafico != 5 && tipoGrafico != 7 && tipoGrafico != 6 && tipoGrafico != 4) {
            js.append("highlighter: {");
            js.append("show  : true");
            js.append("},");
        }
        
        // chart series default properties
        js.append("seriesDefaults: {");
        
        if (visualStyleGrafico != -1) {
            VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
            // Flag bit 0x20000 of the chart style turns on value point labels; the same bit
            // enables data labels on pie and doughnut series below.
            js.append("pointLabels: { show: " + (((style.Flags() & 0x20000) > 0)?"true":"false") + ", location:'n'}");
        }

        js.append("},");

        // SERIES INITIALIZATION
        js.append("series:[");
    	for (int i=0; i<series; i++) {
    		
            // A per-series type of -1 inherits the chart type; any other value overrides it only
            // for that series' renderer.
            int tipoSerie = tipoGrafico;
            if (SeriesTypes[i]!=-1)
                tipoSerie = SeriesTypes[i];
        		
            js.append((i!=0?",":""));

            js.append("{");
            js.append("show : true,");
            js.append("xaxis : 'xaxis',");
            js.append("yaxis : '" + (SeriesDualYAxis[i]?"y2axis":"yaxis") + "',");
            js.append("label : '" + ReplaceSpecialChars(ColLabels[i]).stringValue() + "'");
            
            // serie style
            VisAttrObj styleSerie = null;
            if (seriesVisualStyle[i] != -1) {
                styleSerie = w.VisualStyleList.VisualAttribute(seriesVisualStyle[i]);
                js.append(",color :'" + Glb.GetWebColor(styleSerie.Color(4)) + "'");
            }
            
            switch (tipoSerie) {
                case 1:
                case 2:
                case 9:
                    js.append(",renderer : $.jqplot.BarRenderer,");
                    js.append("rendererOptions : {");
                    js.append("barDirection: '" + (orientation==1?"vertical":"horizontal") + "'");
                    js.append("}");
                    break;
                case 4:
                    js.append(",fill: true");
                    // Unstacked area series are drawn semi-transparent so overlapping fills stay
                    // visible.
                    if (!stackedCharts)
                    	js.append(",fillAlpha:0.7, shadow:false");
                    break;
                case 5:
                case 6:
                    js.append(",renderer : $.jqplot.PieRenderer,");
                    js.append("rendererOptions : {");
                    js.append("fill: true,");
                    js.append("dataLabels: '" + (showPercentValues?"percent":"value") + "'");
                    
                    if (visualStyleGrafico != -1) {
                        VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
                        if ((style.Flags() & 0x20000) > 0)
                            js.append(",showDataLabels: true");
                    }
                    js.append("}");
                    break;
                case 7:
                    js.append(",renderer : $.jqplot.DonutRenderer,");
                    js.append("rendererOptions : {");
                    js.append("fill: true,");
                    js.append("dataLabels: '" + (showPercentValues?"percent":"value") + "'");
                    
                    if (visualStyleGrafico != -1) {
                        VisAttrObj style = w.VisualStyleList.VisualAttribute(visualStyleGrafico);
                        if ((style.Flags() & 0x20000) > 0)
                            js.append(",showDataLabels: true");
                    }
                    js.append("}");
                    break;
            }

            js.append("}");
        }
 
        js.append("]");
        js.append("}");

        return js.toString();
    }

    @Override
    public void Render(WebEntryPoint w, String GraphCode) {

    }
    
    public IDVariant ReplaceSpecialChars(String str) {
    	return ReplaceSpecialChars(new IDVariant(str));
    }
    
    public IDVariant ReplaceSpecialChars(IDVariant str) {
    	// Backslash must be doubled first; if it ran after the later steps, the backslashes they
    	// insert (for quotes, newlines and brackets) would be doubled again and change the emitted
    	// text.
    	IDVariant strret = IDL.Replace(str, new IDVariant("\\"), new IDVariant("\\\\"));
    	// Single quotes become an HTML entity instead of an escaped quote, because every value is
    	// wrapped in single quotes in the generated script; a raw quote would end the string
    	// literal early.
    	strret = IDL.Replace(strret, new IDVariant("'"), new IDVariant("&#39;"));
    	strret = IDL.Replace(strret, new IDVariant("\""), new IDVariant("\\\""));
    	strret = IDL.Replace(strret, new IDVariant("\r"), new IDVariant("\\r"));
    	strret = IDL.Replace(strret, new IDVariant("\n"), new IDVariant("\\n"));
    	// Angle brackets are emitted as \x3C and \x3E so a value containing "</script>" cannot
    	// close an enclosing script block while still reading as the same characters in
    	// JavaScript.
    	strret = IDL.Replace(strret, new IDVariant("<"), new IDVariant("\\x3C"));
    	strret = IDL.Replace(strret, new IDVariant(">"), new IDVariant("\\x3E"));
    	// U+2028 and U+2029 are line terminators inside JavaScript string literals, so they are
    	// escaped like \r and \n to keep each literal on one logical line.
    	strret = IDL.Replace(strret, new IDVariant("\u2028"), new IDVariant("\\u2028"));
    	strret = IDL.Replace(strret, new IDVariant("\u2029"), new IDVariant("\\u2029"));
    	return strret;
    }

    /**
     * Graph options are not supported by this library
     * 
     * @return null
     */
    @Override
    public String GraphOptions() {
        return null;
    }

    /**
     * Graph options are not supported by this library
     * 
     * @param opt graph option
     */
    @Override
    public void set_GraphOptions(String opt) {
    }

    
    /**
     * Chart type codes by name are not supported by this library
     * 
     * @param typeName name of the chart
     * @return -1
     *
     */
    @Override
    public int getChartTypeCode(String typeName) {
    	return -1;
    }

}
