/*
 * Callbacks for when a share member's ACL entry is added or removed.
 */
package app.share;

import com.quatefen.open.share.ViewAcl;

/**
 * 共有メンバー追加・削除管理インターフェース.
 */
public interface AclListener {
    void onAclAdded(ViewAcl acl);
    void onAclRemoved(ViewAcl acl);
}
