/*
 * Keeps a field's current value and text alongside the last saved copy (OrgValue) and the pre-edit
 * copy (LastValue), plus modification, validation and error flags and dynamic properties. Edits
 * arrive through SetNewText, SetNewValue, SetCheck, SetNewPosition or the auto-lookup setters,
 * which update Value and Text together and set Modified. Validate converts text to a type chosen
 * from Parent.DataType, and SearchValueList links Value to the matching item in Parent.ValueList.
 * SetOriginal takes a snapshot of the current value, and Clear resets everything.
 */
package com.melretor.ia;

import com.melretor.IDVariant;

final class PValue {
  IDVariant Value = new IDVariant();
  IDVariant OrgValue = new IDVariant();     // Valore vero del conenuto (ultimo salvato)
  IDVariant LastValue = new IDVariant();    // Valore prima di andare in edit
  String Text = "";
  String LastText = "";
  boolean NotValidated;
  boolean Modified;
  PField Parent;
  PVLItem ValueListIndex;
  boolean Abbreviato = false;

  // Controllo di aggiornamento
  boolean Uploading;

  // Gestione degli errori
  String ErrorText = "";
  boolean IsError;

  // Proprietà dinamiche del controllo
  int Enabled = -1;
  int Visible = -1;
  int VisualStyle = -1;
  String Tooltip = "";

  /**
   * LastText always records the input, and unchanged text returns true with no other effect.
   * Failed validation with flValidate restores the old value and list item and sets NotValidated;
   * failed validation without flValidate still accepts the text, sets Modified and returns false.
   */
  boolean SetNewText(String NewText, boolean flValidate) {
    boolean ok = true;
    LastText = NewText;
    NotValidated = false;
    if (!NewText.equals(Text)) {
      // Restoring works because Validate assigns a new IDVariant to Value rather than changing the
      // old one.
      IDVariant oldValue = Value;
      PVLItem oldIndex = ValueListIndex;
      ok = Validate(NewText);
      if (flValidate && !ok) {
        NotValidated = flValidate;
        Value = oldValue;
        ValueListIndex = oldIndex;
      } else {
        Text = NewText;
        Modified = true;
      }
    }
    return ok;
  }

  // Imposta il valore di un check box
  boolean SetCheck(String Active, boolean flValidate) {
    // Needs at least two items in the value list; any non-empty Active string picks item 0.
    PVLItem v;
    // ValueList: elemento 0 = attivo, elemento 1 = non attivo
    if (Active.length() > 0)
      v = (PVLItem)Parent.ValueList.get(0);
    else
      v = (PVLItem)Parent.ValueList.get(1);
    return SetNewValue(v.Value);
  }

  boolean Validate(String TextValue) {
    // Verifica che il testo immesso sia congruo al campo
    if (TextValue.length() == 0) {
      Value = new IDVariant(); // Imposta il null
      ValueListIndex = null;
      return true;
    }
    int NewType = 5;
    switch (Parent.DataType) {
      case 1 :
        NewType = 1;
        break;
      case 2 :
        NewType = 2;
        break;
      case 3 :
      case 4 :
        NewType = 4;
        break;
      case 5 :
      case 12 :
        // Text is cut to MaxLength, e.g. "abcd" with a MaxLength of 3 becomes "abc".
        if (TextValue.length() > Parent.MaxLength)
          TextValue = TextValue.substring(0, Parent.MaxLength);
        break;
      case 6 :
      case 7 :
      case 8 :
        NewType = 3;
        break;
      default:
        break;
    }
    // Converto il dato nel formato corretto
    Value = new IDVariant(TextValue);
    Value.changeType(NewType);
    // The list lookup runs before the result is known, so on failure the caller must restore
    // ValueListIndex, as SetNewText does.
    SearchValueList();
    // Reports failure when the conversion leaves Type at 0.
    return !(Value.Type == 0);
  }

  void Clear() {
    Value = new IDVariant();
    OrgValue = new IDVariant();
    LastValue = new IDVariant();
    Text = "";
    NotValidated = false;
    Modified = false;
    ValueListIndex = null;
    Uploading = false;
    ClearError();
    ClearDynProp();
  }

  void SetOriginal() {
    // Builds two new objects from Value so that both snapshots start equal to the current value.
    OrgValue = new IDVariant(Value);
    LastValue = new IDVariant(Value);
  }

  void ClearError() {
    IsError = false;
    ErrorText = "";
  }

  void ClearDynProp() {
    Enabled = -1;
    Visible = -1;
    VisualStyle = -1;
    Tooltip = "";
  }

  /**
   * Loads a value without setting Modified, unlike SetNewValue.
   */
  void SetValue(IDVariant v) {
    Value = v;
    NotValidated = false;
    SearchValueList();
    Text = v.stringValue();
  }

  boolean SetNewValue(IDVariant v) {
    NotValidated = false;
    // Returns the Modified flag rather than whether this call changed anything, so an equal value
    // returns the earlier state.
    if (Value.equals(v))
      return Modified;
    Value = v;
    SearchValueList();
    Text = v.stringValue();
    Modified = true;
    return Modified;
  }

  /**
   * Links Value to the first list item with an equal value, or to null when there is none.
   */
  boolean SearchValueList() {
    ValueListIndex = null;
    for (java.util.ListIterator i = Parent.ValueList.listIterator(0);
         i.hasNext(); ) {
      PVLItem v = (PVLItem)i.next();
      if (v.Value.equals(Value)) {
        ValueListIndex = v;
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the key and the display text separately and leaves ValueListIndex unchanged.
   */
  void SetAutoLookupValues(IDVariant vKey, IDVariant vName) {
    Value = new IDVariant(vKey);
    Text = vName.stringValue();
  }

  boolean SetNewAutoLookupValues(IDVariant vtKey,
                                   IDVariant vtName) {
    if (Value.equals(vtKey))
      return Modified;
    // Salva il nuovo valore
    Value = new IDVariant(vtKey);
    Text = vtName.stringValue();
    Modified = true;
    return Modified;
  }

  boolean SetNewPosition(PVLItem pos) {
    // Items are compared by reference; a null item clears both the value and the text.
    if (pos != ValueListIndex) {
      Modified = true;
      if (pos != null)
        SetValue(pos.Value);
      else {
        Value = new IDVariant();
        Text = "";
      }
      ValueListIndex = pos;
    }
    return Modified;
  }
}
