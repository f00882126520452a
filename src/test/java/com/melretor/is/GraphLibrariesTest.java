/*
 * Draws one two-series line chart over three months with each IAGraphLibrary class and checks what
 * each produces: a PNG with an HTML image map for JFreeChart, an XML data file for FusionChart,
 * and script text for jqPlot, Chart.js and Google Charts. data and numbers build single-table
 * IMDBObj sources. draw sets every option in one order before drawGraph, and scatter covers xy
 * charts where a series lacks a point or an x is empty.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One graph with two series, drawn by each of the five libraries that AGraph can load. */
class GraphLibrariesTest {
	/**
	 * Row r of table 0 holds MONTHS[r], VALUES[0][r] and VALUES[1][r], so Jan becomes the Google
	 * row ["Jan",10,7].
	 */
	static final String[] MONTHS = { "Jan", "Feb", "Mar" };
	static final int[][] VALUES = { { 10, 20, 30 }, { 7, 15, 12 } };

	/** In-memory table 0: month, sales, costs. */
	static IMDBObj data() {
		IMDBObj imdb = new IMDBObj();
		imdb.set_DBSize(1);
		imdb.set_TblNumField(0, 3);
		imdb.SetFldParams(0, 0, 5, 20, 0);
		imdb.SetFldParams(0, 1, 1, 10, 0);
		imdb.SetFldParams(0, 2, 1, 10, 0);
		for (int r = 0; r < MONTHS.length; r++) {
			imdb.TblAddNew(0, 0);
			imdb.set_Value(0, 0, 0, new IDVariant(MONTHS[r]));
			imdb.set_Value(0, 1, 0, new IDVariant(VALUES[0][r]));
			imdb.set_Value(0, 2, 0, new IDVariant(VALUES[1][r]));
		}
		return imdb;
	}

	/** In-memory table 0 of numbers only, for xy charts; null leaves a cell empty. */
	static IMDBObj numbers(Integer[][] rows) {
		IMDBObj imdb = new IMDBObj();
		imdb.set_DBSize(1);
		// The field count is taken from rows[0], so rows of another length do not match the
		// declared fields.
		imdb.set_TblNumField(0, rows[0].length);
		for (int f = 0; f < rows[0].length; f++)
			imdb.SetFldParams(0, f, 1, 10, 0);
		for (Integer[] row : rows) {
			imdb.TblAddNew(0, 0);
			for (int f = 0; f < row.length; f++)
				imdb.set_Value(0, f, 0, row[f] == null ? new IDVariant() : new IDVariant(row[f].intValue()));
		}
		return imdb;
	}

	/** The script of a scatter chart of the given series over {@link #numbers}. */
	static String scatter(IAGraphLibrary lib, int series, Integer[][] rows) {
		// No output file is set here; for the script libraries getGraphFile then returns the
		// script text itself.
		lib.setMainFrm(new WebEntryPoint(null));
		lib.setChartType(AGraph.SCATTERCHART);
		lib.setNumSeries(series);
		lib.drawGraph(numbers(rows), 0, 400, 300, 1);
		return lib.getGraphFile();
	}

	static IAGraphLibrary draw(IAGraphLibrary lib, File dir) {
		lib.setMainFrm(new WebEntryPoint(null));
		lib.setChartType(3); // lines
		lib.setNumSeries(2);
		lib.setSerieLabel(1, "Sales");
		lib.setSerieLabel(2, "Costs");
		lib.setTitle("Year");
		lib.setHyperlink(true);
		lib.setUrlString("?WCI=IWGraphClick&WCE=", 1, 1);
		lib.setOutputFormat(1); // png
		// The name has no extension; the JFreeChart test expects the written image to end in .png,
		// after the output format set above.
		lib.setGraphFile(new File(dir, "GRA1").getPath());
		lib.drawGraph(data(), 0, 400, 300, 1);
		return lib;
	}

	@Test
	void jfreeChartWritesImageAndMap(@TempDir File dir) {
		IAGraphLibrary lib = draw(new GraphLibraryJFreeChart(), dir);
		File img = new File(lib.getGraphFile());
		assertTrue(img.getName().endsWith(".png"));
		assertTrue(img.length() > 0);
		String map = lib.getImageMap("G_1");
		// one clickable area per point: series 2, third month
		assertTrue(map.startsWith("<map id=\"G_1\"") && map.contains("'S02I3'"), map);
	}

	@Test
	void fusionChartWritesData(@TempDir File dir) throws Exception {
		IAGraphLibrary lib = draw(new GraphLibraryFusionChart(), dir);
		String xml = Files.readString(new File(lib.getGraphFile()).toPath());
		assertTrue(xml.contains("seriesName=\"Sales\"") && xml.contains("seriesName=\"Costs\""), xml);
	}

	@Test
	void jqPlotScript(@TempDir File dir) {
		String js = draw(new GraphLibraryJQPlot(), dir).getGraphFile();
		// The script starts with one array per series, Sales then Costs, each in month order.
		assertTrue(js.startsWith("[[10,20,30],[7,15,12]]"), js);
	}

	@Test
	void jqPlotXySeriesWithoutTheFirstX() {
		// series 1 at x 1 and 2, series 2 at x 0 and 2: series 1 has no point at x 0
		String js = scatter(new GraphLibraryJQPlot(), 2, new Integer[][] { { 1, 10, 0, 5 }, { 2, 20, 2, 6 } });
		// Columns 0 and 1 give series 1's x and y, columns 2 and 3 series 2's, as the nested
		// arrays show.
		assertTrue(js.startsWith("[[[1,10],[2,20]],[[0,5],[2,6]]]"), js);
	}

	@Test
	void chartJsXyWritesAnEmptyXAsNull() {
		String js = scatter(new GraphLibraryChartJs(), 1, new Integer[][] { { 1, 10 }, { null, 20 } });
		assertTrue(js.contains("{ \"x\": null, \"y\": 20}"), js);
	}

	@Test
	void chartJsScript(@TempDir File dir) {
		GraphLibraryChartJs cj = new GraphLibraryChartJs();
		cj.setRangeY(0, 1500);
		String js = draw(cj, dir).getGraphFile();
		assertTrue(js.contains("\"labels\": [\"Jan\",\"Feb\",\"Mar\"]"), js);
		assertTrue(js.contains("\"label\":\"Sales\"") && js.contains("\"label\":\"Costs\""), js);
		assertTrue(js.contains("\"max\": 1500"), js); // a number of the script, not "1,500"
	}

	@Test
	void googleChartScript(@TempDir File dir) {
		String js = draw(new GraphLibraryGoogleChart(), dir).getGraphFile();
		assertTrue(js.startsWith("function(el) {"), js);
		assertTrue(js.contains("data.addColumn(\"number\", \"Sales\");data.addColumn(\"number\", \"Costs\");"), js);
		// Each Google row puts the month label first, then one value per series from data().
		assertTrue(js.contains("data.addRows([[\"Jan\",10,7],[\"Feb\",20,15],[\"Mar\",30,12]]);"), js);
		assertTrue(js.contains("new google.visualization.LineChart(el)"), js);
		assertTrue(js.contains("\"title\": \"Year\""), js);
	}
}
