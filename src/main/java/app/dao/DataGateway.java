package app.dao;

import android.content.ContentResolver;
import android.content.ContentValues;

import app.dao.provider.ContentExecutor;

import java.util.Set;

/**
 * Builds a batch of content operations. Each builder method returns a DataGateway so calls can be
 * chained. The applyBatch methods run the batch and return a BatchResult.
 */
public abstract class DataGateway {

   /**
    * Runs the batch through a ContentResolver against the given authority.
    */
   public abstract BatchResult applyBatch(ContentResolver cr, String authority);

   /**
    * Same as applyBatch, with an explicit notifyChange flag.
    */
   public abstract BatchResult applyBatchNotify(ContentResolver cr, String authority, boolean notifyChange);

   /**
    * Runs the batch through a ContentExecutor instead of a ContentResolver and authority.
    */
   public abstract BatchResult applyBatchClient(ContentExecutor exec);

   /**
    * Same as applyBatchClient, with an explicit notifyChange flag.
    */
   public abstract BatchResult applyBatchClientNotify(ContentExecutor exec, boolean notifyChange);

   public abstract <T extends BaseModel<?>> DataGateway deleteModel(T t);

   public abstract <T extends BaseModel<?>> DataGateway saveModelFlag(T t, boolean newEntity);

   public abstract <T extends BaseModel<?>> DataGateway insertModelWithBackReferences(T t, ContentValues overrideValues);

   public abstract <T extends TableDao<?>> DataGateway deleteRowsWhere(T dao, String selection, String[] selectionArgs);

   public abstract <T extends TableDao<?>> DataGateway deleteRowById(T dao, long id);

   public abstract <T extends BaseModel<?>> DataGateway deleteModelsWhere(Class<T> entityClass, String selection, String[] selectionArgs);

   public abstract <T extends BaseModel<?>> DataGateway insertModel(T entity);

   public abstract <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelation(T dao, E element);

   public abstract <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationFlag(T dao, E element, boolean overwrite);

   public abstract <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationId(T dao, E element, long id);

   public abstract <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationFiltered(T dao, E element, Set<String> among, long id);

   public abstract <T extends BaseModel<?>> DataGateway updateModelById(T entityClass, long id);

   public abstract <T extends BaseModel<?>> DataGateway updateModelWhere(T entity, String selection, String[] args);


   public abstract <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationValues(T dao, E element, ContentValues values);

   public abstract <T extends BaseModel<?>> DataGateway updateFieldsById(T entityClass, Set<String> among, long id);

   public abstract <T extends BaseModel<?>> DataGateway updateFieldsWhere(T dummy, Set<String> among, String selection, String[] selectionArgs);

   public abstract <T extends BaseModel<?>> DataGateway setFlagById(T entity, boolean flagValue, long id);

   public abstract <T extends BaseModel<?>> DataGateway setFlagWhere(T entity, boolean flagValue, String selection, String[] selectionArgs);




   // Plainly named forms of the operations above (each queues one operation).

   /** Queues an insert of the entity's values. */
   public <T extends BaseModel<?>> DataGateway insert(T entity) {
      return insertModel(entity);
   }

   /** Queues an update of the row with the given id to the entity's values. */
   public <T extends BaseModel<?>> DataGateway update(T entity, Long id) {
      return updateModelById(entity, id);
   }

   /**
    * Queues an insert whose columns named in backReferences take the id of an earlier operation
    * of this batch (the value is that operation's index).
    */
   public <T extends BaseModel<?>> DataGateway insertWithBackReference(T entity, ContentValues backReferences) {
      return insertModelWithBackReferences(entity, backReferences);
   }

   /** Queues a delete of the rows of the entity's table that match the selection. */
   public <T extends BaseModel<?>> DataGateway deleteWhere(Class<T> entityClass, String selection, String[] selectionArgs) {
      return deleteModelsWhere(entityClass, selection, selectionArgs);
   }

   /** Queues a delete of the entity's row (by its rowId). */
   public <T extends BaseModel<?>> DataGateway delete(T entity) {
      return deleteModel(entity);
   }

   /** Runs the batch against the authority. */
   public BatchResult apply(ContentResolver cr, String authority) {
      return applyBatch(cr, authority);
   }
}
