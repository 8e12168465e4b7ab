/*
 * Handles the result of a meet scheduling request. On success it sorts the scheduler's selected
 * contacts into three invitee lists and sends them with addMeetMembers. It then cleans up the
 * request, resets the scheduler, posts a success task through the scheduler's handler, writes a
 * calendar event if the scheduler is enabled, and shows a toast. On failure it cleans up, resets,
 * and posts an error task carrying the code and message.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.CalendarUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

class MeetScheduleCallback extends BinderSourceCallback {

    final MeetScheduler owner;
    final BinderSource request;

    MeetScheduleCallback(MeetScheduler owner, BinderSource request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onMeetScheduled(BoardState entry) {
        if (owner.manager != null) {
            // The contacts come from the shared MeetScheduler's ContactList, so they must be read
            // before owner.reset clears that list below.
            List<ContactItem<?>> members = owner.manager.getContacts();
            if (members != null) {
                List<String> toEmails = new ArrayList<>();
                List<String> toIds = new ArrayList<>();
                List<GroupWrapper> targets = new ArrayList<>();
                for (ContactItem<?> item : members) {
                    if (item == null)
                        continue;
                    // Binder and guest items become group targets directly. Only the remaining
                    // items reach the address and email checks.
                    if (item.isBinder()) {
                        targets.add((GroupWrapper) item.getContact());
                        continue;
                    }
                    if (item.isGuest()) {
                        Member contact = (Member) item.getContact();
                        targets.add(contact.toGroupWrapper());
                        continue;
                    }
                    String name = item.getInviteAddress();
                    String email = item.getEmail();
                    // Title is preferred over email; an item with neither is left out of the
                    // invite. Titles go as email addresses and the emails of other items (user
                    // ids) as user ids.
                    if (!TextUtils.isEmpty(name)) {
                        toIds.add(name);
                    } else if (!TextUtils.isEmpty(email)) {
                        toEmails.add(email);
                    }
                }
                // The second argument is always null here.
                request.addMeetMembers(entry, null, toIds, toEmails, targets);
            }
            // Cleanup and reset run only when the scheduler has a contact list. The success task
            // below is posted either way.
            request.cleanup();
            owner.reset();

        }
        owner.handler.post(new MeetScheduleSuccessTask(this));

        // The calendar write also requires setEnabled(true) on the scheduler, and reset does not
        // clear that flag.
        if (owner.isEnabled() && entry != null) {
            long starttime = entry.getSessionStartTime();
            long endtime = entry.getSessionEndTime();
            String uri = String.format("meetapp://?action=meetlist&boardid=%s",entry.getBoardUid());
            CalendarUtils.replaceEvent(BinderApplicationDelegate.getContext(),
                    starttime, endtime,
                    entry.getBoardName(),
                    entry.getFirstPageUrl(), uri);
        }

        UiUtils.showToast(BinderApplicationDelegate.getContext(), BinderApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
    }

    @Override
    public void onMeetScheduleFailed(BoardState entry, int code, String message) {
        // Unlike the success path, this path cleans up and resets without checking owner.manager.
        request.cleanup();
        owner.reset();
        owner.handler.post(new MeetScheduleErrorTask(this, code, message));
    }
}
