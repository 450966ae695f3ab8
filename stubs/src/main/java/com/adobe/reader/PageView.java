/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the page renderer behind one PdfDocument. Requests run on the ARViewer worker thread; the
 * result goes back through PdfDocument.onOpened and PdfDocument.onPageBitmapReady.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telmevia.brochure.galapagos.pdf.PdfPageBitmapRequest;

import java.io.File;

public class PageView {
	private static final int STATUS_OK = 0;
	private static final int STATUS_FAILED = 1;
	private static final int STATUS_OUT_OF_MEMORY = 7;

	private final PdfDocument _pdfDocument;
	/** Raised by cancel and close; a worker task started under an older value delivers nothing. */
	private volatile int _generation = 0;

	public PageView(PdfDocument pdfDocument) {
		_pdfDocument = pdfDocument;
	}

	public void openDocument(final PdfPageBitmapRequest request) {
		final int generation = _generation;
		_pdfDocument.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (generation != _generation) {
					return;
				}
				if (request.filePath == null || !new File(request.filePath).canRead()) {
					_pdfDocument.onPageBitmapReady(STATUS_FAILED, request.pageNum, null, null);
					return;
				}
				_pdfDocument.onOpened();
				render(request, generation);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request) {
		final int generation = _generation;
		_pdfDocument.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				render(request, generation);
			}
		});
	}

	public void cancelGetPageBitmap() {
		_generation++;
	}

	public void closeDocument() {
		closeDocumentInternal();
	}

	void closeDocumentInternal() {
		_generation++;
	}

	/**
	 * Draws a white bitmap of the size of the requested source rect, framed and crossed in grey.
	 * The page box is unknown, so the crop box is left empty.
	 */
	private void render(PdfPageBitmapRequest request, int generation) {
		if (generation != _generation) {
			return;
		}
		Rect src = request.srcRect;
		if (request.pageNum < 0 || src == null || src.width() <= 0 || src.height() <= 0) {
			_pdfDocument.onPageBitmapReady(STATUS_FAILED, request.pageNum, null, null);
			return;
		}
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			_pdfDocument.onPageBitmapReady(STATUS_OUT_OF_MEMORY, request.pageNum, null, null);
			return;
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, src.width() - 1, src.height() - 1, paint);
		canvas.drawLine(0, 0, src.width() - 1, src.height() - 1, paint);
		if (generation == _generation) {
			_pdfDocument.onPageBitmapReady(STATUS_OK, request.pageNum, bitmap, new Rect());
		}
	}
}
