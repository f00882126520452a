/*
 * Scores a tokenized spoken phrase against 28 action commands (panel toolbar actions, field insert
 * and write, row and selection actions, procedures, queries, forms and books) and then performs
 * the winner. EvaluateCommand hands each CommandList entry to its Evaluate scorer. The scorer
 * usually averages the command-phrase match with how well the leftover words fit the panels,
 * fields, forms, procedures or book pages it finds, and stores the chosen target in that command's
 * Param. The top scorer is kept in bestCmd. ExecuteCommand must follow an evaluation that chose
 * one: it dispatches on bestCmd.Index to an Execute method that reads that Param, and returns a
 * message built from Description.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.IDDocument;
import com.melretor.idre.APage;
import com.melretor.idre.ARptBox;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * Represents the class that manages the voice actions commands of RD3.
 */
public class VoiceRecognizerAction extends VoiceCommandRecognizer implements Serializable {

    /**
     * Positions of the commands inside CommandList. The constructor creates one VoiceCommand per
     * value, 0 to 27, and both EvaluateCommand and ExecuteCommand pick a scorer or action by
     * comparing command.Index with these constants. EvaluateCommand also walks the list by
     * position, in groups (0-11 panel, 12-13 field, 14-15 row, then one position each).
     * Renumbering a constant therefore means changing that grouping and the dispatch in
     * ExecuteCommand together.
     */
    private static int VRA_LOCK = 0;
    private static int VRA_UNLOCK = 1;
    private static int VRA_DUPLICATE = 2;
    private static int VRA_DELETE = 3;
    private static int VRA_SAVE = 4;
    private static int VRA_CANCEL = 5;
    private static int VRA_REFRESH = 6;
    private static int VRA_EXPORT = 7;
    private static int VRA_PRINT = 8;
    private static int VRA_CANCELSELECTION = 9;
    private static int VRA_SELECTALL = 10;
    private static int VRA_REVERTSELECTION = 11;
    private static int VRA_INSERT = 12;
    private static int VRA_WRITE = 13;
    private static int VRA_DUPLICATEROW = 14;
    private static int VRA_DELETEROW = 15;
    private static int VRA_SELECT = 16;
    private static int VRA_RUN = 17;
    private static int VRA_FIND = 18;
    private static int VRA_CLOSE = 19;
    private static int VRA_CLOSEALL = 20;
    private static int VRA_OPEN = 21;
    private static int VRA_STOP = 22;
    private static int VRA_FINDBOOK = 23;
    private static int VRA_READ = 24;
    private static int VRA_COUNT = 25;
    private static int VRA_READBOOK = 26;
    private static int VRA_DELETEFIELD = 27;

    /**
     * Command chosen by the last EvaluateCommand call that produced a positive score. Its Param
     * holds the target prepared by the scorer: an IDPanel, a list, a LinkedList of forms or null,
     * depending on Index. ExecuteCommand reads it without a null check, so an evaluation must have
     * set it before execution.
     */
    VoiceCommand bestCmd = null;

    /**
     * Constructor. Initialize the command list.
     */
    public VoiceRecognizerAction() {
        // Builds exactly 28 commands whose Index equals their list position, matching VRA_LOCK (0)
        // through VRA_DELETEFIELD (27). The literal 28 has to grow with the constants, otherwise
        // CommandList.get in EvaluateCommand runs past the end for a new last index. Only Index is
        // set here.
        for (int i = 0; i < 28; i++) {
            VoiceCommand cmd = new VoiceCommand();
            cmd.Index = i;
            this.CommandList.add(cmd);
        }
    }

    /**
     * Provide a score for this voice command, and prepare the data for execution.
     *
     * @param w WebEntryPoint
     * @param list tokenized command
     * @return float score
     */
    @Override
    public float EvaluateCommand(WebEntryPoint w, ArrayList<VoiceWord> list) {
        super.EvaluateCommand(w, list);

        // maxScore starts at 0 and every comparison below is a strict greater-than. A command is
        // therefore only chosen when it scores above 0, and on equal scores the command evaluated
        // first (lower index) keeps the place. Example: if lock and refresh both score 0.7, lock
        // stays bestCmd.
        float score = 0.0f;
        float maxScore = 0.0f;
        int i;
        //search the command to apply on a panel
        for (i = 0; i < 12; i++) {
            // Positions 0 to 11 (VRA_LOCK to VRA_REVERTSELECTION) all go through the panel scorer,
            // which reads command.Index to pick the availability test for each panel; the loop
            // leaves i at 12.
            score = EvaluatePanelCommands(w, list, this.CommandList.get(i));
            //find the best command to execute
            if (score > maxScore) {
                maxScore = score;
                this.bestCmd = this.CommandList.get(i);
            }
        }
        // i is 12 here, so this loop covers 12 and 13, VRA_INSERT and VRA_WRITE, both scored by
        // EvaluateInsertCommand. j is recomputed from i so that each group starts exactly where
        // the previous one stopped.
        int j = i + 2;
        //search the command to apply on a field
        for (; i < j; i++) {
            score = EvaluateInsertCommand(w, list, this.CommandList.get(i));
            //find the best command to execute
            if (score > maxScore) {
                maxScore = score;
                this.bestCmd = this.CommandList.get(i);
            }
        }
        // i is 14 here: the loop covers VRA_DUPLICATEROW (14) and VRA_DELETEROW (15), both of
        // which need a spoken row number in the leftover words.
        j = i + 2;
        //search the command to apply on a row 
        for (; i < j; i++) {
            score = EvaluateRowCommands(w, list, this.CommandList.get(i));
            //find the best command to execute
            if (score > maxScore) {
                maxScore = score;
                this.bestCmd = this.CommandList.get(i);
            }
        }
        // From here each scorer takes one position and i is incremented after each call: 16 is
        // select, 17 run and 18 find.
        score = EvaluateSelectCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateRunCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateFindCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        // After the increment i is 19, so the close scorer handles VRA_CLOSE (19) and VRA_CLOSEALL
        // (20); the loop leaves i at 21 for VRA_OPEN.
        j = i + 2;
        for (; i < j; i++) {
            score = EvaluateCloseCommands(w, list, this.CommandList.get(i));
            if (score > maxScore) {
                maxScore = score;
                this.bestCmd = this.CommandList.get(i);
            }
        }
        score = EvaluateOpenCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        // The remaining single positions follow in constant order, each after an i++: 22 stop, 23
        // find in book, 24 read, 25 count, 26 read book and 27 delete field.
        score = EvaluateStopCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateGoToSectionBookCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateReadCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateCountCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateReadBookCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        i++;
        score = EvaluateDeleteFieldCommand(w, list, this.CommandList.get(i));
        if (score > maxScore) {
            maxScore = score;
            this.bestCmd = this.CommandList.get(i);
        }
        // bestCmd is assigned only inside the comparisons above, so the name logged here is the
        // winner of this call whenever maxScore is above 0.
        if (this.bestCmd != null) {
            w.DTTObj.AddMsg(4, "", 1080, "VoiceRecognizerAction.EvaluateCommand", "VoiceRecognizerAction: the best command is \"" + this.bestCmd.Name + "\"");
            w.DTTObj.AddParameter("", "", "score", maxScore);
        }
        // Returns the highest score found, 0 when none of the commands fit; a 0 result leaves
        // bestCmd unchanged.
        return maxScore;
    }

    /**
     * Provide a score for the commands that work on a panel.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluatePanelCommands(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1081, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        // Match returns the score of the command phrase and fills unknownWords with the words it
        // did not consume; those leftovers are what identifies the target panel further down.
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        // Only a matched command phrase (score above 0) goes on; otherwise the method logs and
        // returns 0 at the end.
        if (score > 0) {
            //find all the panels on screen
            ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
            w.DTTObj.AddMsg(4, "", 1082, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
            for (int j = 0; j < panels.size(); j++) {
                w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(j)).GetDTTCaption());
            }
            //remove all the panels on which the command can't be applied
            int i = 0;
            // Filters the panel list in place. After a removal the next panel slides into position
            // i, so i only advances when the current panel is kept; advancing after a removal
            // would skip a panel.
            while (i < panels.size()) {
                IDPanel pan = (IDPanel) panels.get(i);
                boolean isdomod = false;
                // isdomod is true only when query 0 is a document-object query with pending
                // changes. The flag is read from its collection when one exists and from the
                // panel's document otherwise; panels without such a query leave it false.
                if (pan.Queries[0] != null && pan.Queries[0].IsDO) {
                    if (pan.Queries[0].IDColl != null) {
                        isdomod = pan.Queries[0].IDColl.IsModified();
                    } else {
                        IDDocument Doc = pan.GetDocument();
                        if (Doc != null) {
                            isdomod = Doc.IsModified();
                        }
                    }
                }
                // CanNavigate requires status 2 and, for a master document-object panel with
                // modifications, AllowMasterPanelNav. Example: status 2, IsMasterDO true, isdomod
                // true and AllowMasterPanelNav false give false, which later removes the panel for
                // export and print.
                boolean CanNavigate = (pan.Status() == 2 && (pan.AllowMasterPanelNav || !pan.Queries[0].IsMasterDO || !isdomod));

                // Lock keeps only lockable panels that are not locked. Unlock keeps only locked,
                // lockable panels that CanBeUnlocked. Duplicate and delete need their command
                // enabled, an unlocked panel in status 2, and flag bit 0x800000 or 0x400000
                // respectively. Save needs status 3, and cancel accepts any status except 2.
                boolean toRemove = false;
                // The tests form one else-if chain, so only the first matching branch decides. The
                // first branch removes any panel with a hidden toolbar for every command except
                // cancel selection, select all and revert selection. Refresh needs status 2 or 3
                // and, for a document-object query, a DocTempl. Export needs CanNavigate and
                // PanelMode 0. Print needs a MyBook and CanNavigate. The three selection commands
                // need status 2, at least one row and EnableMultipleSel.
                if (command.Index != VRA_CANCELSELECTION
                        && command.Index != VRA_SELECTALL
                        && command.Index != VRA_REVERTSELECTION
                        && !pan.ShowToolbar) {
                    //toolbar is not visible
                    toRemove = true;
                } else if (command.Index == VRA_LOCK
                        && (pan.Locked()
                        || pan.Lockable == false)) {
                    //locked command
                    toRemove = true;
                } else if (command.Index == VRA_UNLOCK
                        && (pan.Locked() == false
                        || pan.Lockable == false
                        || pan.CanBeUnlocked() == false)) {
                    //unlock command
                    toRemove = true;
                } else if (command.Index == VRA_DUPLICATE
                        && (pan.IsCommandEnabled(256) == false
                        || pan.Locked()
                        || pan.Status() != 2
                        || (pan.Flags & 0x800000) == 0)) {
                    //duplicate command
                    toRemove = true;
                } else if (command.Index == VRA_DELETE
                        && (pan.IsCommandEnabled(16) == false
                        || pan.Locked()
                        || pan.Status() != 2
                        || (pan.Flags & 0x400000) == 0)) {
                    //delete command
                    toRemove = true;
                } else if (command.Index == VRA_SAVE
                        && (pan.IsCommandEnabled(2097152) == false
                        || pan.Status() != 3)) {
                    //save qbe command
                    toRemove = true;
                } else if (command.Index == VRA_CANCEL
                        && (pan.IsCommandEnabled(32) == false
                        || pan.Status() == 2)) {
                    //cancel qbe command
                    toRemove = true;
                } else if (command.Index == VRA_REFRESH
                        && (pan.IsCommandEnabled(64) == false
                        || (pan.Status() != 3 && pan.Status() != 2)
                        || (pan.Queries[0].IsDO && pan.Queries[0].DocTempl == null))) {
                    //refresh command
                    toRemove = true;
                } else if (command.Index == VRA_EXPORT
                        && (pan.IsCommandEnabled(131072) == false
                        || CanNavigate == false
                        || pan.PanelMode != 0)) {
                    //export command
                    toRemove = true;
                } else if (command.Index == VRA_PRINT
                        && (pan.IsCommandEnabled(16384) == false
                        || pan.MyBook == null
                        || CanNavigate == false)) {
                    //print command
                    toRemove = true;
                } else if ((command.Index == VRA_CANCELSELECTION
                        || command.Index == VRA_REVERTSELECTION
                        || command.Index == VRA_SELECTALL)
                        && (pan.Status() != 2
                        || pan.GetNumRows() <= 0
                        || pan.EnableMultipleSel() == false)) {
                    //cancel selection, revert selection, select all commands
                    toRemove = true;
                }
                // Panels are removed by reference and logged with a removed mark, so the trace
                // lists every panel together with its verdict.
                if (toRemove) {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption() + " (removed)");
                    panels.remove(pan);
                } else {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption());
                    i++;
                }
            }
            // bestPanel and maxScore track the winner of the loop below. p records whether an
            // unfocused candidate has already been seen in the no-leftover case.
            IDPanel bestPanel = null;
            float maxScore = 0.0f;
            boolean p = false;
            for (i = 0; i < panels.size(); i++) {
                IDPanel pan = (IDPanel) panels.get(i);
                // NotLanguageTokens(unknownWords) does not depend on the panel, so every panel in
                // this loop takes the same branch. Without leftovers the target must come from
                // focus or uniqueness; with leftovers it comes from matching the panel's own
                // words.
                if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
                    //no unknown words found
                    w.DTTObj.AddMsg(4, "", 1083, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": no unknown words found.");
                    if (pan.HasFocus()) {
                        //the panel is the target panel
                        score = (score + 1) / 2;
                        w.DTTObj.AddMsg(4, "", 1084, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": " + pan.GetDTTCaption() + " is the target panel");
                        w.DTTObj.AddParameter("", "", "score", score);
                        command.Param = pan;
                        return score;
                    }
                    // Without focus only a lone candidate is kept. The first panel sets bestPanel
                    // and p; any further panel clears bestPanel while p stays true, so two or more
                    // unfocused panels leave no target. maxScore then stays 0, which halves the
                    // phrase score: 0.8 becomes 0.4.
                    if (!p) {
                        bestPanel = pan;
                        p = true;
                    } else {
                        bestPanel = null;
                    }
                } else {
                    w.DTTObj.AddMsg(4, "", 1085, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
                    for (int j = 0; j < unknownWords.size(); j++) {
                        w.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);
                    }
                    // Each remaining panel is mapped by its iGuid to its voice object, whose Words
                    // are the vocabulary the leftovers are matched against.
                    VoiceIndeObj indeObj = w.VoiceObj.FindIndeObjByGuid(pan.iGuid);
                    //search how many words of the voice command match with the words associated to this panel
                    HashMap<String, Float> usedWords = new HashMap<>();
                    // MatchWordList fills usedWords with each matched word as key and a float
                    // value that the sum below treats as that word's weight. Because keys are
                    // unique, a word matched twice counts once.
                    VoiceHandler.MatchWordList(indeObj.Words, unknownWords, usedWords);
                    float panFactor = 0.0f;
                    // panFactor here only decides whether the panel is scored at all. Matched
                    // words, a single remaining panel or focus let it through (1, 1 or 0.3), and
                    // the value is not multiplied into objScore.
                    if (usedWords.size() == 0) {
                        if (panels.size() == 1) {
                            //there is only 1 panel
                            panFactor = 1;
                        } else if (pan.HasFocus()) {
                            //the panel has the focus
                            panFactor = 0.3f;
                        }
                    } else {
                        panFactor = 1;
                    }

                    if (panFactor != 0) {
                        float objScore = 0.0f;
                        // objScore is the summed weight of the matched words divided by the
                        // leftover count. Example: weights 1 and 0.5 against 3 leftover words give
                        // 1.5 / 3 = 0.5. The panel with the highest value is kept, and earlier
                        // panels win ties.
                        Set<String> keySet = usedWords.keySet();
                        for (String key : keySet) {
                            objScore += usedWords.get(key);
                        }
                        objScore = objScore / VoiceHandler.NotLanguageTokens(unknownWords);
                        if (objScore > maxScore) {
                            maxScore = objScore;
                            bestPanel = pan;
                        }
                    }
                }
            }
            if (bestPanel != null) {
                // The final score averages the phrase score and the best panel score: phrase 0.8
                // and panel 0.5 give 0.65. Param receives the IDPanel for the execute phase.
                score = (maxScore + score) / 2;
                w.DTTObj.AddMsg(4, "", 1086, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel");
                w.DTTObj.AddParameter("", "", "score", score);
                command.Param = bestPanel;
                return score;
            } else {
                w.DTTObj.AddMsg(4, "", 1087, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + ": no target panel found");
            }
        }
        // Reached when the phrase did not match or no panel qualified; Param keeps whatever it
        // held before.
        w.DTTObj.AddMsg(4, "", 1088, "VoiceRecognizerAction.EvaluatePanelCommands", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Provide a score for the commands that work on a field.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateInsertCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1089, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        // Same phrase match as the other scorers; the leftovers feed the field matching further
        // down.
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        // Write is evaluated even when its phrase scored 0, so free text alone can be scored as a
        // write; insert still needs a matched phrase.
        if (score > 0 || (score == 0 && command.Index == VRA_WRITE)) {
            //find all the panels on screen
            ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
            w.DTTObj.AddMsg(4, "", 1090, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
            for (int j = 0; j < panels.size(); j++) {
                w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(j)).GetDTTCaption());
            }
            //remove all the panels on which the command can't be applied
            int i = 0;
            // Same in-place filter as in the panel scorer: i advances only for kept panels.
            while (i < panels.size()) {
                IDPanel pan = (IDPanel) panels.get(i);
                boolean toRemove = false;
                // Insert removes a panel when command 8 is disabled; when the panel is locked
                // without EnableInsertWhenLocked, unless query 0 is a document-object query with
                // neither Document nor IDColl; when its status is neither 1 nor 2; or when flag
                // bit 0x800000 is clear. Write applies the same kind of test with command 128,
                // statuses 2 and 3 and bit 0x200000. It only removes panels that also cannot be
                // unlocked, because ExecuteWriteCommand unlocks the panel before writing.
                if (command.Index == VRA_INSERT
                        && (pan.IsCommandEnabled(8) == false
                        || (pan.Locked()
                        && pan.EnableInsertWhenLocked() == false
                        && (pan.Queries[0].IsDO == false
                        || pan.Queries[0].Document != null
                        || pan.Queries[0].IDColl != null))
                        || (pan.Status() != 1 && pan.Status() != 2)
                        || (pan.Flags & 0x800000) == 0)) {
                    //insert command
                    toRemove = true;
                } else if (command.Index == VRA_WRITE
                        && ((pan.IsCommandEnabled(128) == false
                        || (pan.Locked() && pan.EnableInsertWhenLocked() == false
                        && (pan.Queries[0].IsDO == false || pan.Queries[0].Document != null
                        || pan.Queries[0].IDColl != null))
                        || (pan.Status() != 3 && pan.Status() != 2)
                        || (pan.Flags & 0x200000) == 0))
                        && (pan.Lockable == false
                        || pan.CanBeUnlocked() == false)) {
                    //write command
                    toRemove = true;
                }
                if (toRemove) {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption() + " (removed)");
                    panels.remove(pan);
                } else {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption());
                    i++;
                }
            }
            IDPanel bestPanel = null;
            // bestFields receives the field list of the winning panel; each panel builds its own
            // list, so the winner's entries are copied in.
            ArrayList<VoiceParameter> bestFields = new ArrayList<>();
            float maxScore = 0.0f;
            boolean p = false;
            for (i = 0; i < panels.size(); i++) {
                //the write command can't be applied if there are no unknown words
                IDPanel pan = (IDPanel) panels.get(i);
                // Write needs text. With no leftover words the whole evaluation returns 0 on the
                // first panel, before any focus test. Because this check sits inside the loop, an
                // empty panel list instead reaches the final 0 below.
                if (command.Index == VRA_WRITE && VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
                    w.DTTObj.AddMsg(4, "", 1131, "VoiceRecognizerAction.EvaluateInsertCommand", "No text found");
                    w.DTTObj.AddMsg(4, "", 1096, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + " is not the right command.");
                    return 0.0f;
                }
                if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
                    //no unknown words found
                    w.DTTObj.AddMsg(4, "", 1091, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": no unknown words found.");
                    // For a focused panel with no leftovers (insert only, since write returned
                    // above), Param is a one-element list holding just the panel.
                    // ExecuteInsertCommand and ExecuteCommand therefore check param.size() before
                    // reading a field list.
                    if (pan.HasFocus()) {
                        //the panel is the target panel
                        score = (score + 1) / 2;
                        w.DTTObj.AddMsg(4, "", 1092, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": " + pan.GetDTTCaption() + " is the target panel");
                        w.DTTObj.AddParameter("", "", "score", score);
                        ArrayList<Object> param = new ArrayList<>();
                        param.add(0, pan);
                        command.Param = param;
                        return score;
                    }
                    // As in the panel scorer, only a single unfocused candidate survives. maxScore
                    // stays 0, so the phrase score is halved and Param later carries an empty
                    // field list.
                    if (!p) {
                        bestPanel = pan;
                        p = true;
                    } else {
                        bestPanel = null;
                    }
                } else {
                    w.DTTObj.AddMsg(4, "", 1093, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
                    for (int j = 0; j < unknownWords.size(); j++) {
                        w.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);
                    }
                    VoiceIndeObj indeObj = w.VoiceObj.FindIndeObjByGuid(pan.iGuid);
                    //search how many words of the voice command match with the words associated to this panel
                    HashMap<String, Float> usedWords = new HashMap<>();
                    VoiceHandler.MatchWordList(indeObj.Words, unknownWords, usedWords);
                    float panFactor = 0.0f;
                    // No panel words give a factor of 1 only for a lone or focused panel. Panel
                    // words with a phrase score of 0 (a bare write) give 0, so free text cannot
                    // pick a panel by name. Any other case gives 1. Unlike in the panel scorer,
                    // the factor is multiplied into panScore.
                    if (usedWords.size() == 0) {
                        if (panels.size() == 1 || pan.HasFocus()) {
                            panFactor = 1;
                        }
                    } else if (score == 0) {
                        panFactor = 0;
                    } else {
                        panFactor = 1;
                    }

                    if (panFactor != 0) {
                        ArrayList<VoiceParameter> fields;
                        // Insert asks for fields with VRA_INSERT, which drops unbound fields;
                        // write uses VRA_WRITE and keeps them.
                        if (command.Index == VRA_INSERT) {
                            fields = GetFieldsArrayFromPanel(pan, VRA_INSERT);
                        } else {
                            fields = GetFieldsArrayFromPanel(pan, VRA_WRITE);
                        }
                        HashMap<String, Float> usedWordsForFields = new HashMap<>();
                        // uw is the leftover text minus the words that named the panel, so a panel
                        // name is not taken as field content.
                        ArrayList<VoiceWord> uw = new ArrayList<>();
                        uw.addAll(unknownWords);
                        int c = 0;
                        while (c < uw.size()) {
                            VoiceWord v = uw.get(c);
                            if (usedWords.containsKey(v.Word)) {
                                uw.remove(c);
                            } else {
                                c++;
                            }
                        }

                        // The loop ends with c equal to uw.size(), so uw.get(c - 1) is the last
                        // word. A trailing language token is dropped before field matching:
                        // leftovers made of a panel word, a text word and a language token end up
                        // as just the text word.
                        if (uw.size() > 0 && uw.get(c - 1).LanguageToken) {
                            uw.remove(c - 1);
                        }
                        //search how many words match with the words of the fields
                        int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, false);

                        ArrayList<VoiceWord> vwa = new ArrayList<>();
                        vwa.addAll(unknownWords);
                        // Each fallback costs 0.05 of panFactor. Insert retries with
                        // checkFieldsText on all fields. Write with a matched phrase tries the
                        // descriptive fields first and then, at another 0.05, only the focused
                        // field. Example: when both write fallbacks run, panFactor drops from 1 to
                        // 0.9.
                        if (fieldsFound == 0) {
                            panFactor = panFactor - 0.05f;
                            if (command.Index == VRA_INSERT) {
                                fieldsFound = VoiceParameter.checkFieldsText(w, uw, fields, usedWordsForFields, false);
                            } else if (command.Index == VRA_WRITE && score > 0) {
                                ArrayList<VoiceParameter> vpf = new ArrayList<>();
                                ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                //write in the focused field
                                int col = pan.FocusedColumn();
                                for (int k = 0; k < fields.size(); k++) {
                                    VoiceParameter vp = fields.get(k);
                                    PField f = (PField) vp.Obj;
                                    if (col != -1 && f.equals(pan.bFields(col))) {
                                        vpf.add(vp);
                                    }
                                    if (vp.Descriptive) {
                                        vpd.add(vp);
                                    }
                                }
                                fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, false);
                                if (fieldsFound == 0) {
                                    panFactor = panFactor - 0.05f;
                                    fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpf, usedWordsForFields, false);
                                }
                            }
                        }
                        usedWords.putAll(usedWordsForFields);
                        // panScore is panFactor times all used words (panel plus fields) divided
                        // by the leftover count. Example: panFactor 0.95 with 2 of 4 words gives
                        // 0.475. The highest panel wins, earlier ones on ties.
                        float panScore = panFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords);
                        if (panScore > maxScore) {
                            maxScore = panScore;
                            bestPanel = pan;
                            bestFields.clear();
                            bestFields.addAll(fields);
                        }
                    }
                }
            }
            if (bestPanel != null) {
                // The final score averages the phrase and panel scores. Param is [panel, field
                // list], and the execute phase writes each field whose VoiceParameter text list is
                // not empty.
                score = (maxScore + score) / 2;
                w.DTTObj.AddMsg(4, "", 1094, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel");
                w.DTTObj.AddParameter("", "", "score", score);
                ArrayList<Object> res = new ArrayList<>();
                res.add(bestPanel);
                res.add(bestFields);
                command.Param = res;
                return score;
            } else {
                w.DTTObj.AddMsg(4, "", 1095, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": no target panel found");
            }
        }
        w.DTTObj.AddMsg(4, "", 1096, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Provide a score for the commands that work on a row.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateRowCommands(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        // rowNum stays -1 unless a spoken number is found; only a positive number leads to a
        // target panel.
        int rowNum = -1;
        w.DTTObj.AddMsg(4, "", 1097, "VoiceRecognizerAction.EvaluateRowCommands", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        if (score > 0) {
            //the command can't be applied if there are no unknown words
            if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
                w.DTTObj.AddMsg(4, "", 1098, "VoiceRecognizerAction.EvaluateRowCommands", "Command " + command.Name + ": no unknown words found.");
                w.DTTObj.AddParameter("", "", "score", (long)0);
                return 0.0f;
            }
            w.DTTObj.AddMsg(4, "", 1099, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", "Command " + command.Name + ": " + unknownWords.size() + " unknown words found.");
            for (int i = 0; i < unknownWords.size(); i++) {
                w.DTTObj.AddParameter("", "", "Unknown word", unknownWords.get(i).Word);
            }
            // The first non-language word made only of digits becomes the row number: leftovers
            // "customers 12" give 12. A digit string beyond Integer.MAX_VALUE makes parseInt throw
            // NumberFormatException.
            for (int i = 0; i < unknownWords.size(); i++) {
                //search the row number
                VoiceWord vw = unknownWords.get(i);
                if (vw.LanguageToken == false && vw.Word.matches("\\d+")) {
                    w.DTTObj.AddMsg(4, "", 1100, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", "Command " + command.Name + ": row number found: " + unknownWords.get(i).Word);
                    rowNum = Integer.parseInt(vw.Word);
                    break;
                }
            }
            // A row number of 0, or no number at all, skips the panel search; the method then ends
            // returning 0 while tracing the phrase score.
            if (rowNum > 0) {
                //find all the panels on screen
                ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
                w.DTTObj.AddMsg(4, "", 1101, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
                int i = 0;
                //remove the panels on which the command can't be used
                while (i < panels.size()) {
                    IDPanel pan = (IDPanel) panels.get(i);
                    boolean toRemove = false;
                    // Removes panels in layout 1, panels not in status 2, panels with fewer rows
                    // than rowNum, and, for duplicate and delete, panels failing the same command,
                    // lock and flag checks used by the whole-panel commands. i advances only for
                    // kept panels.
                    if (pan.Layout() == 1) {
                        //the panel layout is Form, the command can't work
                        toRemove = true;
                    } else if (pan.Status() != 2) {
                        //qbe status
                        toRemove = true;
                    } else if (pan.GetNumRows() < rowNum) {
                        //the row number is higher than the max row number
                        toRemove = true;
                    } else if (command.Index == VRA_DUPLICATEROW
                            && (pan.IsCommandEnabled(256) == false
                            || pan.Locked()
                            || pan.Status() != 2
                            || (pan.Flags & 0x800000) == 0)) {
                        toRemove = true;
                    } else if (command.Index == VRA_DELETEROW
                            && (pan.IsCommandEnabled(16) == false
                            || pan.Locked()
                            || pan.Status() != 2
                            || (pan.Flags & 0x400000) == 0)) {
                        toRemove = true;
                    }
                    if (toRemove) {
                        w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption() + " (removed)");
                        panels.remove(pan);
                    } else {
                        w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption());
                        i++;
                    }
                }
                float maxScore = 0;
                IDPanel bestPanel = null;
                for (i = 0; i < panels.size(); i++) {
                    IDPanel pan = (IDPanel) panels.get(i);
                    VoiceIndeObj indeObjPan = w.VoiceObj.FindIndeObjByGuid(pan.iGuid);
                    HashMap<String, Float> usedWords = new HashMap<>();
                    //search how many words of the voice command match with the words associated to this panel
                    VoiceHandler.MatchWordList(indeObjPan.Words, unknownWords, usedWords);
                    //add the key "NumRow" to the HashMap
                    usedWords.put("NumRow", new Float(1));

                    // The NumRow entry with weight 1 stands for the spoken number. usedWords
                    // therefore always has at least one entry, and panFactor is always 1 in this
                    // method.
                    float panFactor = 0.0f;
                    if (usedWords.size() == 0) {
                        if (panels.size() == 1) {
                            //there is only 1 panel
                            panFactor = 1;
                        } else if (pan.HasFocus()) {
                            //the panel has the focus
                            panFactor = 0.3f;
                        }
                    } else {
                        panFactor = 1;
                    }
                    if (panFactor != 0) {
                        float panScore = 0.0f;
                        Set<String> keySet = usedWords.keySet();
                        for (String key : keySet) {
                            panScore += usedWords.get(key);
                        }
                        // panScore multiplies two ratios: summed weights over leftovers, and used
                        // entries over leftovers. Example: leftovers "customers 12" (2 words)
                        // matching the panel word with weight 1 give (2/2)(2/2) = 1; without the
                        // panel word only NumRow counts, giving (1/2)(1/2) = 0.25.
                        panScore = panScore / VoiceHandler.NotLanguageTokens(unknownWords);
                        panScore *= panFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords);
                        if (panScore > maxScore) {
                            maxScore = panScore;
                            bestPanel = pan;
                        }
                    }
                }

                if (bestPanel != null) {
                    // Param is [panel, Integer rowNum]; both row executors position the panel on
                    // that number before running the panel command.
                    score = (score + maxScore) / 2;
                    w.DTTObj.AddMsg(4, "", 1102, "VoiceRecognizerNavigator.EvaluateGotoRow", "Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel.");
                    w.DTTObj.AddParameter("", "", "score", score);
                    ArrayList<Object> pars = new ArrayList<>();
                    pars.add(bestPanel);
                    pars.add(new Integer(rowNum));
                    command.Param = pars;
                    return score;
                } else {
                    w.DTTObj.AddMsg(4, "", 1103, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", "Command " + command.Name + ": no target panel found");
                    w.DTTObj.AddParameter("", "", "score", (long)0);
                    return 0.0f;
                }
            }
        }
        // Traces the phrase score rather than 0 but still returns 0.
        w.DTTObj.AddMsg(4, "", 1104, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", score);
        return 0.0f;
    }

    /**
     * Provide a score for the select command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateSelectCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1105, "VoiceRecognizerAction.EvaluateSelectCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        // The phrase score is not tested here; a weak phrase only lowers the average at the end,
        // while missing leftovers return 0 at once.
        float score = command.Match(w, list, unknownWords);
        if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
            //no unknown words found
            w.DTTObj.AddMsg(4, "", 1106, "VoiceRecognizerAction.EvaluateSelectCommand", "Command " + command.Name + ": no unknown words found. This is not the right command.");
            w.DTTObj.AddParameter("", "", "command score", (long)0);
            return 0.0f;
        }
        ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
        w.DTTObj.AddMsg(4, "", 1107, "VoiceRecognizerAction.EvaluateSelectCommand", "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
        int i = 0;
        //remove the panels on which the command can't work
        while (i < panels.size()) {
            IDPanel pan = (IDPanel) panels.get(i);
            boolean toRemove = false;
            // Only panels in status 2 with at least one row can have rows selected; the rest are
            // removed in place.
            if (pan.Status() != 2) {
                //qbe status
                toRemove = true;
            } else if (pan.GetNumRows() <= 0) {
                //no rows
                toRemove = true;
            }
            if (toRemove) {
                w.DTTObj.AddParameter("", "", "panel", pan.GetDTTCaption() + " (removed)");
                panels.remove(pan);
            } else {
                w.DTTObj.AddParameter("", "", "panel", pan.GetDTTCaption());
                i++;
            }
        }
        ArrayList<Integer> panelRows = null;
        IDPanel bestPanel = null;
        float maxScore = 0.0f;

        for (i = 0; i < panels.size(); i++) {
            IDPanel pan = (IDPanel) panels.get(i);
            VoiceIndeObj indeObjPan = w.VoiceObj.FindIndeObjByGuid(pan.iGuid);
            HashMap<String, Float> usedWordsForPanel = new HashMap<>();
            //search how many words of the voice command match with the words associated to this panel
            VoiceHandler.MatchWordList(indeObjPan.Words, unknownWords, usedWordsForPanel);
            float panFactor = 0.0f;
            // Same gating as in the panel scorer: matched panel words, a single panel, or focus
            // with a factor of 0.3.
            if (usedWordsForPanel.size() == 0) {
                if (panels.size() == 1) {
                    //there is only 1 panel
                    panFactor = 1;
                } else if (pan.HasFocus() && pan.HasFocus()) {
                    //the panel has the focus
                    panFactor = 0.3f;
                }
            } else {
                panFactor = 1;
            }
            if (panFactor != 0) {
                ArrayList<Integer> rows = new ArrayList<>();
                ArrayList<VoiceWord> uw = new ArrayList<>();
                uw.addAll(unknownWords);
                int j = 0;
                // Removes the words that matched the panel, so only the words describing field
                // values are used to find rows; unkWNum counts what remains.
                while (j < uw.size()) {
                    //split the voiceWord of the panel from the voiceword of the command
                    VoiceWord v = uw.get(j);
                    if (usedWordsForPanel.containsKey(v.Word)) {
                        uw.remove(j);
                    } else {
                        j++;
                    }
                }
                int unkWNum = VoiceHandler.NotLanguageTokens(uw);

                HashMap<String, Float> usedWordsForField = new HashMap<>();
                //search how many fields found on this panel match with the words of the voice command
                rows = VoiceHandler.FindFieldsForSelection(pan, uw, usedWordsForField);
                float panScore = 0.0f;
                if (rows.size() > 0) {
                    // A panel that finds rows but lacks EnableMultipleSel ends the whole
                    // evaluation with 0, even if other panels could still match.
                    if (pan.EnableMultipleSel() == false) {
                        //the panel can't be used to make a multiple selection
                        return 0.0f;
                    }
                    int usedWordsNum = usedWordsForField.size();
                    // panScore is (used / remaining) squared, times panFactor. Example: 2 of 2
                    // remaining words give 1, 1 of 2 give 0.25, and a focus-only panel multiplies
                    // the result by 0.3.
                    panScore = (float) usedWordsNum / unkWNum;
                    panScore *= panFactor * usedWordsNum / unkWNum;
                }

                // rows is kept together with its panel. panelRows stays null until some panel
                // scores above 0, which requires a non-empty row list.
                if (panScore > maxScore) {
                    panelRows = rows;
                    bestPanel = pan;
                    maxScore = panScore;
                }
            }
        }

        if (panelRows != null) {
            // Param is [panel, list of row numbers]; ExecuteSelectCommand positions the panel on
            // the first row of that list.
            score = (maxScore + score) / 2;
            w.DTTObj.AddMsg(4, "", 1108, "VoiceRecognizerAction.EvaluateSelectCommand", "Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target page.");
            w.DTTObj.AddParameter("", "", "score", score);
            ArrayList<Object> pars = new ArrayList<>();
            pars.add(bestPanel);
            pars.add(panelRows);
            command.Param = pars;
            return score;
        } else {
            w.DTTObj.AddMsg(4, "", 1109, "VoiceRecognizerAction.EvaluateSelectCommand", "Command " + command.Name + " is not the right command.");
            w.DTTObj.AddParameter("", "", "score", (long)0);
            return 0.0f;
        }
    }

    /**
     * Provide a score for the run command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateRunCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1110, "VoiceRecognizerAction.EvaluateRunCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);

        w.DTTObj.AddParameter("", "", "command score", score);
        // A procedure has to be named by leftover words, so none means 0.
        if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
            w.DTTObj.AddMsg(4, "", 1111, "VoiceRecognizerNavigator.EvaluateRunCommand", "Command " + command.Name + ": no unknown words found. This is not the right command.");
            w.DTTObj.AddParameter("", "", "command score", (long)0);
            //the command can't be applied if there are no unknown words
            return 0.0f;
        }

        VoiceIndeObj bestProc = null;
        VoiceIndeObj bestCmd = null;
        // bestPar is refilled, not replaced, each time a better procedure is found. bestCmd is a
        // local that shadows the field and records which item led to the procedure.
        ArrayList<VoiceParameter> bestPar = new ArrayList<>();
        float maxScore = 0.0f;
        //Search only the procedure linked to a Command
        ArrayList<String> linkedProc = new ArrayList<>(); //used to control the linked procedures
        // The active form is taken as the parent of the first on-screen panel. With no panel
        // formGuid stays empty, and the form-based filters below are skipped.
        ArrayList<Object> pans = w.VoiceObj.FindOnScreen(2621440);
        String formGuid = "";
        if (pans.size() > 0) {
            formGuid = ((IDPanel) pans.get(0)).Parent.RTCGuid; //active form
        }
        //fields and commands
        ArrayList<VoiceIndeObj> fields = w.VoiceObj.FindIndeObjByType(2686976);
        // Candidates are the voice objects of type 2686976 followed by those of type 2293760. Each
        // must point to a procedure through CustomData and be reachable from the current screen.
        fields.addAll(w.VoiceObj.FindIndeObjByType(2293760));
        for (VoiceIndeObj f : fields) {
            if (f.Type == 2686976) {
                // For the first type, the text after the last '|' of CustomData is the procedure
                // GUID that EvaluateProc reads, and it must have at least 3 characters. Example:
                // "a|bc" has length 4 and lastIndexOf 1, and 4 <= 4, so it is skipped. CustomData
                // without '|' gives lastIndexOf -1 and is skipped only when its length is 2 or
                // less.
                if (f.CustomData.length() <= f.CustomData.lastIndexOf("|") + 3) {
                    //not a procedure
                    continue;
                }
                // The item's CustomData is recorded before the screen check. The item is then kept
                // only if its ParentGuid is the iGuid of one of the on-screen panels.
                linkedProc.add(f.CustomData);
                boolean found = false;
                for (int i = 0; i < pans.size(); i++) {
                    if (f.ParentGuid.equals(((IDPanel) pans.get(i)).iGuid)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            if (f.Type == 2293760) {
                // For the second type CustomData is a GUID. It is accepted when it resolves to
                // nothing or to an object of type 1245184, and is recorded in linkedProc so the
                // application pass below skips that procedure.
                if (f.CustomData == null || f.CustomData.length() == 0) {
                    //it's not a procedure
                    continue;
                }
                String id = f.CustomData;
                VoiceIndeObj obj = w.VoiceObj.FindIndeObjByGuid(id);
                if (obj == null || obj.Type == 1245184) {
                    linkedProc.add(id);
                    String csGuid = f.ParentGuid;
                    VoiceIndeObj cs = w.VoiceObj.FindIndeObjByGuid(csGuid);
                    String csParentGuid = cs.ParentGuid;
                    // When a form is active and the item's command set has another parent, a
                    // global set (IdxForm 0) with the same GUID must exist that is a menu or
                    // toolbar and IsEnabled(0); otherwise the item is skipped.
                    if (formGuid.length() > 0 && !formGuid.equals(csParentGuid)) {
                        boolean found = false;
                        ACommand cmdSets[] = w.CmdObj.CmdSets;
                        for (int i = 0; i < cmdSets.length; i++) {
                            ACommand cmdSet = cmdSets[i];
                            if (cmdSet != null) {
                                if (cmdSet.IdxForm == 0 && csGuid.equals(cmdSet.iGuid)
                                        && (cmdSet.IsMenu || cmdSet.IsToolbar) && cmdSet.IsEnabled(0)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
            }

            // EvaluateProc returns [Float score, procedure, parameter list], or null when no word
            // of the item matched.
            ArrayList<Object> res = EvaluateProc(w, f, unknownWords);
            if (res != null) {
                float procScore = (Float) res.get(0);
                VoiceIndeObj proc = (VoiceIndeObj) res.get(1);
                ArrayList<VoiceParameter> pars = (ArrayList<VoiceParameter>) res.get(2);
                if (procScore > maxScore) {
                    maxScore = procScore;
                    bestProc = proc;
                    bestPar.clear();
                    bestPar.addAll(pars);
                    bestCmd = f;
                }
            }
        }
        //Search other procedures linked to the application
        String appGuid = w.RTCObj.AppGuid;
        // Second pass: procedures not recorded in linkedProc whose parent is the application or
        // the active form.
        ArrayList<VoiceIndeObj> procs = w.VoiceObj.FindIndeObjByType(1245184);
        for (VoiceIndeObj p : procs) {
            if (linkedProc.contains(p.GUID)) {
                continue;
            }
            String pGuid = p.ParentGuid;
            if (pGuid.equals(appGuid) || (formGuid.length() > 0 && formGuid.equals(pGuid))) {
                //application and form procedures
                ArrayList<Object> res = EvaluateProc(w, p, unknownWords);
                if (res != null) {
                    float procScore = (Float) res.get(0);
                    VoiceIndeObj proc = (VoiceIndeObj) res.get(1);
                    ArrayList<VoiceParameter> pars = (ArrayList<VoiceParameter>) res.get(2);
                    if (procScore > maxScore) {
                        maxScore = procScore;
                        bestProc = proc;
                        bestPar.clear();
                        bestPar.addAll(pars);
                        // bestCmd null marks a procedure found directly; ExecuteCommand then names
                        // the procedure instead of an item.
                        bestCmd = null;
                    }
                }
            }
        }

        if (bestProc != null) {
            // Param is [procedure, parameter list, item or null]; ExecuteRunCommand invokes the
            // procedure with the text collected for each parameter.
            score = (maxScore + score) / 2;
            w.DTTObj.AddMsg(4, "", 1112, "VoiceRecognizerAction.EvaluateRunCommand", "Command " + command.Name + ": the procedure \"" + bestProc.Name + "\" is the target procedure");
            w.DTTObj.AddParameter("", "", "score", score);
            //save the procedure
            ArrayList<Object> res = new ArrayList<>();
            res.add(bestProc);
            res.add(bestPar);
            res.add(bestCmd);
            command.Param = res;
            return score;
        } else {
            w.DTTObj.AddMsg(4, "", 1113, "VoiceRecognizerAction.EvaluateRunCommand", "Command " + command.Name + " is not the right command.");
            w.DTTObj.AddParameter("", "", "score", (long)0);
            return 0.0f;
        }
    }

    /**
     * Provide a score for the find command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateFindCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1114, "VoiceRecognizerAction.EvaluateFindCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        // The phrase score gates the whole search; without it the method returns 0 without a final
        // trace.
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        float maxScore = 0.0f;
        VoiceIndeObj bestCmd = null;
        VoiceIndeObj bestForm = null;
        VoiceIndeObj bestPanel = null;
        ArrayList<VoiceWord> unkWord = new ArrayList<>();
        if (score > 0) {
            // First pass: each active form qualifies when some leftover words match its Words, or
            // when it is the only active form.
            ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
            for (WebForm actForm : forms) {
                String guid = actForm.RTCGuid;
                VoiceIndeObj activeForm = w.VoiceObj.FindIndeObjByGuid(guid);
                HashMap<String, Float> usedWordsForForm = new HashMap<>();
                //Search how many words of the voice command match with the words associated to this form
                VoiceHandler.MatchWordList(activeForm.Words, unknownWords, usedWordsForForm);

                if (usedWordsForForm.size() > 0 || forms.size() == 1) {
                    // usedWords starts as the form's matched words, and a panel qualifies only if
                    // it matches all of them. With a lone form and no form words, every child
                    // panel qualifies because 0 equals 0.
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForForm.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }

                    // Panels here are the voice-object children of the form, not what is on
                    // screen, so a panel need not be visible to be targeted.
                    ArrayList<VoiceIndeObj> panels = w.VoiceObj.FindIndeObjChildren(activeForm.GUID, activeForm.Type, 2621440);
                    for (int b = 0; b < panels.size(); b++) {
                        VoiceIndeObj panel = panels.get(b);
                        HashMap<String, Float> usedWordsForPanel = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this panel
                        VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);
                        if (usedWordsForPanel.size() == usedWords.size()) {
                            //All words of the panel and the form match with the voice command words
                            ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                            //Search the words which don't match with those of the panel and the form
                            ArrayList<VoiceWord> uw = new ArrayList<>();
                            // uw drops the words that named the form and every language token,
                            // leaving field names and values for TestInsert.
                            uw.addAll(unknownWords);
                            int c = 0;
                            while (c < uw.size()) {
                                VoiceWord v = uw.get(c);
                                if (usedWordsForForm.get(v.Word) != null) {
                                    uw.remove(c);
                                } else if (uw.get(c).LanguageToken) {
                                    uw.remove(c);
                                } else {
                                    c++;
                                }
                            }
                            HashMap<String, Float> usedWordsForFields = new HashMap<>();
                            //Search how many words match with the words associated to the panel's fields
                            int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                            if (fieldsFound == 0) {
                                ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                for (int k = 0; k < fields.size(); k++) {
                                    VoiceParameter vp = fields.get(k);
                                    if (vp.Descriptive) {
                                        vpd.add(vp);
                                    }
                                }
                                fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                            }
                            float panFactor = 1;
                            Set<String> keySet = usedWordsForFields.keySet();
                            for (String s : keySet) {
                                usedWords.add(new VoiceWord(s));
                            }
                            // panScore is (form words plus field words) over the leftover count,
                            // with factor 1 for forms already active. Example: 1 form word and 2
                            // field words against 4 leftovers give 0.75.
                            float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                            if (panScore > maxScore) {
                                maxScore = panScore;
                                bestCmd = null;
                                bestForm = activeForm;
                                bestPanel = panel;
                                // unkWord keeps the filtered words of the winner;
                                // ExecuteFindCommand uses them to rebuild the filter on the live
                                // panel.
                                unkWord.clear();
                                unkWord.addAll(uw);
                            }
                        }
                    }
                }
            }
            // Second pass: commands whose words match are considered, provided their CustomData
            // resolves to a known form.
            ArrayList<VoiceIndeObj> cmds = w.VoiceObj.FindIndeObjByType(2293760);
            for (int i = 0; i < cmds.size(); i++) {
                VoiceIndeObj cmd = cmds.get(i);
                HashMap<String, Float> usedWordsForCmd = new HashMap<>();
                //search how many words of the voice command match with the words associated to this command
                VoiceHandler.MatchWordList(cmd.Words, unknownWords, usedWordsForCmd);
                if (usedWordsForCmd.size() != 0) {
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForCmd.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }
                    if (cmd.CustomData != null) {
                        VoiceIndeObj form = w.VoiceObj.FindIndeObjByGuid(cmd.CustomData);
                        if (form == null) {
                            continue;
                        }
                        HashMap<String, Float> usedWordsForForm = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this form 
                        VoiceHandler.MatchWordList(form.Words, usedWords, usedWordsForForm);
                        // The form must contain every word that matched the command, and a panel
                        // must contain every one of those words as well.
                        if (usedWordsForForm.size() == usedWords.size()) {
                            ArrayList<VoiceIndeObj> panels = w.VoiceObj.FindIndeObjChildren(form.GUID, form.Type, 2621440);
                            for (int b = 0; b < panels.size(); b++) {
                                VoiceIndeObj panel = panels.get(b);
                                HashMap<String, Float> usedWordsForPanel = new HashMap<>();
                                //Search how many words of the voice command match with the words associated to this panel
                                VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);
                                if (usedWordsForPanel.size() == usedWords.size()) {
                                    ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                                    ArrayList<VoiceWord> uw = new ArrayList<>();
                                    uw.addAll(unknownWords);

                                    //Search the words which don't match with those associated to the panel and the form
                                    int c = 0;
                                    while (c < uw.size()) {
                                        VoiceWord v = uw.get(c);
                                        if (usedWordsForForm.get(v.Word) != null) {
                                            uw.remove(c);
                                        } else if (uw.get(c).LanguageToken) {
                                            uw.remove(c);
                                        } else {
                                            c++;
                                        }
                                    }
                                    HashMap<String, Float> usedWordsForFields = new HashMap<>();
                                    //Search how many words match with the words associated to the fields of this panel
                                    int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                                    if (fieldsFound == 0) {
                                        ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                        for (int k = 0; k < fields.size(); k++) {
                                            VoiceParameter vp = fields.get(k);
                                            if (vp.Descriptive) {
                                                vpd.add(vp);
                                            }
                                        }
                                        fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                                    }
                                    // Targets reached through a command get factor 0.5, so an
                                    // active form with the same word coverage wins: 3 of 4 words
                                    // give 0.375 here against 0.75 in the first pass.
                                    float panFactor = 0.5f;
                                    Set<String> keySet = usedWordsForFields.keySet();
                                    for (String s : keySet) {
                                        usedWords.add(new VoiceWord(s));
                                    }
                                    float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                                    if (panScore > maxScore) {
                                        maxScore = panScore;
                                        bestCmd = cmd;
                                        bestForm = form;
                                        bestPanel = panel;

                                        unkWord.clear();
                                        unkWord.addAll(uw);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (bestPanel != null) {
                // Param is [command or null, form, panel, filtered words]. ExecuteFindCommand
                // clicks the command first when one is present.
                score = (score + maxScore) / 2;
                w.DTTObj.AddMsg(4, "", 1115, "VoiceRecognizerAction.EvaluateFindCommand", "Command " + command.Name + ": the panel \"" + bestPanel.Name + "\" in the form \"" + bestForm.Name + "\" is the target page.");
                w.DTTObj.AddParameter("", "", "score", score);
                //Return the score with execution parameters
                ArrayList<Object> pars = new ArrayList<>();
                pars.add(bestCmd);
                pars.add(bestForm);
                pars.add(bestPanel);
                pars.add(unkWord);
                command.Param = pars;
                return score;
            }
        }
        // Falls through with 0 when the phrase did not match or no panel qualified.
        return 0.0f;
    }

    /**
     * Provide a score for the close commands.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateCloseCommands(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1116, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        if (score > 0) {
            // Close all accepts no leftover words: any word other than a language token gives 0.
            // Its Param is set to null, and ExecuteCloseAllCommand does not read it.
            if (command.Index == VRA_CLOSEALL) { // CLOSE ALL
                if (VoiceHandler.NotLanguageTokens(unknownWords) > 0) {
                    w.DTTObj.AddMsg(4, "", 1117, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": no unknown words found.");
                    w.DTTObj.AddMsg(4, "", 1118, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + " is not the right command.");
                    w.DTTObj.AddParameter("", "", "score", (long)0);
                    return 0.0f;
                }
                w.DTTObj.AddMsg(4, "", 1119, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": close all the forms");
                w.DTTObj.AddParameter("", "", "score", score);
                command.Param = null;
                return score;
            } else {
                // Candidate forms are copied from the form stack into a new list, which may also
                // become Param.
                LinkedList<WebForm> forms = new LinkedList<>();
                forms.addAll(w.StackForm);
                //If all the form words match with the input words return with the score
                if (VoiceHandler.NotLanguageTokens(unknownWords) == 0 && w.VoiceObj.GetActiveForms(w).size() == 1) {
                    w.DTTObj.AddMsg(4, "", 1120, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": close the form \"" + forms.get(0).GetRD3Name() + "\"");
                    w.DTTObj.AddParameter("", "", "score", score);
                    command.Param = forms;
                    return score;
                }
                LinkedList<WebForm> bestForm = new LinkedList<>();
                float maxScore = 0.0f;

                // Each form scores the summed weight of its matched words over the leftover count.
                // The best form replaces the single element of bestForm, so Param is always a
                // one-element list on this path.
                for (WebForm f : forms) {
                    String guid = f.RTCGuid;
                    VoiceIndeObj fObj = w.VoiceObj.FindIndeObjByGuid(guid);
                    HashMap<String, Float> usedWords = new HashMap<>();
                    //search how many words of the voice command match with the words associated to this form
                    VoiceHandler.MatchWordList(fObj.Words, unknownWords, usedWords);
                    float formScore = 0.0f;
                    Set<String> keySet = usedWords.keySet();
                    for (String key : keySet) {
                        formScore += usedWords.get(key);
                    }
                    formScore = formScore / VoiceHandler.NotLanguageTokens(unknownWords);
                    if (formScore > maxScore) {
                        bestForm.clear();
                        bestForm.add(f);
                        maxScore = formScore;
                    }
                }

                if (bestForm.size() > 0) {
                    // The final score averages the phrase and form scores: 0.8 and 0.5 give 0.65.
                    score = (maxScore + score) / 2;
                    //the form is the target form
                    w.DTTObj.AddMsg(4, "", 1121, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": the form \"" + bestForm.get(0).GetRD3Name() + "\" is the target form");
                    w.DTTObj.AddParameter("", "", "score", score);
                    command.Param = bestForm;
                    return score;
                } else {
                    w.DTTObj.AddMsg(4, "", 1122, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + ": no target form found");
                }
            }
        }
        w.DTTObj.AddMsg(4, "", 1123, "VoiceRecognizerAction.EvaluateCloseCommands", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Scores opening something through an application command. Candidates are the voice objects of
     * type 2293760 that have CustomData and belong to the active form's command sets or to a
     * global set with the same GUID.
     */
    private float EvaluateOpenCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1127, "VoiceRecognizerAction.EvaluateOpenCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        //no unknown words found, the command does nothing
        if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
            w.DTTObj.AddMsg(4, "", 1128, "VoiceRecognizerNavigator.EvaluateOpenCommand",
                    "Command " + command.Name + ": no unknown words found. This is not the right command.");
            w.DTTObj.AddParameter("", "", "command score", (long)0);
            return 0.0f;
        }
        //Search only the commands from the form
        VoiceIndeObj bestCmd = null;
        float maxScore = 0.0f;
        ArrayList<Object> pans = w.VoiceObj.FindOnScreen(2621440);
        String formGuid = "";
        if (pans.size() > 0) {
            formGuid = ((IDPanel) pans.get(0)).Parent.RTCGuid; //active form
        }
        ArrayList<VoiceIndeObj> commands = w.VoiceObj.FindIndeObjByType(2293760);
        for (VoiceIndeObj cmd : commands) {
            // Commands without CustomData are skipped; find, read and count read that value as a
            // form GUID.
            if (cmd.CustomData == null || cmd.CustomData.length() == 0) {
                continue;
            }
            String csGuid = cmd.ParentGuid;
            VoiceIndeObj cs = w.VoiceObj.FindIndeObjByGuid(csGuid);
            String csParentGuid = cs.ParentGuid;
            // With an active form, commands from another parent are allowed only when a global set
            // (IdxForm 0) has the same GUID. Unlike the run scorer, there is no menu, toolbar or
            // enabled test here.
            if (formGuid.length() > 0 && !formGuid.equals(csParentGuid)) {
                boolean found = false;
                ACommand cmdSets[] = w.CmdObj.CmdSets;
                for (int i = 0; i < cmdSets.length; i++) {
                    ACommand cmdSet = cmdSets[i];
                    if (cmdSet != null) {
                        if (cmdSet.IdxForm == 0 && cmdSet.iGuid.equals(csGuid)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    continue;
                }
            }
            HashMap<String, Float> usedWords = new HashMap<>();
            //Search how many words of the voice command match with the words associated to this command
            VoiceHandler.MatchWordList(cmd.Words, unknownWords, usedWords);
            if (usedWords.size() == 0) {
                //No word found
                continue;
            }
            // The score is matched words over leftovers, so 2 of 3 gives about 0.667; the best
            // command's value is later averaged with the phrase score.
            float procScore = (float) usedWords.size() / (float) VoiceHandler.NotLanguageTokens(unknownWords);
            if (procScore > maxScore) {
                maxScore = procScore;
                bestCmd = cmd;
            }
        }
        if (bestCmd != null) {
            score = (maxScore + score) / 2;
            w.DTTObj.AddMsg(4, "", 1129, "VoiceRecognizerAction.EvaluateOpenCommand", "Command " + bestCmd.Name + " is the target command.");
            w.DTTObj.AddParameter("", "", "score", score);
            //save the command
            ArrayList<Object> res = new ArrayList<>();
            res.add(bestCmd);
            // Param is [command voice object]; ExecuteOpenCommand clicks the visible, enabled
            // global command with the same GUID.
            command.Param = res;
            return score;
        } else {
            w.DTTObj.AddMsg(4, "", 1130, "VoiceRecognizerAction.EvaluateOpenCommand", "Command " + command.Name + " is not the right command.");
            w.DTTObj.AddParameter("", "", "score", (long)0);
            return 0.0f;
        }
    }

    /**
     * Scores the stop phrase; it needs no target, and the phrase score is returned unchanged when
     * it fits.
     */
    private float EvaluateStopCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1130, "VoiceRecognizerAction.EvaluateStopCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        if (score > 0) {
            // Stop must be the whole phrase. This test counts every unknown word, language tokens
            // included, and any of them gives 0.
            if (unknownWords.size() > 0) {
                w.DTTObj.AddMsg(4, "", 1132, "VoiceRecognizerAction.EvaluateStopCommand", "Unknown words found.");
                w.DTTObj.AddMsg(4, "", 1133, "VoiceRecognizerAction.EvaluateStopCommand", "Command " + command.Name + " is not the right command.");
                w.DTTObj.AddParameter("", "", "score", (long)0);
                return 0.0f;
            }
            w.DTTObj.AddMsg(4, "", 1134, "VoiceRecognizerAction.EvaluateStopCommand",
                    "Command " + command.Name + " is the target command.");
            w.DTTObj.AddParameter("", "", "score", score);
            // Param is not set, because stopping needs no target.
            return score;
        }
        w.DTTObj.AddMsg(4, "", 1135, "VoiceRecognizerAction.EvaluateStopCommand",
                "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Provide a score for the Book Command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateGoToSectionBookCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1050, "VoiceRecognizerNavigator.GoToSectionBookCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);

        // The leftovers are needed to pick a page, and they are checked before the phrase score.
        if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
            w.DTTObj.AddMsg(4, "", 1051, "VoiceRecognizerNavigator.GoToSectionBookCommand", "Command " + command.Name + ": no unknown words found. This is not the right command.");
            w.DTTObj.AddParameter("", "", "command score", (long)0);
            return 0.0f;
        }

        if (score > 0) {
            //Search the books visible on screen
            ArrayList<Object> books = w.VoiceObj.FindOnScreen(1118208);
            // A book's tokenized name serves as its vocabulary for picking among the books on
            // screen.
            w.DTTObj.AddMsg(4, "", 1052, "VoiceRecognizerNavigator.GoToSectionBookCommand", "Command " + command.Name + ": " + books.size() + " book found on screen.");
            OBook bestBook = null;
            int bestPage = -1;
            float maxScore = 0;
            for (int i = 0; i < books.size(); i++) {
                OBook book = (OBook) books.get(i);
                HashMap<String, Float> usedWordsForBook = new HashMap<>();
                //search how many words of the voice command match with the words associated to this book
                ArrayList<VoiceWord> words = VoiceHandler.TokenizeString(book.BookObj.GetName());
                VoiceHandler.MatchWordList(words, unknownWords, usedWordsForBook);
                float bookFactor = 0.0f;

                // bookFactor is 1 when the name matched or when only one book is shown; otherwise
                // it is 0 and the book is skipped.
                if (usedWordsForBook.size() == 0) {
                    if (books.size() == 1) {
                        //there is only 1 book
                        bookFactor = 1;
                    }
                } else {
                    bookFactor = 1;
                }

                if (bookFactor != 0) {
                    //Search the words which don't match with those of the book
                    ArrayList<VoiceWord> uw = new ArrayList<>();
                    uw.addAll(unknownWords); //all unknown words
                    int c = 0;
                    while (c < uw.size()) {
                        VoiceWord v = uw.get(c);
                        if (usedWordsForBook.get(v.Word) != null) {
                            uw.remove(c);
                        } else {
                            c++;
                        }
                    }
                    int j = 0;
                    boolean stop = false;
                    // Walks pages from index 0 until getPage returns null. Each page's text is the
                    // inner text of all its boxes, joined with spaces.
                    while (!stop) {
                        APage page = book.BookObj.Book.getPage(j);
                        if (page == null) {
                            break;
                        }
                        //Get the boxes of the page
                        ArrayList< ARptBox> boxes = new ArrayList<>();
                        page.GetBoxesList(boxes);
                        StringBuilder text = new StringBuilder();
                        for (ARptBox box : boxes) {
                            text.append(box.GetInnerText());
                            text.append(" ");
                        }
                        HashMap<String, Float> usedWordsForSection = new HashMap<>();
                        ArrayList<VoiceWord> t = VoiceHandler.TokenizeString(text.toString());
                        VoiceHandler.MatchWordList(t, unknownWords, usedWordsForSection);
                        // sectionScore counts leftover words found on the page over the leftover
                        // count; book-name words also count if they appear on the page. Example: 3
                        // of 4 give 0.75. bestPage is stored 1-based (j + 1), and a perfect 1 ends
                        // the page scan for this book.
                        float sectionScore = (bookFactor * usedWordsForSection.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                        if (sectionScore > maxScore) {
                            maxScore = sectionScore;
                            bestPage = j + 1;
                            bestBook = book;
                        }
                        if (sectionScore == 1) {
                            break;
                        }
                        j++;
                    }
                    j++;
                }
            }
            if (bestPage > -1) {
                // Param is [book, 1-based page number], which ExecuteGoToSectionBookCommand passes
                // to BookCommand.
                score = (score + maxScore) / 2;
                w.DTTObj.AddMsg(4, "", 1053, "VoiceRecognizerNavigator.GoToSectionBookCommand", "Command " + command.Name + ": the book \"" + bestBook.BookObj.GetName() + "\" is the target book.");
                w.DTTObj.AddParameter("", "", "score", score);
                //save the book and the page which has the most match with the voice command
                ArrayList<Object> par = new ArrayList<>();
                par.add(bestBook);
                par.add(bestPage);
                command.Param = par;
                return score;
            }
        }
        w.DTTObj.AddMsg(4, "", 1054, "VoiceRecognizerNavigator.GoToSectionBookCommand", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Provides a score for the Read command.
     * If the score > 0, it prepares the data for execution.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return float score
     */
    private float EvaluateReadCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1114, "VoiceRecognizerAction.EvaluateReadCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        float maxScore = 0.0f;
        VoiceIndeObj bestCmd = null;
        VoiceIndeObj bestForm = null;
        VoiceIndeObj bestPanel = null;
        ArrayList<VoiceParameter> bestFieldsToRead = null;
        ArrayList<VoiceWord> unkWord = new ArrayList<>();
        // Forms qualify as in find. The panels, however, are the ones on screen, and a panel
        // qualifies when it matches any of the form's matched words or has focus.
        if (score > 0) {
            ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
            for (WebForm actForm : forms) {
                String guid = actForm.RTCGuid;
                VoiceIndeObj activeForm = w.VoiceObj.FindIndeObjByGuid(guid);
                HashMap<String, Float> usedWordsForForm = new HashMap<>();
                //Search how many words of the voice command match with the words associated to this form
                VoiceHandler.MatchWordList(activeForm.Words, unknownWords, usedWordsForForm);

                if (usedWordsForForm.size() > 0 || forms.size() == 1) {
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForForm.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }

                    ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
                    for (int b = 0; b < panels.size(); b++) {
                        IDPanel p = (IDPanel) panels.get(b);
                        VoiceIndeObj panel = w.VoiceObj.FindIndeObjByGuid(p.iGuid);
                        HashMap<String, Float> usedWordsForPanel = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this panel
                        VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);

                        if (usedWordsForPanel.size() > 0 || p.HasFocus()) {
                            //The panel matches the voice command words or has the focus
                            ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                            //Search the words which don't match with those of the panel and the form
                            ArrayList<VoiceWord> uw = new ArrayList<>();
                            uw.addAll(unknownWords);
                            int c = 0;
                            while (c < uw.size()) {
                                VoiceWord v = uw.get(c);
                                if (usedWordsForForm.get(v.Word) != null) {
                                    uw.remove(c);
                                } else if (uw.get(c).LanguageToken) {
                                    uw.remove(c);
                                } else {
                                    c++;
                                }
                            }
                            HashMap<String, Float> usedWordsForFields = new HashMap<>();
                            //Search how many words refer to the name of the fields
                            ArrayList<VoiceParameter> fieldsToRead = VoiceHandler.CheckFieldsName(w, uw, fields, usedWordsForFields, true);
                            if (fieldsToRead.size() > 0) {
                                //Search the words which don't match with those used for the fields name
                                c = 0;
                                // Removes the naming words and language tokens from uw, and the
                                // named fields from the field list, so the remaining words act
                                // only as filters on other fields.
                                while (c < uw.size()) {
                                    VoiceWord v = uw.get(c);
                                    if (usedWordsForFields.get(v.Word) != null) {
                                        uw.remove(c);
                                    } else if (uw.get(c).LanguageToken) {
                                        uw.remove(c);
                                    } else {
                                        c++;
                                    }
                                }
                                //Remove the read fields from all fields given by GetFieldsArrayFromVoiceObj()
                                int i = 0;
                                while (i < fields.size()) {
                                    boolean removed = false;
                                    for (VoiceParameter f : fieldsToRead) {
                                        if (f.Name.equals(fields.get(i).Name)) {
                                            fields.remove(fields.get(i));
                                            removed = true;
                                            break;
                                        }
                                    }
                                    if (!removed) {
                                        i++;
                                    }
                                }
                            }
                            //Search how many words match with the words associated to the panel's fields
                            int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                            if (fieldsFound == 0) {
                                ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                for (int k = 0; k < fields.size(); k++) {
                                    VoiceParameter vp = fields.get(k);
                                    if (vp.Descriptive) {
                                        vpd.add(vp);
                                    }
                                }
                                fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                            }
                            float panFactor = 1;
                            // A panel chosen only because it has focus gets factor 0.5, so 2 of 4
                            // words give 0.25 instead of 0.5.
                            if (usedWordsForPanel.size() == 0 && p.HasFocus()) {
                                //the panel has the focus
                                panFactor = 0.5f;
                            }
                            Set<String> keySet = usedWordsForFields.keySet();
                            for (String s : keySet) {
                                usedWords.add(new VoiceWord(s));
                            }
                            float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                            if (panScore > maxScore) {
                                maxScore = panScore;
                                bestCmd = null;
                                bestForm = activeForm;
                                bestPanel = panel;
                                // bestFieldsToRead keeps the named fields of the winner; it stays
                                // null when no panel scored.
                                bestFieldsToRead = fieldsToRead;

                                unkWord.clear();
                                unkWord.addAll(uw);
                            }
                        }
                    }
                }
            }
            ArrayList<VoiceIndeObj> cmds = w.VoiceObj.FindIndeObjByType(2293760);
            for (int i = 0; i < cmds.size(); i++) {
                VoiceIndeObj cmd = cmds.get(i);
                HashMap<String, Float> usedWordsForCmd = new HashMap<>();
                //Search how many words of the voice command match with the words associated to this command
                VoiceHandler.MatchWordList(cmd.Words, unknownWords, usedWordsForCmd);
                if (usedWordsForCmd.size() != 0) {
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForCmd.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }
                    if (cmd.CustomData != null) {
                        VoiceIndeObj form = w.VoiceObj.FindIndeObjByGuid(cmd.CustomData);
                        if (form == null) {
                            continue;
                        }
                        HashMap<String, Float> usedWordsForForm = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this form                     
                        VoiceHandler.MatchWordList(form.Words, usedWords, usedWordsForForm);
                        if (usedWordsForForm.size() == usedWords.size()) {
                            ArrayList<VoiceIndeObj> panels = w.VoiceObj.FindIndeObjChildren(form.GUID, form.Type, 2621440);
                            for (int b = 0; b < panels.size(); b++) {
                                VoiceIndeObj panel = panels.get(b);
                                HashMap<String, Float> usedWordsForPanel = new HashMap<>();
                                //Search how many words of the voice command match with the words associated to this panel
                                VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);
                                if (usedWordsForPanel.size() == usedWords.size()) {
                                    //All words of the panel and the form match with the voice command words
                                    ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                                    //Search the words which don't match with those of the panel and the form
                                    ArrayList<VoiceWord> uw = new ArrayList<>();
                                    uw.addAll(unknownWords);
                                    int c = 0;
                                    while (c < uw.size()) {
                                        VoiceWord v = uw.get(c);
                                        if (usedWordsForForm.get(v.Word) != null) {
                                            uw.remove(c);
                                        } else if (uw.get(c).LanguageToken) {
                                            uw.remove(c);
                                        } else {
                                            c++;
                                        }
                                    }
                                    HashMap<String, Float> usedWordsForFields = new HashMap<>();
                                    //Search how many words refer to the name of the fields
                                    ArrayList<VoiceParameter> fieldsToRead = VoiceHandler.CheckFieldsName(w, uw, fields, usedWordsForFields, true);
                                    // In the command-based pass a panel is scored only when at
                                    // least one field name was recognized, because the value
                                    // search and the score sit inside this block.
                                    if (fieldsToRead.size() > 0) {
                                        //Search the words which don't match with those used for the fields name
                                        c = 0;
                                        while (c < uw.size()) {
                                            VoiceWord v = uw.get(c);
                                            if (usedWordsForFields.get(v.Word) != null) {
                                                uw.remove(c);
                                            } else if (uw.get(c).LanguageToken) {
                                                uw.remove(c);
                                            } else {
                                                c++;
                                            }
                                        }
                                        //Remove the read fields from all fields given by GetFieldsArrayFromVoiceObj()
                                        int j = 0;
                                        while (j < fields.size()) {
                                            boolean removed = false;
                                            for (VoiceParameter f : fieldsToRead) {
                                                if (f.Name.equalsIgnoreCase(fields.get(j).Name)) {
                                                    fields.remove(fields.get(j));
                                                    removed = true;
                                                    break;
                                                }
                                            }
                                            if (!removed) {
                                                j++;
                                            }
                                        }
                                        //Search how many words match with the words associated to the panel's fields
                                        int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                                        if (fieldsFound == 0) {
                                            ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                            for (int k = 0; k < fields.size(); k++) {
                                                VoiceParameter vp = fields.get(k);
                                                if (vp.Descriptive) {
                                                    vpd.add(vp);
                                                }
                                            }
                                            fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                                        }
                                        float panFactor = 1;
                                        Set<String> keySet = usedWordsForFields.keySet();
                                        for (String s : keySet) {
                                            usedWords.add(new VoiceWord(s));
                                        }
                                        float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                                        if (panScore > maxScore) {
                                            maxScore = panScore;
                                            bestCmd = cmd;
                                            bestForm = form;
                                            bestPanel = panel;
                                            bestFieldsToRead = fieldsToRead;

                                            unkWord.clear();
                                            unkWord.addAll(uw);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (bestPanel != null) {
                // Param is [command or null, form, panel, fields to read, filtered words].
                // ExecuteReadCommand uses them to filter the panel, and ExecuteCommand then reads
                // the named fields.
                score = (score + maxScore) / 2;
                w.DTTObj.AddMsg(4, "", 1115, "VoiceRecognizerAction.EvaluateFindCommand", "Command " + command.Name + ": the panel \"" + bestPanel.Name + "\" in the form \"" + bestForm.Name + "\" is the target page.");
                w.DTTObj.AddParameter("", "", "score", score);
                //Return the score with execution parameters
                ArrayList<Object> pars = new ArrayList<>();
                pars.add(bestCmd);
                pars.add(bestForm);
                pars.add(bestPanel);
                pars.add(bestFieldsToRead);
                pars.add(unkWord);
                command.Param = pars;
                return score;
            }
        }
        // Falls through with 0 when the phrase did not match or no panel qualified.
        return 0.0f;
    }

    /**
     * Provide a score for the ReadBook command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateReadBookCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1055, "VoiceRecognizerNavigator.EvaluateReadBookCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);

        if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
            w.DTTObj.AddMsg(4, "", 1056, "VoiceRecognizerNavigator.EvaluateReadBookCommand", "Command " + command.Name + ": no unknown words found. This is not the right command.");
            w.DTTObj.AddParameter("", "", "command score", (long)0);
            return 0.0f;
        }

        // The books are selected as in the page search, but here each box is scored on its tooltip
        // rather than each page on its joined text.
        if (score > 0) {
            //Search the books visible on screen
            ArrayList<Object> books = w.VoiceObj.FindOnScreen(1118208);
            w.DTTObj.AddMsg(4, "", 1057, "VoiceRecognizerNavigator.EvaluateReadBookCommand", "Command " + command.Name + ": " + books.size() + " book found on screen.");
            OBook bestBook = null;
            ARptBox bestBox = null;
            float maxScore = 0;
            for (int i = 0; i < books.size(); i++) {
                OBook book = (OBook) books.get(i);
                HashMap<String, Float> usedWordsForBook = new HashMap<>();
                //search how many words of the voice command match with the words associated to this book
                ArrayList<VoiceWord> words = VoiceHandler.TokenizeString(book.BookObj.GetName());
                VoiceHandler.MatchWordList(words, unknownWords, usedWordsForBook);
                float bookFactor = 0.0f;

                if (usedWordsForBook.size() == 0) {
                    if (books.size() == 1) {
                        //there is only 1 book
                        bookFactor = 1;
                    }
                } else {
                    bookFactor = 1;
                }

                if (bookFactor != 0) {
                    //Search the words which don't match with those of the book
                    ArrayList<VoiceWord> uw = new ArrayList<>();
                    uw.addAll(unknownWords); //all unknown words
                    int c = 0;
                    while (c < uw.size()) {
                        VoiceWord v = uw.get(c);
                        if (usedWordsForBook.get(v.Word) != null) {
                            uw.remove(c);
                        } else {
                            c++;
                        }
                    }
                    int j = 0;
                    boolean stop = false;
                    while (!stop) {
                        APage page = book.BookObj.Book.getPage(j);
                        if (page == null) {
                            break;
                        }
                        //Get the boxes of the page
                        ArrayList< ARptBox> boxes = new ArrayList<>();
                        page.GetBoxesList(boxes);
                        for (ARptBox box : boxes) {
                            HashMap<String, Float> usedWordsForBox = new HashMap<>();
                            //get the tooltip to search for words matching with the voice command
                            ArrayList<VoiceWord> tooltip = VoiceHandler.TokenizeString(box.GetToolTip()); 
                            VoiceHandler.MatchWordList(tooltip, unknownWords, usedWordsForBox);
                            // boxScore is bookFactor times the leftover words found in the
                            // tooltip, over the leftover count. The best box across all pages and
                            // books wins, earlier boxes win ties, and there is no early stop.
                            float boxScore = (bookFactor * usedWordsForBox.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                            if (boxScore > maxScore) {
                                maxScore = boxScore;
                                bestBox = box;
                                bestBook = book;
                            }                        
                        }
                        j++;
                    }
                }
            }
            if (bestBox != null) {
                score = (score + maxScore) / 2;
                w.DTTObj.AddMsg(4, "", 1058, "VoiceRecognizerNavigator.EvaluateReadBookCommand", "Command " + command.Name + ": the book \"" + bestBook.BookObj.GetName() + "\" is the target book.");
                w.DTTObj.AddParameter("", "", "score", score);
                //save the box
                ArrayList<Object> par = new ArrayList<>();
                // Param is [box]; ExecuteReadBookCommand returns its inner text for the message.
                par.add(bestBox);
                command.Param = par;
                return score;
            }
        }
        w.DTTObj.AddMsg(4, "", 1059, "VoiceRecognizerNavigator.EvaluateReadBookCommand", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Provides a score for the Count command.
     * If the score > 0, it prepares the data for execution.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return float score
     */
    private float EvaluateCountCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1060, "VoiceRecognizerAction.EvaluateCountCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        float maxScore = 0.0f;
        VoiceIndeObj bestCmd = null;
        VoiceIndeObj bestForm = null;
        VoiceIndeObj bestPanel = null;
        ArrayList<VoiceParameter> bestFieldsToRead = null;
        ArrayList<VoiceWord> unkWord = new ArrayList<>();
        // Follows the read scorer, except that panels come from the form's children (as in find)
        // and the value search also covers date/time fields.
        if (score > 0) {
            ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
            for (WebForm actForm : forms) {
                String guid = actForm.RTCGuid;
                VoiceIndeObj activeForm = w.VoiceObj.FindIndeObjByGuid(guid);
                HashMap<String, Float> usedWordsForForm = new HashMap<>();
                //Search how many words of the voice command match with the words associated to this form
                VoiceHandler.MatchWordList(activeForm.Words, unknownWords, usedWordsForForm);

                if (usedWordsForForm.size() > 0 || forms.size() == 1) {
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForForm.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }

                    ArrayList<VoiceIndeObj> panels = w.VoiceObj.FindIndeObjChildren(activeForm.GUID, activeForm.Type, 2621440);
                    for (int b = 0; b < panels.size(); b++) {
                        VoiceIndeObj panel = panels.get(b);
                        HashMap<String, Float> usedWordsForPanel = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this panel
                        VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);
                        if (usedWordsForPanel.size() == usedWords.size()) {
                            //All words of the panel and the form match with the voice command words
                            ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                            //Search the words which don't match with those of the panel and the form
                            ArrayList<VoiceWord> uw = new ArrayList<>();
                            uw.addAll(unknownWords);
                            int c = 0;
                            while (c < uw.size()) {
                                VoiceWord v = uw.get(c);
                                if (usedWordsForForm.get(v.Word) != null) {
                                    uw.remove(c);
                                } else if (uw.get(c).LanguageToken) {
                                    uw.remove(c);
                                } else {
                                    c++;
                                }
                            }
                            HashMap<String, Float> usedWordsForFields = new HashMap<>();
                            //Search how many words refer to the name of the fields
                            ArrayList<VoiceParameter> fieldsToRead = VoiceHandler.CheckFieldsName(w, uw, fields, usedWordsForFields, true);
                            if (fieldsToRead.size() > 0) {
                                //Search the words which don't match with those used for the fields name
                                c = 0;
                                while (c < uw.size()) {
                                    VoiceWord v = uw.get(c);
                                    if (usedWordsForFields.get(v.Word) != null) {
                                        uw.remove(c);
                                    } else if (uw.get(c).LanguageToken) {
                                        uw.remove(c);
                                    } else {
                                        c++;
                                    }
                                }
                                //Remove the read fields from all fields given by GetFieldsArrayFromVoiceObj()
                                int i = 0;
                                while (i < fields.size()) {
                                    boolean removed = false;
                                    for (VoiceParameter f : fieldsToRead) {
                                        if (f.Name.equalsIgnoreCase(fields.get(i).Name)) {
                                            fields.remove(fields.get(i));
                                            removed = true;
                                            break;
                                        }
                                    }
                                    if (!removed) {
                                        i++;
                                    }
                                }
                            }
                            //Search how many words match with the words associated to the panel's fields
                            int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                            if (fieldsFound == 0) {
                                ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                // Date/time fields are those with Type 6 or 8. They are tried
                                // first, and descriptive fields are tried only when uw is not
                                // empty.
                                ArrayList<VoiceParameter> vpDate = new ArrayList<>();
                                for (int k = 0; k < fields.size(); k++) {
                                    VoiceParameter vp = fields.get(k);
                                    if (vp.Descriptive) {
                                        vpd.add(vp);
                                    }
                                    if (vp.Type == 6 || vp.Type == 8) {
                                        vpDate.add(vp);
                                    }
                                }
                                //search the value in date/time fields
                                fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpDate, usedWordsForFields, true);
                                if (uw.size() > 0) {
                                    fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                                }
                            }
                            float panFactor = 1;
                            Set<String> keySet = usedWordsForFields.keySet();
                            for (String s : keySet) {
                                usedWords.add(new VoiceWord(s));
                            }
                            float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                            if (panScore > maxScore) {
                                maxScore = panScore;
                                bestCmd = null;
                                bestForm = activeForm;
                                bestPanel = panel;
                                bestFieldsToRead = fieldsToRead;
                                unkWord.clear();
                                unkWord.addAll(uw);
                            }
                        }
                    }
                }
            }
            ArrayList<VoiceIndeObj> cmds = w.VoiceObj.FindIndeObjByType(2293760);
            for (int i = 0; i < cmds.size(); i++) {
                VoiceIndeObj cmd = cmds.get(i);
                HashMap<String, Float> usedWordsForCmd = new HashMap<>();
                //Search how many words of the voice command match with the words associated to this command
                VoiceHandler.MatchWordList(cmd.Words, unknownWords, usedWordsForCmd);
                if (usedWordsForCmd.size() != 0) {
                    ArrayList<VoiceWord> usedWords = new ArrayList<>();
                    Set<String> keys = usedWordsForCmd.keySet();
                    for (String word : keys) {
                        usedWords.add(new VoiceWord(word));
                    }
                    if (cmd.CustomData != null) {
                        VoiceIndeObj form = w.VoiceObj.FindIndeObjByGuid(cmd.CustomData);
                        if (form == null) {
                            continue;
                        }
                        HashMap<String, Float> usedWordsForForm = new HashMap<>();
                        //Search how many words of the voice command match with the words associated to this form                     
                        VoiceHandler.MatchWordList(form.Words, usedWords, usedWordsForForm);
                        if (usedWordsForForm.size() == usedWords.size()) {
                            ArrayList<VoiceIndeObj> panels = w.VoiceObj.FindIndeObjChildren(form.GUID, form.Type, 2621440);
                            for (int b = 0; b < panels.size(); b++) {
                                VoiceIndeObj panel = panels.get(b);
                                HashMap usedWordsForPanel = new HashMap<>();
                                //Search how many words of the voice command match with the words associated to this panel
                                VoiceHandler.MatchWordList(panel.Words, usedWords, usedWordsForPanel);
                                if (usedWordsForPanel.size() == usedWords.size()) {
                                    //All words of the panel and the form match with the voice command words
                                    ArrayList<VoiceParameter> fields = GetFieldsArrayFromVoiceObj(w, panel);
                                    //Search the words which don't match with those of the panel and the form
                                    ArrayList<VoiceWord> uw = new ArrayList<>();
                                    uw.addAll(unknownWords);
                                    int c = 0;
                                    while (c < uw.size()) {
                                        VoiceWord v = uw.get(c);
                                        if (usedWordsForForm.get(v.Word) != null) {
                                            uw.remove(c);
                                        } else if (uw.get(c).LanguageToken) {
                                            uw.remove(c);
                                        } else {
                                            c++;
                                        }
                                    }
                                    HashMap<String, Float> usedWordsForFields = new HashMap<>();
                                    //Search how many words refer to the name of the fields
                                    ArrayList<VoiceParameter> fieldsToRead = VoiceHandler.CheckFieldsName(w, uw, fields, usedWordsForFields, true);
                                    if (fieldsToRead.size() > 0) {
                                        //Search the words which don't match with those used for the fields name
                                        c = 0;
                                        while (c < uw.size()) {
                                            VoiceWord v = uw.get(c);
                                            if (usedWordsForFields.get(v.Word) != null) {
                                                uw.remove(c);
                                            } else if (uw.get(c).LanguageToken) {
                                                uw.remove(c);
                                            } else {
                                                c++;
                                            }
                                        }
                                        //Remove the read fields from all fields given by GetFieldsArrayFromVoiceObj()
                                        int j = 0;
                                        while (j < fields.size()) {
                                            boolean removed = false;
                                            for (VoiceParameter f : fieldsToRead) {
                                                if (f.Name.equalsIgnoreCase(fields.get(j).Name)) {
                                                    fields.remove(fields.get(j));
                                                    removed = true;
                                                    break;
                                                }
                                            }
                                            if (!removed) {
                                                j++;
                                            }
                                        }
                                        //Search how many words match with the words associated to the panel's fields
                                        int fieldsFound = VoiceHandler.TestInsert(w, uw, fields, usedWordsForFields, true);
                                        if (fieldsFound == 0) {
                                            ArrayList<VoiceParameter> vpd = new ArrayList<>();
                                            for (int k = 0; k < fields.size(); k++) {
                                                VoiceParameter vp = fields.get(k);
                                                if (vp.Descriptive) {
                                                    vpd.add(vp);
                                                }
                                            }
                                            fieldsFound = VoiceParameter.checkFieldsText(w, uw, vpd, usedWordsForFields, true);
                                        }
                                        float panFactor = 1;
                                        Set<String> keySet = usedWordsForFields.keySet();
                                        for (String s : keySet) {
                                            usedWords.add(new VoiceWord(s));
                                        }
                                        float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                                        if (panScore > maxScore) {
                                            maxScore = panScore;
                                            bestCmd = cmd;
                                            bestForm = form;
                                            bestPanel = panel;
                                            bestFieldsToRead = fieldsToRead;
                                            unkWord.clear();
                                            unkWord.addAll(uw);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (bestPanel != null) {
                score = (score + maxScore) / 2;
                w.DTTObj.AddMsg(4, "", 1161, "VoiceRecognizerAction.EvaluateCountCommand", "Command " + command.Name + ": the panel \"" + bestPanel.Name + "\" in the form \"" + bestForm.Name + "\" is the target page.");
                w.DTTObj.AddParameter("", "", "score", score);
                //Return the score with execution parameters
                ArrayList<Object> pars = new ArrayList<>();
                // Param has the same five-element shape as for read: [command or null, form,
                // panel, named fields, filtered words].
                pars.add(bestCmd);
                pars.add(bestForm);
                pars.add(bestPanel);
                pars.add(bestFieldsToRead);
                pars.add(unkWord);
                command.Param = pars;
                return score;
            }
        }
        return 0.0f;
    }

    /**
     * Provide a score for the deleteField command.
     * If the score is > 0 fill the command's parameters.
     * @param w WebEntryPoint
     * @param list tokenized words of the command.
     * @param command VoiceCommand
     * @return the score
     */
    private float EvaluateDeleteFieldCommand(WebEntryPoint w, ArrayList<VoiceWord> list, VoiceCommand command) {
        w.DTTObj.AddMsg(4, "", 1089, "VoiceRecognizerAction.EvaluateDeleteFieldCommand", "Command " + command.Name + ": evaluate command.");
        //check if the words of the command match with the words of the command associated to this VoiceCommand
        ArrayList<VoiceWord> unknownWords = new ArrayList<>();
        float score = command.Match(w, list, unknownWords);
        w.DTTObj.AddParameter("", "", "command score", score);
        // Only a matched phrase goes on; otherwise the final 0 is returned.
        if (score > 0) {
            //find all the panels on screen
            ArrayList<Object> panels = w.VoiceObj.FindOnScreen(2621440);
            w.DTTObj.AddMsg(4, "", 1090, "VoiceRecognizerAction.EvaluateDeleteFieldCommand", "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
            for (int j = 0; j < panels.size(); j++) {
                w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(j)).GetDTTCaption());
            }
            //remove all the panels on which the command can't be applied
            int i = 0;
            while (i < panels.size()) {
                IDPanel pan = (IDPanel) panels.get(i);
                boolean toRemove = false;
                // Only panels in status 3 remain candidates for clearing a field.
                if (pan.Status() != 3) {
                    toRemove = true;
                }
                if (toRemove) {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption() + " (removed)");
                    panels.remove(pan);
                } else {
                    w.DTTObj.AddParameter("", "", "panel", ((IDPanel) panels.get(i)).GetDTTCaption());
                    i++;
                }
            }
            IDPanel bestPanel = null;
            VoiceParameter bestField = null;
            float maxScore = 0.0f;
            boolean p = false;
            for (i = 0; i < panels.size(); i++) {
                IDPanel pan = (IDPanel) panels.get(i);
                if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) {
                    //no unknown words found
                    w.DTTObj.AddMsg(4, "", 1091, "VoiceRecognizerAction.EvaluateDeleteFieldCommand", "Command " + command.Name + ": no unknown words found.");
                    // Without leftovers, the target is the focused panel's focused field. A
                    // focused panel with no focused column, or whose focused field is not among
                    // the usable insert fields, gives no target here.
                    if (pan.HasFocus()) {
                        //the panel is the target panel
                        //the field is the focused field
                        ArrayList<VoiceParameter> fields = GetFieldsArrayFromPanel(pan, VRA_INSERT);
                        HashMap<String, Float> usedWordsForFields = new HashMap<>();

                        int col = pan.FocusedColumn();
                        for (int k = 0; k < fields.size(); k++) {
                            VoiceParameter vp = fields.get(k);
                            PField f = (PField) vp.Obj;
                            if (col != -1 && f.equals(pan.bFields(col))) {
                                // Score becomes (phrase + 1) / 2, so 0.6 becomes 0.8; Param is
                                // [panel, field].
                                score = (score + 1) / 2;
                                w.DTTObj.AddMsg(4, "", 1092, "VoiceRecognizerAction.EvaluateDeleteFieldCommand", "Command " + command.Name + ": " + pan.GetDTTCaption() + " is the target panel");
                                w.DTTObj.AddParameter("", "", "score", score);
                                ArrayList<Object> param = new ArrayList<>();
                                param.add(pan);
                                param.add(vp);
                                command.Param = param;
                                return score;
                            }
                        }
                    }
                } else {
                    w.DTTObj.AddMsg(4, "", 1093, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
                    for (int j = 0; j < unknownWords.size(); j++) {
                        w.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);
                    }
                    VoiceIndeObj indeObj = w.VoiceObj.FindIndeObjByGuid(pan.iGuid);
                    //search how many words of the voice command match with the words associated to this panel
                    HashMap<String, Float> usedWords = new HashMap<>();
                    VoiceHandler.MatchWordList(indeObj.Words, unknownWords, usedWords);
                    float panFactor = 0.0f;
                    // Same panFactor rules as in insert: a phrase score of 0 cannot pick a panel
                    // by name.
                    if (usedWords.size() == 0) {
                        if (panels.size() == 1 || pan.HasFocus()) {
                            panFactor = 1;
                        }
                    } else if (score == 0) {
                        panFactor = 0;
                    } else {
                        panFactor = 1;
                    }

                    if (panFactor != 0) {
                        ArrayList<VoiceParameter> fields = GetFieldsArrayFromPanel(pan, VRA_INSERT);

                        HashMap<String, Float> usedWordsForFields = new HashMap<>();
                        ArrayList<VoiceWord> uw = new ArrayList<>();
                        uw.addAll(unknownWords);
                        int c = 0;
                        while (c < uw.size()) {
                            VoiceWord v = uw.get(c);
                            if (usedWords.containsKey(v.Word)) {
                                uw.remove(c);
                            } else {
                                c++;
                            }
                        }

                        if (uw.size() > 0 && uw.get(c - 1).LanguageToken) {
                            uw.remove(c - 1);
                        }

                        ArrayList<VoiceWord> vwa = new ArrayList<>();
                        vwa.addAll(unknownWords);

                        // With leftovers the target field is still the focused column, and the
                        // leftovers only pick the panel. panScore is panFactor times panel words
                        // over leftovers: 1 × 1/2 = 0.5.
                        int col = pan.FocusedColumn();
                        for (int k = 0; k < fields.size(); k++) {
                            VoiceParameter vp = fields.get(k);
                            PField f = (PField) vp.Obj;
                            if (col != -1 && f.equals(pan.bFields(col))) {
                                usedWords.putAll(usedWordsForFields);
                                float panScore = (panFactor * usedWords.size()) / VoiceHandler.NotLanguageTokens(unknownWords);
                                if (panScore > maxScore) {
                                    maxScore = panScore;
                                    bestPanel = pan;
                                    bestField = vp;
                                }
                            }
                        }
                    }
                }
            }
            if (bestPanel != null) {
                score = (maxScore + score) / 2;
                w.DTTObj.AddMsg(4, "", 1094, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel");
                w.DTTObj.AddParameter("", "", "score", score);
                ArrayList<Object> res = new ArrayList<>();
                res.add(bestPanel);
                // Param is [panel, VoiceParameter]; ExecuteDeleteFieldCommand clears that field in
                // the selected row.
                res.add(bestField);
                command.Param = res;
                return score;
            } else {
                w.DTTObj.AddMsg(4, "", 1095, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + ": no target panel found");
            }
        }
        w.DTTObj.AddMsg(4, "", 1096, "VoiceRecognizerAction.EvaluateInsertCommand", "Command " + command.Name + " is not the right command.");
        w.DTTObj.AddParameter("", "", "score", (long)0);
        return 0.0f;
    }

    /**
     * Execute the selected command
     * @param w WebEntryPoint
     * @return String
     */
    @Override
    public String ExecuteCommand(WebEntryPoint w) {
        // Dispatches on bestCmd.Index as set by EvaluateCommand. Param's shape depends on the
        // command, so each branch casts it the way its scorer stored it. The returned text is
        // Description formatted by IDL.FormatMessage with the values of that branch.
        if (this.bestCmd.Index == VRA_LOCK) {
            ExecuteLockCommand();
            // For the panel commands other than duplicate, Param is the IDPanel, and its caption
            // is the message argument.
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_UNLOCK) {
            ExecuteUnlockCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_DUPLICATE) {
            // Duplicate reports the position the panel had before duplicating, as returned by
            // ExecuteDuplicateCommand.
            int nr = ExecuteDuplicateCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(nr)).stringValue();
        } else if (this.bestCmd.Index == VRA_DELETE) {
            ExecuteDeleteCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_SAVE) {
            ExecuteSaveCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_CANCEL) {
            ExecuteCancelCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_REFRESH) {
            ExecuteRefreshCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_EXPORT) {
            ExecuteExportCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_PRINT) {
            ExecutePrintCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_CANCELSELECTION) {
            ExecuteCancelSelectionCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_SELECTALL) {
            ExecuteSelectAllCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_REVERTSELECTION) {
            ExecuteRevertSelectionCommand();
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(((IDPanel) this.bestCmd.Param).GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_INSERT) {
            ExecuteInsertCommand(w);
            // The insert Param may hold only the panel (focused target without leftovers), so the
            // field list defaults to empty.
            ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
            IDPanel pan = (IDPanel) param.get(0);
            ArrayList<VoiceParameter> flist = new ArrayList<>();
            if (param.size() > 1) {
                flist = (ArrayList<VoiceParameter>) param.get(1);
            }
            StringBuilder s = new StringBuilder();
            // Summarises each field that received text: its name, then at most four words, with
            // "..." when more exist. Example: field Note with words a b c d e gives "Note a b c d
            // ...".
            for (int i = 0; i < flist.size(); i++) {
                VoiceParameter vp = flist.get(i);
                ArrayList<VoiceWord> list = vp.text;
                if (list.size() > 0) {
                    s.append(vp.Name);
                    s.append(" ");
                    for (int j = 0; j < list.size(); j++) {
                        if (j > 3) {
                            s.append("...");
                            break;
                        }
                        s.append(list.get(j).Word);
                        s.append(" ");
                    }
                }
            }
            // Description receives the field summary first and the panel caption second.
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(s.toString()), new IDVariant(pan.GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_WRITE) {
            ExecuteWriteCommand();
            IDPanel pan = (IDPanel) ((ArrayList<Object>) this.bestCmd.Param).get(0);
            // Write always stores [panel, fields], so the field list is read without a size check.
            ArrayList<VoiceParameter> flist = (ArrayList<VoiceParameter>) ((ArrayList<Object>) this.bestCmd.Param).get(1);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < flist.size(); i++) {
                VoiceParameter vp = flist.get(i);
                ArrayList<VoiceWord> list = vp.text;
                if (list.size() > 0) {
                    s.append(vp.Name);
                    s.append(" ");
                    for (int j = 0; j < list.size(); j++) {
                        if (j > 3) {
                            s.append("...");
                            break;
                        }
                        s.append(list.get(j).Word);
                        s.append(" ");
                    }
                }
            }
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(s.toString()), new IDVariant(pan.GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_DUPLICATEROW) {
            ExecuteDuplicateRowCommand();
            IDPanel pan = (IDPanel) ((ArrayList<Object>) this.bestCmd.Param).get(0);
            Integer rowNum = (Integer) ((ArrayList<Object>) this.bestCmd.Param).get(1);
            // Row messages receive the spoken row number as text, then the panel caption.
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(String.valueOf(rowNum)), new IDVariant(pan.GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_DELETEROW) {
            ExecuteDeleteRowCommand();
            IDPanel pan = (IDPanel) ((ArrayList<Object>) this.bestCmd.Param).get(0);
            Integer rowNum = (Integer) ((ArrayList<Object>) this.bestCmd.Param).get(1);
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(String.valueOf(rowNum)), new IDVariant(pan.GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_SELECT) {
            ExecuteSelectCommand();
            IDPanel pan = (IDPanel) ((ArrayList<Object>) this.bestCmd.Param).get(0);
            ArrayList<Integer> rowNum = (ArrayList<Integer>) ((ArrayList<Object>) this.bestCmd.Param).get(1);
            StringBuilder s = new StringBuilder();
            // The selected row numbers are listed separated by spaces: rows 2 and 5 give "2 5 ".
            for (int i = 0; i < rowNum.size(); i++) {
                s.append(rowNum.get(i));
                s.append(" ");
            }
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(s.toString()), new IDVariant(pan.GetDTTCaption())).stringValue();
        } else if (this.bestCmd.Index == VRA_RUN) {
            ExecuteRunCommand(w);
            ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
            // The message names the item that led to the procedure when there is one, and the
            // procedure otherwise.
            VoiceIndeObj cmd = (VoiceIndeObj) param.get(2);
            if (cmd == null) {
                cmd = (VoiceIndeObj) param.get(0);
            }
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(cmd.Name)).stringValue();
        } else if (this.bestCmd.Index == VRA_FIND) {
            int results = ExecuteFindCommand(w);
            // ExecuteFindCommand returns -1 when the form, the panel or the QBE status could not
            // be reached; the message is then "???".
            if (results >= 0) {
                return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(results)).stringValue();
            }
            return "???";
        } else if (this.bestCmd.Index == VRA_CLOSE) {
            ExecuteCloseCommand(w);
            LinkedList<WebForm> f = (LinkedList<WebForm>) this.bestCmd.Param;
            // Close names the first form of Param, which is the one that was unloaded.
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(f.get(0).Caption())).stringValue();
        } else if (this.bestCmd.Index == VRA_CLOSEALL) {
            ExecuteCloseAllCommand(w);
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description)).stringValue();
        } else if (this.bestCmd.Index == VRA_OPEN) {
            ExecuteOpenCommand(w);
            ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
            VoiceIndeObj cmd = (VoiceIndeObj) param.get(0);
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(cmd.Name)).stringValue();
        } else if (this.bestCmd.Index == VRA_STOP) {
            // Stop and find-in-book return an empty message.
            ExecuteStopCommand(w);
            return "";
        } else if (this.bestCmd.Index == VRA_FINDBOOK) {
            ExecuteGoToSectionBookCommand(w);
            return "";
        } else if (this.bestCmd.Index == VRA_READ) {
            // ExecuteReadCommand returns [panel, named fields, close flag], or null on failure, in
            // which case this branch ends with the empty string below.
            ArrayList<Object> par = ExecuteReadCommand(w);
            if (par != null) {
                IDPanel panel = (IDPanel) par.get(0);
                ArrayList<VoiceParameter> fieldsToRead = (ArrayList<VoiceParameter>) par.get(1);
                Boolean close = (Boolean) par.get(2);
                // Named fields are matched against the panel fields by Header, and their values
                // are taken from row AttR.
                ArrayList<PField> fieldsList = new ArrayList<>(Arrays.asList(panel.Fields));
                if (fieldsToRead != null && fieldsToRead.size() > 0) {
                    String text = "";
                    for (VoiceParameter f : fieldsToRead) {
                        for (PField currField : fieldsList) {
                            if (f.Name.equals(currField.Header)) {
                                text = text + currField.bValues(panel.AttR).Value.stringValue() + " ";
                            }
                        }
                    }
                    // The close flag is true when a command opened the form for this read; the
                    // form is then unloaded after the values have been taken.
                    if (close) {
                        w.UnloadForm(panel.Parent.FormIdx);
                    }
                    // Description holds up to two parts separated by ';'. The first formats the
                    // read text, and the second is returned when nothing was read; with a single
                    // part the result is an empty string.
                    String[] desc = this.bestCmd.Description.split(";");
                    if (text.trim().length() > 0) {
                        return IDL.FormatMessage(new IDVariant(desc[0]), new IDVariant(text)).stringValue();
                    } else {
                        if (desc.length > 1) {
                            return desc[1];
                        } else {
                            return "";
                        }
                    }
                } else {
                    // Without named fields the focused column's value is read. FocusedColumn -1
                    // gives empty text and therefore the second Description part.
                    int fCol = panel.FocusedColumn();
                    String text = fCol != -1 ? fieldsList.get(fCol).bValues(panel.AttR).Value.stringValue() + " " : "";
                    if (close) {
                        w.UnloadForm(panel.Parent.FormIdx);
                    }
                    String[] desc = this.bestCmd.Description.split(";");
                    if (text.trim().length() > 0) {
                        return IDL.FormatMessage(new IDVariant(desc[0]), new IDVariant(text)).stringValue();
                    } else {
                        if (desc.length > 1) {
                            return desc[1];
                        } else {
                            return "";
                        }
                    }

                }
            }
        } else if (this.bestCmd.Index == VRA_COUNT) {
            // Count formats the number of rows ExecuteCountCommand returns, which is -1 on
            // failure.
            int res = ExecuteCountCommand(w);
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(res)).stringValue();
        } else if (this.bestCmd.Index == VRA_READBOOK) {
            String text = ExecuteReadBookCommand(w);
            // Read book formats the box text after trimming it.
            return IDL.FormatMessage(new IDVariant(this.bestCmd.Description), new IDVariant(text.trim())).stringValue();
        } else if (this.bestCmd.Index == VRA_DELETEFIELD) {
            ExecuteDeleteFieldCommand();
            // Delete field returns Description without formatting.
            return this.bestCmd.Description;
        }
        // Also reached when a read could not be executed.
        return "";
    }

    /**
     * Lock a panel
     */
    private void ExecuteLockCommand() {
        ((IDPanel) this.bestCmd.Param).set_Locked(true);
    }

    /**
     * Unlock a panel
     */
    private void ExecuteUnlockCommand() {
        ((IDPanel) this.bestCmd.Param).set_Locked(false);
    }

    /**
     * Duplicate the current row
     * @return int
     */
    private int ExecuteDuplicateCommand() {
        IDPanel pan = (IDPanel) this.bestCmd.Param;
        // The position is read before the duplicate, so the message reports the source row.
        int row = pan.ActualPosition();
        ((IDPanel) this.bestCmd.Param).PanelCommand(256, 0, true);
        return row;
    }

    /**
     * Delete command
     */
    private void ExecuteDeleteCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(16, 0, true);
    }

    /**
     * Save command
     */
    private void ExecuteSaveCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(128, 0, true);
    }

    /**
     * Cancel command
     */
    private void ExecuteCancelCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(32, 0, true);
    }

    /**
     * Refresh command
     */
    private void ExecuteRefreshCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(64, 0, true);
    }

    /**
     * Export command
     */
    private void ExecuteExportCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(131072, 0, true);
    }

    /**
     * Print command
     */
    private void ExecutePrintCommand() {
        ((IDPanel) this.bestCmd.Param).PanelCommand(16384, 0, true);
    }

    /**
     * Cancel selection command
     */
    private void ExecuteCancelSelectionCommand() {
        IDPanel pan = (IDPanel) this.bestCmd.Param;
        // Multiple selection is made visible before it is changed. The three selection commands
        // differ only in the ChangeSelection argument: 0 for cancel, 2 for select all, 1 for
        // revert.
        if (!pan.ShowMultipleSel()) {
            pan.set_ShowMultipleSel(true, true);
        }
        pan.ChangeSelection(0);
    }

    /**
     * Select all command
     */
    private void ExecuteSelectAllCommand() {
        IDPanel pan = (IDPanel) this.bestCmd.Param;
        if (!pan.ShowMultipleSel()) {
            pan.set_ShowMultipleSel(true, true);
        }
        pan.ChangeSelection(2);
    }

    /**
     * Revert selection command
     */
    private void ExecuteRevertSelectionCommand() {
        IDPanel pan = (IDPanel) this.bestCmd.Param;
        if (!pan.ShowMultipleSel()) {
            pan.set_ShowMultipleSel(true, true);
        }
        pan.ChangeSelection(1);
    }

    /**
     * Close a form
     * @param w
     */
    private void ExecuteCloseCommand(WebEntryPoint w) {
        // Param is the list stored by the close scorer; only its first form is unloaded, by
        // FormIdx.
        LinkedList<WebForm> form = (LinkedList<WebForm>) this.bestCmd.Param;
        w.UnloadForm(form.get(0).FormIdx);
    }

    /**
     * Close all forms
     * @param w
     */
    private void ExecuteCloseAllCommand(WebEntryPoint w) {
        // Close all is delegated to the entry point's close-all handler, with no event argument.
        w.HandleCloseAllEvent(null);
    }

    /**
     * Insert command
     * @param w
     */
    private void ExecuteInsertCommand(WebEntryPoint w) {
        // Param is [panel] or [panel, fields]. A new row is started with PanelCommand(8), the same
        // command code whose availability the scorer checked.
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        IDPanel pan = (IDPanel) param.get(0);
        ArrayList<VoiceParameter> flist = new ArrayList<>();
        if (param.size() > 1) {
            flist = (ArrayList<VoiceParameter>) param.get(1);
        }
        pan.PanelCommand(8, 0, true);
        // For every field with text, the words are joined, the first letter is upper-cased and the
        // value is set on the selected row.
        for (int i = 0; i < flist.size(); i++) {
            VoiceParameter vp = flist.get(i);
            ArrayList<VoiceWord> list = vp.text;
            if (list.size() > 0) {
                PField f = (PField) flist.get(i).Obj;
                StringBuilder s = new StringBuilder();
                for (int j = 0; j < list.size(); j++) {
                    s.append(list.get(j).Word);
                    s.append(" ");
                }
                String text = s.toString().trim();
                // Example: the words "via roma" become "Via roma".
                text = text.substring(0, 1).toUpperCase() + text.substring(1);
                String oldText = "";
                // Fields showing at least one list row (layout 0) or form row (layout 1) get the
                // new text appended to LastRDText after a space.
                if (pan.Layout() == 0 && f.ListNumRow > 0
                        || pan.Layout() == 1 && f.FormNumRow > 0) {
                    oldText = f.bValues(pan.SelectedRow()).LastRDText + " ";
                }
                String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
                pan.RD3ValChange(vid, oldText + text);
                //lookup field: search the matching value
                if (f.IdxPanel > 0) {
                    // Runs while the text has more than 3 characters, refreshing the panel to
                    // rerun the lookup. Zero rows shorten the text by one character and retry:
                    // "Milano" becomes "Milan", then "Mila", and "Mil" ends the loop. Exactly one
                    // row leaves the text as typed and breaks.
                    while (text.length() > 3) {
                        int bestColumn = -1;
                        float maxColScore = 0;
                        pan.UpdatePanel(w);
                        int rsNum = pan.Queries[f.IdxPanel].RS.RecordCount();
                        if (rsNum == 0) {
                            //no values found: shorten the text and try again
                            text = text.substring(0, text.length() - 1);
                            pan.RD3ValChange(vid, text);
                            continue;
                        }
                        if (rsNum > 1) {
                            IDCachedRowSet rs = pan.Queries[f.IdxPanel].RS;
                            boolean trovato = false;
                            int nr = 0;
                            try {
                                rs.MoveFirst();
                                while (rs.EOF() == false) { //for each row
                                    boolean mipiace = false;
                                    //search the best value between the ones associated to each column
                                    for (int j = 1; j <= rs.GetNumFields(); j++) {  //for each column
                                        boolean useColumn = false;
                                        if (pan.Queries[f.IdxPanel].VisibleColumns != null) {
                                            for (int j1 = 0; j1 < pan.Queries[f.IdxPanel].VisibleColumns.size(); j1++) {
                                                if (((String) pan.Queries[f.IdxPanel].VisibleColumns.get(j1)).equalsIgnoreCase(rs.GetName(j))) {
                                                    useColumn = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!useColumn) {
                                            //skip the columns used as lookup parameters
                                            useColumn = true;
                                            PLookupParam l;
                                            ListIterator it = pan.Queries[f.IdxPanel].LKEParams.listIterator();
                                            while (it.hasNext()) {
                                                l = (PLookupParam) it.next();
                                                if (l.PropName.equalsIgnoreCase(rs.GetName(j))) {
                                                    useColumn = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (useColumn) {
                                            String value = rs.Get(j).stringValue();
                                            ArrayList<VoiceWord> v = VoiceHandler.TokenizeString(value);
                                            int cont = 0;

                                            // cont counts the column's tokens that contain the
                                            // text. When all tokens match, the row is chosen at
                                            // once; when only some do, the ratio cont/size
                                            // competes, so 1 of 2 tokens gives 0.5.
                                            for (VoiceWord word : v) {
                                                if (word.Word.contains(text)) {
                                                    cont++;
                                                }
                                            }
                                            if (cont == v.size()) {
                                                //all the tokens of the column match
                                                mipiace = true;
                                                break;
                                            } else if (cont > 0) {
                                                //some words match
                                                float score = (float) cont / v.size();
                                                if (score > maxColScore) {
                                                    maxColScore = score;
                                                    // bestColumn stores the row index nr of the best
                                                    // partial match.
                                                    bestColumn = nr;
                                                }
                                            }
                                        }
                                    }
                                    if (mipiace) {
                                        trovato = true;
                                        // A full match writes "LKE" plus the 1-based row number,
                                        // so the third row gives "LKE3", and ends the scan.
                                        pan.RD3ValChange(vid, "LKE" + (nr + 1));
                                        break;
                                    } else {
                                        if (bestColumn > -1) {
                                            trovato = true;
                                        }
                                    }
                                    rs.MoveNext();
                                    nr++;
                                }
                            } catch (Exception e) {

                            }
                            // When no row matched at all, "LKENULL" is written and the loop ends;
                            // otherwise the best partial row is chosen, again 1-based.
                            if (trovato == false) {
                                pan.RD3ValChange(vid, "LKENULL");
                                break;
                            } else if (bestColumn > -1) {
                                pan.RD3ValChange(vid, "LKE" + (bestColumn + 1));
                            }

                        }
                        // Any result count other than 0 ends the shortening loop after a single
                        // pass.
                        break;
                    }
                }
            }
        }
        // ReValidate runs once, after all fields have been set.
        pan.ReValidate();
    }

    /**
     * Write command
     */
    private void ExecuteWriteCommand() {
        IDPanel pan = (IDPanel) ((ArrayList<Object>) this.bestCmd.Param).get(0);
        ArrayList<VoiceParameter> flist = (ArrayList<VoiceParameter>) ((ArrayList<Object>) this.bestCmd.Param).get(1);
        // The panel is unlocked first; the write scorer keeps locked panels only if they can be
        // unlocked.
        pan.set_Locked(false);
        for (int i = 0; i < flist.size(); i++) {
            VoiceParameter vp = flist.get(i);
            ArrayList<VoiceWord> list = vp.text;
            if (list.size() > 0) {
                PField f = (PField) flist.get(i).Obj;
                String t = "";
                // Fields showing more than one list or form row get the new words appended to
                // their current Text; single-row fields are overwritten.
                if (pan.Layout() == 0 && f.ListNumRow > 1
                        || pan.Layout() == 1 && f.FormNumRow > 1) {
                    t = f.bValues(pan.SelectedRow()).Text;
                }
                StringBuilder s = new StringBuilder(t + " ");
                int start = 0;
                // A leading "in" is dropped: "in hello world" becomes "Hello world".
                if (list.get(0).Word.equalsIgnoreCase("in")) {
                    start = 1;
                }
                for (int j = start; j < list.size(); j++) {
                    s.append(list.get(j).Word);
                    s.append(" ");
                }
                String text = s.toString().trim();
                text = text.substring(0, 1).toUpperCase() + text.substring(1);
                String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
                pan.RD3ValChange(vid, text);
                // After the value is set, the panel is positioned on the selected row. With
                // grouping shown, the selected row is set to 0 and ForceSendPosition to true, and
                // SetInput then targets the field by f.Index.
                pan.Parent.FocusPriority = 0;
                pan.set_ActualPosition(pan.SelectedRow());
                if (pan.IsShowingGrouping()) {
                    pan.set_SelectedRow(0);
                    pan.ForceSendPosition = true;
                }
                pan.SetInput(-1, f.Index, 2);
            }
        }
        pan.ReValidate();
    }

    /**
     * Duplicate row command
     */
    private void ExecuteDuplicateRowCommand() {
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        IDPanel pan = (IDPanel) param.get(0);
        Integer nr = (Integer) param.get(1);
        // Moves to the spoken row number, passed as given. Grouping is handled as in
        // ExecuteWriteCommand, and SetInput is called before PanelCommand(256) duplicates the row.
        pan.Parent.FocusPriority = 0;
        pan.set_ActualPosition(nr);
        if (pan.IsShowingGrouping()) {
            pan.set_SelectedRow(0);
            pan.ForceSendPosition = true;
        }
        pan.SetInput();
        pan.PanelCommand(256, 0, true);
    }

    /**
     * Delete row command
     */
    private void ExecuteDeleteRowCommand() {
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        IDPanel pan = (IDPanel) param.get(0);
        Integer nr = (Integer) param.get(1);
        // Same positioning as duplicate row, followed by command 16, the code the delete scorer
        // checks.
        pan.Parent.FocusPriority = 0;
        pan.set_ActualPosition(nr);
        if (pan.IsShowingGrouping()) {
            pan.set_SelectedRow(0);
            pan.ForceSendPosition = true;
        }
        pan.SetInput();
        pan.PanelCommand(16, 0, true);

    }

    /**
     * Select command
     */
    private void ExecuteSelectCommand() {
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        IDPanel pan = (IDPanel) param.get(0);
        ArrayList<Integer> nr = (ArrayList<Integer>) param.get(1);
        // Each row number from the scorer is marked selected, then the panel is positioned on the
        // first one; the scorer only stores non-empty row lists.
        if (!pan.ShowMultipleSel()) {
            pan.set_ShowMultipleSel(true, true);
        }
        for (int i = 0; i < nr.size(); i++) {
            pan.SetRowSelected(true, nr.get(i));
        }
        pan.Parent.FocusPriority = 0;
        pan.set_ActualPosition(nr.get(0));
        if (pan.IsShowingGrouping()) {
            pan.set_SelectedRow(0);
            pan.ForceSendPosition = true;
        }
        pan.SetInput();
    }

    /**
     * Run command
     * @param w
     */
    private void ExecuteRunCommand(WebEntryPoint w) {
        Object actObj = null;
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        VoiceIndeObj proc = (VoiceIndeObj) param.get(0);
        Method met = null;
        // Procedures are located by reflection. The declared methods of the active forms are
        // searched first, stopping at the first name equal ignoring case; then the entry point's
        // own methods are searched.
        ArrayList obj = w.VoiceObj.GetActiveForms(w);
        for (int j = 0; j < obj.size() && met == null; j++) {
            actObj = obj.get(j);
            //find forms procedures
            Method[] mets = actObj.getClass().getDeclaredMethods();
            for (int i = 0; i < mets.length && met == null; i++) {
                if (mets[i].getName().equalsIgnoreCase(proc.Name)) {
                    met = mets[i];
                }
            }
        }
        if (met == null) {
            actObj = w;
            Method[] mets = w.getClass().getDeclaredMethods();
            // Spaces are removed from the name only for the entry-point search, and the change is
            // stored on the voice object: "Send Mail" then matches a method named sendmail.
            proc.Name = proc.Name.replace(" ", "");
            //find app procedures
            for (int i = 0; i < mets.length && met == null; i++) {
                if (mets[i].getName().equalsIgnoreCase(proc.Name)) {
                    met = mets[i];
                }
            }
        }
        if (met != null) {
            try {
                ArrayList<Object> text = new ArrayList<>();
                ArrayList<VoiceParameter> par = (ArrayList<VoiceParameter>) param.get(1);
                // Each parameter's words are joined and converted to the IDVariant type of its
                // data type. The array is passed by position, so its length has to match the
                // method signature; any exception from the call is swallowed.
                for (int i = 0; i < par.size(); i++) {
                    ArrayList<VoiceWord> t = par.get(i).text;
                    String s = "";
                    for (int j = 0; j < t.size(); j++) {
                        s = s + t.get(j).Word + " ";
                    }
                    s = s.trim();
                    IDVariant v = new IDVariant(s);
                    v.changeType(IDL.DataType2IDVariantType(par.get(i).Type));
                    text.add(v);
                }
                met.invoke(actObj, text.toArray());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Find command
     * @param w
     */
    private int ExecuteFindCommand(WebEntryPoint w) {
        // Param is [command, form, panel, words]; casting the list to different element types only
        // changes the type get returns.
        VoiceIndeObj cmd = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(0);
        VoiceIndeObj form = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(1);
        VoiceIndeObj panel = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(2);

        ArrayList<VoiceWord> unknownWords = ((ArrayList<ArrayList<VoiceWord>>) this.bestCmd.Param).get(3);
        int c;
        ArrayList<VoiceParameter> fList = new ArrayList<>();

        IDPanel pan = null;

        // A command found by the scorer is clicked before the active forms are searched, provided
        // it is a visible, enabled global command with the same GUID.
        if (cmd != null) { //open cmd
            for (int i = 0; i < w.CmdObj.CmdLin.length; i++) {
                ACommand command = w.CmdObj.CmdLin[i];
                if (command != null) {
                    if (command.IdxForm == 0 && command.iGuid.equalsIgnoreCase(cmd.GUID) && command.bVisible(0) && command.IsEnabled(0)) {
                        w.CmdClickCB(command.Index);
                        break;
                    }
                }
            }
        }

        WebForm fOpen = null;
        ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
        for (int i = 0; i < forms.size(); i++) {
            WebForm f = forms.get(i);
            if (f.RTCGuid.equalsIgnoreCase(form.GUID)) {
                fOpen = f;
                break;
            }
        }
        // -1 reports a form that is not open, a panel not found or QBE not reached; ExecuteCommand
        // turns it into "???".
        if (fOpen == null) {
            w.DTTObj.AddMsg(4, "", 1124, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: form \"" + form.Name + "\" not found");
            return -1;
        }
        // The live panel is the frame content whose iGuid equals the voice panel's GUID.
        for (int i = 0; i < fOpen.Frames.length; i++) {
            AFrame f = fOpen.Frames[i];
            if (f != null && f.Content != null) {
                if (((WebFrame) f.Content).iGuid.equalsIgnoreCase(panel.GUID)) {
                    pan = (IDPanel) f.Content;
                    break;
                }
            }
        }
        if (pan == null) {
            w.DTTObj.AddMsg(4, "", 1125, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: panel \"" + panel.Name + "\" not found");
            return -1;
        }
        c = 0;
        // Language tokens are removed from the stored word list itself, not from a copy.
        while (c < unknownWords.size()) {
            if (unknownWords.get(c).LanguageToken) {
                unknownWords.remove(c);
            } else {
                c++;
            }
        }
        // Fields come from the live panel with VRA_FIND, so unbound fields remain available as
        // filters.
        ArrayList<VoiceParameter> fields = this.GetFieldsArrayFromPanel(pan, VRA_FIND);
        HashMap<String, Float> usedWordsForFields = new HashMap<>();
        int fieldsFound = VoiceHandler.TestInsert(w, unknownWords, fields, usedWordsForFields, true);
        fList.addAll(fields);
        // Three attempts in order: TestInsert, then value-list fields, then descriptive fields by
        // text.
        if (fieldsFound == 0) {
            fieldsFound = VoiceParameter.checkValueListFields(w, unknownWords, fields, usedWordsForFields);
            if (fieldsFound == 0) {
                ArrayList<VoiceParameter> vpd = new ArrayList<>();
                for (int k = 0; k < fields.size(); k++) {
                    VoiceParameter vp = fields.get(k);
                    if (vp.Descriptive) {
                        vpd.add(vp);
                    }
                }
                fieldsFound = VoiceParameter.checkFieldsText(w, unknownWords, vpd, usedWordsForFields, false);
            }
        }
        int numRows = 0;

        if (fieldsFound > 0) {
            //place the panel in QBE status
            if (pan.Status() != 1) {
                pan.PanelCommand(2);
            }
            if (pan.Status() != 1) {
                w.DTTObj.AddMsg(4, "", 1126, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: can't place the panel in QBE status");
                return -1;
            }
            // PanelCommand(32), the code the cancel command uses, is issued before the filters are
            // built.
            pan.PanelCommand(32);
            HashMap<Integer, String> filter = new HashMap<>();
            // filter maps each field Index to the joined text of the field that received words.
            for (int j = 0; j < fList.size(); j++) {
                VoiceParameter p = fList.get(j);
                PField f = (PField) p.Obj;
                ArrayList<VoiceWord> list = p.text;
                if (list.size() > 0) {
                    StringBuilder s = new StringBuilder();
                    for (int k = 0; k < list.size(); k++) {
                        s.append(list.get(k).Word);
                        s.append(" ");
                    }
                    filter.put(f.Index, s.toString().trim());
                }
            }
            // Each pass re-enters QBE and shortens every filter by cut characters from its end. A
            // filter is applied at cut 0 and afterwards only while more than 3 characters remain:
            // "Rossi" is tried as "Rossi", then "Ross", then dropped at cut 2. A pass that applies
            // no filter restores QBEEmpty and returns 0.
            int cut = 0;
            boolean qbeEmpty = pan.QBEEmpty;
            pan.QBEEmpty = false;
            //shorten the filters until the search finds some rows
            while (numRows <= 0) {
                pan.EnterQBE();
                boolean stop = true;
                boolean skip = false;
                Set<Integer> set = filter.keySet();
                for (Integer index : set) {
                    String text = filter.get(index);
                    if (!(text.length() - cut > 3 || cut == 0)) {
                        continue;
                    }
                    text = text.substring(0, text.length() - cut);
                    PField f = pan.Fields[index];
                    // Fields of data class 3 with QBELike, no lookup and no value list get
                    // wildcards: "Ross" becomes "*Ross*".
                    if (text.length() > 0 && Glb.ClassDT(f.DataType) == 3 && f.QBELike && f.IdxPanel == 0
                            && f.ValueList.size() == 0) {
                        text = "*" + text + "*";
                    }
                    String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
                    pan.RD3ValChange(vid, text);
                    // If a field's text is empty after the change, the pass is abandoned without a
                    // query; cut has already grown, so the next pass tries shorter filters.
                    if (f.Values[pan.SelectedRow()].Text.length() == 0) {
                        skip = true;
                        break;
                    } else {
                        stop = false;
                    }
                }
                cut++;
                if (skip) {
                    continue;
                }
                if (stop) {
                    pan.QBEEmpty = qbeEmpty;
                    return 0;
                }
                // PanelCommand(4) is issued, and the record count of query 0 decides whether to
                // stop (above 0) or shorten again.
                pan.PanelCommand(4);
                numRows = pan.bQueries(0).RecordCount();
            }
            // QBEEmpty is saved before the loop, forced to false while filters are applied, and
            // restored on every exit.
            pan.QBEEmpty = qbeEmpty;
        }
        return numRows;
    }

    /**
     * Open command
     * @param w
     */
    private void ExecuteOpenCommand(WebEntryPoint w) {
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        VoiceIndeObj cmd = (VoiceIndeObj) param.get(0);
        // Clicks the first visible, enabled global command (IdxForm 0) whose GUID equals the
        // chosen voice command's; if none qualifies, nothing happens.
        if (cmd != null) {
            for (int i = 0; i < w.CmdObj.CmdLin.length; i++) {
                ACommand command = w.CmdObj.CmdLin[i];
                if (command != null) {
                    if (command.IdxForm == 0 && command.iGuid.equalsIgnoreCase(cmd.GUID) && command.bVisible(0) && command.IsEnabled(0)) {
                        w.CmdClickCB(command.Index);
                        return;
                    }
                }
            }
        }
    }

    private void ExecuteStopCommand(WebEntryPoint w) {
        // Turns listening off; ExecuteCommand returns an empty message.
        w.VoiceObj.set_Listening(false);
    }

    /**
     * Goes to the page of a book.
     * @param w
     */
    private void ExecuteGoToSectionBookCommand(WebEntryPoint w) {
        ArrayList<Object> param = (ArrayList<Object>) this.bestCmd.Param;
        OBook book = (OBook) param.get(0);
        Integer page = (Integer) param.get(1);
        // page is the 1-based number stored by the scorer.
        book.BookCommand(2, 4,
                        false, page);
    }

    /**
     * Read command
     * @param w
     */
    private ArrayList<Object> ExecuteReadCommand(WebEntryPoint w) {
        // Same steps as ExecuteFindCommand up to the QBE search, with Param [command, form, panel,
        // fields to read, words].
        VoiceIndeObj cmd = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(0);
        VoiceIndeObj form = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(1);
        VoiceIndeObj panel = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(2);
        ArrayList<VoiceParameter> fieldsToRead = ((ArrayList<ArrayList<VoiceParameter>>) this.bestCmd.Param).get(3);
        ArrayList<VoiceWord> unknownWords = ((ArrayList<ArrayList<VoiceWord>>) this.bestCmd.Param).get(4);
        int c;
        ArrayList<VoiceParameter> fList = new ArrayList<>();

        IDPanel pan = null;

        if (cmd != null) { //open cmd
            for (int i = 0; i < w.CmdObj.CmdLin.length; i++) {
                ACommand command = w.CmdObj.CmdLin[i];
                if (command != null) {
                    if (command.IdxForm == 0 && command.iGuid.equalsIgnoreCase(cmd.GUID) && command.bVisible(0) && command.IsEnabled(0)) {
                        w.CmdClickCB(command.Index);
                        break;
                    }
                }
            }
        }

        WebForm fOpen = null;
        ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
        for (int i = 0; i < forms.size(); i++) {
            WebForm f = forms.get(i);
            if (f.RTCGuid.equalsIgnoreCase(form.GUID)) {
                fOpen = f;
                break;
            }
        }
        if (fOpen == null) {
            w.DTTObj.AddMsg(4, "", 1124, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: form \"" + form.Name + "\" not found");
            return null;
        }
        for (int i = 0; i < fOpen.Frames.length; i++) {
            AFrame f = fOpen.Frames[i];
            if (f != null && f.Content != null) {
                if (((WebFrame) f.Content).iGuid.equalsIgnoreCase(panel.GUID)) {
                    pan = (IDPanel) f.Content;
                    break;
                }
            }
        }
        if (pan == null) {
            w.DTTObj.AddMsg(4, "", 1125, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: panel \"" + panel.Name + "\" not found");
            return null;
        }
        c = 0;
        while (c < unknownWords.size()) {
            if (unknownWords.get(c).LanguageToken) {
                unknownWords.remove(c);
            } else {
                c++;
            }
        }
        // With words left, the panel is filtered first; with none, it is read as it stands.
        if (unknownWords.size() > 0) {
            ArrayList<VoiceParameter> fields = this.GetFieldsArrayFromPanel(pan, VRA_FIND);

            HashMap<String, Float> usedWordsForFields = new HashMap<>();

            // Fields to read are removed from the filter candidates and recorded in
            // usedWordsForFields with weight 1.
            if (fieldsToRead.size() > 0) {
                //Remove the read fields from all fields given by GetFieldsArrayFromPanel()
                int i = 0;
                while (i < fields.size()) {
                    boolean removed = false;
                    for (VoiceParameter f : fieldsToRead) {
                        if (f.Name.equalsIgnoreCase(fields.get(i).Name)) {
                            usedWordsForFields.put(fields.get(i).Name, (float) 1);
                            fields.remove(fields.get(i));
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        i++;
                    }
                }
            }
            int fieldsFound = VoiceHandler.TestInsert(w, unknownWords, fields, usedWordsForFields, true);
            fList.addAll(fields);
            if (fieldsFound == 0) {
                fieldsFound = VoiceParameter.checkValueListFields(w, unknownWords, fields, usedWordsForFields);
                if (fieldsFound == 0) {
                    ArrayList<VoiceParameter> vpd = new ArrayList<>();
                    for (int k = 0; k < fields.size(); k++) {
                        VoiceParameter vp = fields.get(k);
                        if (vp.Descriptive) {
                            vpd.add(vp);
                        }
                    }
                    fieldsFound = VoiceParameter.checkFieldsText(w, unknownWords, vpd, usedWordsForFields, false);
                }
            }
            int numRows = 0;
            if (fieldsFound > 0) {
                //place the panel in QBE status
                if (pan.Status() != 1) {
                    pan.PanelCommand(2);
                }
                if (pan.Status() != 1) {
                    w.DTTObj.AddMsg(4, "", 1126, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: can't place the panel in QBE status");
                    return null;
                }
                pan.PanelCommand(32);
                HashMap<Integer, String> filter = new HashMap<>();
                for (int j = 0; j < fList.size(); j++) {
                    VoiceParameter p = fList.get(j);
                    PField f = (PField) p.Obj;
                    ArrayList<VoiceWord> list = p.text;
                    if (list.size() > 0) {
                        StringBuilder s = new StringBuilder();
                        for (int k = 0; k < list.size(); k++) {
                            s.append(list.get(k).Word);
                            s.append(" ");
                        }
                        filter.put(f.Index, s.toString().trim());
                    }
                }
                int cut = 0;
                boolean qbeEmpty = pan.QBEEmpty;
                pan.QBEEmpty = false;
                //shorten the filters until the search finds some rows
                while (numRows <= 0) {
                    pan.EnterQBE();
                    boolean stop = true;
                    boolean skip = false;
                    Set<Integer> set = filter.keySet();
                    for (Integer integer : set) {
                        int index = integer;
                        String text = filter.get(index);
                        if (!(text.length() - cut > 3 || cut == 0)) {
                            continue;
                        }
                        text = text.substring(0, text.length() - cut);
                        PField f = pan.Fields[index];
                        if (text.length() > 0 && Glb.ClassDT(f.DataType) == 3 && f.QBELike && f.IdxPanel == 0
                                && f.ValueList.size() == 0) {
                            text = "*" + text + "*";
                        }
                        String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
                        pan.RD3ValChange(vid, text);
                        if (f.Values[pan.SelectedRow()].Text.length() == 0) {
                            skip = true;
                            break;
                        } else {
                            stop = false;
                        }
                    }
                    cut++;
                    if (skip) {
                        continue;
                    }
                    if (stop) {
                        pan.QBEEmpty = qbeEmpty;
                        return null;
                    }
                    pan.PanelCommand(4);
                    numRows = pan.bQueries(0).RecordCount();
                }
                pan.QBEEmpty = qbeEmpty;
                // The result is [panel, fields to read, close flag]. The flag is true when a
                // command opened the form, so ExecuteCommand unloads it again.
                ArrayList<Object> param = new ArrayList<>();
                param.add(pan);
                param.add(fieldsToRead);
                if (cmd != null) {
                    param.add(true);
                } else {
                    param.add(false);
                }
                return param;
            }
            // null when no field matched the words.
            return null;

        } else {
            // With no filter words the panel is returned for reading without a query.
            ArrayList<Object> param = new ArrayList<>();
            param.add(pan);
            param.add(fieldsToRead);
            if (cmd != null) {
                param.add(true);
            } else {
                param.add(false);
            }
            return param;
        }
    }

    /**
     * Count command
     * @param w
     */
    private int ExecuteCountCommand(WebEntryPoint w) {
        // Same setup as ExecuteReadCommand; returns a row count, or -1 when the form, panel or QBE
        // status could not be reached.
        VoiceIndeObj cmd = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(0);
        VoiceIndeObj form = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(1);
        VoiceIndeObj panel = ((ArrayList<VoiceIndeObj>) this.bestCmd.Param).get(2);
        ArrayList<VoiceParameter> fieldsToRead = ((ArrayList<ArrayList<VoiceParameter>>) this.bestCmd.Param).get(3);
        ArrayList<VoiceWord> unknownWords = ((ArrayList<ArrayList<VoiceWord>>) this.bestCmd.Param).get(4);
        int c;
        ArrayList<VoiceParameter> fList = new ArrayList<>();

        IDPanel pan = null;

        if (cmd != null) { //open cmd
            for (int i = 0; i < w.CmdObj.CmdLin.length; i++) {
                ACommand command = w.CmdObj.CmdLin[i];
                if (command != null) {
                    if (command.IdxForm == 0 && command.iGuid.equalsIgnoreCase(cmd.GUID) && command.bVisible(0) && command.IsEnabled(0)) {
                        w.CmdClickCB(command.Index);
                        break;
                    }
                }
            }
        }

        WebForm fOpen = null;
        ArrayList<WebForm> forms = w.VoiceObj.GetActiveForms(w);
        for (int i = 0; i < forms.size(); i++) {
            WebForm f = forms.get(i);
            if (f.RTCGuid.equalsIgnoreCase(form.GUID)) {
                fOpen = f;
                break;
            }
        }
        if (fOpen == null) {
            w.DTTObj.AddMsg(4, "", 1124, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: form \"" + form.Name + "\" not found");
            return -1;
        }
        for (int i = 0; i < fOpen.Frames.length; i++) {
            AFrame f = fOpen.Frames[i];
            if (f != null && f.Content != null) {
                if (((WebFrame) f.Content).iGuid.equalsIgnoreCase(panel.GUID)) {
                    pan = (IDPanel) f.Content;
                    break;
                }
            }
        }
        if (pan == null) {
            w.DTTObj.AddMsg(4, "", 1125, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: panel \"" + panel.Name + "\" not found");
            return -1;
        }
        c = 0;
        while (c < unknownWords.size()) {
            if (unknownWords.get(c).LanguageToken) {
                unknownWords.remove(c);
            } else {
                c++;
            }
        }
        if (unknownWords.size() > 0) {
            ArrayList<VoiceParameter> fields = this.GetFieldsArrayFromPanel(pan, VRA_FIND);

            HashMap<String, Float> usedWordsForFields = new HashMap<>();

            if (fieldsToRead.size() > 0) {
                //Remove the read fields from all fields given by GetFieldsArrayFromPanel()
                int i = 0;
                while (i < fields.size()) {
                    boolean removed = false;
                    for (VoiceParameter f : fieldsToRead) {
                        if (f.Name.equalsIgnoreCase(fields.get(i).Name)) {
                            usedWordsForFields.put(fields.get(i).Name, (float) 1);
                            fields.remove(fields.get(i));
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        i++;
                    }
                }
            }
            int fieldsFound = VoiceHandler.TestInsert(w, unknownWords, fields, usedWordsForFields, true);
            fList.addAll(fields);
            if (fieldsFound == 0) {
                fieldsFound = VoiceParameter.checkValueListFields(w, unknownWords, fields, usedWordsForFields);
                // The text fallbacks run only when more words remain than have been used so far:
                // date/time fields first, then descriptive ones. Only the second call's count is
                // kept.
                if (unknownWords.size() > usedWordsForFields.size() && fieldsFound == 0) {
                    ArrayList<VoiceParameter> vpd = new ArrayList<>();
                    ArrayList<VoiceParameter> vpDate = new ArrayList<>();
                    for (int k = 0; k < fields.size(); k++) {
                        VoiceParameter vp = fields.get(k);
                        if (vp.Descriptive) {
                            vpd.add(vp);
                        }
                        if (vp.Type == 6 || vp.Type == 8) {
                            vpDate.add(vp);
                        }
                    }
                    fieldsFound = VoiceParameter.checkFieldsText(w, unknownWords, vpDate, usedWordsForFields, false);
                    fieldsFound = VoiceParameter.checkFieldsText(w, unknownWords, vpd, usedWordsForFields, false);
                }

            }
            int numRows = 0;
            if (fieldsFound > 0) {
                //place the panel in QBE status
                if (pan.Status() != 1) {
                    pan.PanelCommand(2);
                }
                if (pan.Status() != 1) {
                    w.DTTObj.AddMsg(4, "", 1126, "VoiceRecognizerAction.ExecuteFind", "VoiceRecognizerAction: can't place the panel in QBE status");
                    return -1;
                }
                pan.PanelCommand(32);
                HashMap<Integer, String> filter = new HashMap<>();
                for (int j = 0; j < fList.size(); j++) {
                    VoiceParameter p = fList.get(j);
                    PField f = (PField) p.Obj;
                    ArrayList<VoiceWord> list = p.text;
                    if (list.size() > 0) {
                        StringBuilder s = new StringBuilder();
                        for (int k = 0; k < list.size(); k++) {
                            s.append(list.get(k).Word);
                            s.append(" ");
                        }
                        filter.put(f.Index, s.toString().trim());
                    }
                }
                int cut = 0;
                boolean qbeEmpty = pan.QBEEmpty;
                pan.QBEEmpty = false;
                //shorten the filters until the search finds some rows
                while (numRows <= 0) {
                    pan.EnterQBE();
                    boolean stop = true;
                    boolean skip = false;
                    Set<Integer> set = filter.keySet();
                    for (Integer integer : set) {
                        int index = integer;
                        String text = filter.get(index);
                        if (!(text.length() - cut > 3 || cut == 0)) {
                            continue;
                        }
                        text = text.substring(0, text.length() - cut);
                        PField f = pan.Fields[index];
                        if (text.length() > 0 && Glb.ClassDT(f.DataType) == 3 && f.QBELike && f.IdxPanel == 0
                                && f.ValueList.size() == 0) {
                            text = "*" + text + "*";
                        }
                        String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
                        pan.RD3ValChange(vid, text);
                        if (f.Values[pan.SelectedRow()].Text.length() == 0) {
                            skip = true;
                            break;
                        } else {
                            stop = false;
                        }
                    }
                    cut++;
                    if (skip) {
                        continue;
                    }
                    if (stop) {
                        pan.QBEEmpty = qbeEmpty;
                        return 0;
                    }
                    pan.PanelCommand(4);
                    numRows = pan.bQueries(0).RecordCount();
                }
                pan.QBEEmpty = qbeEmpty;
            }
            // Row count of the filtered search, or 0 when the filters were exhausted or no field
            // matched.
            return numRows;

        } else {
            // With no filter words, the result is the current record count of query 0.
            return pan.bQueries(0).RecordCount();
        }
    }

    /**
     * Reads the text of a box
     * @param w
     */
    private String ExecuteReadBookCommand(WebEntryPoint w) {
        ARptBox box = (ARptBox) ((ArrayList<Object>) this.bestCmd.Param).get(0);
        // Returns the box's inner text; ExecuteCommand trims it.
        return box.GetInnerText();
    }

    /**
     * Delete the text of a field
     */
    private String ExecuteDeleteFieldCommand() {
        IDPanel pan = ((ArrayList<IDPanel>) this.bestCmd.Param).get(0);
        VoiceParameter field = ((ArrayList<VoiceParameter>) this.bestCmd.Param).get(1);
        PField f = (PField) field.Obj;
        // Clears the field's value in the panel's selected row; ExecuteCommand does not use the
        // returned empty string.
        String vid = f.Values[pan.SelectedRow()].GetRD3Ident();
        pan.RD3ValChange(vid, "");
        return "";
    }

    /**
     * Search for the words list of f into the unknown words.
     * If some words match, it searches the remaining words in the parameters of the procedure.
     * 
     * @param w WebEntryPoint
     * @param f VoiceIndeObj
     * @param unknownWords
     * @return the score, the procedure and its parameters, or null if no word matches
     */
    private ArrayList<Object> EvaluateProc(WebEntryPoint w, VoiceIndeObj f, ArrayList<VoiceWord> unknownWords) {
        HashMap<String, Float> usedWords = new HashMap<>();
        // A candidate with no matched word is rejected with null before any procedure lookup.
        VoiceHandler.MatchWordList(f.Words, unknownWords, usedWords);
        if (usedWords.size() == 0) {
            return null;
        }
        float fieldFactor = 1;
        VoiceIndeObj proc = null;
        // f is itself a procedure unless it is an item of type 2686976 (GUID after the last '|' of
        // CustomData) or of type 2293760 (CustomData is the GUID).
        if (f.Type != 2686976 && f.Type != 2293760) {   //procedure
            proc = f;
        } else { // procedure item
            String guid = "";
            if (f.Type == 2686976) {
                int index = f.CustomData.lastIndexOf("|");
                guid = f.CustomData.substring(index + 1);
            } else if (f.Type == 2293760) {
                guid = f.CustomData;
            }
            proc = w.VoiceObj.FindIndeObjByGuid(guid);
        }
        // The leftover words minus those that matched f are tried as parameter values.
        ArrayList<VoiceParameter> pars = GetParametersArray(w, proc);
        ArrayList<VoiceWord> uw = new ArrayList<>();
        uw.addAll(unknownWords);
        int k = 0;
        while (k < uw.size()) {
            VoiceWord v = uw.get(k);
            if (usedWords.containsKey(v.Word)) {
                uw.remove(k);
            } else {
                k++;
            }
        }
        // paramsFound defaults to 1 when nothing needs matching. With words and parameters it is
        // the count TestInsert finds, else the count from checkFieldsText, else 0.1, so an
        // unmatched parameter list still leaves a small score.
        float paramsFound = 1;
        if (uw.size() > 0 && pars.size() > 0) {
            HashMap<String, Float> usedWordsForParams = new HashMap<>();
            paramsFound = VoiceHandler.TestInsert(w, uw, pars, usedWordsForParams, false);
            if (paramsFound == 0) {
                paramsFound = VoiceParameter.checkFieldsText(w, uw, pars, usedWordsForParams, false);
                if (paramsFound == 0) {
                    paramsFound = 0.1f;
                }
            }
            usedWords.putAll(usedWordsForParams);
        }

        // procScore is paramsFound divided by the parameter count (or paramsFound itself when
        // there are no parameters), times used words over leftovers. Example: 1 of 2 parameters
        // with 3 of 4 words gives 0.5 × 0.75 = 0.375; no parameters with 2 of 4 words gives 0.5.
        float procScore = 0.0f;
        float procParams = pars.size();
        if (procParams != 0) {
            procScore = paramsFound / procParams;
        } else {
            procScore = paramsFound;
        }
        procScore *= fieldFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords);
        // Returns [Float score, procedure, parameters], the order in which EvaluateRunCommand
        // unpacks it.
        ArrayList<Object> res = new ArrayList<>();
        res.add(procScore);
        res.add(proc);
        res.add(pars);
        return res;
    }

    /**
     * get the fields list of a panel.
     * @param pan IDPanel
     * @param cmd command code
     * @return an array list of VoiceParameter
     */
    private ArrayList<VoiceParameter> GetFieldsArrayFromPanel(IDPanel pan, int cmd) {
        ArrayList<VoiceParameter> res = new ArrayList<>();

        // Builds VoiceParameter entries from the live panel fields and keeps each PField in Obj,
        // so the executors can set its values.
        ArrayList<PField> fieldsList = new ArrayList<>(Arrays.asList(pan.Fields));
        for (int i = 0; i < fieldsList.size(); i++) {
            // A field is skipped when its DataType is 10; when IdxPanel is negative; when its page
            // or group, if any, lacks flag bit 1 or 2; when its own flag bit 1 or 2 is clear; when
            // it is unbound and cmd is VRA_INSERT; or when its layout bit (0x40000 for layout 1,
            // 0x20000 for layout 0) is clear.
            PField f = fieldsList.get(i);
            //skip the fields that are not usable (data type, page, group, flags, layout)
            if (f.DataType == 10
                    || f.IdxPanel < 0
                    || !(f.Page == -1 || ((f.Parent.bPages(f.Page).Flags & 2) != 0)
                    && ((f.Parent.bPages(f.Page).Flags & 1) != 0))
                    || !(f.Group == -1 || ((f.Parent.bGroups(f.Group).Flags & 2) != 0)
                    && ((f.Parent.bGroups(f.Group).Flags & 1) != 0))
                    || ((f.Flags & 2) == 0)
                    || (cmd == VRA_INSERT && f.Unbound)
                    || ((f.Flags & 1) == 0)
                    || ((f.Flags & 0x40000) == 0 && pan.Layout() == 1)
                    || ((f.Flags & 0x20000) == 0 && pan.Layout() == 0)) {
                continue;
            }
            VoiceParameter vp = new VoiceParameter();
            vp.Obj = f;
            vp.Name = f.Header;
            vp.Description = f.Tooltip;
            vp.Type = f.DataType;
            vp.Length = f.MaxLength;
            // Flag bit 0x2000 marks a descriptive field, the kind the scorers try for free text.
            if ((f.Flags & 0x2000) > 0) {
                vp.Descriptive = true;
            }
            res.add(vp);
        }

        return res;
    }

    /**
     * get the fields list of a panel.
     * @param w WebEntryPoint
     * @param pan VoiceIndeObj
     * @return an array list of VoiceParameter
     */
    private ArrayList<VoiceParameter> GetFieldsArrayFromVoiceObj(WebEntryPoint w, VoiceIndeObj pan) {
        ArrayList<VoiceParameter> res = new ArrayList<>();
        //find all parameters of the panel
        ArrayList<VoiceIndeObj> pars = w.VoiceObj.FindIndeObjByType(2686976);

        // Works on voice objects only, so it also describes panels of forms that are not open; Obj
        // is left unset.
        String parentGuid = pan.GUID;
        for (int i = 0; i < pars.size(); i++) {
            VoiceIndeObj p = pars.get(i);
            VoiceIndeObj parent = w.VoiceObj.FindIndeObjByGuid(p.ParentGuid);
            // Climbs the parent chain until an object of the panel type is reached. Every
            // parameter object needs such an ancestor; a null lookup on the way ends in a
            // NullPointerException.
            while (parent.Type != 2621440) {
                parent = w.VoiceObj.FindIndeObjByGuid(parent.ParentGuid);
            }
            if (parent.GUID.equalsIgnoreCase(parentGuid)) { //panel parameters
                // CustomData is read as type|length|descriptive, optionally followed by more
                // parts, and "-1" in the third part sets Descriptive. Example: "5|20|-1" gives
                // Type 5, Length 20 and a descriptive field. Fewer than two '|' make substring
                // throw.
                int index = p.CustomData.indexOf("|");
                int index2 = p.CustomData.indexOf("|", index + 1);
                String type = p.CustomData.substring(0, index);
                String length = p.CustomData.substring(index + 1, index2);
                index = index2;
                index2 = p.CustomData.indexOf("|", index + 1);
                String descr = "";
                if (index2 != -1) {
                    descr = p.CustomData.substring(index + 1, index2);
                } else {
                    descr = p.CustomData.substring(index + 1);
                }
                VoiceParameter vp = new VoiceParameter();
                vp.Name = p.Name;
                vp.Type = Integer.parseInt(type);
                vp.Length = Integer.parseInt(length);
                vp.Descriptive = descr.equals("-1");
                res.add(vp);
            }
        }
        return res;
    }

    /**
     * Collects a procedure's parameters: voice objects of type 1376256 whose ParentGuid equals
     * proc.GUID, in the order FindIndeObjByType returns them, each with the data type parsed from
     * its CustomData. That order is the argument order ExecuteRunCommand uses.
     */
    private ArrayList<VoiceParameter> GetParametersArray(WebEntryPoint w, VoiceIndeObj proc) {
        ArrayList<VoiceParameter> res = new ArrayList<>();

        ArrayList<VoiceIndeObj> pars = w.VoiceObj.FindIndeObjByType(1376256);

        String parent = proc.GUID;
        for (int i = 0; i < pars.size(); i++) {
            VoiceIndeObj p = pars.get(i);
            if (p.ParentGuid.equals(parent)) { //procedure parameters
                VoiceParameter vp = new VoiceParameter();
                vp.Name = p.Name;
                vp.Type = Integer.parseInt(p.CustomData);
                res.add(vp);
            }
        }
        return res;
    }
}
