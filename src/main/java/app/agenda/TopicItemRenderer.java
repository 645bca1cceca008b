package app.agenda;

/**
 * Draws a topic row: the same row layout (item_list_item) and binding as a plain event.
 */
public class TopicItemRenderer extends EventItemRenderer {
}
