/*
 * Represents one PDF file path for the rendering layer: it is reference-counted by PdfLibrary,
 * tracks whether its PageView has opened the document, and allows only one outstanding page bitmap
 * request at a time. getPageBitmap marks a render pending, tells the library this document is
 * current, then either opens the document in the page view or asks it for a bitmap. onOpened sets
 * the opened flag, onPageBitmapReady clears the pending flag and fans the result out to attached
 * sinks, and close or closeInternal reset both flags before handing off to the page view.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.telmevia.brochure.galapagos.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfDocument 
{
  private final PdfLibrary _pdfLibrary;
  private final String _filePath;
  private final PageView _pageView;
  /**
   * Guarded by this object's monitor; PdfLibrary adds and drops references and closes the document
   * when the count reaches zero.
   */
  private int _refCount = 0;
  private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>(); 

  // Attributes needing synchronization for thread safe access.  
  private AtomicBoolean _renderPending = new AtomicBoolean(false);
  /**
   * Volatile so getPageBitmap can read it without taking the lock that onOpened and close use to
   * write it.
   */
  private volatile  boolean _opened = false;
  
  public PdfDocument(PdfLibrary pdfLibrary, String filePath)
  {
    _pdfLibrary = pdfLibrary;
    _filePath = filePath;
    _pageView = new PageView(this);
  }
  
  public synchronized void AddRef() 
  {
    _refCount++;
  }
  
  public synchronized int Release()
  {
    // A release with no references left throws instead of going negative: with a count of 1 the
    // first call returns 0 and a second call throws.
    if (_refCount <= 0)
    {
      throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
    }
    _refCount--;
    return _refCount;
  }

  public synchronized void attachSink(IPdfDocumentAdviseSink listener)
  {
    // Null and duplicate listeners are ignored, so each sink receives a given notification once.
    if (listener != null && !_sinkList.contains(listener))
    {
      _sinkList.add(listener);
    }
  }
  
  public synchronized void detachSink(IPdfDocumentAdviseSink listener)
  {
    if (listener != null && _sinkList.contains(listener))
    {
      _sinkList.remove(listener);
    }
  }

  public boolean open()
  {
    // Does nothing and reports success; the document is actually opened lazily by the first
    // getPageBitmap.
    return true;
  }

  public synchronized boolean isOpened()
  {
    return _opened;
  }

  public void close()
  {
    synchronized(this)
    {
      _renderPending.set(false);
      _opened = false;
    }
    // Called outside the lock so the page view's work does not hold this object's monitor.
    _pageView.closeDocument();
  }

  public void postToWorkerThread(Runnable runnable)
  {
    if (_pdfLibrary == null)
    {
      throw new IllegalStateException("_pdfLibrary is null");
    }
    _pdfLibrary.postToWorkerThread(runnable);
  }

  /*
   * Clears the pending render state and closes the document in the page view.
   */
  void closeInternal()
  {
    synchronized(this)
    {
      _renderPending.set(false);
      _opened = false;
    }
    _pageView.closeDocumentInternal();
  }

  public String getFilePath()
  {
    return _filePath;
  }

  public void getPageBitmap(PdfPageBitmapRequest pageBitmapRequest)
  {
    // compareAndSet checks and sets the flag in one atomic step; a second call before
    // onPageBitmapReady or cancelGetPageBitmap clears it throws.
    if(_renderPending.compareAndSet(false, true) == false)
    {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");      
    }
    // The library takes its own reference to this document as the current one before any rendering
    // starts.
    _pdfLibrary.onGetPageBitmap(this);
    if (_opened == false) 
    {
      _pageView.openDocument(pageBitmapRequest);
    }
    else
    {
      _pageView.getPageBitmap(pageBitmapRequest);
    }
  }

  public void cancelGetPageBitmap()
  {
    // getAndSet means the page view is only asked to cancel when a request was actually pending;
    // repeated cancels do nothing.
    if (_renderPending.getAndSet(false))
    {
      _pageView.cancelGetPageBitmap();
    }
  }
  
  public synchronized void trimCache(final ARDocViewManager arDocViewManager)
  {
    if (_pdfLibrary != null)
    {
      _pdfLibrary.trimCache(arDocViewManager);
    }
  }

  public synchronized void onOpened()
  {
    _opened = true;
  }
  
  public PageView getPageView()
  {
    return _pageView;
  }
  
  /*
   * Notifies a snapshot of the attached sinks that a page bitmap is ready.
   */
  public void onPageBitmapReady(final int requestId, final int pageNumber, final Bitmap bitmap, final Rect checkeredRect)
  {
    _renderPending.set(false);
    List<IPdfDocumentAdviseSink> sinkList = null;
    synchronized(this)
    {
      // The list is copied under the lock so listeners run without holding the monitor and may
      // attach or detach sinks while being notified.
      sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList); 
    }
    for (IPdfDocumentAdviseSink listener : sinkList)
    {
      listener.onPageBitmapReady(requestId, pageNumber, bitmap, checkeredRect);
    }
  }
  
}
