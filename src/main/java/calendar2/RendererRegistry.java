/*
 * Lets callers find a CellRenderer by name, list or count them, and invalidate them.
 */
package calendar2;

import java.util.List;

public interface RendererRegistry {

  public CellRenderer findRenderer(String name);

  public List<CellRenderer> getRenderers();

  public int size();

  public void invalidate();
}
