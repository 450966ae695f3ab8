/*
 * ORMLite row for one cached preview, recording the folio, orientation and size it was made for,
 * its version and the file holding the image.
 */
package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
	static final String WIDTH_COLUMN_NAME = "width";
	static final String HEIGHT_COLUMN_NAME = "height";
	static final String FOLIO_ID_COLUMN_NAME = "folioId";
	static final String ORIENTATION_COLUMN_NAME = "orientation";
	static final String VERSION_COLUMN_NAME = "version";

	/**
	 * These four uniqueCombo columns make each combination of folio, width, height and orientation
	 * unique; version is not part of it.
	 */
	@DatabaseField(columnName = WIDTH_COLUMN_NAME, uniqueCombo = true)
	protected int width = 0;

	@DatabaseField(columnName = HEIGHT_COLUMN_NAME, uniqueCombo = true)
	protected int height = 0;

	@DatabaseField(columnName = FOLIO_ID_COLUMN_NAME, uniqueCombo = true)
	protected String folioId = null;

	@DatabaseField(columnName = ORIENTATION_COLUMN_NAME, uniqueCombo = true)
	protected Orientation orientation = null;

	@DatabaseField(columnName = VERSION_COLUMN_NAME)
	protected int version = 0;

	@DatabaseField(generatedId = true)
	protected int _id;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	protected File cachedImageFile = null;

	/**
	 * ORMLite builds instances through this no-argument constructor when reading rows.
	 */
	FolioPreviewRecord() {
		super();
	}
}
