/*
 * Maps an integer invite type to the ContactList held by the matching singleton model, so every
 * screen using the same type works on one shared list.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.BoardMembersModel;
import com.belrazo.binder.board.ContactIdsModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSubmitModel;
import com.belrazo.binder.board.ContactValidator;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.InviteModel;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.board.SelectedContactsModel;

public class ContactListFactory {
    /**
     * Several types share a list; for example 3, 5 and 8 all use the meet-creation model's list,
     * and type 7 uses the scheduler's manager. Any number outside 1 to 14 gives null, so callers
     * must handle a missing list.
     */
    public static ContactList getContactListByType(int i) {
        switch (i) {
            case 1:
                return CreateBinderModel.getInstance().getContactList();
            case 2:
            case 11:
                return InviteModel.getInstance().getContactList();
            case 3:
            case 5:
            case 8:
                return CreateMeetModel.getInstance().getContactList();
            case 4:
            case 10:
                return ContactSubmitModel.getInstance().getContactList();
            case 6:
                return ContactValidator.getInstance().getContactList();
            case 7:
                return MeetScheduler.getInstance().getManager();
            case 9:
                return SelectedContactsModel.getInstance().getContactList();
            case 12:
                return BoardMembersModel.getInstance().getContactList();
            case 13:
            case 14:
                return ContactIdsModel.getInstance().getContactList();
            default:
                return null;
        }
    }

    /**
     * Only the binder-creation model is cleaned up; lists for the other types are left as they
     * are.
     */
    public static void resetContactList() {
        CreateBinderModel.getInstance().cleanup();
    }
}
