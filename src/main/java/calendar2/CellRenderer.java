/*
 * Declares how a calendar cell view is made for an EventData entry and then filled from a Bundle,
 * a CalendarColorSet and a DateRange. getItemViewType sorts entries into the kinds counted by
 * getViewTypeCount. CellViewFactory repeats the make-then-fill pair for a single kind, with
 * recycle in place of clear.
 */
package calendar2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import range.DateRange;

public interface CellRenderer {
  View createView(Context context, LayoutInflater inflater, EventData entry, ViewGroup parent);

  void bindView(Context context, LayoutInflater inflater, Bundle args, EventData entry,
      View view, CalendarColorSet colors, DateRange range);

  int getViewTypeCount();

  int getItemViewType(EventData entry);

  void clear();

  public enum CellAttribute {
    MONTH_CHAR,
    DAY_CHAR,
    EMPTY_TITLE,
    DARK_BG_COLOR,
    WITH_DATE,
    WITH_MONTH,
    TARGET_DAY
  }
  
  public interface CellViewFactory {
    View createView(Context context, LayoutInflater inflater, ViewGroup parent);
    
    void bindView(Context context, LayoutInflater inflater, Bundle args, EventData entry,
        View view, CalendarColorSet colors, DateRange range);
    
    void recycle();
  }
}
