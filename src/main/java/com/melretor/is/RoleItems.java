package com.melretor.is;

import java.io.Serializable;

/**
 * Local record that stores a role defined item (images, trees, frames etc.)
 */
final class RoleItems implements Serializable {
    /**
     * Guids start as empty strings rather than null; the ints start at 0.
     */
    String PObj, // The internal object name (frame, form...)
            oGuid = "", // The guid of the object
            fGuid = ""; // The guid of the FORM the object's linked to
    int RObj, // XRdmItemType (Form/SubForm/Command)
            iForm, // The object form INDEX_VALUE
            Type, // The type of property (image, tree, frame, name, tooltip, image combo...)
            Flags; // Enable flag, global security ("RTC_CanUpdate, RTC_CanInsert, RTC_CanDelete, RTC_CanSelect")
}
