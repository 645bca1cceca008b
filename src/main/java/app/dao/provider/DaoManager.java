/*
 * Maps entity classes to table dao objects and gathers content provider operations into one batch.
 * getDao reads an access-ordered cache under a lock and, on a miss, createDao reads the class's
 * DaoBinding annotation, climbing to the superclass through getDao when the annotation is absent.
 * ContentBatchBuilder keeps two parallel lists, one operation and one entity or null per call, and
 * passes the operations to a ContentResolver or a ContentExecutor in a single applyBatch call.
 * Afterwards assignIds can copy created row ids back into the recorded entities by index.
 */
package app.dao.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.dao.annotation.DaoBinding;
import app.util.BuildConfigReader;
import app.dao.BaseModel;
import app.dao.BatchResult;
import app.dao.DataGateway;
import app.dao.TableDao;

/**
 * Manage dao operations
 */
public class DaoManager {

    // Max dao cache size
    private static final int CACHE_MAX_SIZE = 30;

    // Dao cache by entity class, ordered by last access
    private static final Map<Class<?>, TableDao<?>> daoCache = new LinkedHashMap<Class<?>, TableDao<?>>(16, 0.75f, true) {

        // LinkedHashMap calls this after every put; because the map was built with access order,
        // the eldest entry is the dao least recently read or written.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Class<?>, TableDao<?>> eldest) {
            final int size = size();
            // Example: putting a 31st distinct class makes size 31, which exceeds 30, so the
            // eldest entry goes and the cache is back to 30 entries.
            if (size > CACHE_MAX_SIZE) {
                // Remove entry
                if (BuildConfigReader.debug) Log.d("DaoManager", String.format("Remove dao cache[%d]: %s", size, eldest.getKey().getName()));
                // Returning true lets the map delete the eldest entry itself; one removal per put
                // is enough because each put adds at most one entry.
                return true; // Remove eldest entry
            }
            return false;
        }

    };

    /**
     * Create dao object from entity class
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends BaseModel<?>> TableDao<T> createDao(Class<T> table) {
        // Without a DaoBinding, the dao comes from the nearest superclass that has one; a class
        // whose direct parent is BaseModel and that lacks the annotation gets null, which getDao
        // turns into an IllegalArgumentException.
        final DaoBinding entityMarker = table.getAnnotation(DaoBinding.class);
        if (null == entityMarker) {
            // Search parent class mark
            final Class<? super T> parent = table.getSuperclass();
            if (parent == BaseModel.class) return null; // Not found
            // Going through getDao rather than createDao caches the parent's dao under the parent
            // key, and the caller then caches that same instance under the child key. Example:
            // Child extends Parent extends BaseModel with only Parent annotated; getDao(Child)
            // stores Parent, then Child, both mapping to one shared dao object.
            return (TableDao<T>) getDao((Class<T>) parent);
        }

        // Create Dao
        final Class<?> dao = entityMarker.daoClass();
        if (null == dao) {
            return null;
        }

        try {
            // newInstance needs an accessible no-argument constructor on the dao class.
            return (TableDao<T>) dao.newInstance();
        } catch (InstantiationException e) {
            // In debug builds a construction failure is logged and rethrown as a RuntimeException;
            // in other builds control falls through to the null return below.
            if (BuildConfigReader.debug) {
                Log.w("DaoManager", "Failed to create dao: " + dao.getName(), e);
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException e) {
            if (BuildConfigReader.debug) {
                Log.w("DaoManager", "Failed to create dao: " + dao.getName(), e);
                throw new RuntimeException(e);
            }
        }

        // Reached only when instantiation failed outside a debug build; getDao then reports the
        // entity as having no dao.
        return null;
    }

    /**
     * Create dao object from entity class, and cache it.
     * @param table Entity class
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public static <D extends TableDao<T>, T extends BaseModel<?>> D getDao(Class<T> table) {
        // Get cache
        TableDao<T> dao;
        // The lock also covers the read, because get on an access-ordered LinkedHashMap reorders
        // its entries. createDao runs while the lock is held, and its recursive getDao for a
        // parent class re-enters the same monitor on the same thread. Other threads wait during
        // construction, so a class is built once for as long as its entry stays cached.
        synchronized (daoCache) {
            dao = (TableDao<T>) daoCache.get(table);
            if (null == dao) {
                // No cache
                dao = createDao(table);
                if (null == dao) {
                    // Thrown when no class up to BaseModel carries the annotation, or when
                    // instantiation failed outside a debug build.
                    throw new IllegalArgumentException("Entity not have dao: " + table.getName());
                }

                // Put cache
                if (BuildConfigReader.debug) Log.d("DaoManager", String.format("Put dao cache: %s", table.getName()));
                daoCache.put(table, dao);
            }
        }

        // The cast to D is unchecked and erased, so asking for the wrong dao subtype fails with a
        // ClassCastException where the caller assigns the result, not here.
        return (D) dao;
    }

    /**
     * Create batch builder
     * @return Result
     */
    public static DataGateway newBatchBuilder() {
        // Each call returns a new, empty builder; builders share nothing except the static dao
        // cache.
        return new ContentBatchBuilder();
    }

    /**
     * Same as newBatchBuilder.
     */
    public static DataGateway createGateway() {
        return newBatchBuilder();
    }

    /**
     * Operations batch builder
     */
    public static class ContentBatchBuilder extends DataGateway {

        // Requests
        private ArrayList<ContentProviderOperation> operations;
        // Entity of each request, null when none
        private ArrayList<BaseModel<?>> entities;

        /**
         * New batch builder
         */
        ContentBatchBuilder() {
            // The two lists grow together: every add method appends exactly one operation and one
            // entity, null for deletes, so index i in entities describes operation i and later
            // result i.
            this.operations = new ArrayList<ContentProviderOperation>();
            this.entities = new ArrayList<BaseModel<?>>();
        }

        /**
         * Assign created row ids to entities
         * @param results Execute result
         */
        private void assignIds(ContentProviderResult[] results) {
            // applyBatch returns results in operation order, so index i lines up across
            // operations, entities and results.
            final int size = Math.min(operations.size(), entities.size());
            for (int i = 0; i < size; i++) {
                // assign entity by create row id
                final BaseModel<?> entity = entities.get(i);
                // Delete operations store null and have no entity to fill.
                if (null == entity) continue; // No ent

                // Update results carry a count and no uri, so in practice only insert results get
                // past this check.
                final Uri rowUri = results[i].uri;
                if (null == rowUri) continue; // No row
                // parseId reads the last path segment as a number; a result uri ending in
                // /items/42 sets rowId to 42.
                entity.rowId = ContentUris.parseId(rowUri);
            }
        }

        @Override
        public BatchResult applyBatchClient(ContentExecutor executor) {
            // Runs the batch without writing created row ids back into the entities.
            return this.applyBatchClientNotify(executor, false);
        }

        @Override
        public BatchResult applyBatch(ContentResolver resolver, String authority) {
            // Runs the batch through the resolver without writing created row ids back.
            return this.applyBatchNotify(resolver, authority, false);
        }

        @Override
        public BatchResult applyBatchClientNotify(ContentExecutor executor, boolean assignRowId) {
            try {
                // The operations stay in the builder afterwards, so applying the same builder
                // again submits every operation again.
                final ContentProviderResult [] result = executor.applyBatch(operations);
                // assignIds runs only after the whole batch returned; if an exception is thrown no
                // entity is changed.
                if (assignRowId) this.assignIds(result);
                return new BatchResult(operations, result);
            } catch (RemoteException e) {
                // Both checked exceptions are rethrown as the unchecked DaoException with the
                // original as cause, so callers need no throws clause.
                throw new DaoException(e);
            } catch (OperationApplicationException e) {
                throw new DaoException(e);
            }
        }

        @Override
        public BatchResult applyBatchNotify(ContentResolver resolver, String authority, boolean assignRowId) {
            try {
                // Same flow as applyBatchClientNotify, but the resolver is called directly with
                // the given authority.
                final ContentProviderResult [] result = resolver.applyBatch(authority, operations);
                if (assignRowId) this.assignIds(result);
                return new BatchResult(operations, result);
            } catch (RemoteException e) {
                throw new DaoException(e);
            } catch (OperationApplicationException e) {
                throw new DaoException(e);
            }
        }

        @Override
        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelation(T side, E id) {
            // Inserts at the table's default uri with all values the dao builds from the entity;
            // the entity is recorded so assignIds can store the new row id.
            ContentProviderOperation operation = ContentProviderOperation.newInsert(side.defaultUri())
                    .withValues(side.toValues(id))
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        @Override
        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationId(T side, E id, long idKey) {
            // Updates the single row addressed by idKey; its result holds a count, so assignIds
            // leaves this entity unchanged.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.uriForId(idKey))
                    .withValues(side.toValues(id))
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        @Override
        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationValues(T side, E id, ContentValues rowRef) {
            // rowRef maps a column name to the index of an earlier operation in this batch, and at
            // apply time that operation's result id is written into the column. Example: a rowRef
            // of parent_id to 0 fills parent_id with the row id created by operation 0, so order
            // of adding matters.
            ContentProviderOperation operation = ContentProviderOperation.newInsert(side.defaultUri())
                    .withValues(side.toValues(id))
                    .withValueBackReferences(rowRef)
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        @Override
        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationFlag(T side, E id, boolean assignKey) {
            // Insert whose values come from toValuesOpt, with the flag passed through unchanged.
            ContentProviderOperation operation = ContentProviderOperation.newInsert(side.defaultUri())
                    .withValues(side.toValuesOpt(id, assignKey))
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        @Override
        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway attachRelationFiltered(T side, E id, Set<String> fields, long idKey) {
            // Updates one row by id, writing only the values toValuesFiltered derives for the
            // given field names.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.uriForId(idKey))
                    .withValues(side.toValuesFiltered(id, fields))
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway updateColumnsByQuery(T side, E id, Set<String> fields, String selection, String[] args) {
            // Same filtered values as by id, but rows are chosen by selection and args on the
            // default uri, so zero or many rows can change.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.defaultUri())
                    .withValues(side.toValuesFiltered(id, fields))
                    .withSelection(selection, args)
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway updateByKey(T side, E id, boolean state, long idKey) {
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.uriForId(idKey))
                    .withValues(side.toValuesOpt(id, state))
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway updateByQuery(T side, E id, boolean state, String selection, String[] args) {
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.defaultUri())
                    .withValues(side.toValuesOpt(id, state))
                    .withSelection(selection, args)
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        public <T extends TableDao<E>, E extends BaseModel<?>> DataGateway updateEntityByQuery(T side, E id, String selection, String[] args) {
            // Whole-entity update applied to every row the selection matches.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(side.defaultUri())
                    .withValues(side.toValues(id))
                    .withSelection(selection, args)
                    .build();
            this.operations.add(operation);
            this.entities.add(id);
            return this;
        }

        public <T extends BaseModel<?>> DataGateway deleteAutoByKey(Class<T> side, long idKey) {
            // getDao throws IllegalArgumentException here, before anything is added, so a class
            // without a dao leaves both lists unchanged and still aligned.
            ContentProviderOperation operation = ContentProviderOperation.newDelete(DaoManager.getDao(side).uriForId(idKey))
                    .build();
            this.operations.add(operation);
            // A null entry keeps entities aligned with operations and tells assignIds there is
            // nothing to fill.
            this.entities.add(null);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway insertModel(T entity) {
            // The dao is chosen from the entity's runtime class, so a subclass without its own
            // DaoBinding resolves to its annotated ancestor's dao.
            return this.attachRelation(DaoManager.getDao((Class<T>) entity.getClass()), entity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway insertModelWithBackReferences(T entity, ContentValues rowRef) {
            return this.attachRelationValues(DaoManager.getDao((Class<T>) entity.getClass()), entity, rowRef);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway saveModelFlag(T entity, boolean state) {
            return this.attachRelationFlag(DaoManager.getDao((Class<T>) entity.getClass()), entity, state);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway updateModelById(T entity, long idKey) {
            return this.attachRelationId(DaoManager.getDao((Class<T>) entity.getClass()), entity, idKey);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway updateModelWhere(T entity, String selection, String[] args) {
            return this.updateEntityByQuery(DaoManager.getDao((Class<T>) entity.getClass()), entity, selection, args);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway updateFieldsById(T entity, Set<String> fields, long idKey) {
            return this.attachRelationFiltered(DaoManager.getDao((Class<T>) entity.getClass()), entity, fields, idKey);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway updateFieldsWhere(T entity, Set<String> fields, String selection, String[] args) {
            return this.updateColumnsByQuery(DaoManager.getDao((Class<T>) entity.getClass()), entity, fields, selection, args);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway deleteModel(T entity) {
            // Deletes the row whose id is the entity's rowId, such as one filled earlier by
            // assignIds; the entity itself is not recorded.
            return this.deleteAutoByKey((Class<T>) entity.getClass(), entity.rowId);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway setFlagById(T entity, boolean state, long idKey) {
            return this.updateByKey(DaoManager.getDao((Class<T>) entity.getClass()), entity, state, idKey);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends BaseModel<?>> DataGateway setFlagWhere(T entity, boolean state, String selection, String[] args) {
            return this.updateByQuery(DaoManager.getDao((Class<T>) entity.getClass()), entity, state, selection, args);
        }

        @Override
        public <T extends TableDao<?>> DataGateway deleteRowById(T side, long idKey) {
            // Takes the dao directly, so no cache lookup or annotation check happens here.
            ContentProviderOperation operation = ContentProviderOperation.newDelete(side.uriForId(idKey))
                    .build();
            this.operations.add(operation);
            this.entities.add(null);
            return this;
        }

        @Override
        public <T extends BaseModel<?>> DataGateway deleteModelsWhere(Class<T> entity, String selection, String[] args) {
            // Deletes every row of the entity's table matching the selection; the dao is looked up
            // through the cache first.
            ContentProviderOperation operation = ContentProviderOperation.newDelete(DaoManager.getDao(entity).defaultUri())
                    .withSelection(selection, args)
                    .build();
            this.operations.add(operation);
            this.entities.add(null);
            return this;
        }

        @Override
        public <T extends TableDao<?>> DataGateway deleteRowsWhere(T side, String selection, String[] args) {
            ContentProviderOperation operation = ContentProviderOperation.newDelete(side.defaultUri())
                    .withSelection(selection, args)
                    .build();
            this.operations.add(operation);
            this.entities.add(null);
            return this;
        }

    }

}
