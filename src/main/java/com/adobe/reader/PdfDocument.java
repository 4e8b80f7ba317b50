/*
 * Represents one PDF file shared by reference count and renders its pages through a PageView.
 * PdfLibrary creates instances, counts references with AddRef and Release, and closes a document
 * when its count reaches zero. getPageBitmap permits one outstanding request, tracked by an atomic
 * flag. The first request opens the document through the PageView; after that, requests go
 * straight to page rendering. Finished bitmaps come back through onPageBitmapReady, which clears
 * the flag and passes the result to every attached sink.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syvatro.staug.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfDocument {

    private final PdfLibrary _pdfLibrary; // Pdf文档所属的PdfLibrary对象
    private final String _filePath; // Pdf文档文件路径
    private final PageView _pageView; // 渲染Pdf页面的对象

    /**
     * Changed only under this object's lock; Release refuses to go below zero by throwing.
     */
    private int _refCount = 0; // 对象引用次数
    private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>(); // 事件响应对象回调列表
    /**
     * True while a getPageBitmap request is outstanding; getPageBitmap sets it, and
     * onPageBitmapReady, cancelGetPageBitmap, close and closeInternal clear it.
     */
    private AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * Volatile because getPageBitmap reads it without holding the lock, while onOpened and close
     * write it under the lock.
     */
    private volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
        _pageView = new PageView(this);
    }

    public synchronized void AddRef() {
        ++_refCount;
    }

    /**
     * Returns the new count, for example 1 becomes 0, which tells PdfLibrary.releasePdfDocument to
     * close the document and drop it from its map.
     */
    public synchronized int Release() {
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        --_refCount;
        return _refCount;
    }

    // 绑定PdfDocument的事件响应对象
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && !this._sinkList.contains(sink)) {
            this._sinkList.add(sink);
        }

    }

    // 解绑PdfDocument的事件响应对象
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && this._sinkList.contains(sink)) {
            this._sinkList.remove(sink);
        }

    }

    public boolean open() {
        return true;
    }

    public synchronized boolean isOpened() {
        return _opened;
    }

    public void close() {
        // 停止页面渲染并关闭Pdf文档

        synchronized (this) {
            // Clearing _opened here means the next getPageBitmap goes through openDocument again,
            // not straight to page rendering.
            _renderPending.set(false);
            _opened = false;
        }

        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnable) {
        if (_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        _pdfLibrary.postToWorkerThread(runnable);
    }

    /**
     * Resets the same state as close, but finishes with the PageView's internal close path; it is
     * reachable only within this package.
     */
    void closeInternal() {
        synchronized (this) {
            _renderPending.set(false);
            _opened = false;
        }

        _pageView.closeDocumentInternal();
    }

    public String getFilePath() {
        return _filePath;
    }

    // only one request may be pending at a time; the first request opens the document
    public void getPageBitmap(PdfPageBitmapRequest request) {
        // The compare-and-set lets exactly one caller through; a second call before the first
        // result arrives or is cancelled finds true and throws.
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        // PdfLibrary makes this the current document and holds an extra reference on it, after
        // dropping the reference it held on the previous current document.
        _pdfLibrary.onGetPageBitmap(this);
        if (!_opened) {
            _pageView.openDocument(request);
        } else {
            _pageView.getPageBitmap(request);
        }
    }

    public void cancelGetPageBitmap() {
        // getAndSet returns the old value, so the PageView is told to cancel only when a request
        // was pending; a second cancel does nothing.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public synchronized void trimCache(ARDocViewManager mgr) {
        if (_pdfLibrary != null) {
            _pdfLibrary.trimCache(mgr);
        }
    }

    public synchronized void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }

    public void onPageBitmapReady(int pageIndex,
                                  int pageNum,
                                  Bitmap bmp,
                                  Rect pageRect) {
        // Cleared before any sink runs, so a sink may call getPageBitmap from inside its callback
        // without triggering the pending-request exception.
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinkList;
        synchronized (this) {
            // Sinks are called on a copy taken under the lock, so attachSink or detachSink during
            // a callback cannot disturb the loop, and the lock is not held while sinks run.
            sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink sink : sinkList) {
            sink.onPageBitmapReady(pageIndex, pageNum, bmp, pageRect);
        }
    }
}
