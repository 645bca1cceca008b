/*
 * Receives the ACL built for an invited member, a cancellation, or a changed message.
 */
package app.share;

import com.quatefen.open.share.ViewAcl;

public interface InvitationListener extends QuatefenIdListener {
    void onAclReady(ViewAcl acl);
    void onInvitationCancelled();
}
