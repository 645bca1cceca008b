/*
 * Pairs each operation of an applied batch with its result by position, so a result can be looked
 * up by index or by the operation object. The constructor copies the operation list and fills an
 * insertion-ordered map, and the index accessors go through the list and then the map.
 */
package app.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchResult {

   private Map<ContentProviderOperation, ContentProviderResult> resultMap;
   private List<ContentProviderOperation> operations;

   public BatchResult(ArrayList<ContentProviderOperation> operations, ContentProviderResult[] results) {
      this.operations = new ArrayList<ContentProviderOperation>(operations);
      this.resultMap = new LinkedHashMap<ContentProviderOperation, ContentProviderResult>();
      // Only pairs up to the shorter length: with 3 operations and 2 results, operation 2 gets no
      // entry and resultOf returns null for it.
      int min = Math.min(this.operations.size(), results.length);
      for (int i = 0; i < min; i++) {
         this.resultMap.put(this.operations.get(i), results[i]);
      }
   }

   public int getCount(int i) {
      return getResult(i).count;
   }

   public ContentProviderOperation getOperation(int i) {
      return operations.get(i);
   }

   public ContentProviderResult getResult(int i) {
      return resultOf(getOperation(i));
   }

   public ContentProviderResult resultOf(ContentProviderOperation op) {
      return resultMap.get(op);
   }

   public Uri getUri(int i) {
      return getResult(i).uri;
   }
}
