/*
 * Drives WebEntryPoint.HandleRequest through fake servlet objects built as dynamic proxies, so no
 * servlet container runs. TestApp and the frames, form and services it uses append a short text to
 * the static calls list whenever a handler runs. Each test sends one request, usually to the entry
 * page with a WCI item and its WCE value, then checks calls and the captured response. setUp
 * clears calls before each test, because the list is static and shared by every instance, then
 * builds a fresh application, opens its form 1 and registers one menu command.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.DTTEngine;
import com.melretor.IDAnnotation;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.doc.IOTConnector;
import com.melretor.doc.SyncService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives WebEntryPoint.HandleRequest with one request per WCI item through an application
 * subclass and checks that the handler of the item answered.
 */
public class WebEntryPointTest {

	// ------------------------------------------------------------------------------------------
	// Application under test
	// ------------------------------------------------------------------------------------------

	static List<String> calls = new ArrayList<String>();

	public static class TestApp extends WebEntryPoint {
		public TestApp() {
			super(null);
			// the application sizes its visual style list
			VisualStyleList.set_Size(0);
		}

		/**
		 * The tests use only index 1 for command sets, commands and forms; setUp stores into
		 * CmdSets[1] and CmdLin[1].
		 */
		@Override
		protected void InitParams(Params p) {
			p.MAX_COMMAND_SETS = 2;
			p.MAX_COMMANDS = 2;
			p.MAX_FORMS = 2;
			p.UseRD3 = false;
		}

		/**
		 * Every form index yields a TestForm carrying that index; setUp opens index 1 through
		 * GetForm(1).
		 */
		@Override
		public WebForm CreateFormByIndex(int FormIdx) {
			TestForm f = new TestForm();
			f.FormIdx = FormIdx;
			return f;
		}

		/**
		 * The menu test sends WCE "M1" and expects "CmdClickCB 1", the index of the command
		 * registered in setUp.
		 */
		@Override
		public void CmdClickCB(int CmdIdx) {
			calls.add("CmdClickCB " + CmdIdx);
		}

		/**
		 * Only the class name "Tally" yields a document; any other name gives null, so a web API
		 * call to /app/Tally is the only document path the tests exercise.
		 */
		@Override
		public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified) {
			return ClassName.equals("Tally") ? new Tally() : null;
		}
	}

	/** A document served by WebApi, with a static method Twice that takes an int. */
	public static class Tally extends IDDocument {
		/**
		 * Static, so GetMD returns the same metadata object for every Tally instance.
		 */
		static final DOMDObj MD = new DOMDObj();
		static {
			MD.ObjTag = "Tally";
			MD.Services = 0x400;
			MD.WebApiMethods = "1|Twice(1)";
		}

		@Override
		public DOMDObj GetMD() {
			return MD;
		}

		/**
		 * The IDAnnotation name "n" matches the query parameter sent by the web API test, so n=5
		 * gives 10. Multiplying by 2L keeps the product in long: for Integer.MAX_VALUE it yields
		 * 4294967294 instead of wrapping negative.
		 */
		public static IDVariant Twice(@IDAnnotation(name = "n") int n, WebEntryPoint w, IMDBObj imdb) {
			return new IDVariant(2L * n);
		}
	}

	/**
	 * Slot 0 of Frames stays empty, so the index of each frame equals its frame number. The graph
	 * and tree tests send WCE values starting with 02 and 03, the numbers of the graph and tree
	 * frames.
	 */
	public static class TestForm extends WebForm {
		@Override
		public void Init(WebEntryPoint w) {
			super.Init(w);
			Frames = new AFrame[4];
			Frames[1] = new AFrame(1);
			Frames[1].Parent = this;
			// FrIndex is set on each content to match its frame slot.
			Frames[1].Content = new BlobFrame(this);
			Frames[1].Content.FrIndex = 1;
			Frames[2] = new AFrame(2);
			Frames[2].Parent = this;
			Frames[2].Content = new AGraph(this);
			Frames[2].Content.FrIndex = 2;
			Frames[3] = new AFrame(3);
			Frames[3].Parent = this;
			ATree t = new ATree(this);
			t.FrIndex = 3;
			// With IsDO set, the tree tests expect the document variants of the tree events,
			// OnTreeActivateDoc and OnTreeExpandDoc.
			t.IsDO = true;
			// A single node keyed "K1"; the tree tests send WCE "03K1", frame 3 followed by this
			// key.
			ATreeNode n = new ATreeNode();
			n.Key = "K1";
			n.HashKey = "H1";
			n.Name = "Node";
			n.Image = "";
			n.TreeObj = t;
			t.Nodes.add(n);
			Frames[3].Content = t;
		}

		/**
		 * Records series and record as integers; WCE "02S01I5" must give "OnGraphClick 1 5".
		 */
		@Override
		public void OnGraphClick(AGraph SrcObj, IDVariant NumSerie, IDVariant Record) {
			calls.add("OnGraphClick " + NumSerie.intValue() + " " + Record.intValue());
		}

		@Override
		public void OnTreeActivateDoc(ATree SrcObj, IDDocument Doc, IDVariant Cancel) {
			calls.add("OnTreeActivateDoc");
		}

		@Override
		public void OnTreeExpandDoc(ATree SrcObj, IDDocument Doc, IDVariant Cancel) {
			calls.add("OnTreeExpandDoc");
		}
	}

	// a frame that serves blobs and RD3 clicks
	static class BlobFrame extends WebFrame {
		BlobFrame(WebForm f) {
			super(f);
		}

		/**
		 * Writes straight to w.OutStr and returns true. The blob test expects the body to be
		 * exactly "BLOB", so nothing else may reach the response. The checked IOException is
		 * wrapped because this override declares no exceptions.
		 */
		@Override
		public boolean DownloadBlob(int BlobNum, WebEntryPoint w) {
			calls.add("DownloadBlob " + BlobNum);
			try {
				w.OutStr.write("BLOB".getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return true;
		}

		/**
		 * The RD3 test sends par2=100, par3=200, par6=10 and par7=20, and expects "RD3RawClick 1
		 * 10 20 false", so x and y here come from par6 and par7.
		 */
		@Override
		boolean RD3RawClick(int btn, int x, int y, int xb, int yb, boolean dbl, XMLNode node) {
			calls.add("RD3RawClick " + btn + " " + x + " " + y + " " + dbl);
			return false;
		}
	}

	/**
	 * Render writes a page body and RenderTest and RenderHelp only record, so the DTT test can
	 * check the body of a single request.
	 */
	static class TestDTT extends DTTEngine {
		@Override
		public void Render(WebEntryPoint w, String Evn) {
			calls.add("DTT.Render " + Evn);
			w.WriteStr("<html>debug</html>");
		}

		@Override
		public void RenderTest(WebEntryPoint w, String Evn) {
			calls.add("DTT.RenderTest " + Evn);
		}

		@Override
		public void RenderHelp(WebEntryPoint w, String Evn) {
			calls.add("DTT.RenderHelp " + Evn);
		}
	}

	/**
	 * Records the root element name of the client data, which is "ss" in the sync test. Its reply
	 * holds an element named "synced", which that test looks for in the body.
	 */
	static class TestSync extends SyncService {
		TestSync(WebEntryPoint w) {
			super(w);
		}

		@Override
		public XMLDoc SyncToLocal(XMLDoc ClientData, int Format) {
			calls.add("SyncToLocal " + ClientData.GetRootNode().Name());
			XMLDoc d = new XMLDoc();
			d.AddNewElement("synced");
			return d;
		}
	}

	static class TestConnector extends IOTConnector {
		@Override
		public void RequestAccessToken() {
			calls.add("RequestAccessToken");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Servlet fakes
	// ------------------------------------------------------------------------------------------

	static class FakeResponse {
		/**
		 * status starts at 200 and changes only through setStatus, so a request that sets no
		 * status still reads as 200.
		 */
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<String, String>();
		int status = 200;
		String contentType;

		/**
		 * The output stream copies each byte into body, reports itself always ready and ignores
		 * write listeners.
		 */
		HttpServletResponse proxy() {
			final ServletOutputStream sos = new ServletOutputStream() {
				@Override
				public void write(int b) {
					body.write(b);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener l) {
				}
			};
			// Methods with a primitive return type must be listed here: the default null would
			// make the proxy throw NullPointerException when it unboxes the result. That is why
			// isCommitted, hashCode and equals answer explicitly. setHeader and addHeader both
			// overwrite, so only the last value of a header name is kept.
			return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, a) -> {
				switch (m.getName()) {
				case "getOutputStream":
					return sos;
				case "setHeader":
				case "addHeader":
					headers.put((String) a[0], (String) a[1]);
					return null;
				case "addIntHeader":
				case "setIntHeader":
					headers.put((String) a[0], String.valueOf(a[1]));
					return null;
				case "setStatus":
					status = (Integer) a[0];
					return null;
				case "setContentType":
					contentType = (String) a[0];
					return null;
				case "isCommitted":
					return false;
				case "hashCode":
					return System.identityHashCode(p);
				case "equals":
					return p == a[0];
				default:
					return null;
				}
			});
		}

		/**
		 * Decodes the captured bytes as UTF-8, the same charset the blob frame writes in.
		 */
		String text() {
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The session answers only getId, with "S1". The request gives a Chrome User-Agent and context
	 * path "/app". Its parameters come from the map, so a missing name reads as null.
	 */
	static HttpServletRequest request(final String method, final String uri, final Map<String, String> params) {
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(WebEntryPointTest.class.getClassLoader(), new Class[] {HttpSession.class}, (p, m, a) -> {
			if (m.getName().equals("getId"))
				return "S1";
			return null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(WebEntryPointTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter":
				return params.get(a[0]);
			case "getParameterNames":
				return Collections.enumeration(params.keySet());
			case "getHeaderNames":
				return Collections.enumeration(new ArrayList<String>());
			case "getHeader":
				return a[0].equals("User-Agent") ? "Mozilla/5.0 Chrome/120.0" : null;
			case "getMethod":
				return method;
			case "getRequestURI":
				return uri;
			case "getContextPath":
				return "/app";
			case "getRemoteHost":
			case "getRemoteAddr":
				return "127.0.0.1";
			case "getSession":
				return session;
			// Both report -1, meaning no body length and no integer header; the proxy needs them
			// because their return type is int.
			case "getContentLength":
				return -1;
			case "getIntHeader":
				return -1;
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			default:
				return null;
			}
		});
	}

	/**
	 * Takes alternating names and values, so a later pair with the same name replaces the earlier
	 * one. An odd count throws: params("a") reads kv[1], which is out of bounds.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	// ------------------------------------------------------------------------------------------

	TestApp app;

	@BeforeEach
	void setUp() throws Exception {
		calls.clear();
		app = new TestApp();
		// ui() requests /app/Main.htm, which names this entry point; other paths under /app are
		// treated as web API calls.
		app.RD3EntryPoint = "Main.htm";
		app.DTTObj = new TestDTT();
		app.SyncObject = new TestSync(app);
		// a global command set with one command
		ACommand set = new ACommand();
		// Command set index 1 at level 1, holding one command at level 2 that points back to it as
		// Parent.
		set.IsCmdSet = true;
		set.IsMenu = true;
		set.Level = 1;
		set.Index = 1;
		set.iGuid = "S";
		set.InitStatus(true, true, false);
		set.SetNumCommands(1);
		ACommand cmd = new ACommand();
		cmd.Parent = set;
		cmd.Index = 1;
		cmd.Level = 2;
		cmd.iGuid = "C";
		cmd.Caption = "Cmd";
		cmd.InitStatus(true, true, false);
		set.AddCommand(cmd);
		// Storing the set and the command at index 1 is what lets WCE "M1" reach CmdClickCB 1.
		app.CmdObj.CmdSets[1] = set;
		app.CmdObj.CmdLin[1] = cmd;
		// first call, as a server session does
		app.HandleRequest(null, null);
		// Runs after the first null request; nullRequestInitialisesTheApplication then expects
		// AppInited, a non-null Out and form 1 active.
		app.GetForm(1);
	}

	/**
	 * Each request gets a new FakeResponse, so body, headers and status never carry over between
	 * calls.
	 */
	FakeResponse call(String method, String uri, Map<String, String> p) throws Exception {
		FakeResponse r = new FakeResponse();
		app.HandleRequest(request(method, uri, p), r.proxy());
		return r;
	}

	FakeResponse ui(String... kv) throws Exception {
		return call("GET", "/app/Main.htm", params(kv));
	}

	@Test
	void nullRequestInitialisesTheApplication() {
		assertTrue(app.AppInited);
		assertNotNull(app.Out);
		assertEquals(1, app.ActiveFormIdx());
	}

	@Test
	void menuCommandReachesTheCommandHandler() throws Exception {
		FakeResponse r = ui("WCI", Glb.ITEM_MENU, "WCE", "M1");
		assertTrue(calls.contains("CmdClickCB 1"), calls.toString());
		assertTrue(r.text().contains("<html"), r.text());
	}

	@Test
	void statusBarIndicatorAndAppRenderThePage() throws Exception {
		assertTrue(ui("WCI", Glb.ITEM_SBIND, "WCE", "IND1").text().contains("id=SB"));
		FakeResponse r = ui("WCI", Glb.ITEM_APP, "WCE", "");
		assertTrue(r.text().contains("</html>"), r.text());
		assertEquals("text/html; charset=utf-8", r.contentType);
	}

	@Test
	void blobDownloadGoesToTheFrame() throws Exception {
		// WCE "form_1:017" must reach DownloadBlob of frame 1 with blob number 7.
		FakeResponse r = ui("WCI", Glb.ITEM_BLOB, "WCE", "form_1:017");
		assertTrue(calls.contains("DownloadBlob 7"), calls.toString());
		assertEquals("BLOB", r.text());
	}

	@Test
	void uploadWithoutUploadingPanelRendersThePage() throws Exception {
		// Sent as POST with no WCE and no panel waiting for an upload; the page is still rendered.
		FakeResponse r = call("POST", "/app/Main.htm", params("WCI", Glb.ITEM_UPLOAD));
		assertTrue(r.text().contains("<html"), r.text());
	}

	@Test
	void graphClickFiresTheFormEvent() throws Exception {
		ui("WCI", Glb.ITEM_GRAPH_CLICK, "WCE", "02S01I5");
		assertTrue(calls.contains("OnGraphClick 1 5"), calls.toString());
	}

	@Test
	void treeClickAndExpandFireTheFormEvents() throws Exception {
		ui("WCI", Glb.ITEM_TREE_CLICK, "WCE", "03K1");
		assertTrue(calls.contains("OnTreeActivateDoc"), calls.toString());
		ui("WCI", Glb.ITEM_TREE_EXP, "WCE", "03K1");
		assertTrue(calls.contains("OnTreeExpandDoc"), calls.toString());
	}

	@Test
	void dttPagesGoToTheDttEngine() throws Exception {
		FakeResponse r = ui("WCI", Glb.ITEM_DTT, "WCE", "Req");
		assertTrue(calls.contains("DTT.Render Req"), calls.toString());
		assertEquals("<html>debug</html>", r.text());
		ui("WCI", Glb.ITEM_TEST, "WCE", "START");
		ui("WCI", Glb.ITEM_HELP, "WCE", "CP1");
		assertTrue(calls.contains("DTT.RenderTest START"), calls.toString());
		assertTrue(calls.contains("DTT.RenderHelp CP1"), calls.toString());
	}

	@Test
	void rd3EventsAreDispatchedAndTheDifferencesReturned() throws Exception {
		// One request carries three events, a menu command, a click on frame 1 and a voice event.
		// All three must be handled, and the answer must be an XML document rooted at rd3.
		String xml = "<rd3>"
				+ "<ev type=\"cmd\" par1=\"M1\"/>"
				+ "<ev type=\"clk\" obn=\"wfr:1:1\" par1=\"1\" par2=\"100\" par3=\"200\" par6=\"10\" par7=\"20\"/>"
				+ "<ev type=\"voice\" par1=\"lst\" par2=\"1\"/>"
				+ "</rd3>";
		FakeResponse r = ui("WCI", Glb.ITEM_RD3, "WCE", xml);
		assertTrue(calls.contains("CmdClickCB 1"), calls.toString());
		assertTrue(calls.contains("RD3RawClick 1 10 20 false"), calls.toString());
		// The voice event with par1 "lst" is expected to leave VoiceObj listening.
		assertTrue(app.VoiceObj.Listening());
		assertTrue(r.text().contains("<rd3"), r.text());
		assertTrue(r.contentType.startsWith("text/xml"));
	}

	@Test
	void syncRequestGoesToTheSyncService() throws Exception {
		// The SYNCDATA root element is "ss", and the response must carry an ETag header besides
		// the synced data.
		FakeResponse r = call("POST", "/app/Main.htm", params("WCI", Glb.ITEM_SYNC, "SYNCDATA", "<ss username=\"u\" password=\"p\"/>"));
		assertTrue(calls.contains("SyncToLocal ss"), calls.toString());
		assertTrue(r.text().contains("synced"), r.text());
		assertNotNull(r.headers.get("ETag"));
	}

	@Test
	void oauthCallbackGoesToTheConnector() throws Exception {
		String endpoint = "https://service.example/api";
		app.ServiceConnectors.put(endpoint, new TestConnector());
		// state is the Base64 of the endpoint, the same key under which the connector was
		// registered, so the callback must decode it to find the connector.
		String state = Base64.getEncoder().encodeToString(endpoint.getBytes(StandardCharsets.UTF_8));
		ui("WCI", Glb.ITEM_OAUTH, "state", state, "code", "abc");
		assertTrue(calls.contains("RequestAccessToken"), calls.toString());
	}

	@Test
	void errorsAreStillReportedAfterOnExceptionThrew() {
		TestApp w = new TestApp() {
			int handled;

			@Override
			public void OnException(IDVariant Header, IDVariant Number, IDVariant Description, IDVariant Effects,
					IDVariant Actions, IDVariant Source, IDVariant Skip) {
				// Post-increment makes only the first call throw: handled is 0 then and becomes 1,
				// so the second ProcError goes through and leaves "second" as the recorded error.
				if (handled++ == 0)
					throw new IllegalStateException("handler failed");
			}
		};
		assertThrows(IllegalStateException.class, () -> w.ErrObj.ProcError("F", "P", new Exception("first")));
		w.ErrObj.ProcError("F", "P", new Exception("second"));
		assertTrue(w.ErrObj.IsError());
		assertEquals("second", w.ErrObj.ErrorDescription);
	}

	@Test
	void otherUrisAreWebApiCalls() throws Exception {
		// An OPTIONS request to a path other than the entry page gets 204 with
		// Access-Control-Allow-Origin "*", and page rendering is turned off.
		FakeResponse r = call("OPTIONS", "/app/Customers", params());
		assertEquals(204, r.status);
		assertEquals("*", r.headers.get("Access-Control-Allow-Origin"));
		assertTrue(app.DisableRender);
	}

	// the value of the URL reaches the int parameter of the method
	@Test
	void webApiMethodTakesAnIntValue() throws Exception {
		// The HTTP method is the name of the web API method. The path /app/Tally makes
		// CreateDocument receive "Tally", and n=5 must come back as "10".
		FakeResponse r = call("Twice", "/app/Tally", params("n", "5"));
		assertEquals(200, r.status, r.text());
		assertEquals("10", r.text());
	}
}
