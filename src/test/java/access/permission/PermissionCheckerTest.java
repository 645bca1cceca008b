package access.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import db.EntryType;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    /** Someone else's event in a shared calendar, seen with the given role on the calendar. */
    private static CalendarPermission othersEvent(AccessRole role) {
        return new PermissionChecker.PermissionBuilder()
                .withPermissions(role, "owner@example.com", null, null, null, null, null)
                .withItemType(EntryType.CALENDAR)
                .forEvent("other@example.com")
                .build();
    }

    private static CalendarPermission calendar(AccessRole role, Boolean editFlag, Boolean aclFlag) {
        return new PermissionChecker.PermissionBuilder()
                .withPermissions(role, "owner@example.com", null, null, null, editFlag, aclFlag)
                .build();
    }

    @Test
    public void writerMayAddAndEditOthersEventsButNotDeleteThem() {
        CalendarPermission writer = othersEvent(AccessRole.WRITER);
        assertTrue(writer.canCreate());
        assertTrue(writer.canEdit());
        assertFalse(writer.canDelete());
    }

    @Test
    public void readerMayNotAddOrEditEvents() {
        CalendarPermission reader = othersEvent(AccessRole.READER);
        assertFalse(reader.canCreate());
        assertFalse(reader.canEdit());
    }

    @Test
    public void editFlagVetoesEvenTheOwner() {
        assertTrue(calendar(AccessRole.OWNER, null, null).canEdit());
        assertFalse(calendar(AccessRole.OWNER, false, null).canEdit());
    }

    @Test
    public void sharingNeedsManageRightsAndNoAclVeto() {
        assertTrue(calendar(AccessRole.MANAGER, null, null).canShare());
        assertFalse(calendar(AccessRole.MANAGER, null, false).canShare());
        assertFalse(calendar(AccessRole.WRITER, null, null).canShare());
    }

    @Test(expected = RuntimeException.class)
    public void buildWithoutPermissionsFails() {
        new PermissionChecker.PermissionBuilder().build();
    }
}
