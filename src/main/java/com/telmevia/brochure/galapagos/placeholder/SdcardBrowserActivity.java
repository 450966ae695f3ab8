/*
 * Lets the user walk subdirectories of external storage and open a folio. A text field holds a
 * path relative to the storage root, and every change to it runs setBaseDirectory. That rebuilds
 * the sorted list of subdirectories shown by the list view. Tapping an entry either opens it
 * through FolioOpenController, when it holds Folio.xml, or writes its relative path into the
 * field, which triggers the next rebuild. The back button trims the last path segment in the same
 * way. onCreate depends on its order: the adapter must exist before setBaseDirectory notifies it,
 * and the layout must create the edit field before its cursor is set.
 */
package com.telmevia.brochure.galapagos.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity
    extends DpsActivity
{
    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    TrackerService _trackerService;
    
    /**
     * Static, so the last browsed path survives into later instances of the activity in the same
     * process; it starts at the storage root "/".
     */
    private static String _baseDirectory = "/";
    
    private List<File> _folioDirectories = null;

    /**
     * Lock held while _folioDirectories is rebuilt.
     */
    private Object _dataHandle = new Object();

    private FolioListView _listView = null;

    private FolioListAdapter _adapter = null;

    private FolioListLayout _view = null;
    
    private EditText _edit = null;

    private Button _backButton = null;

    public SdcardBrowserActivity()
    {
        super();
        // Injection happens at construction, so both injected fields are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject( this );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Keeps the soft keyboard from popping up when the screen opens, even though the path
        // field is editable.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Must precede setBaseDirectory, which calls notifyDataSetChanged on the adapter.
        _adapter = new FolioListAdapter();

        setBaseDirectory( _baseDirectory );        
        
        ViewGroup.LayoutParams params;

        _listView = new FolioListView( this );
        params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        _listView.setLayoutParams( params );
        
        // The FolioListLayout constructor builds the toolbar and creates _edit, which is still
        // null before this line.
        _view = new FolioListLayout( this );
        _listView.setAdapter( _adapter );
        _view.addView( _listView );

        setContentView( _view );
        
        // Places the cursor after the restored path text.
        _edit.setSelection( _edit.getText().length() );
    }

    public void setBaseDirectory( String directory )
    {
        _baseDirectory = directory;

        buildDirectoryList();
        
        _adapter.notifyDataSetChanged();
    }
    
    private void buildDirectoryList()
    {
        synchronized ( _dataHandle )
        {
            // The relative path is appended to the storage root. For example, root "/mnt/sdcard"
            // and base "/Folios" give "/mnt/sdcard//Folios", and File collapses the repeated
            // separator.
            File folioDirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory );
            if ( folioDirectory.exists() )
            {
                if ( folioDirectory.isDirectory() )
                {
                    File[] folioDirectories = folioDirectory.listFiles();
                    // listFiles returns null on an I/O error. In that case, as with a missing path
                    // or a plain file, the previous list is kept and shown again.
                    if ( folioDirectories != null )
                    {
                        // A fresh list replaces the old one, and only subdirectories are kept;
                        // plain files never appear.
                        _folioDirectories = new ArrayList<File>();

                        for ( File directory : folioDirectories )
                        {
                            if ( directory != null )
                            {
                                if ( directory.isDirectory() )
                                {
                                    _folioDirectories.add( directory );
                                }
                            }
                        }

                        // File ordering compares the path strings lexicographically, so the
                        // entries appear in name order within one parent.
                        Collections.sort( _folioDirectories );
                    }
                }
                else
                {
                    DpsLog.e( DpsLogCategory.TEMPORARY, "Path is not a directory: %s", folioDirectory );
                }
            }
            else
            {
                DpsLog.e( DpsLogCategory.TEMPORARY, "Directory does not exist: %s", folioDirectory );
            }
        }
    }
    
    public class FolioListAdapter
        extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            int result = 0;

            if ( _folioDirectories != null )
            {
                result = _folioDirectories.size();
            }

            return result;
        }

        @Override
        public File getItem( int position )
        {
            File result = null;

            if ( _folioDirectories != null )
            {
                if ( position >= 0 && position < _folioDirectories.size() )
                {
                    result = _folioDirectories.get( position );
                }
            }

            return result;
        }

        @Override
        public long getItemId( int position )
        {
            // Every row reports id 0, so row ids cannot tell entries apart.
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            TextView result = null;

            if ( _folioDirectories != null )
            {
                if ( position >= 0 && position < _folioDirectories.size() )
                {
                    // A new TextView is made for every call; convertView is never reused.
                    result = new TextView( parent.getContext() );
                    result.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );

                    File folioDirectory = getItem( position );
                    if ( folioDirectory != null )
                    {
                        result.setText( folioDirectory.getName() );
                        // Highlighting requires a regular file named exactly Folio.xml, while
                        // onFileSelected matches the name ignoring case.
                        File folioFile = new File( folioDirectory.getAbsoluteFile() + "/" + "Folio.xml" );
                        if ( folioFile != null )
                        {
                            // Directories that contain a folio are highlighted
                            if ( folioFile.isFile() )
                            {
                                result.setBackgroundColor( Color.GREEN );
                            }
                        }
                    }

                    result.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
                    result.setPadding( 0, 20, 0, 20 );
                }
            }

            // Null is returned when the list is missing or the position is out of range.
            return result;
        }
    }

    public void onFileSelected( File directory )
    {
        boolean folioFound = false;
        
        // An unreadable directory gives null and is treated as holding no folio.
        File[] files = directory.listFiles();
        if( files != null )
        {
            for( File file : files)
            {
                if( file != null )
                {
                    // The name match ignores case, so "folio.xml" also counts, and an entry of any
                    // kind with that name does.
                    if( "Folio.xml".compareToIgnoreCase( file.getName() ) == 0 )
                    {
                        folioFound = true;
                    }
                }
            }    
        }
        
        if( folioFound )
        {
            _folioOpenController.openFolio( directory );
        }
        else
        {
            // Strips the storage root to get a relative path, for example "/mnt/sdcard/Folios/A"
            // becomes "/Folios/A". Setting the text fires the text watcher, which navigates into
            // the directory.
            _edit.setText( directory.getAbsolutePath().replace( Environment.getExternalStorageDirectory().getAbsolutePath(), "" ) );
        }
    }

    public class FolioListLayout
        extends LinearLayout
    {
        public FolioListLayout( Context context )
        {
            super( context );
            init();
        }

        private void init()
        {
            setOrientation( LinearLayout.VERTICAL );
            setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

            LinearLayout toolbarRow = new LinearLayout( this.getContext() );
            toolbarRow.setOrientation( LinearLayout.HORIZONTAL );
            toolbarRow.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            toolbarRow.setPadding( 0, 20, 0, 20 );
            
            _edit = new EditText( this.getContext() );
            _edit.setBackgroundColor( Color.LTGRAY );
            
            // The field starts from the static base directory, so a reopened browser shows the
            // last path.
            _edit.setText( _baseDirectory );
            _edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Each edit, including every typed character, rebuilds the directory list.
            _edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {
                    
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                    
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                    if( s != null )
                    {
                        setBaseDirectory( s.toString() );
                        // Setting the text elsewhere can leave the cursor at the start, so it is
                        // moved back to the end after each change.
                        _edit.setSelection( _edit.getText().length() );
                    }
                }
            });
            
            _backButton = new Button( this.getContext() );
            _backButton.setText( "BACK" );
            _backButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
            _backButton.setPadding( 0, 20, 0, 20 );
            _backButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The parent path is computed from the last slash. For example, "/Folios/A"
                    // becomes "/Folios", and "/Folios/A/" is first trimmed to "/Folios/A" and then
                    // becomes "/Folios". A path whose only slash is at index 0, or that has none,
                    // goes to "/".
                    if( _baseDirectory != null )
                    {
                        int i = _baseDirectory.lastIndexOf( '/' );
                        if( i > 0 )
                        {
                            String directory = null;
                            if( i >= _baseDirectory.length()-1 )
                            {
                                // Trailing slash: strip it, then go up one level
                                directory = _baseDirectory.substring( 0, i );
                                int parent = directory.lastIndexOf('/');
                                directory = parent >= 0 ? directory.substring( 0, parent ) : "/";
                            }
                            else
                            {
                                directory = _baseDirectory.substring( 0, i );
                            }

                            // Setting the text triggers the text watcher, which rebuilds the list
                            // for the parent.
                            _edit.setText( directory );
                        }
                        else
                        {
                            _edit.setText( "/" );
                        }
                    }
                }
            });
            
            // The button is added first, so it sits to the left of the path field in the
            // horizontal row.
            toolbarRow.addView( _backButton );
            toolbarRow.addView( _edit );
            addView( toolbarRow );
        }
    }
    
    public class FolioListView
        extends ListView
    {
        public FolioListView( Context context )
        {
            super( context );
            init();
        }

        public FolioListView( Context context, AttributeSet attrs )
        {
            super( context, attrs );
            init();
        }

        public FolioListView( Context context, AttributeSet attrs, int defStyle )
        {
            super( context, attrs, defStyle );
            init();
        }

        private void init()
        {
            this.setOnItemClickListener( new OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
                {
                    // Guards against taps arriving while the list is null or shorter than the
                    // tapped position.
                    if ( _folioDirectories != null )
                    {
                        if ( position >= 0 && position < _folioDirectories.size() )
                        {
                            onFileSelected( _folioDirectories.get( position ) );
                        }
                    }
                }
            } );
        }
    }
}
