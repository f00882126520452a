package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLDoc;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sentence in the vocabulary of WEB-INF/voice_<lang>.xml picks a command and runs it on the panel. */
class VoiceTest {
	// Navigator commands in CommandList order (VRN_GOTOP, VRN_GOBOTTOM); the action recognizer
	// gets no patterns, so none of its commands can match.
	static final String VOICE_XML = "<Voice>"
			+ "<LanguageTokens>il, lo, la, in, a, al, all, del, di</LanguageTokens>"
			+ "<Punctuation><Mark type=\"single\"><Desc>virgola</Desc><Symbol>,</Symbol></Mark></Punctuation>"
			+ "<CommandRecognizer>"
			+ "<Command><Name>gotop</Name><Description>Sono all'inizio di |1</Description>"
			+ "<Syn>{vai, torna}; {inizio, cima}; {pannello, *}</Syn></Command>"
			+ "<Command><Name>gobottom</Name><Description>Sono alla fine di |1</Description>"
			+ "<Syn>{vai, torna}; {fine, fondo}; {pannello, *}</Syn></Command>"
			+ "</CommandRecognizer>"
			+ "</Voice>";

	/** A form that takes on the commands of its panels: it records them and cancels the panel's own handling. */
	static class RecordingForm extends WebForm {
		int command = -1;

		public void OnPanelCommand(IDPanel SrcObj, IDVariant Command, IDVariant Cancel, IDVariant UserOperation) {
			command = Command.intValue();
			Cancel.set(true);
		}
	}

	/** An entry point with voice on, whose WEB-INF holds the words of its language and its objects. */
	static WebEntryPoint voiceApp(File root, String voiceXml, String prjVoiceXml) throws Exception {
		WebEntryPoint w = new WebEntryPoint(null);
		w.RealPath = root.getPath();
		w.ParamsObj().EnableVoice = true;
		File webInf = new File(root, "WEB-INF");
		webInf.mkdirs();
		Files.writeString(new File(webInf, "voice_" + w.GetAppLanguage().toLowerCase() + ".xml").toPath(), voiceXml);
		Files.writeString(new File(webInf, "prjVoice.xml").toPath(), prjVoiceXml);
		return w;
	}

	@Test
	void spokenSentenceRunsPanelCommand(@TempDir File root) throws Exception {
		WebEntryPoint w = voiceApp(root, VOICE_XML, "<Objects><Obj><Guid>P-CUSTOMERS</Guid>"
				+ "<Name>Clienti</Name><Type>2621440</Type></Obj></Objects>");

		// A form with one panel in list layout, showing the 3 rows of an in-memory table, with
		// the focus on it
		RecordingForm form = new RecordingForm();
		form.IMDB = new IMDBObj();
		form.IMDB.set_DBSize(1);
		form.IMDB.set_TblNumField(0, 1);
		form.IMDB.set_TblCode(0, "CUSTOMERS");
		for (int i = 0; i < 3; i++) {
			form.IMDB.TblAddNew(0, 0);
			form.IMDB.set_Value(0, 0, 0, new IDVariant("row " + i));
		}
		form.Init(w);
		form.Frames = new AFrame[2];
		form.Frames[1] = new AFrame(1);
		form.Frames[1].Parent = form;
		form.Frames[1].Caption = "Clienti";
		IDPanel panel = new IDPanel(w, form, 1, "CUSTOMERS");
		panel.iGuid = "P-CUSTOMERS";
		panel.SetSize(2, 0);
		panel.SetSize(3, 1);
		panel.Queries[0].IMDBDataSource = 0;
		panel.SetIMDB(form.IMDB, "CUSTOMERS");
		panel.iStatus = 2;
		panel.PanelMode = 0;
		panel.set_Exposed(true);
		form.Frames[1].Content = panel;
		form.ActiveElement = "F1C1R1";
		w.StackForm.add(form);

		w.VoiceObj.Init();

		String answer = w.VoiceObj.Matching("torna in cima");
		assertEquals("Sono all'inizio di Clienti", answer);
		// the panel received the navigation command
		assertEquals(1073741824, form.command);

		form.command = -1;
		assertEquals("Sono alla fine di Clienti", w.VoiceObj.Matching("vai al fondo"));
		assertEquals(1073741824, form.command);
	}

	// "cerca neri": a value of four letters is searched whole and finds its row
	@Test
	void findWithAShortValueFindsTheRow(@TempDir File root) throws Exception {
		// no navigation commands; find is the 19th action command
		WebEntryPoint w = voiceApp(root, "<Voice>"
				+ "<LanguageTokens>il, lo, la</LanguageTokens><CommandRecognizer/><CommandRecognizer>" + "<Command/>".repeat(18)
				+ "<Command><Name>find</Name><Description>Trovate |1 righe</Description><Syn>{cerca, trova}</Syn></Command>"
				+ "</CommandRecognizer></Voice>", "<Objects>"
				+ "<Obj><Guid>F-CUSTOMERS</Guid><Name>Clienti</Name><Type>2162688</Type></Obj>"
				+ "<Obj><Guid>P-CUSTOMERS</Guid><Name>Clienti</Name><Type>2621440</Type><ParentGuid>F-CUSTOMERS</ParentGuid></Obj>"
				+ "<Obj><Guid>P-NAME</Guid><Name>Nome</Name><Type>2686976</Type><ParentGuid>P-CUSTOMERS</ParentGuid>"
				+ "<CustomData>5|50|-1</CustomData></Obj></Objects>");

		// a form with one panel in list layout over the names of an in-memory table
		WebForm form = new WebForm();
		form.RTCGuid = "F-CUSTOMERS";
		form.IMDB = new IMDBObj();
		form.IMDB.set_DBSize(1);
		form.IMDB.set_TblNumField(0, 1);
		form.IMDB.set_TblCode(0, "CUSTOMERS");
		form.IMDB.set_FldCode(0, 0, "NAME");
		for (String name : new String[] {"Rossi", "Neri", "Bianchi"}) {
			form.IMDB.TblAddNew(0, 0);
			form.IMDB.set_Value(0, 0, 0, new IDVariant(name));
		}
		form.Init(w);
		form.Frames = new AFrame[2];
		form.Frames[1] = new AFrame(1);
		form.Frames[1].Parent = form;
		IDPanel panel = new IDPanel(w, form, 1, "CUSTOMERS");
		panel.iGuid = "P-CUSTOMERS";
		w.VisualStyleList.set_Size(1);
		w.VisualStyleList.set_VisualAttribute(1, new VisAttrObj());
		panel.VS = w.VisualStyleList;
		panel.SetSize(2, 1);
		panel.SetSize(3, 1);
		panel.set_VisualStyle(-1, 0, 1);
		panel.set_VisualStyle(2, 0, 1);
		panel.SetFieldPanel(0, 0, "NAME", "NAME", Glb.DT_CHAR, 50, 0, 0);
		panel.SetFieldPage(0, -1, -1); // no page, no group
		panel.set_Header(2, 0, "Nome");
		panel.SetFlags(2, 0, 0x22003, 0x22003); // visible, enabled, descriptive, in the list
		panel.SetFlags(-1, 0, 0x1000000, 0x1000000); // can be searched
		panel.Queries[0].IMDBDataSource = 0;
		panel.SetIMDB(form.IMDB, "CUSTOMERS");
		panel.CalcLayout();
		panel.iStatus = 2;
		panel.PanelMode = 0;
		form.Frames[1].Content = panel;
		w.StackForm.add(form);

		w.VoiceObj.Init();
		assertEquals("Trovate 1 righe", w.VoiceObj.Matching("cerca neri"));
	}

	// a pattern written as text and then CDATA keeps the groups of both parts
	@Test
	void patternInTwoPartsKeepsEveryGroup() {
		XMLDoc d = new XMLDoc();
		assertTrue(d.LoadFromString("<Syn>{vai, torna}; {inizio, cima};<![CDATA[{pannello, *}]]></Syn>", -1));
		VoiceCommandSyn syn = new VoiceCommandSyn();
		syn.Init(d.GetRootNode());
		assertEquals(3, syn.WordsGroup.size());
		assertTrue(syn.WordsGroup.get(2).optional);
	}

	// "domani 10" is the date and hour; the name after it goes to the next parameter
	@Test
	void dateWithHourLeavesTheNextWordsToTheNextParameter() {
		VoiceParameter when = new VoiceParameter();
		when.Type = 8;
		VoiceParameter who = new VoiceParameter();
		ArrayList<VoiceParameter> pars = new ArrayList<>(List.of(when, who));
		assertEquals(2, VoiceParameter.checkFieldsText(new WebEntryPoint(null), VoiceHandler.TokenizeString("domani 10 mario rossi"), pars, new HashMap<>(), false));
		assertEquals("mario", who.text.get(0).Word);
		assertEquals(2, who.text.size());
	}
}
