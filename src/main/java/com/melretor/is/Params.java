package com.melretor.is;

import java.io.Serializable;

/**
 * Every field is public and mutable, and the values below are the defaults until assigned. No
 * serialVersionUID is declared, so adding, removing or retyping a field changes the computed
 * stream version and breaks reading earlier serialized instances.
 */
public class Params implements Serializable {
    public int MAX_FORMS = 0;
    public int MAX_INDICATORS = 0;
    public int MAX_COMMANDS = 0;
    public int MAX_COMMAND_SETS = 0;
    public int MAX_TIMERS = 0;
    public int ICDebug = 0;
    public int DemoMode = 0;
    public boolean UseFastRowSelector = true; // Fast Select, if possible (Only BandedGrid->Panel)
    public boolean PanelIsLockable = true; // Panel data-change lock/unlock possible
    public boolean InfoMessages = true; // Show informative messages (can be overridden by the user)
    public boolean UseSmallIcon = true; // Use small icons (if available)
    public String Theme = "classic"; // Visual theme
    public int AutoDynRows = 0; // Number of rows to consider for automatic control of tall rows in panel columns
    public int ActImgWidth = 0; // If>0 Activator width in image mode
    public boolean NativeBlob = false; // Can use the Native Blob
    public boolean UseClientMask = false; // Use client-specific default masks
    public String DefaultDateMask = ""; // Default global masks
    public String DefaultTimeMask = "";
    public String DefaultCurrencyMask = "";
    public String DefaultFloatMask = "";
    public boolean UseDecimalDot = false; // Global decimal separator
    public boolean PanelConfirmDelete = true; // Ask a confirm when deleting rows in Panels
    public boolean PanelHighlightDelete = true; // Use highlighting instead of confirmation on panel delete rows
    public boolean ShowFieldImageInValue = true; // Show field image in Panel head, Data Pages & Frames (if available)
    public boolean ShowDisabledFieldActivator = true; // Activators for disabled fields
    public boolean ConvertNullToValue = true; // If a null is found in a field, set the previous not-null value
    public boolean PanelsSortAlways = true; // Panels are always sorted
    public String IWCacheControl = "NONE"; // Value for the IW Cache Control Header
    public String AutoSaveType = "NONE"; // Autosave: NONE or AUTO or nn secs
    public boolean UseRD = true;
    /**
     * UseRD3 and UseRD4 imply UseRD only by their comments; each flag is stored on its own, so
     * setting one leaves UseRD unchanged here.
     */
    public boolean UseRD3 = true; // UseRD3 (implies UseRD)
    public boolean TruePopup = true; // Enable Popup Windows for forms
    public boolean UseIDTag = true; // Enable the use of IDTags in form/panel/command
    public boolean ShowRD = true; // Show RD stats
    public boolean UseFK = true;
    public boolean UseDoubleClick = true; // Emit double click events on panels (every panel)
    public int EditUpdErrorMode = 0; // Editor Size / Open in Lock on Update errors (ERROR/OPEN/RECORD)
    public int EditInsErrorMode = 0; // Editor Size / Open in Lock on Insert errors (ERROR/OPEN/RECORD )
    public int FinalUpdErrorMode = 0; // Final FF: IS behaviour if there are error on Update (ERROR/OPEN/RECORD)
    public int FinalInsErrorMode = 0; // Final FF: IS behaviour if there are error on Insert (ERROR/OPEN/RECORD)
    /**
     * -1 has all 32 bits set, which the comments map to All; any other value leaves some bits
     * clear.
     */
    public int PanelCommandMask = -1; // Panel Command Set (-1=All)
    public int PanelExtendedCommandMask = -1; // Panel Extended Command Set (-1=All)
    public boolean EnablePanelMultiSelection = true; // Enable panel multiselection
    public boolean ShowPanelMultiSelection = false; // Show multi-selection commands for panel multi-selection
    public boolean ActivePanelMultiSelection = false; // Active multi-selection as started
    public boolean SelectAllOnlyVisible = false; // Toggle All commands acts on visible rows only
    public boolean PanelQBEEmpty = false; // QBE shows empty field or query default
    public String HelpFeatures = ""; // Additional help features
    public int HtmlConstraints = 0; // Action to perform when html constraints are not respected
    public boolean UseCollapsableFrames = true; // Use collapsable group frames (Like classic)
    public int ChangeRowDelay = 0; // After how much time to automatically activate another row
    public String SmartLookupIcon = "NO";
    public boolean ShowDisabledIcons = false;
    public boolean RightAlignedIcons = false;
    public boolean AllowMasterPanelNav = true; // Allow navigation in master panels by fixing the detail
    public boolean PanelsLikeSearch = true; // Use alternative search method in panels
    public int ToolbarPosition = 2; // Specify the toolbar position
    public int BorderType = 3; // Specify the border type for buttons on forms
    public int TooltipErrorMode = 1;
    /**
     * 100 * 1024 gives 102400.
     */
    public int MaxRequestSize = 100 * 1024; // Max size for uploads
    public boolean UseDynVS = true; // Use dynamic visual styles (font size depending on dynamic rows used)
    public boolean EnableGFX = true; // Enable All display effects
    public boolean EnableSound = true; // Enable All sound support
    public boolean EnableRichTooltip = true; // Enable support for rich (HTML) tooltips
    public boolean MultiSelectionComboBox = true; // Allow combo box with multiple selection
    public boolean UseCollapsableGroups = false; // Use collapsable group boxes
    public boolean TooltipOnEachRow = false; // The tooltip is on each cell instead of the cell with the focus
    public boolean EnableFrameResize = false; // Enable the form resize if not maximized
    public boolean QBETrueLessThan = false; // The query by example can search true strings less than the specified one
    public boolean PanelEnableInsertWhenLocked = false; // Enable insert when panel is not editable
    public boolean PanelFixActiveRowWhenScrolled = true; // The active row changes when the scroll does
    public boolean LKEDOAllProperties = true; // LKE/DO show all the properties
    public boolean UseRD4 = false; // UseRD4 (implies UseRD)
    public int LoadingPolicy = 1; // How much to do at the beginning
    public boolean PullToRefresh = true; // Use pull to refresh in mobiles
    public boolean UseHTML5Upload = true; // Use HTML5 upload (if available)
    public boolean CompletePanelBorders = true; // Show complete or reduced panel borders
    public boolean UseZones = true; // Specify if screen zones are handled in the form environment
    public boolean EnableVoice = false; // Specify if non-classic clients can use text-to-speech
    public boolean UseIDEditor = true; // Specify if non-classic clients can use the IDE into a form
    public boolean EnterChangeFocus = false; // Specify if pressing enter on a field in a panel changes to the next row
    /**
     * The default comes from Glb.PAN_LIKESTARTS, so changing that constant changes this default
     * too.
     */
    public int PanelsLikeMode = Glb.PAN_LIKESTARTS; // The way the Panel QBE Like works
    public boolean PanelRefreshOnSort = false; // Panels are reloaded when the user sorts the data
    public int PanelListQBE = 0; // Panel uses or not list qbe as default
    public String IonicDarkMode = "AUTO"; // How to handle Ionic dark mode
    public boolean ExportUTF8 = false; // Export and import are always in UTF8
    public int MaxLookupRows = 30; // Maximum number of rows for lookups sent to the client
    public boolean PanelLimitOnGetSmartLookup = false; // Use panel limiting on smart lookup evaluation
    public boolean PanelInvalidLkeToNull = false; // If a panel's active row link is not valid, then it's set to null
    public boolean PanelInsertMaxScroll = true; // Scroll to end on insert
    public boolean PanelsRowHeightResize = false; // If the row content can change height based on content or not

}
