/*
 * Persists an Operation field for ORMLite as a string id. javaToSqlArg writes the id only for
 * Operations that are also Persistable. sqlArgToJava reloads an id by querying four DAOs in a
 * fixed order. Unlike FolioPartType, an id that matches nothing loads as null instead of throwing,
 * so a stored reference can silently come back empty. The shared instance comes from getSingleton,
 * and isValidForField accepts Operation and its subtypes.
 */
package com.telmevia.brochure.galapagos.persistence.datatypes;

import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioUpdate;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.SectionDownload;
import com.telmevia.brochure.galapagos.library.operation.SectionUpdate;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

// OperationType
//

/**
 * Custom ORMLite field type for Operation objects.
 * 
 * A Persistable Operation is stored as its id; on load the id is looked up
 * in the SectionDownload, SectionUpdate, FolioDownload and FolioUpdate
 * tables in turn. Operations that are not Persistable are stored as null.
 */
public class OperationType extends BaseDataType
{
    ///////////////////////////////////////////////////////////////////////////////
    // Singleton
    //

    private static final OperationType _singleton = new OperationType();

    private static final String[] _associatedClassNames = { "com.telmevia.brochure.galapagos.utils.operation.Operation" };

    private OperationType()
    {
        // The column holds the operation id as a string.
        super( SqlType.STRING, new Class[ 0 ] );
    }

    protected OperationType( SqlType sqlType, Class<?>[] classes )
    {
        super( sqlType, classes );
    }

    public static OperationType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava( FieldType fieldType, Object sqlArg, int columnPos ) throws SQLException
    {
        String id = ( String ) sqlArg;

        // Lookup order is SectionDownload, SectionUpdate, FolioDownload, FolioUpdate, and the
        // first table holding the id wins. An id present in two tables therefore always resolves
        // to the earlier one.
        Operation job = SectionDownload.getDao().queryForId( id );
        if( job == null )
        {
            job = SectionUpdate.getDao().queryForId( id );
            
            if( job == null )
            {
                job = FolioDownload.getDao().queryForId( id );
                
                if( job == null )
                {
                    job = FolioUpdate.getDao().queryForId( id );
                    
                    if( job == null )
                    {
                        job = null;
                    }
                }
            }
        }

        // Null when no table matched, so the owning field is left null rather than the load
        // failing.
        return job;
    }

    @Override
    public Object javaToSqlArg( FieldType fieldType, Object javaObject ) throws SQLException
    {
        try
        {
            Operation job = ( Operation ) javaObject;
            // instanceof is false for null, so both a null field and a non-Persistable Operation
            // are written as SQL null. Either one reads back as null.
            return (job instanceof Persistable) ? job.getId() : null;
        }
        catch ( Exception e )
        {
            // A value that is not an Operation fails the cast and is rethrown as an SQLException
            // carrying the cause.
            throw SqlExceptionUtil.create( "Could not serialize Operation: " + javaObject, e );
        }
    }

    @Override
    public Object parseDefaultString( FieldType fieldType, String defaultStr ) throws SQLException
    {
        throw new SQLException( "Default values for Operation types are not supported" );
    }

    @Override
    public Object resultToSqlArg( FieldType fieldType, DatabaseResults results, int columnPos ) throws SQLException
    {
        // The raw string read here becomes the sqlArg handed to sqlArgToJava.
        return results.getString( columnPos );
    }

    @Override
    public boolean isValidForField( Field field )
    {
        Class<?> fieldClass = field.getType();
        return Operation.class.isAssignableFrom( fieldClass );
    }

    @Override
    public boolean isComparable()
    {
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Columns of this type cannot serve as the table's id.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
