/*
 * Loads the native reader library and, when that succeeds, hands out one shared PdfDocument per
 * file path with reference counting. All state is static, so every instance shares one
 * initialization flag, viewer, document map and current document, and a later successful
 * construction overwrites them. newPdfDocument adds a reference, and releasePdfDocument drops one,
 * closing the document and removing it from the map when the count reaches zero. onGetPageBitmap
 * keeps an extra reference to the most recently rendered document, and releaseResources drops it,
 * force-closes any documents still mapped and trims the caches.
 */
package com.adobe.reader;

import android.content.Context;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PdfLibrary is the main access point to all the PDF rendering engine
 * functions.
 * 
 */
public class PdfLibrary
{
  private static boolean _initialized = false;
  private static Context _appContext = null;
  private static ARViewer _arViewer = null;
  private static PdfDocument _currentPdf = null;
  private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

  /**
   * Creates a new PdfLibrary instance.
   * 
   * @param appContext Application context.
   */
  public PdfLibrary(Context appContext)
  {
    if (appContext == null)
    {
      throw new NullPointerException("context was null");
    }
    // The native library is looked up under the lib folder of the app's data directory.
    String apkPath = appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
    // The static flag is overwritten even on failure, so after a failed init every guarded method
    // on any instance does nothing.
    _initialized = JNIInitializer.ensureInit(apkPath);
    if (_initialized) 
    {
      _appContext = appContext;
      ARApp.init(_appContext);
      _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
      _arViewer = new ARViewer(_appContext, this);
    }
    else
    {
      DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");          
    }
  }

  /**
   * Closes a PdfLibrary instance.
   */
  public synchronized void close()
  {
    if (_initialized)
    {
      if (_arViewer != null)
      {
        _arViewer.close();
        _arViewer = null;
      }
      if (_pdfDocMap != null)
      {
        _pdfDocMap.clear();
        _pdfDocMap = null;
      }
      ARApp.close();
      _initialized = false;
      _appContext = null;      
    }
  }

  /**
   * Creates a PdfDocument instance.
   * 
   * @param filePath The file path of the created PdfDocument.
   * @return The created PdfDocument.
   */
  public synchronized PdfDocument newPdfDocument(String filePath)
  {
    if (filePath == null || filePath.isEmpty())
    {
      throw new IllegalArgumentException("PDF filePath argument is invalid.");
    }
    PdfDocument paDocument = null;
    if (_initialized)
    {
      // The bitmap pool is notified on every call, including when an existing document is reused.
      ARApp.getBitmapPool().onNewPDFDocument();

      // Documents are shared by path: two calls with the same path return the same object with a
      // reference count of 2.
      paDocument = _pdfDocMap.get(filePath);
      if (paDocument == null)
      {
        paDocument = new PdfDocument(this, filePath);
        _pdfDocMap.put(filePath, paDocument);
      }
      paDocument.AddRef();
    }
    // Returns null when the library is not initialized.
    return paDocument;
  }

  /**
   * Releases a PdfDocument instance.
   * 
   * @param pdfDocument Document to be released.
   */
  public synchronized void releasePdfDocument(PdfDocument pdfDocument)
  {
    if (_initialized && pdfDocument != null)
    {
      // Only the release that brings the count to zero closes the document and removes it from the
      // map by its path.
      if (pdfDocument.Release() == 0)
      {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
        pdfDocument.close();
        _pdfDocMap.remove(pdfDocument.getFilePath());
      }
    }
  }

  public synchronized void onGetPageBitmap(PdfDocument pdfDocument)
  {
    DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
    // The previous current document loses the reference it got when it became current; a null
    // current is ignored by releasePdfDocument.
    releasePdfDocument(_currentPdf);
    _currentPdf = pdfDocument;
    // This reference keeps the current document's count above zero after its callers release their
    // own.
    _currentPdf.AddRef();
  }
  
  public void postToWorkerThread(Runnable runnable)
  {
    // Runnables are silently dropped when there is no viewer, such as after close or a failed
    // init.
    if (_arViewer != null)
    {
      _arViewer.postToWorkerThread(runnable);
    }    
  }
  
  /*
   * Let PDF release all resources to restore to initial state.
   */
  public synchronized void releaseResources()
  {
    if (_initialized)
    {
      // The current reference is dropped first so a document held only by it is closed and removed
      // normally; whatever remains in the map afterwards is reported as leaked.
      releasePdfDocument(_currentPdf);
      _currentPdf = null;
      if (!_pdfDocMap.isEmpty())
      {
        DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
        for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet())
        {
          PdfDocument pdfDoc = entry.getValue();
          // Leaked documents are closed regardless of their reference count.
          pdfDoc.close();
        }
        _pdfDocMap.clear();
      }
      // Passing null to the viewer's trimCache is how this path asks for a trim without a specific
      // view manager.
      trimCache(null);
      ARApp.getBitmapPool().releaseResource();          
    }
  }
  
  public synchronized void trimCache(final ARDocViewManager arDocViewManager)
  {
    if (_arViewer != null)
    {
      _arViewer.trimCache(arDocViewManager);
    }
  }
  
  /**
   * Sets the dpi value on the viewer.
   */
  public void setDPI(double dpi)
  {
    if (_arViewer != null)
    {
      _arViewer.setDPI(dpi);      
    }
  }
  
  /**
   * Retrieves the dpi value from the viewer, or 0 if there is none.
   */
  public double getDPI()
  {
    // Stays 0.0 when there is no viewer, so callers cannot tell a missing viewer from a zero dpi.
    double dpi = 0.0;
    if (_arViewer != null)
    {
      dpi = _arViewer.getDPI();
    }
    return dpi;
  }
  
  public PdfDocument getCurrentPdf()
  {
    return _currentPdf;
  }
  
}
