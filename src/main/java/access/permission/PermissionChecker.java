/*
 * Answers permission questions for a calendar or for one event in it, and is built only through
 * PermissionBuilder. The constructor picks a calendar-level permission from the item type
 * (NoCalendarPermission for calendar, task and diary entries, ItemPermission otherwise). It pairs
 * that with an event permission that holds it as delegate. The public checks switch on the scope
 * and combine the two. Ownership rests on a set of account names read lazily from the
 * StringListSource and cached under a lock; clear drops that set, and cancel stops a running load
 * from being stored. isShared, containsTag and canHandleTag always answer false at this level.
 */
package access.permission;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.CompareUtils;
import db.EntryType;
import app.account.StringListSource;
import util.CollectionUtils;

/**
 * 権限の確認用クラスです。
 *
 */
public class PermissionChecker implements CalendarPermission {

	/**
	 * Shared instance that denies every check it implements, ownership and sharing included.
	 */
	public final static CalendarPermission NO_PERMISSION = new CalendarPermission() {

		@Override
		public boolean isOwner() {
			return false;
		}

		@Override
		public boolean isShared() {
			return false;
		}

		@Override
		public boolean containsTag(String tagName) {
			return false;
		}

		@Override
		public boolean canCreate() {
			return false;
		}

		@Override
		public boolean canManage() {
			return false;
		}

		@Override
		public boolean canEdit() {
			return false;
		}

		@Override
		public boolean canDelete() {
			return false;
		}

		@Override
		public boolean canConfigure() {
			return false;
		}

		@Override
		public boolean canHandleTag(String exceptTagName) {
			return false;
		}
	};

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class ItemPermission implements CalendarPermission, ScopedPermission {

		/**
		 * Never null: the constructor turns a null role into NONE, so the role checks below need
		 * no null test.
		 */
		private final AccessRole role;
		private final Boolean viewFlag;
		private final Boolean shareFlag;
		private final Boolean manageFlag;
		private final Boolean editFlag;
		private final Boolean deleteFlag;
		private final String itemName;

		public ItemPermission(AccessRole role, String itemName, Boolean viewFlag, Boolean shareFlag, Boolean manageFlag,
				Boolean editFlag, Boolean deleteFlag) {
			if (role == null) {
				role = AccessRole.NONE;
			}
			this.role = role;
			this.itemName = itemName;
			this.viewFlag = viewFlag;
			this.shareFlag = shareFlag;
			this.manageFlag = manageFlag;
			this.editFlag = editFlag;
			this.deleteFlag = deleteFlag;
		}

		@Override
		public boolean isOwner() {
			// Owner when no item name is given, when the item name is one of the user's account
			// names, or when the role is OWNER; e.g. itemName null with role READER still counts
			// as owner.
			return TextUtils.isEmpty(this.itemName) || containsName(this.itemName)
					|| CompareUtils.containsValue(this.role, new AccessRole[] { AccessRole.OWNER });
		}

		@Override
		public boolean canWrite() {
			// The write right that the EVENT branches of the outer checker demand first; NONE and
			// READER fail it.
			return CompareUtils.containsValue(this.role,
					new AccessRole[] { AccessRole.OWNER, AccessRole.MANAGER, AccessRole.WRITER });
		}

		@Override
		public boolean isShared() {
			return false;
		}

		@Override
		public boolean containsTag(String tagName) {
			// An empty tag name matches, so a null tag passes; otherwise the tag must be one of
			// the user's account names.
			return TextUtils.isEmpty(tagName) || containsName(tagName);
		}

		@Override
		public boolean canCreate() {
			return true;
		}

		@Override
		public boolean canManage() {
			// isOwner already covers the OWNER role, so the role test here only adds MANAGER.
			return isOwner() || CompareUtils.containsValue(this.role, new AccessRole[] { AccessRole.OWNER, AccessRole.MANAGER });
		}

		@Override
		public boolean canEdit() {
			// Only an explicit false denies; null leaves the answer to isOwner, so a READER who
			// owns the item by name may still edit.
			if (this.editFlag != null && !this.editFlag) {
				return false;
			}
			return isOwner();
		}

		@Override
		public boolean canDelete() {
			// As with editing, an explicit false denies outright; otherwise a manager who is not
			// the owner may also delete.
			if (this.deleteFlag != null && !this.deleteFlag) {
				return false;
			}
			return isOwner() || canManage();
		}

		@Override
		public boolean canConfigure() {
			// Configuring is gated by the manage flag, not by a flag of its own, and then requires
			// ownership.
			if (this.manageFlag != null && !this.manageFlag) {
				return false;
			}
			return isOwner();
		}

		@Override
		public boolean canHandleTag(String exceptTagName) {
			// True for an empty or own tag name; any other name needs an owner or manager, e.g.
			// tag "x" not among the names with role MANAGER gives true.
			return TextUtils.isEmpty(exceptTagName) || containsName(exceptTagName)
					|| (!containsName(exceptTagName) && (isOwner() || canManage()));
		}
	}

	/**
	 * Adds the role-based write right that the event permissions and the outer checker ask of the
	 * calendar-level permission.
	 */
	private interface ScopedPermission extends CalendarPermission {
		boolean canWrite();
	}

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class EventPermission implements CalendarPermission {

		/**
		 * The calendar-level permission; the outer constructor always passes the one it has just
		 * built, so it is not null from there.
		 */
		private final ScopedPermission delegate;
		private final String itemName;
		private final Boolean viewFlag;
		private final Boolean shareFlag;

		public EventPermission(ScopedPermission ref, String itemName, Boolean viewFlag, Boolean shareFlag) {
			this.delegate = ref;
			this.itemName = itemName;
			this.viewFlag = viewFlag;
			this.shareFlag = shareFlag;
		}

		@Override
		public boolean isOwner() {
			// Ownership of an event looks at names only, never at the role; an empty event name
			// counts as owned.
			return TextUtils.isEmpty(this.itemName) || containsName(this.itemName);
		}

		@Override
		public boolean isShared() {
			// Shared when either flag is an explicit true; null flags count as false.
			return (this.viewFlag != null && this.viewFlag) || (this.shareFlag != null && this.shareFlag);
		}

		@Override
		public boolean containsTag(String tagName) {
			return TextUtils.isEmpty(tagName) || containsName(tagName);
		}

		@Override
		public boolean canCreate() {
			return true;
		}

		@Override
		public boolean canManage() {
			// An owner of the event manages it; otherwise management falls to the calendar-level
			// permission.
			return isOwner() || (this.delegate != null && this.delegate.canManage());
		}

		@Override
		public boolean canEdit() {
			return isOwner();
		}

		@Override
		public boolean canDelete() {
			return isOwner() || canManage();
		}

		@Override
		public boolean canConfigure() {
			return isOwner() || canManage();
		}

		@Override
		public boolean canHandleTag(String exceptTagName) {
			return TextUtils.isEmpty(exceptTagName) || containsName(exceptTagName);
		}
	}

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class CalendarEventPermission extends EventPermission {

		/**
		 * Holds the same reference that is passed to the parent constructor.
		 */
		private final ScopedPermission delegate;

		public CalendarEventPermission(ScopedPermission ref, String itemName, Boolean viewFlag, Boolean shareFlag) {
			super(ref, itemName, viewFlag, shareFlag);
			this.delegate = ref;
		}

		@Override
		public boolean canEdit() {
			// For calendar entries, editing follows the calendar role's write right (OWNER,
			// MANAGER or WRITER) rather than event ownership; only a null delegate falls back to
			// name ownership.
			if (this.delegate != null) {
				return this.delegate.canWrite();
			}
			return super.canEdit();
		}

		@Override
		public boolean canConfigure() {
			// Configuring follows the same write right as editing.
			if (this.delegate != null) {
				return this.delegate.canWrite();
			}
			return super.canConfigure();
		}
	}

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class DiaryPermission extends EventPermission {

		private final ScopedPermission delegate;

		public DiaryPermission(ScopedPermission ref, String itemName, Boolean viewFlag, Boolean shareFlag) {
			super(ref, itemName, viewFlag, shareFlag);
			this.delegate = ref;
		}
	}

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class TaskPermission extends EventPermission {

		private final ScopedPermission delegate;

		public TaskPermission(ScopedPermission ref, String itemName, Boolean viewFlag, Boolean shareFlag) {
			super(ref, itemName, viewFlag, shareFlag);
			this.delegate = ref;
		}
	}

	/**
	 * 権限の確認用クラスです。
	 *
	 */
	private class NoCalendarPermission extends ItemPermission {

		/**
		 * Keeps the role and name checks of ItemPermission, so isOwner, canManage and canWrite
		 * still answer, while every create, edit, delete, configure and tag check below is denied.
		 */
		public NoCalendarPermission(AccessRole role, String itemName, Boolean viewFlag, Boolean shareFlag, Boolean manageFlag,
				Boolean editFlag, Boolean deleteFlag) {
			super(role, itemName, viewFlag, shareFlag, manageFlag, editFlag, deleteFlag);
		}

		@Override
		public boolean isShared() {
			return false;
		}

		@Override
		public boolean containsTag(String tagName) {
			return false;
		}

		@Override
		public boolean canCreate() {
			return false;
		}

		@Override
		public boolean canEdit() {
			return false;
		}

		@Override
		public boolean canDelete() {
			return false;
		}

		@Override
		public boolean canConfigure() {
			return false;
		}

		@Override
		public boolean canHandleTag(String exceptTagName) {
			return false;
		}
	}

	/**
	 * Null until the first check loads the names, and null again after clear. Volatile so the
	 * unlocked first read in getNames sees a set published by another thread.
	 */
	private volatile Set<String> cachedNames = null;

	/**
	 * May be null, which gives an empty name set.
	 */
	private final StringListSource nameSource;

	/**
	 * Chooses whether the public checks answer for the calendar or for the event; the builder sets
	 * CALENDAR unless forEvent was called.
	 */
	private final PermissionScope type;

	private final ScopedPermission scopedPermission;
	/**
	 * Wraps scopedPermission as its delegate; its class depends on the item type.
	 */
	private final CalendarPermission eventPermission;
	/** The last flag given to withPermissions; false denies sharing. */
	private final Boolean aclFlag;

	private Set<String> getNames() {
		// Double-checked: a cached set is returned without locking, and the lock is taken only to
		// load.
		Set<String> result = this.cachedNames;
		if (result == null) {
			synchronized (this) {
				result = this.cachedNames;
				if (result == null) {
					// Reset inside the lock before loading, so a cancel that came while no load
					// ran has no effect on this one.
					this.cancelled = false;
					// A null source or a null list yields an empty set; then every named item
					// fails the ownership test, while empty names still count as owned.
					List<String> list = this.nameSource != null ? this.nameSource.listAccountNames() : null;
					Set<String> names = list == null ? new HashSet<>() : CollectionUtils.toSet(list);
					// A load cancelled while it ran answers this check only; the next one loads again.
					if (this.cancelled) {
						return names;
					}
					this.cachedNames = names;
					result = names;
				}
			}
		}
		return result;
	}

	/** Set by cancel while the names load. */
	private volatile boolean cancelled = false;

	/**
	 * Stops keeping the names that are loading now: the check that loads them still gets them, and
	 * the next check reads them again.
	 */
	@Override
	public void cancel() {
		// Not synchronized, so it can land while getNames holds the lock and loads.
		this.cancelled = true;
	}

	private boolean containsName(String name) {
		// The first call loads the names from the source and may wait on the lock while another
		// thread loads them.
		return getNames().contains(name);
	}

	/**
	 * Forgets the account names read from the source, so the next check reads them again.
	 */
	@Override
	public void clear() {
		// Locked so that a load in progress finishes before the cache is dropped.
		synchronized (this) {
			this.cachedNames = null;
		}
	}

	/**
	 * aclFlag takes deleteFlag, the last withPermissions flag. Calendar, task and diary entries
	 * get NoCalendarPermission with an event class of their own; any other item type, null
	 * included, gets ItemPermission and EventPermission.
	 */
	private PermissionChecker(PermissionScope scope, EntryType itemType, StringListSource nameSource, AccessRole role, String itemName,
			Boolean viewFlag, Boolean shareFlag, Boolean manageFlag, Boolean editFlag, Boolean deleteFlag, String eventName) {
		this.type = scope;
		this.nameSource = nameSource;
		this.aclFlag = deleteFlag;
		if (EntryType.CALENDAR.equals(itemType)) {
			this.scopedPermission = new NoCalendarPermission(role, itemName, viewFlag, shareFlag, manageFlag, editFlag, deleteFlag);
			this.eventPermission = new CalendarEventPermission(this.scopedPermission, eventName, viewFlag, shareFlag);
		} else if (EntryType.TASK.equals(itemType)) {
			this.scopedPermission = new NoCalendarPermission(role, itemName, viewFlag, shareFlag, manageFlag, editFlag, deleteFlag);
			this.eventPermission = new TaskPermission(this.scopedPermission, eventName, viewFlag, shareFlag);
		} else if (EntryType.DIARY.equals(itemType)) {
			this.scopedPermission = new NoCalendarPermission(role, itemName, viewFlag, shareFlag, manageFlag, editFlag, deleteFlag);
			this.eventPermission = new DiaryPermission(this.scopedPermission, eventName, viewFlag, shareFlag);
		} else {
			this.scopedPermission = new ItemPermission(role, itemName, viewFlag, shareFlag, manageFlag, editFlag, deleteFlag);
			this.eventPermission = new EventPermission(this.scopedPermission, eventName, viewFlag, shareFlag);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOwner() {
		// Any other scope value throws; the builder only ever sets CALENDAR or EVENT, so checkers
		// from it always take one of the two branches.
		switch (this.type) {
		case CALENDAR:
			return this.scopedPermission.isOwner();
		case EVENT:
			return this.eventPermission.isOwner();
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isShared() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsTag(String tagName) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canCreate() {
		switch (this.type) {
		case CALENDAR:
			// NoCalendarPermission answers false here, so only item types outside calendar, task
			// and diary may create at calendar level.
			return this.scopedPermission.canCreate();
		case EVENT: {
			// Every event class answers canCreate with true, so creating an event comes down to
			// the calendar write right.
			if (!this.scopedPermission.canWrite()) {
				return false;
			}
			return this.eventPermission.canCreate();
		}
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canManage() {
		switch (this.type) {
		case CALENDAR:
			// Both scopes ask the calendar-level permission, so owning the event alone does not
			// grant management here.
			return this.scopedPermission.canManage();
		case EVENT:
			return this.scopedPermission.canManage();
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canEdit() {
		switch (this.type) {
		case CALENDAR:
			return this.scopedPermission.canEdit();
		case EVENT:
			// Worked case: calendar item type, role WRITER, item name not among the account names.
			// canWrite passes and isOwner and canManage fail, but CalendarEventPermission.canEdit
			// returns canWrite, so the result is true.
			if (!this.scopedPermission.canWrite()) {
				return false;
			}
			return this.scopedPermission.isOwner() || this.scopedPermission.canManage() || this.eventPermission.canEdit();
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canDelete() {
		switch (this.type) {
		case CALENDAR:
			return this.scopedPermission.canDelete();
		case EVENT: {
			// Only calendar owners or managers delete events. The event permission's canManage
			// then also passes through the same delegate, so the event check after this returns
			// true as well.
			if (!this.scopedPermission.canManage()) {
				return false;
			}
			return this.eventPermission.canDelete();
		}
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canConfigure() {
		switch (this.type) {
		case CALENDAR:
			return this.scopedPermission.canConfigure();
		case EVENT:
			// After the write right, calendar item types repeat that right in the event check;
			// other types need event ownership or calendar management.
			if (!this.scopedPermission.canWrite()) {
				return false;
			}
			return this.eventPermission.canConfigure();
		default:
			throw new RuntimeException("Unknown type."); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canHandleTag(String exceptTagName) {
		return false;
	}

	/**
	 * Sharing is a right on the calendar, asked the same way in both scopes: the last flag given
	 * to withPermissions (the calendar's ACL flag) must not deny it, and the user must own or
	 * manage the calendar.
	 */
	@Override
	public boolean canShare() {
		if (this.aclFlag != null && !this.aclFlag) {
			return false;
		}
		return this.scopedPermission.canManage();
	}

	/**
	 * Only the calendar's owner may change managers' access too.
	 */
	@Override
	public boolean canEditAll() {
		return this.scopedPermission.isOwner();
	}

	/**
	 * Commenting needs the same write right as editing, as on the comment screen.
	 */
	@Override
	public boolean canComment() {
		return canEdit();
	}

	/**
	 * Only the author edits a comment: the account is one of the user's own, and the user may edit.
	 */
	@Override
	public boolean canEditComment(String authorAccount) {
		// An empty author fails before the names are loaded; in CALENDAR scope, calendar, task and
		// diary item types always answer false, since their canEdit does.
		return !TextUtils.isEmpty(authorAccount) && containsName(authorAccount) && canEdit();
	}

	/**
	 * The author deletes their own comment; others' comments need the rights to edit everyone's.
	 */
	@Override
	public boolean canDeleteComment(String authorAccount) {
		// Example: a calendar owner may delete anyone's comment even when canEdit is false.
		return canEditAll() || canEditComment(authorAccount);
	}

	public static class PermissionBuilder {

		private boolean enabled = false;

		public CalendarPermission build() {
			// withPermissions must have been called; the other setters are optional.
			if (!this.enabled) {
				throw new RuntimeException("Calendar permission is shortage."); //$NON-NLS-1$
			}
			return new PermissionChecker(this.scope, this.itemType, this.source, this.role, this.itemName, this.viewFlag, this.shareFlag,
					this.manageFlag, this.editFlag, this.deleteFlag, this.eventName);
		}

		/**
		 * Defaults to CALENDAR; forEvent switches it to EVENT, and nothing switches it back.
		 */
		private PermissionScope scope = PermissionScope.CALENDAR;

		private StringListSource source = null;

		private AccessRole role = null;

		private String itemName = null;

		private Boolean viewFlag = null;

		private Boolean shareFlag = null;

		private Boolean manageFlag = null;

		private Boolean editFlag = null;

		private Boolean deleteFlag = null;

		private String eventName = null;

		/**
		 * Left null, the checker uses ItemPermission and EventPermission.
		 */
		private EntryType itemType = null;

		public PermissionBuilder withPermissions(AccessRole role, String itemName, Boolean viewFlag, Boolean shareFlag, Boolean manageFlag,
				Boolean editFlag, Boolean deleteFlag) {
			// Each call replaces all seven values, so only the last call counts.
			this.role = role;
			this.itemName = itemName;
			this.viewFlag = viewFlag;
			this.shareFlag = shareFlag;
			this.manageFlag = manageFlag;
			this.editFlag = editFlag;
			this.deleteFlag = deleteFlag;
			this.enabled = true;
			return this;
		}

		public PermissionBuilder forEvent(String eventName) {
			this.eventName = eventName;
			// A null event name still switches the scope, and event ownership then holds by the
			// empty-name rule.
			this.scope = PermissionScope.EVENT;
			return this;
		}

		public PermissionBuilder withSource(StringListSource source) {
			this.source = source;
			return this;
		}

		public PermissionBuilder withItemType(EntryType type) {
			this.itemType = type;
			return this;
		}
	}
}
