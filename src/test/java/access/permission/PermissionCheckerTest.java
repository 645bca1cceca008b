/*
 * Checks the CalendarPermission rules built by PermissionChecker.PermissionBuilder: which roles
 * may create, edit, delete and share, how explicit edit and sharing flags override the role, how
 * an owner check behaves when a load is cancelled midway, and that building without permissions
 * fails. The two helpers differ: othersEvent also sets the item type and the event's author, while
 * calendar sets only the role, the owner and the last two flags.
 */
package access.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.account.BrandId;
import app.account.StringListSource;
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

    /**
     * Only the role, the owner and the last two slots (edit flag, sharing flag) are set; null
     * means the flag is not given.
     */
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
        // A missing edit flag leaves the owner free to edit; an explicit false removes that right.
        assertTrue(calendar(AccessRole.OWNER, null, null).canEdit());
        assertFalse(calendar(AccessRole.OWNER, false, null).canEdit());
    }

    @Test
    public void sharingNeedsManageRightsAndNoAclVeto() {
        // A manager may share unless the sharing flag is false; a writer may not share even with
        // no flag.
        assertTrue(calendar(AccessRole.MANAGER, null, null).canShare());
        assertFalse(calendar(AccessRole.MANAGER, null, false).canShare());
        assertFalse(calendar(AccessRole.WRITER, null, null).canShare());
    }

    @Test
    public void namesCancelledWhileLoadingAreLoadedAgainByTheNextCheck() {
        // One-element arrays let the anonymous source reach the permission, which is assigned only
        // after build, and count its loads.
        CalendarPermission[] permission = new CalendarPermission[1];
        int[] loads = new int[1];
        permission[0] = new PermissionChecker.PermissionBuilder()
                .withSource(new StringListSource() {
                    public boolean hasAccountForService(BrandId serviceId) {
                        return false;
                    }

                    public boolean hasAnyAccount() {
                        return true;
                    }

                    public List<String> listAccountNames() {
                        // The first load is cancelled while it runs, as a new invitation request cancels the session.
                        if (loads[0]++ == 0) {
                            permission[0].cancel();
                        }
                        return List.of("me");
                    }
                })
                .withPermissions(AccessRole.READER, "me", null, null, null, null, null)
                .build();
        // All three checks must report ownership while the source is asked exactly twice: the
        // cancelled first load is not kept, and the second is kept and serves the third check.
        for (int i = 0; i < 3; i++) {
            assertTrue(permission[0].isOwner());
        }
        assertEquals(2, loads[0]);
    }

    @Test(expected = RuntimeException.class)
    public void buildWithoutPermissionsFails() {
        // Any RuntimeException satisfies this case.
        new PermissionChecker.PermissionBuilder().build();
    }
}
