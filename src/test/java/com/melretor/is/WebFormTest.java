package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import javax.sql.rowset.RowSetMetaDataImpl;
import org.junit.jupiter.api.Test;

/**
 * An application form with one panel frame is rendered to HTML and to RD3 XML through the
 * runtime's own classes.
 */
class WebFormTest {

	/** Application entry point: the HTML written by the runtime is kept in html. */
	static class TestEntryPoint extends WebEntryPoint {
		final StringBuilder html = new StringBuilder();

		TestEntryPoint() {
			super(null);
			// visual styles: 1 for panels, 2 for fields, derived from 1
			VisualStyleList.set_Size(2);
			VisAttrObj pan = new VisAttrObj();
			pan.iGuid = "VS-PANEL";
			pan.set_Font(1, "Tahoma,0,8");
			pan.set_Mask("");
			pan.set_ControlType(1);
			pan.set_Flags(0);
			for (int i = 1; i <= 6; i++)
				pan.set_BorderType(i, Glb.VISBRD_NONE);
			for (int i = 1; i <= 3; i++)
				pan.set_Alignment(i, Glb.VISALN_AUTO);
			for (int i = 1; i <= 23; i++)
				pan.set_Color(i, 0xFFFFFF);
			VisualStyleList.set_VisualAttribute(1, pan);
			VisAttrObj fld = new VisAttrObj();
			fld.iGuid = "VS-FIELD";
			fld.set_Derived(pan);
			fld.set_Color(1, 0x000080);
			VisualStyleList.set_VisualAttribute(2, fld);
		}

		@Override
		public void WriteStr(String s) {
			html.append(s);
		}
	}

	/** Application form: one frame holding a panel with one field, as a generated form builds it. */
	static class CustomerForm extends WebForm {
		IDPanel Panel;

		@Override
		public void Init(WebEntryPoint w) {
			super.Init(w);
			FormIdx = 1;
			set_Caption(new IDVariant("Customers"));
			iVisualFlags = 0x401; // caption and messages
			Frames = new AFrame[2];
			Frames[1] = new AFrame(1);
			Frames[1].Parent = this;
			Frames[1].Caption = "Customer list";
			Frames[1].Width = 400;
			Frames[1].Height = 300;
			Panel = new IDPanel(w, this, 1, "CUST");
			Panel.VS = w.VisualStyleList;
			Frames[1].Content = Panel;
			Panel.SetSize(0, 0);
			Panel.SetSize(1, 0);
			Panel.SetSize(2, 1);
			Panel.SetSize(3, 1);
			Panel.set_VisualStyle(-1, 0, 1);
			Panel.SetFieldPanel(0, 0, "NAME", "NAME", 9, 50, 0, 0);
			Panel.set_VisualStyle(2, 0, 2);
			Panel.SetFlags(2, 0, 3, 3); // enabled and visible
			Panel.SetFieldPage(0, -1, -1); // no page, no group
			Panel.SetRect(-2, 0, 0, 0, 0, 392, 262, 0, 0);
			Panel.SetRect(-1, 0, 0, 8, 8, 380, 240, 0, 0);
			Panel.SetRect(2, 0, 0, 8, 8, 200, 20, 0, 0);
		}
	}

	static CustomerForm open(TestEntryPoint w) {
		CustomerForm f = new CustomerForm();
		f.Init(w);
		return f;
	}

	@Test
	void rendersFormWithPanelToHtml() {
		TestEntryPoint w = new TestEntryPoint();
		CustomerForm f = open(w);
		assertSame(w, f.MainFrm);
		assertSame(f.Panel, f.SearchPanel("CUST"));

		f.SetMessage(f.Panel, 2, "Check the data", "", "VAL", 0, false);
		f.Render(w);
		String html = w.html.toString();
		assertTrue(html.startsWith("<div class=FormDiv id=F1>"), html);
		assertTrue(html.contains("Customers"), html);
		assertTrue(html.contains("Check the data"), html);
		assertTrue(html.contains("id=PC1"), html); // the panel content
		assertTrue(html.endsWith("</div>"), html);
		assertFalse(f.RD());
	}

	@Test
	void rendersFormWithPanelToRD3() {
		TestEntryPoint w = new TestEntryPoint();
		CustomerForm f = open(w);

		// Full tree: the form node with its properties, the panel frame and its message.
		XMLDoc doc = new XMLDoc();
		XMLNode root = doc.AddNewElement("rd3");
		f.SetMessage(f.Panel, 3, "Name is required", "", "VAL", 0, false);
		f.RD3RenderDifferences(root, true);
		String xml = doc.SaveToString();
		assertTrue(xml.contains("<frm"), xml);
		assertTrue(xml.contains("id=\"frm:1\""), xml);
		assertTrue(xml.contains("cap=\"Customers\""), xml);
		assertTrue(xml.contains("Name is required"), xml);
		assertTrue(xml.contains(f.Panel.GetRD3Ident()), xml);

		// Nothing changed: no difference.
		XMLDoc doc2 = new XMLDoc();
		XMLNode root2 = doc2.AddNewElement("rd3");
		f.RD3RenderDifferences(root2, false);
		assertFalse(doc2.SaveToString().contains("frm:1"));

		// A caption change and a cleared message are sent as differences.
		XMLDoc doc3 = new XMLDoc();
		XMLNode root3 = doc3.AddNewElement("rd3");
		f.set_Caption(new IDVariant("Clients"));
		f.ClearMessages(f.Panel, null, -1);
		assertTrue(f.RD3RenderDifferences(root3, false));
		String diff = doc3.SaveToString();
		assertTrue(diff.contains("cap=\"Clients\""), diff);
		assertTrue(diff.contains("dcl=\"1\""), diff);
		assertEquals(0, f.Messages.size());
	}

	// the field takes the row picked from a lookup list of 1200 rows, also past the 1000th
	@Test
	void longLookupListGivesThePickedRow() throws Exception {
		TestEntryPoint w = new TestEntryPoint();
		IDPanel p = open(w).Panel;
		p.SetSize(3, 2); // the panel's query and the lookup query of field NAME
		p.SetFieldPanel(0, 1, "NAME", "NAME", 9, 50, 0, 0);
		p.SetQueryLKE(1, 0, "NAME");
		p.SetFlags(-1, 0, 0x800000, 0x800000); // new rows can be edited
		p.set_Locked(false);
		PField name = p.Fields[0];
		name.set_BuffSize(1);
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(1);
		md.setColumnName(1, "NAME");
		md.setColumnType(1, Types.VARCHAR);
		IDCachedRowSet list = new IDCachedRowSet();
		list.setMetaData(md);
		for (int i = 1; i <= 1200; i++)
			list.AddRow(new LinkedList<Object>(List.of(new IDVariant("Customer " + i))));
		name.Values[0].SetLkeRS(list);
		name.ProcessRowChange(w, "LKE1001", 0);
		assertEquals("Customer 1001", name.Values[0].Text);
	}

	@Test
	void visualStyleFallsBackToDerivedAndAdaptsRect() {
		TestEntryPoint w = new TestEntryPoint();
		VisAttrObj fld = w.VisualStyleList.VisualAttribute(2);
		assertEquals(2, fld.Index);
		assertEquals(0x000080, fld.Color(1)); // own value
		assertEquals(0xFFFFFF, fld.Color(2)); // from the derived style
		assertEquals("Tahoma,0,8", w.VisualStyleList.Font(2, 1));

		// A framed border takes 1px on each side in standards-mode browsers.
		fld.set_BorderType(1, Glb.VISBRD_FRAME);
		com.melretor.Rect r = new com.melretor.Rect();
		r.Left = 10; r.Top = 10; r.Width = 100; r.Height = -999;
		fld.AdaptWebRect(1, r, 0, 1, null, true, true);
		assertEquals(10, r.Left);
		assertEquals(98, r.Width);
		assertEquals(-999, r.Height);
		r.Width = 100;
		fld.AdaptWebRect(1, r, 0, 0, null, true, true); // browser class 0: unchanged
		assertEquals(100, r.Width);
	}
}
