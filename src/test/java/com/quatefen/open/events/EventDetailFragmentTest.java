package com.quatefen.open.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import access.permission.AccessRole;
import access.permission.CalendarPermission;
import access.permission.PermissionChecker;
import app.account.BrandId;
import app.account.StringListSource;
import db.EntryType;

@RunWith(RobolectricTestRunner.class)
public class EventDetailFragmentTest {

    /** The signed-in user "me@example.com" looks at an event of a calendar they may write to. */
    private static CalendarPermission writerOn(String calendarOwner) {
        StringListSource me = new StringListSource() {
            @Override public boolean hasAccountForService(BrandId serviceId) { return true; }
            @Override public boolean hasAnyAccount() { return true; }
            @Override public List<String> listAccountNames() { return Collections.singletonList("me@example.com"); }
        };
        return new PermissionChecker.PermissionBuilder()
                .withPermissions(AccessRole.WRITER, calendarOwner, null, null, null, null, null)
                .withItemType(EntryType.CALENDAR)
                .withSource(me)
                .forEvent("other@example.com")
                .build();
    }

    /** A tap on a comment edits one's own comment; others' comments stay untouched. */
    @Test
    public void onlyOwnCommentsAreEditable() {
        // Someone else owns the calendar, so the writer may comment and edit only their own
        // comment.
        CalendarPermission perm = writerOn("owner@example.com");
        assertTrue(perm.canComment());
        assertTrue(perm.canEditComment("me@example.com"));
        assertFalse(perm.canEditComment("other@example.com"));
        assertFalse(perm.canDeleteComment("other@example.com"));
    }

    /** The calendar's owner may delete anyone's comment, without editing it. */
    @Test
    public void ownerDeletesOthersComments() {
        CalendarPermission perm = writerOn("me@example.com");
        assertTrue(perm.canDeleteComment("other@example.com"));
        assertFalse(perm.canEditComment("other@example.com"));
    }
}
