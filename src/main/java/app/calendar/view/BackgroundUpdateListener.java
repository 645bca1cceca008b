package app.calendar.view;

/**
 * Listener a background view keeps for changes to the picture it draws.
 */
public interface BackgroundUpdateListener {
}
