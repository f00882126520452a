/*
 * Declares what a chart component offers its callers: setter and getter pairs for the title,
 * legend, border, transparency, tooltips, orientation, axes and their ranges, a second Y axis, and
 * per-series labels, types, styles, colors and pie explosion. A caller configures these values,
 * then draws from an IDCachedRowSet or an IMDBObj through one of the two drawGraph overloads.
 * Render then writes the result for a named control. The options can also be moved as a whole, in
 * string form, through GraphOptions and set_GraphOptions.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IMDBObj;

public interface IAGraphLibrary {
    public void setMainFrm(WebEntryPoint fn);
    
    public WebEntryPoint getMainFrm();

    public void setNumSeries(int n);

    public int getNumSeries();

    public void setChartType(int iv);

    public int getChartType();

    public void setTitle(String s);

    public String getTitle();

    /**
     * Sets the title and the subtitle in one call; there is no separate subtitle setter, only
     * getSubtitle to read it back.
     */
    public void setTitleandSubtitle(String Title, String Subtitle);

    public String getSubtitle();

    public void setLegendVisible(boolean bv);

    public boolean getLegendVisible();

    public void setLegendPosition(int iv);

    public int getLegendPosition();

    public void setBorderVisible(boolean bv);

    public boolean getBorderVisible();
    
    public void setAlpha(double dv);

    public double getAlpha();

    public void setTooltipsVisible(boolean bv);

    public boolean getTooltipsVisible();

    public void setOrientation(int iv);

    public int getOrientation();

    public void setShowPoints(boolean bv);

    public boolean getShowPoints();

    public void setShowValueLabel(boolean bv);

    public boolean getShowValueLabel();

    public void setTimePeriod(int iv);

    public int getTimePeriod();

    public String getImageMap(String fname);

    /**
     * Takes a string for one data point, picked by its series index and its point index within
     * that series.
     */
    public void setUrlString(String sv, int serie, int point);

    public void setHyperlink(boolean bv);

    public boolean getHyperlink();

    public void setVisualStyleChart(int iv);

    public int getVisualStyleChart();

    //X AXIS
    public void setLabelXAxis(String sv);

    public String getLabelXAxis();
    
    public void setVisualStyleXAxis(int iv);

    public int getVisualStyleXAxis();    

    public void setXAxisVisible(boolean bv);

    public boolean getXAxisVisible();

    /**
     * Each axis has two range modes: activateAutoRangeX for automatic bounds, or setRangeX with
     * explicit bounds that minValueX and maxValueX read back; AutoRangeX returns a boolean.
     */
    public void activateAutoRangeX();

    public boolean AutoRangeX();

    public void setRangeX(double _minimum, double _maximum);

    public double minValueX();

    public double maxValueX();

    public void setXGridVisible(boolean bv);

    public boolean getXGridVisible();
    
    //Y AXIS
    public void setLabelYAxis(String sv);

    public String getLabelYAxis();

    public void setDualLabelYAxis(String sv);

    public String getDualLabelYAxis();
    
    public void setVisualStyleYAxis(int iv);

    public int getVisualStyleYAxis();
    
    public void setVisualStyleDualYAxis(int iv);

    public int getVisualStyleDualYAxis();

    public void setYAxisVisible(boolean bv);

    public boolean getYAxisVisible();
    
    public void activateAutoRangeY();

    public boolean AutoRangeY();

    /**
     * The second Y axis has its own auto-range switch, explicit range, label and style, kept apart
     * from the main Y axis; setSerieDualYAxis assigns a series to it.
     */
    public void activateAutoRangeDualY();

    public boolean AutoRangeDualY();
    
    public void setRangeY(double _minimum, double _maximum);

    public double minValueY();

    public double maxValueY();

    public void setRangeDualY(double _minimum, double _maximum);

    public double maxValueDualY();

    public double minValueDualY();
    
    public void setYGridVisible(boolean bv);

    public boolean getYGridVisible();

    //Series
    public void setSerieLabel(int i, String sv);

    public String getSerieLabel(int index);

    public void setSerieType(int i, int iv);

    public int getSerieType(int index);

    public void setSerieDualYAxis(int i, boolean bv);

    public boolean getSerieDualYAxis(int index);
    
    public void setDualYAxisVisible(boolean bv);

    public boolean getDualYAxisVisible();

    public void setSerieVisualStyle(int i, int iv);

    public int getSerieVisualStyle(int index);

    public void setVisualStylePieGraph(int iv);

    public int getVisualStylePieGraph();
    
    public void setPercentVisible(boolean bv);

    public boolean getPercentVisible();
    
    public void setLabelOrientation(int iv);

    public int getLabelOrientation();
    
    public void setStackedChart(boolean bv);

    public boolean getStackedChart();
    
    public void setOutputFormat(int iv);

    public int getOutputFormat();
    
    public void setExplosion(int i, double dv);

    public double getExplosion(int index);

    /**
     * A series' colors are passed as an IDArray and keyed by series index, like the other
     * per-series methods.
     */
    public void setSerieColors(int i, IDArray datarange);

    public IDArray getSerieColors(int index);

    public void setRingHole(double dv);

    public double getRingHole();
    
    /**
     * The two drawGraph overloads differ in their data source, and the IMDBObj form takes an extra
     * mode argument. Both take thumb, row-count and current-row integers, and both return an int.
     */
    public int drawGraph(IDCachedRowSet _datasource, int thumb, int nRow, int curr_row);

    public int drawGraph(IMDBObj _datasource, int thumb, int nRow, int curr_row, int mode);

    public void setGraphFile(String s);

    public String getGraphFile();

    public Object getChartObject();
    
    public void Render(WebEntryPoint fn, String sctrlname);
    
    public String GraphOptions();

    public void set_GraphOptions(String sv);
    
    /**
     * Takes a string and returns an int, the same type that setChartType accepts.
     */
    public int getChartTypeCode(String sv);
}
