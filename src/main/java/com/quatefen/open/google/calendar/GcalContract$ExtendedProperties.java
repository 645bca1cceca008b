package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao;

import app.dao.BaseModel;

import app.dao.annotation.DaoBinding;

/**
 * The data class of each extended property.
 *
 */
@DaoBinding(
        daoClass = GcalExtendedPropertiesDao.class
)
public class GcalContract$ExtendedProperties extends BaseModel<GcalContract$ExtendedProperties> implements GcalContract$ExtendedPropertiesColumns, Cloneable  {
    public Long propertyId;
    public String propertyName;
    public String propertyValue;

    /**
     * Copies the row id and all three property fields; these are immutable values, so the copy is
     * independent of the original.
     */
    @Override
    public GcalContract$ExtendedProperties clone() {
        final GcalContract$ExtendedProperties clone = new GcalContract$ExtendedProperties();
        clone.rowId = this.rowId;
        clone.propertyId = this.propertyId;
        clone.propertyName = this.propertyName;
        clone.propertyValue = this.propertyValue;
        return clone;
    }
}
