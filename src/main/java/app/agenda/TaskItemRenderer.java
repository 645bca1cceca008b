package app.agenda;

/**
 * Draws a task row: the same row layout (item_list_item) and binding as a plain event.
 */
public class TaskItemRenderer extends EventItemRenderer {
}
