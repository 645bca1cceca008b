package app.share;

/**
 * InvitationQuatefenIdFragment calls this only when the invitation message has changed.
 */
public interface QuatefenIdListener {
    void onQuatefenIdSelected(String message);
}
