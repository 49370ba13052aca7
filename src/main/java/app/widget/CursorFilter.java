/*
 * Android Filter that delegates queries and cursor swaps to a CursorSource. performFiltering runs
 * on Filter's worker thread and returns the cursor with its row count; publishResults runs
 * afterwards on the UI thread and installs that cursor.
 */
package app.widget;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

   CursorFilter.CursorSource source;

   CursorFilter(CursorFilter.CursorSource cursor) {
      this.source = cursor;
   }

   @Override
   public CharSequence convertResultToString(Object resultValue) {
      return this.source.convertToString((Cursor)resultValue);
   }

   @Override
   protected Filter.FilterResults performFiltering(CharSequence charSequence) {
      // A null cursor from runQuery is reported as zero results with no values.
      Cursor cursor = this.source.runQuery(charSequence);
      Filter.FilterResults localFilterResults = new Filter.FilterResults();
      if (cursor != null) {
         localFilterResults.count = cursor.getCount();
         localFilterResults.values = cursor;
      } else {
         localFilterResults.count = 0;
         localFilterResults.values = null;
      }
      return localFilterResults;
   }

   @Override
   protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
      Cursor cursor = this.source.getCursor();
      // Swaps only when a new, different cursor arrived, so a null result keeps the current cursor
      // shown.
      if (filterResults.values != null && filterResults.values != cursor)
         this.source.changeCursor((Cursor)filterResults.values);
   }

   interface CursorSource {
      Cursor getCursor();
      Cursor runQuery(CharSequence text);
      void changeCursor(Cursor cursor);
      CharSequence convertToString(Cursor cursor);
   }

}
