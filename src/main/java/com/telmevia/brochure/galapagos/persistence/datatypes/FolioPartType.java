/*
 * Converts a FolioPart field to and from a string column for ORMLite. On write, javaToSqlArg turns
 * the part into its local storage id. On read, resultToSqlArg fetches the raw string and
 * sqlArgToJava resolves it by querying two DAOs in turn. One shared instance is exposed through
 * getSingleton, and isValidForField accepts any field whose declared type is FolioPart or a
 * subtype of it.
 */
package com.telmevia.brochure.galapagos.persistence.datatypes;

import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////
// FolioPartType
//

/**
 * Custom ORMLite field type for FolioPart objects.
 * 
 * A FolioPart is stored as its local storage id and restored by looking
 * the id up in the Article table first, then in the OtherFolioPart table.
 */
public class FolioPartType extends BaseDataType
{
    ///////////////////////////////////////////////////////////////////////////////
    // Singleton
    //

    private static final FolioPartType _singleton = new FolioPartType();

    /**
     * The FolioPart class is given here by fully qualified name; the private constructor passes no
     * Class objects.
     */
    private static final String[] _associatedClassNames = { "com.telmevia.brochure.galapagos.model.FolioPart" };

    private FolioPartType()
    {
        // Declares the column as a string column, the form the local storage id is written in.
        super( SqlType.STRING, new Class[ 0 ] );
    }

    protected FolioPartType( SqlType sqlType, Class<?>[] classes )
    {
        super( sqlType, classes );
    }

    public static FolioPartType getSingleton()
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

        // Article is tried first, so an id that exists in both tables resolves to the Article.
        FolioPart fp = Article.getDao().queryForId( id );
        if ( fp == null )
        {
            fp = OtherFolioPart.getDao().queryForId( id );
            if ( fp == null )
            {
                // An id found in neither table fails the whole read instead of yielding a null
                // field.
                throw new SQLException( "Could not find FolioPart for id: " + id );
            }
        }

        return fp;
    }

    @Override
    public Object javaToSqlArg( FieldType fieldType, Object javaObject ) throws SQLException
    {
        try
        {
            FolioPart fp = ( FolioPart ) javaObject;
            // A null part is stored as SQL null; otherwise only the local storage id is written.
            return fp == null ? null : fp.getLocalStorageId();
        }
        catch ( Exception e )
        {
            // A value that is not a FolioPart fails the cast and is rethrown as an SQLException
            // carrying the cause.
            throw SqlExceptionUtil.create( "Could not serialize FolioPart: " + javaObject, e );
        }
    }

    @Override
    public Object parseDefaultString( FieldType fieldType, String defaultStr ) throws SQLException
    {
        throw new SQLException( "Default values for FolioPart types are not supported" );
    }

    @Override
    public Object resultToSqlArg( FieldType fieldType, DatabaseResults results, int columnPos ) throws SQLException
    {
        // The column is read as a raw string, which ORMLite then passes to sqlArgToJava as sqlArg.
        return results.getString( columnPos );
    }

    @Override
    public boolean isValidForField( Field field )
    {
        Class<?> fieldClass = field.getType();
        return FolioPart.class.isAssignableFrom( fieldClass );
    }

    @Override
    public boolean isComparable()
    {
        return true;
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
        return FolioPart.class;
    }
}
