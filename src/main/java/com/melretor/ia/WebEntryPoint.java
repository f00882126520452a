/*
 * Hosts a Swing applet shell for the application. init reads URL parameters, sets look-and-feel
 * defaults and starts a background data retriever. BuildUI is reached through UpdateMainWindow
 * once the role check passes; it builds a desktop of internal forms framed by a tab strip,
 * function-key bar, status bar, toolbar and dock panel, then starts a 50 ms timer. Each TimerTick
 * refreshes commands and indicators, applies any pending focus request, moves finished retriever
 * results into their panels and ticks the application timers. IndObj, CmdObj, TimerObj and RolObj
 * are used without null checks, so they must be assigned before UpdateMainWindow, TimerTick or
 * destroy run.
 */
package com.melretor.ia;

import com.melretor.GUID;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.VBFiles;
import com.melretor.idre.CIDREObj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The applet is its own listener: timer and command action events, function keys on the content
 * panel, popup clicks on the desktop and tab strip, and tab selection changes all come back here.
 */
public class WebEntryPoint extends JApplet implements ActionListener, KeyListener, MouseListener, ChangeListener {

	public IndHandler IndObj;
	public CmdHandler CmdObj;
	public TimerHandler TimerObj;
	public ErrorHandler ErrObj;

	public ImdbInit IwImdb;
	public IMDBObj IMDB;

	public Roles RolObj;

	// Contains styles for GUI elements (commands, lookups, ...)
	public VisAttrList VisualStyleList = new VisAttrList();

	public VBFiles VBFile = new VBFiles(); // Contains all file-utility functions

	public HashMap QwlRoles = new HashMap();

	public IDVariant Caption = new IDVariant();

	public int GlbPanelFlags = 0;

	/**
	 * Makes a repeated init call return at once, so the retriever thread is started only once.
	 */
	boolean AlreadyInited = false;

	public Font StdFont = new Font("Tahoma", Font.PLAIN, 11);

	// Display objects
	JScrollPane scrolldsk = null;
	public JDesktopPane desktop = null;
	JMenuBar menuBar = null;

	JPanel extPanel = null;
	JPanel statusBar = null;
	JPanel fkBar = null;
	JPanel toolBar = null;
	public JPanel dockBar = null;
	public JTabbedPane MTIPane = null;
	/**
	 * Kept parallel to the MTIPane tabs, so the form at list index i owns tab i; AdjustMTI
	 * maintains that alignment and stateChanged relies on it.
	 */
	LinkedList MTIList = null;
	JPanel NorthBox = null;
	JPanel SouthBox = null;
	JPanel WestBox = null;
	JPanel EastBox = null;

	public String SBPosition = "North";
	public String TBPosition = "East";
	public boolean ShowFKBar = true;
	public boolean ShowFKNum = true;
	/**
	 * Stays true while AdjustMTI edits tabs, so the change events those edits fire are not taken
	 * as user selections.
	 */
	boolean AdjustingMTI = false;

	Timer TheTimer = null;
	/**
	 * A countdown in timer ticks: each tick lowers it by one and reapplies the cursor, so
	 * SetWaitCursor(4) keeps the wait cursor for about four 50 ms ticks.
	 */
	int WaitCursor = 0;

	public IDPanel AttPanelObj = null;
	public ImageIcon ScrollIcon = null;

	public AsyncDataRetriever adr = new AsyncDataRetriever("ADR");
	public LinkedList TempFiles = new LinkedList();

	/**
	 * A pending focus target. The next TimerTick consumes it, so requests made from inside event
	 * handlers take effect after those handlers finish.
	 */
	public WebForm WindowToFocus = null;

	/**
	 * Static, so it is shared by every instance in the VM; init captures it only while it is still
	 * null.
	 */
	static SecurityManager OldSM = null;

	Hashtable UrlParams = new Hashtable();

	/**
	 * Created on the first XML report print and reused by later ones.
	 */
	CIDREObj book = null;

	public WebEntryPoint() {
		getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
	}

	/**
	 * Before BuildUI has created the timer, start and stop do nothing.
	 */
	public synchronized void start() {
		if (TheTimer != null)
			TheTimer.start();
	}

	public synchronized void stop() {
		if (TheTimer != null)
			TheTimer.stop();
	}

	public void init() {
		if (AlreadyInited)
			return;
		AlreadyInited = true;

		ExtractUrlParams();

		// Remove the security manager, remembering the original one
		try {

			// Only the first non-null manager seen is kept, so a later init cannot overwrite it
			// with the null that this method installs.
			if (OldSM == null)
				OldSM = System.getSecurityManager();
			System.setSecurityManager(null);

		} catch (Exception e) {
			// If replacing the manager is refused, the user sees a warning and init continues
			// without the change.
			JOptionPane.showMessageDialog(this, "Senza concedere i permessi non\nsar\u00e0 possibile accedere al database.",
					"Attenzione", JOptionPane.WARNING_MESSAGE);
		}

		try {
			// A failure here is ignored and the current look-and-feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// Menus reuse the button background, with a light grey fallback when the look-and-feel
		// defines none.
		Color cc = (Color) UIManager.get("Button.background");
		if (cc == null)
			cc = new Color(240, 240, 240);

		UIManager.put("Menu.background", cc);
		UIManager.put("MenuBar.background", cc);
		UIManager.put("Desktop.background", new Color(62, 129, 151));
		UIManager.put("Button.margin", new Insets(1, 1, 1, 1));
		UIManager.put("TitledBorder.font", StdFont);

		// The retriever runs beside the event thread at minimum priority; TimerTick collects its
		// results.
		adr.setPriority(Thread.MIN_PRIORITY);
		adr.start();

		VisualStyleList.Radio = LoadImage("images/radio.gif");
	}

	public void destroy() {

		try {
			adr.interrupt();
		} catch (Exception e) {
		}

		// Application timers are stopped before the TerminateApp hook runs, so no tick reaches a
		// terminating application.
		TimerObj.ActivateTimers(0, false);
		TerminateApp();

		ListIterator i = TempFiles.listIterator();
		while (i.hasNext()) {
			String s = (String) i.next();
			// Each temporary report page is deleted; a failure on one file is ignored and the loop
			// moves on.
			try {
				File f = new File(s);
				f.delete();
			} catch (Exception e) {
			}
		}

		// Restore the original security manager
		if (OldSM != null)
			System.setSecurityManager(OldSM);
	}

	// ############################################################################
	// UrlParams Parser Routine
	// ############################################################################

	void ExtractUrlParams() {

		// Parsing starts at the first "CMD=" and ignores anything before it. Example:
		// "x=1&CMD=OPEN&ID=5&WCa=2" gives CMD→OPEN and ID→5. The x pair comes before CMD and is
		// dropped, and WCa is skipped because it starts with "WC". Pieces without '=' are skipped,
		// each piece splits at its first '=', values are not URL-decoded, and a repeated key keeps
		// its last value. If the parameter is missing, the map is left untouched.
		try {
			String ParamList = getParameter("ParamList");
			if (ParamList != null && ParamList.indexOf("CMD=") != -1) {
				UrlParams.clear();

				String[] Parameters = ParamList.substring(ParamList.indexOf("CMD=")).split("&");
				for (int i = 0; i < Parameters.length; i++) {
					if (Parameters[i].indexOf('=') != -1 && !Parameters[i].startsWith("WC")) {
						String KeyName = Parameters[i].substring(0, Parameters[i].indexOf('='));
						String KeyValue = Parameters[i].substring(Parameters[i].indexOf('=') + 1);

						UrlParams.put(KeyName, KeyValue);
					}
				}

			}
		} catch (Exception e) {
		}

	}

	/**
	 * Defaults to the CMD key.
	 */
	public IDVariant GetUrlParam() {
		return GetUrlParam(new IDVariant("CMD"));
	}

	public IDVariant GetUrlParam(IDVariant UrlKey) {

		// An unknown key gives an empty-string variant, never null.
		String Res = ((String) UrlParams.get(UrlKey.stringValue()));
		if (Res == null)
			Res = "";

		return new IDVariant(Res);
	}

	public IDVariant GetNewGuid() {
		GUID NewGUID = new GUID();
		return new IDVariant(NewGUID.toString());
	}

	private void InitPanelGlbFlags() {

		GlbPanelFlags = 40960;
	}

	/**
	 * Searches desktop frames first and then the dock panel, so it needs BuildUI to have run.
	 * Every component in both places is cast to WebForm. Returns null when no form has this index.
	 */
	public WebForm GetFormByIndex(int FormIdx) {
		JInternalFrame[] l = desktop.getAllFrames();
		for (int i = 0; i < l.length; i++) {
			WebForm f = (WebForm) l[i];
			if (f.FormIdx == FormIdx)
				return f;
		}

		Component[] df = dockBar.getComponents();
		for (int i = 0; i < df.length; i++) {
			WebForm f = (WebForm) df[i];
			if (f.FormIdx == FormIdx)
				return f;
		}

		return null;
	}

	// Set a form as the top most window to get the focus
	public void BringToFront(int FormIdx) {
		// Focus moves on the next tick, not now. An unknown index stores null and so cancels any
		// request already pending.
		WebForm f = GetFormByIndex(FormIdx);
		WindowToFocus = f;
	}

	// Unload specified form
	public void UnloadForm(int FormIdx, boolean flRis) {
		WebForm f = GetFormByIndex(FormIdx);
		if (f != null) {
			IDVariant Cancel = new IDVariant();

			// The form can veto unloading by setting Cancel to a non-zero value; then its timers
			// stay active and it stays open.
			f.UnloadForm(Cancel);
			if (Cancel.intValue() != 0)
				return;
			TimerObj.ActivateTimers(FormIdx, false);

			try {
				// A vetoed close is ignored.
				f.setClosed(true);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Tiles desktop frames: one row for up to 2 frames, two rows for 3 to 6, three rows for more,
	 * with columns = ceil(count/rows). Only rows before the last use wrow; the last row shares the
	 * full width among its frames. Example: 5 frames in a 604-pixel-wide pane give 2 rows and 3
	 * columns. The first row gets three frames 200 wide, and the last row gets 5%3 = 2 frames each
	 * (604-4)/2 = 300 wide.
	 */
	public void Arrange() {

		JInternalFrame[] l = desktop.getAllFrames();
		if (l.length == 0)
			return;
		int nRow = 1;
		if (l.length > 2)
			nRow = 2;
		if (l.length > 6)
			nRow = 3;

		int nCol = (int) Math.ceil((float) l.length / nRow);

		int hrow = (scrolldsk.getHeight() - 4) / nRow;
		int wrow = (scrolldsk.getWidth() - 4) / nCol;
		int lrow = wrow;

		if (l.length % nRow != 0)
			lrow = (scrolldsk.getWidth() - 4) / (l.length % nCol);

		int x = 0;
		int y = 0;

		int r = 0;
		int c = 0;

		for (int i = 0; i < l.length; i++) {

			try {
				// A maximized frame would ignore the new bounds, so it is restored first.
				l[i].setMaximum(false);
			} catch (Exception e) {
			}
			l[i].setBounds(x, y, r < nRow - 1 ? wrow : lrow, hrow);
			x += r < nRow - 1 ? wrow : lrow;

			if (++c == nCol) {
				r++;
				y += hrow;
				x = 0;
				c = 0;
			}
		}
	}

	/**
	 * Closes frames directly, without calling each form's UnloadForm or stopping its timers as
	 * UnloadForm does; vetoes are ignored.
	 */
	public void CloseAll() {
		JInternalFrame[] l = desktop.getAllFrames();
		for (int i = 0; i < l.length; i++) {
			try {
				l[i].setClosed(true);
			} catch (Exception e) {
			}
		}
	}

	public void UpdateWinList() {
		JInternalFrame[] l = desktop.getAllFrames();
		CmdObj.UpdateWinList(l);
	}

	public WebForm GetForm(int FormIdx) {
		return GetForm(FormIdx, 0, true);
	}

	public WebForm GetForm(int FormIdx, int flModal) {
		return GetForm(FormIdx, flModal, true);
	}

	// Return the object representing a window, opening it if requested
	public WebForm GetForm(int FormIdx, int flModal, boolean flOpen) {
		// Show is called only when the form is missing and opening was requested. The second
		// lookup then returns whatever Show created, which is null with the base Show.
		WebForm f = GetFormByIndex(FormIdx);
		if (f == null && flOpen)
			Show(FormIdx, flModal);
		return GetFormByIndex(FormIdx); // return created object
	}

	// Return true if specified form is the active one
	public boolean FormIsActive(int FormIdx) {
		WebForm f = (WebForm) desktop.getSelectedFrame();
		return f != null && f.FormIdx == FormIdx;
	}

	// Return the active form
	public WebForm ActiveForm() {
		// If there aren't windows returns null
		WebForm f = (WebForm) desktop.getSelectedFrame();
		return f;
	}

	/**
	 * Returns 0 when no frame is selected; TimerTick passes this value to the command and
	 * status-bar updates.
	 */
	public int ActiveFormIndex() {
		// If there aren't windows returns 0
		// Get the index of the active window
		WebForm f = (WebForm) desktop.getSelectedFrame();
		if (f != null)
			return f.FormIdx;
		else
			return 0;
	}

	// Implementation depends from Program
	public boolean Show(int FormIdx, int flModal) {
		// The base version opens nothing and reports false.
		return false;
	}

	public void CmdClickCB(int CmdIdx) {
		// Handle click for commands in this module
	}

	public void TimerTickCB(int TimerIdx) {
	}

	// Controlla eventuali operazioni fattibili (abilita, disabilita comandi, ...)
	// se e' stato modificato lo stato del database

	private void UpdateIMDBState() {

		// When the modified flag queried with 1 is set, the main controls and then every desktop
		// form refresh. The same flag is then reset, so the refresh happens once per change. Forms
		// in the dock panel are not refreshed here.
		if (IwImdb.IMDB.IsModified(1)) {
			UpdateControls();
			JInternalFrame[] l = desktop.getAllFrames();
			for (int i = 0; i < l.length; i++) {
				WebForm f = (WebForm) l[i];
				f.UpdateControls();
			}
			IwImdb.IMDB.ResetModified(1);
		}
	}

	public void UpdateMainWindow() {
		// A failed role check shows the login instead of building the UI.
		if (!RolObj.CheckRole())
			ShowLogin();
		else
			BuildUI();
	}

	public void ShowLogin() {
		System.err.println("LOGIN NOT OVERRIDDEN");
	}

	/**
	 * Glb.MTIType "FIXED" turns off the desktop scroll bars, and "NONE" leaves out the tab strip.
	 * All boxes share one constraint set that stretches in both directions, and gridwidth
	 * REMAINDER puts each added component on its own row. A box therefore stacks its components in
	 * the order they are added here.
	 */
	void BuildUI() {
		// INIZIALIZZA UI
		ScrollIcon = LoadImage("images/scroll.gif");
		desktop = new MyDesktopPane();

		scrolldsk = new JScrollPane(desktop);
		if (Glb.MTIType.equalsIgnoreCase("FIXED")) {
			scrolldsk.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrolldsk.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}

		extPanel = new JPanel();
		extPanel.setLayout(new BorderLayout());
		extPanel.add(scrolldsk, BorderLayout.CENTER);
		desktop.addMouseListener(this);

		NorthBox = new JPanel();
		GridBagLayout NorthLayout = new GridBagLayout();
		NorthBox.setLayout(NorthLayout);
		extPanel.add(NorthBox, BorderLayout.NORTH);

		SouthBox = new JPanel();
		GridBagLayout SouthLayout = new GridBagLayout();
		SouthBox.setLayout(SouthLayout);
		extPanel.add(SouthBox, BorderLayout.SOUTH);

		WestBox = new JPanel();
		GridBagLayout WestLayout = new GridBagLayout();
		WestBox.setLayout(WestLayout);
		extPanel.add(WestBox, BorderLayout.WEST);

		EastBox = new JPanel();
		GridBagLayout EastLayout = new GridBagLayout();
		EastBox.setLayout(EastLayout);
		extPanel.add(EastBox, BorderLayout.EAST);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;

		if (!Glb.MTIType.equalsIgnoreCase("NONE")) {
			MTIPane = new JTabbedPane(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
			MTIPane.setBorder(null);
			MTIPane.addChangeListener(this);
			MTIPane.setFont(StdFont);
			MTIList = new LinkedList();

			// The tab strip goes into the south box first, so it sits above any function-key bar,
			// status bar or toolbar placed there.
			SouthBox.add(MTIPane);
			SouthLayout.setConstraints(MTIPane, gbc);

		}

		// INIZIALIZZ FUNCTION KEYS
		if (CmdObj.IsFKPresent()) {
			fkBar = new JPanel();
			CmdObj.RealizeFK(fkBar, this);
			// The function-key bar is built even when hidden, so CmdObj still holds its keys.
			if (ShowFKBar) {
				SouthBox.add(fkBar);
				SouthLayout.setConstraints(fkBar, gbc);
			}
		}

		// INIZIALIZZA MENU
		if (CmdObj.IsMenuPresent()) {
			menuBar = new JMenuBar();
			CmdObj.RealizeMenu(menuBar, this);
			setJMenuBar(menuBar);
		}

		// INIZIALIZZA STATUS BAR
		if (IndObj.IsStatusBarPresent()) {
			statusBar = new JPanel();
			statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.X_AXIS));

			IndObj.RealizeSB(statusBar, this);
			IndObj.UpdateSB(0, this);

			// Any position other than "North" puts the status bar in the south box.
			if (SBPosition.equals("North")) {
				NorthBox.add(statusBar);
				NorthLayout.setConstraints(statusBar, gbc);
			} else {
				SouthBox.add(statusBar);
				SouthLayout.setConstraints(statusBar, gbc);
			}
		}

		// INIZIALIZZA TOOLBAR
		if (CmdObj.IsToolBarPresent()) {
			toolBar = new JPanel();
			// Side toolbars stack vertically with a fixed 30-pixel width, and others run
			// horizontally with a 30-pixel height. A position outside the four names leaves the
			// toolbar built but never added.
			if (TBPosition.equals("East") || TBPosition.equals("West")) {
				toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.Y_AXIS));
				toolBar.setMinimumSize(new Dimension(30, 0));
				toolBar.setPreferredSize(new Dimension(30, 0));
			} else {
				toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
				toolBar.setMinimumSize(new Dimension(0, 30));
				toolBar.setPreferredSize(new Dimension(0, 30));
			}
			CmdObj.RealizeToolBar(toolBar, this);

			if (TBPosition.equals("North")) {
				NorthBox.add(toolBar);
				NorthLayout.setConstraints(toolBar, gbc);
			} else if (TBPosition.equals("South")) {
				SouthBox.add(toolBar);
				SouthLayout.setConstraints(toolBar, gbc);
			} else if (TBPosition.equals("East")) {
				EastBox.add(toolBar);
				EastLayout.setConstraints(toolBar, gbc);
			} else if (TBPosition.equals("West")) {
				WestBox.add(toolBar);
				WestLayout.setConstraints(toolBar, gbc);
			}
		}

		dockBar = new JPanel();
		dockBar.setLayout(new GridLayout(0, 1));
		// The dock panel takes the side opposite a west toolbar and otherwise the west side; its
		// single-column grid stacks docked forms.
		if (TBPosition.equals("West")) {
			EastBox.add(dockBar);
			EastLayout.setConstraints(dockBar, gbc);
		} else {
			WestBox.add(dockBar);
			WestLayout.setConstraints(dockBar, gbc);
		}
		dockBar.setVisible(true);

		// ABILITA COMANDI
		CmdObj.UpdateCommands(0);

		// VISUALIZZA FINESTRA
		setContentPane(extPanel);

		// Function keys are read from the content panel through keyPressed and keyReleased.
		extPanel.addKeyListener(this);

		// Reapplies the look-and-feel and the UIManager overrides set in init to the newly built
		// tree.
		SwingUtilities.updateComponentTreeUI(this);

		// The timer is created once even if BuildUI runs again; coalescing folds a backlog of
		// ticks into one.
		if (TheTimer == null) {
			TheTimer = new Timer(50, this);
			TheTimer.setCoalesce(true);
			TheTimer.start();
		}

	}

	// TODO: dovrei anche cachare le icone o almeno renderle Objects

	public ImageIcon LoadImage(String ImageUrl) {

		// Null or empty paths give null, and so does any loading failure.
		if (ImageUrl == null || ImageUrl.length() == 0)
			return null;
		ImageIcon res = null;
		try {
			// Load the image with the original security manager in place
			if (OldSM != null)
				System.setSecurityManager(OldSM);
			// The image loads from the code base while the original security manager is in place,
			// which is then removed again.
			res = new ImageIcon(getImage(getCodeBase(), ImageUrl));
			if (OldSM != null)
				System.setSecurityManager(null);
		} catch (Exception e) {
			;
		}

		return res;
	}

	public void actionPerformed(ActionEvent e) {
		// Timer events drive TimerTick. Any other action goes to CmdObj.CmdClick, which returns
		// true when it handled the source.
		if (e.getSource() == TheTimer) {
			TimerTick();
			return;
		}

		// Verifica se e' stata premuta una voce di menu che e' associata
		// a un comando
		if (CmdObj.CmdClick(e.getSource()) == true)
			return;
	}

	// ************************************************************************
	// Timer Handling
	// ************************************************************************

	public void TimerTick() {
		// Verifica se c'e' stata una
		// modifica di stato del database
		// e se serve aggiorna eventuali
		// oggetti della finestra
		UpdateIMDBState();

		if (WindowToFocus != null) {
			WebForm w = WindowToFocus;

			// The field is cleared before PutFocusInto, so a new request raised while focusing is
			// kept for the next tick.
			WindowToFocus = null;
			w.PutFocusInto();
		}
		CmdObj.UpdateCommands(ActiveFormIndex());
		IndObj.UpdateSB(ActiveFormIndex(), this);

		// Counts the wait cursor down by one per tick until it reaches 0.
		if (WaitCursor > 0)
			SetWaitCursor(--WaitCursor);

		// The retriever thread fills these queues, so each is drained under its own lock. Items
		// come off the head in arrival order and go back to the panel that requested them.
		synchronized (adr.OutQueue) {

			while (adr.OutQueue.size() > 0) {

				PLookupValue v = (PLookupValue) adr.OutQueue.remove(0);
				v.SrcPanel.UpdateADRLookup();
			}
		}
		synchronized (adr.BlobOutQueue) {

			while (adr.BlobOutQueue.size() > 0) {

				PBlobCache b = (PBlobCache) adr.BlobOutQueue.remove(0);
				b.SrcPanel.UpdateADRBlob(b);
			}

		}

		// Application timers are ticked after all UI updates for this tick.
		TimerObj.Tick(this);

	}

	public void PanelIndicatorChanged(IDPanel SrcObj, String Text) {
		// Only indicator text from the panel that last reported its state is forwarded.
		if (AttPanelObj == SrcObj) {
			IndObj.PanelIndicatorChanged(SrcObj, Text);
		}
	}

	public void PanelStateChanged(IDPanel SrcObj, int VisibleState, int EnabledState) {
		// The last panel to report state becomes the attached panel.
		AttPanelObj = SrcObj;
		CmdObj.PanelStateChanged(SrcObj, VisibleState, EnabledState);
	}

	public void PanelCloseForm(WebForm f) {
		// With no attached panel the method returns before the queue cleanup below, so queued
		// requests for the closing form then stay queued.
		if (AttPanelObj == null)
			return;
		// The closing form owns the attached panel, so its command set is hidden and the panel
		// indicator and system message are blanked; an index of -1 means none is configured.
		if (((IDPanel) AttPanelObj).Parent == f) {
			AttPanelObj = null;
			if (CmdObj.CommandSet > -1)
				CmdObj.set_CmdSetVisible(CmdObj.CommandSet, false);

			if (IndObj.PanelIndicator > -1) {
				IndObj.set_Text(IndObj.PanelIndicator, " ");
				IndObj.set_Image(IndObj.PanelIndicator, "");
			}
			IndObj.SetSysMsg(" ", "");
		}

		// Pending lookup and blob requests from panels of the closing form are removed while
		// holding each queue's lock.
		synchronized (adr.InQueue) {
			ListIterator l = adr.InQueue.listIterator(0);
			while (l.hasNext()) {
				PLookupValue v = (PLookupValue) l.next();

				if (((IDPanel) v.SrcPanel).Parent == f)
					l.remove();
			}

		}
		synchronized (adr.BlobInQueue) {
			ListIterator l = adr.BlobInQueue.listIterator(0);
			while (l.hasNext()) {
				PBlobCache b = (PBlobCache) l.next();

				if (((IDPanel) b.SrcPanel).Parent == f)
					l.remove();
			}

		}

	}

	/**
	 * Values above 0 show the wait cursor and the rest restore the default. The count is stored
	 * for TimerTick's countdown, and the cursor is applied to the applet and desktop frames, not
	 * to docked forms.
	 */
	public void SetWaitCursor(int WaitCount) {

		Cursor c;
		if (WaitCount > 0) {
			c = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			WaitCursor = WaitCount;
		} else {
			c = Cursor.getDefaultCursor();
			WaitCursor = WaitCount;
		}
		setCursor(c);

		if (desktop != null) {

			JInternalFrame[] l = desktop.getAllFrames();
			for (int i = 0; i < l.length; i++) {
				WebForm f = (WebForm) l[i];
				f.setCursor(c);
			}
		}

	}

	public void keyPressed(KeyEvent e) {

		int k = e.getKeyCode();
		// Shift or Ctrl shifts the function-key offset while held. F1 to F12 map to 0 to 11, so F3
		// is key 2, and a handled key is consumed. Any other key while an offset is active resets
		// it to 0.
		if (k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL) {
			CmdObj.ChangeFKOffset(k, true);

		} else if (k >= KeyEvent.VK_F1 && k <= KeyEvent.VK_F12) {

			if (CmdObj.FKClick(k - KeyEvent.VK_F1))
				e.consume();
		} else if (CmdObj.LastFKOffset != 0) {
			CmdObj.LastFKOffset = 0;
			CmdObj.ChangeFKOffset(0, false);
		}
	}

	public void keyReleased(KeyEvent e) {

		int k = e.getKeyCode();
		// Releasing Shift or Ctrl undoes the offset it set.
		if (k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL)
			CmdObj.ChangeFKOffset(k, false);
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// A double click on a status-bar indicator fires IndicatorActivated with the indicator's
		// code. Popups open only over the desktop or tab strip.
		if (e.getClickCount() == 2) {
			String SBCode = IndObj.GetIndicatorCode(e.getComponent());
			if (SBCode != null && SBCode.length() > 0) {
				IndicatorActivated(SBCode);
			}
		}

		if (e.getComponent() != desktop && e.getComponent() != MTIPane)
			return;

		if (e.isPopupTrigger())
			CmdObj.ShowPopupMenu(e.getComponent(), e.getX(), e.getY());
	}

	public void mouseReleased(MouseEvent e) {
		// Checked on release as well as press, because platforms differ in which event is the
		// popup trigger.
		if (e.getComponent() != desktop && e.getComponent() != MTIPane)
			return;
		if (e.isPopupTrigger())
			CmdObj.ShowPopupMenu(e.getComponent(), e.getX(), e.getY());

	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void UpdateControls() {}
	public void TerminateApp() {
	}

	public void PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas) throws IOException {

		// The text after the first dot decides the route. "Sales.XML" gives "XML" and prints
		// through the report book, while "a.b.xml" gives "b.xml" and goes to the HTML viewer page
		// below.
		if (RepFile.indexOf(".") != -1 && (RepFile.substring(RepFile.indexOf(".") + 1)).toUpperCase().equals("XML")) {

			// The book is created once, around a WebForm initialised against this applet.
			if (book == null) {
				WebForm wform = new WebForm();
				wform.Init(this);

				OBook ob = new OBook(wform);
				book = new CIDREObj(ob);

				ob.BookObj = book;
			}
			book.InitGDI(0);

			// The report prints only when loading returns 0; a non-empty where clause is applied
			// with index -1 first.
			if (XMLui.LoadFromXML(this.book, this, RepFile, true) == 0) {

				if (!WhereClause.equals(""))
					book.SetReportWhereClause(-1, WhereClause);
				book.set_PrintDestination(1);
				book.PrintBook(1, 1);
			}
			return;
		}

		URL cb = getCodeBase();
		String serverName = cb.getHost();
		// A code base without an explicit port (-1) uses the protocol default, for example 80 for
		// http. An empty host, as with a file code base, falls back to localhost:8080.
		String serverPort = String.valueOf(cb.getPort() != -1 ? cb.getPort() : cb.getDefaultPort());

		String ParamURL = "";
		if (serverName == null || serverName.length() == 0) {
			serverName = "localhost";
			serverPort = "8080";
		}

		// Rimuovo tabulazioni
		if (serverName != null)
			serverName = serverName.trim();

		// The where clause and formulas are URL-encoded and appended only when non-empty.
		if (WhereClause != null && WhereClause.length() > 0)
			ParamURL += "&WhereClause=" + URLEncoder.encode(WhereClause);

		if (Formulas != null && Formulas.length() > 0)
			ParamURL += "&Formulas=" + URLEncoder.encode(Formulas);

		// The path is recorded in TempFiles so destroy deletes the page.
		File f = File.createTempFile("rpt", ".htm");
		TempFiles.add(f.getPath());
		PrintWriter Out = new PrintWriter(new FileWriter(f));
		Out.println("<HTML>");
		Out.println("<HEAD><TITLE>Report Viewer</TITLE></HEAD>");
		Out.println("<BODY bgcolor=\"C6C6C6\">");
		Out.println(
				"<applet code=\"com.inet.viewer.ReportViewerBean\" codebase=\"http://" + serverName + ":" + serverPort + "/crystal/crystalclear\" id=ReportViewer width=100% height=95%>");
		Out.println("<param name=ReportName value=\"http://" + serverName + ":" + serverPort + "/crystal/CCServlet.htm?report=" + RepFile + ParamURL + "\">\n");
		Out.println("<param name=HasGroupTree value=false>");
		Out.println("<param name=PromptOnRefresh value=false>");
		Out.println("<param name=ShowGroupTree value=false>");
		Out.println("<param name=HasExportButton value=true>");
		Out.println("<param name=HasRefreshButton value=true>");
		Out.println("<param name=HasPrintButton value=true>");
		Out.println("<param name=cabbase value=\"http://" + serverName + ":" + serverPort + "/crystal/crystalclear/JavaClient.cab\">\n");
		Out.println("<param name=Archive value=\"http://" + serverName + ":" + serverPort + "/crystal/crystalclear/JavaClient.jar\">\n");
		Out.println("</applet>");
		Out.println("</BODY>");
		Out.println("</HTML>");
		Out.close();
		// The generated page opens in a new browser window.
		getAppletContext().showDocument(f.toURL(), "_blank");
	}

	public void IndicatorActivated(String EventName) {}

	public IDVariant GetSetting(IDVariant Section, IDVariant Key) {

		// Settings are keyed "Section.Key". The value is read from the applet context stream,
		// taking the bytes available at once. An empty stream or an IOException falls back to the
		// applet parameter of that name, which may be null.
		String ak = Section.stringValue() + "." + Key.stringValue();
		try {
			BufferedInputStream b = new BufferedInputStream(getAppletContext().getStream(ak));
			byte[] ba = new byte[b.available()];
			b.read(ba, 0, ba.length);
			b.close();

			if (ba.length == 0)
				return new IDVariant(getParameter(ak));

			return new IDVariant(new String(ba));

		} catch (IOException e) {
			return new IDVariant(getParameter(ak));
		}
	}

	public void SaveSetting(IDVariant Section, IDVariant Key, IDVariant Value) throws IOException {

		String ak = Section.stringValue() + "." + Key.stringValue();
		// Stores the value's bytes under the same key that GetSetting reads.
		BufferedInputStream b = new BufferedInputStream(new ByteArrayInputStream(Value.stringValue().getBytes()));
		getAppletContext().setStream(ak, b);
		b.close();

	}

	public void AdjustMTI() {
		// Does nothing when there is no tab strip.
		if (MTIPane == null || MTIList == null)
			return;

		AdjustingMTI = true;
		JInternalFrame[] l = desktop.getAllFrames();
		ListIterator li = MTIList.listIterator();
		int c = -1;
		// Tabs are dropped when their form has left the desktop or its caption no longer matches
		// the tab title. Because c tracks the tab index, it steps back after a removal to stay
		// aligned with the list.
		while (li.hasNext()) {

			WebForm lf = (WebForm) li.next();
			c++;
			boolean found = false;
			for (int i = 0; i < l.length; i++) {
				WebForm f = (WebForm) l[i];
				if (f.FormIdx == lf.FormIdx && f.Caption.toString().equals(MTIPane.getTitleAt(c))) {
					found = true;
					break;
				}
			}

			if (!found) {
				MTIPane.remove(c);
				li.remove();
				c--;
			}
		}

		// Desktop frames not yet listed get a tab at the end, so a renamed form is removed above
		// and comes back here with its new title.
		for (int i = 0; i < l.length; i++) {
			WebForm f = (WebForm) l[i];

			if (!MTIList.contains(f)) {
				MTIList.add(f);
				MTIPane.addTab(f.Caption.toString(), f.getFrameIcon(), null);
			}
		}

		WebForm f = (WebForm) desktop.getSelectedFrame();
		int cc = MTIList.indexOf(f);
		// Selects the tab of the selected frame; with none selected, indexOf gives -1 and the tab
		// selection is cleared.
		MTIPane.setSelectedIndex(cc);
		AdjustingMTI = false;

	}

	public void stateChanged(ChangeEvent e) {
		int z = MTIPane.getSelectedIndex();
		// A user tab choice queues that form for focus on the next tick unless it is already the
		// selected frame.
		if (z >= 0 && !AdjustingMTI) {
			WebForm f = (WebForm) MTIList.get(z);
			if (f != desktop.getSelectedFrame()) {
				WindowToFocus = f;
			}
		}

	}

	/**
	 * Refreshes lookups on every IDPanel content of every non-null frame, in desktop forms and
	 * then in docked forms.
	 */
	public void RefreshAllLookups() {

		JInternalFrame[] l = desktop.getAllFrames();
		for (int i = 0; i < l.length; i++) {

			WebForm f = (WebForm) l[i];
			for (int j = 0; j < f.Frames.length; j++) {
				if (f.Frames[j] != null && f.Frames[j].Content instanceof IDPanel)
					((IDPanel) f.Frames[j].Content).RefreshLookup();
			}

		}

		Component[] df = dockBar.getComponents();

		for (int i = 0; i < df.length; i++) {

			WebForm f = (WebForm) df[i];
			for (int j = 0; j < f.Frames.length; j++) {
				if (f.Frames[j] != null && f.Frames[j].Content instanceof IDPanel)
					((IDPanel) f.Frames[j].Content).RefreshLookup();
			}

		}

	}

	public IDRemoteConnection GetDBByName(String Name) {
		// The base version knows no connections and returns null.
		return null;
	}
}
