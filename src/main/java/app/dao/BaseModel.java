/*
 * Abstract base for stored entities, holding a nullable table row id.
 */
package app.dao;

public abstract class BaseModel<T> {
   public Long rowId;

}
