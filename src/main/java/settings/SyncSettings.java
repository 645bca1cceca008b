package settings;

/**
 * Options of a sync run, handed by the sync service to each of its event handlers. No option is
 * read yet, so it holds none.
 */
public class SyncSettings {
}
