package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDL;
import com.melretor.IDVariant;

import java.awt.Font;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Chart library drawn in the browser by the Google Charts JavaScript API. Settings, series,
 * styles and the loaded data are kept as in GraphLibraryChartJs; drawGraph stores in GraphFile
 * a script of the form
 * <pre>function(el) { ... }</pre>
 * which, called with the graph's element, loads the corechart package and draws the graph's
 * rows in it (first column X, then one column per series).
 */
public class GraphLibraryGoogleChart extends GraphLibraryChartJs implements Serializable {
	/**
	 * Value of column c of row r of the data loaded by drawGraph: column 0 is X, column i is
	 * series i.
	 */
	private IDVariant cell(int r, int c) {
		// Row r must be below xValues.size(), and every series list needs at least that many
		// entries.
		return (IDVariant) (c == 0 ? xValues.get(r) : yValues[c - 1].get(r));
	}

	/**
	 * Builds the drawing script. Text values go through ReplaceSpecialChars; custom options
	 * (set_GraphOptions) replace the generated options object as they are.
	 */
	public String CreateJS() {
		int type = getChartType();
		boolean pie = (type == AGraph.PIECHART || type == AGraph.PIE3DCHART || type == AGraph.RINGCHART);
		boolean xy = (type == AGraph.XYLINECHART || type == AGraph.SCATTERCHART || type == AGraph.BUBBLECHART);
		boolean time = (type == AGraph.TIMELINECHART || type == AGraph.TIMEBARCHART);
		// A pie shows the first series only
		int nser = pie ? 1 : series;

		StringBuffer js = new StringBuffer();
		js.append("function(el) {");
		js.append("google.charts.load(\"current\", {\"packages\": [\"corechart\"]});");
		js.append("google.charts.setOnLoadCallback(function() {");
		js.append("var data = new google.visualization.DataTable();");

		// Columns: a bubble has an id, X, Y, then the series name and the size from the second
		// series
		String xType = xy ? "number" : (time ? "datetime" : "string");
		// For a bubble chart each row holds an id, X, Y, and then the series name and size only
		// when a second series exists.
		if (type == AGraph.BUBBLECHART)
			js.append("data.addColumn(\"string\", \"\");");
		js.append("data.addColumn(\"" + xType + "\", \"" + jsText(getLabelXAxis()) + "\");");
		js.append("data.addColumn(\"number\", \"" + jsText(ColLabels[0]) + "\");");
		if (type == AGraph.BUBBLECHART) {
			if (series > 1) {
				js.append("data.addColumn(\"string\", \"\");");
				js.append("data.addColumn(\"number\", \"" + jsText(ColLabels[1]) + "\");");
			}
		} else
			for (int i = 1; i < nser; i++)
				js.append("data.addColumn(\"number\", \"" + jsText(ColLabels[i]) + "\");");

		js.append("data.addRows([");
		// Rows follow xValues: one row per X value.
		for (int r = 0; r < xValues.size(); r++) {
			IDVariant x = cell(r, 0);
			js.append((r > 0) ? ",[" : "[");
			if (type == AGraph.BUBBLECHART) {
				js.append("\"" + jsText(x.stringValue()) + "\"," + jsNumber(x) + "," + jsNumber(cell(r, 1)));
				if (series > 1)
					js.append(",\"" + jsText(ColLabels[0]) + "\"," + jsNumber(cell(r, 2)));
			} else {
				if (xy)
					js.append(jsNumber(x));
				else if (time)
					js.append((x.Type == IDVariant.DATETIME) ? "new Date(" + x.dateValue().getTime() + ")" : "null");
				else
					js.append("\"" + jsText(x.stringValue()) + "\"");
				for (int i = 1; i <= nser; i++)
					js.append("," + jsNumber(cell(r, i)));
			}
			js.append("]");
		}
		js.append("]);");

		js.append("var chart = new google.visualization." + getChartClassName(type) + "(el);");
		String options = GraphOptions();
		// Custom options replace everything generated, width and height included.
		js.append("chart.draw(data, " + ((options != null && options.length() > 0) ? options : CreateOptions(type, pie)) + ");");
		// This closes the load callback and the outer function(el).
		js.append("});}");
		return js.toString();
	}

	/**
	 * The options object of chart.draw, from the settings of the graph.
	 */
	private String CreateOptions(int type, boolean pie) {
		WebEntryPoint w = getMainFrm();
		StringBuffer js = new StringBuffer();
		js.append("{\"width\": " + width + ", \"height\": " + heigth);

		if (getTitle().length() > 0) {
			js.append(", \"title\": \"" + jsText(getTitle()) + "\"");
			if (getVisualStyleChart() != -1) {
				VisAttrObj style = w.VisualStyleList.VisualAttribute(getVisualStyleChart());
				Font fontTitolo = AGraph.getFont(style.Font(2));
				js.append(", \"titleTextStyle\": {\"fontName\": \"" + fontTitolo.getFamily() + "\", \"fontSize\": "
						+ fontTitolo.getSize() + ", \"color\": \"" + Glb.GetWebColor(style.Color(2)) + "\"}");
			}
		}
		if (getVisualStyleChart() != -1) {
			VisAttrObj style = w.VisualStyleList.VisualAttribute(getVisualStyleChart());
			js.append(", \"backgroundColor\": \"" + Glb.GetWebColor(style.Color(7)) + "\"");
			js.append(", \"chartArea\": {\"backgroundColor\": \"" + Glb.GetWebColor(style.Color(6)) + "\"}");
		}
		js.append(", \"legend\": {\"position\": \"" + (getLegendVisible() ? getLegendPositionName() : "none") + "\"}");
		if (!getTooltipsVisible())
			js.append(", \"tooltip\": {\"trigger\": \"none\"}");

		// Colors: the palette by slice for a pie, otherwise the series' visual style or its
		// palette entry
		js.append(", \"colors\": [");
		// A pie needs one colour per slice (row); other charts need one per series.
		int ncol = pie ? xValues.size() : series;
		for (int i = 0; i < ncol; i++) {
			String color;
			// Series visual styles are numbered from 1.
			if (!pie && getSerieVisualStyle(i + 1) != -1)
				color = Glb.GetWebColor(w.VisualStyleList.VisualAttribute(getSerieVisualStyle(i + 1)).Color(4));
			else {
				IDArray palette = getSerieColors(1);
				// The palette repeats: with 3 entries, slice 3 (the fourth) takes entry 0 again.
				color = palette.get_Value(new IDVariant(i % palette.Size())).stringValue();
			}
			js.append(((i > 0) ? "," : "") + "\"" + color + "\"");
		}
		js.append("]");

		if (pie) {
			if (type == AGraph.PIE3DCHART)
				js.append(", \"is3D\": true");
			if (type == AGraph.RINGCHART)
				js.append(", \"pieHole\": " + ((getRingHole() > -1) ? getRingHole() / 100 : 0.5));
			js.append(", \"pieSliceText\": \"" + (getPercentVisible() ? "percentage" : "value") + "\"");
			js.append("}");
			// Pies take no axis, stacking or series options.
			return js.toString();
		}

		if (getStackedChart())
			js.append(", \"isStacked\": true");
		if (type == AGraph.LINECHART || type == AGraph.TIMELINECHART || type == AGraph.XYLINECHART)
			js.append(", \"pointSize\": " + (getShowPoints() ? 5 : 0));
		// Horizontal bars swap the axes: the X settings go on the vertical axis
		boolean swap = (type == AGraph.BARCHART || type == AGraph.BAR3DCHART || type == AGraph.TIMEBARCHART) && getOrientation() == 0;
		js.append(", \"" + (swap ? "vAxis" : "hAxis") + "\": " + axis(getLabelXAxis(), getXAxisVisible(), getXGridVisible(),
				AutoRangeX(), minValueX(), maxValueX()));
		String yAxis = axis(getLabelYAxis(), getYAxisVisible(), getYGridVisible(), AutoRangeY(), minValueY(), maxValueY());
		if (getDualYAxisVisible()) {
			// The second axis is always shown and never has grid lines.
			js.append(", \"vAxes\": {\"0\": " + yAxis + ", \"1\": " + axis(getDualLabelYAxis(), true, false,
					AutoRangeDualY(), minValueDualY(), maxValueDualY()) + "}");
		} else
			js.append(", \"" + (swap ? "hAxis" : "vAxis") + "\": " + yAxis);

		// Per series: the dual axis and, in a combo chart, its own type
		boolean combo = getChartClassName(type).equals("ComboChart");
		if (combo)
			js.append(", \"seriesType\": \"" + comboType(type) + "\"");
		js.append(", \"series\": {");
		boolean first = true;
		// Series keys are zero-based; only series with a dual axis or their own type appear, so
		// the object may stay empty.
		for (int i = 0; i < series; i++) {
			String s = "";
			if (SeriesDualYAxis[i])
				s += "\"targetAxisIndex\": 1";
			if (combo && SeriesTypes[i] != -1)
				s += ((s.length() > 0) ? ", " : "") + "\"type\": \"" + comboType(SeriesTypes[i]) + "\"";
			if (s.length() > 0) {
				js.append((first ? "" : ", ") + "\"" + i + "\": {" + s + "}");
				first = false;
			}
		}
		js.append("}}");
		return js.toString();
	}

	/**
	 * An axis object: title, visibility, grid lines and fixed range.
	 */
	private String axis(String title, boolean visible, boolean grid, boolean autoRange, double min, double max) {
		String s = "{\"title\": \"" + jsText(title) + "\"";
		if (!visible)
			s += ", \"textPosition\": \"none\"";
		if (!grid)
			s += ", \"gridlines\": {\"color\": \"transparent\"}";
		if (!autoRange)
			s += ", \"viewWindow\": {\"min\": " + BigDecimal.valueOf(min).toPlainString() + ", \"max\": "
					+ BigDecimal.valueOf(max).toPlainString() + "}";
		return s + "}";
	}

	/**
	 * The google.visualization class for a chart type. Category charts whose series have their
	 * own types become a ComboChart; types without a Google counterpart (spider, radar, polar)
	 * are drawn as lines.
	 */
	public String getChartClassName(int type) {
		if (type == AGraph.BARCHART || type == AGraph.BAR3DCHART || type == AGraph.LINECHART || type == AGraph.AREACHART || type == AGraph.TIMEBARCHART) {
			// This runs before the switch, so one series with its own type turns a bar, line or
			// area chart into a ComboChart.
			for (int i = 0; i < series; i++)
				if (SeriesTypes[i] != -1)
					return "ComboChart";
		}
		switch (type) {
		case AGraph.BARCHART:
		case AGraph.BAR3DCHART:
		case AGraph.TIMEBARCHART:
			return (getOrientation() == 0) ? "BarChart" : "ColumnChart";
		case AGraph.AREACHART:
			return "AreaChart";
		case AGraph.PIECHART:
		case AGraph.PIE3DCHART:
		case AGraph.RINGCHART:
			return "PieChart";
		case AGraph.SCATTERCHART:
			return "ScatterChart";
		case AGraph.BUBBLECHART:
			return "BubbleChart";
		}
		return "LineChart";
	}

	/**
	 * The series type of a ComboChart for a chart type.
	 */
	private String comboType(int type) {
		if (type == AGraph.BARCHART || type == AGraph.BAR3DCHART || type == AGraph.TIMEBARCHART)
			return "bars";
		if (type == AGraph.AREACHART)
			return "area";
		return "line";
	}

	private String jsText(String s) {
		// A null text is written as an empty string.
		return ReplaceSpecialChars(s == null ? "" : s).stringValue();
	}

	/**
	 * A number as a JavaScript literal; empty or non numeric values give null.
	 */
	private String jsNumber(IDVariant v) {
		// The null checks come first, so IDL.IsNumber never sees a missing value.
		if (v == null || v.Type == IDVariant.NULL || !IDL.IsNumber(v))
			return "null";
		// Trailing zeros go: 2.50 gives "2.5" and 100.0 gives "100".
		return BigDecimal.valueOf(v.dblValue()).stripTrailingZeros().toPlainString();
	}
}
