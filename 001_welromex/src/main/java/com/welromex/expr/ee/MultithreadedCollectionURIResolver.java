package com.welromex.expr.ee;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.URIQueryParameters;
import net.sf.saxon.lib.StandardCollectionURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.DocumentNumberAllocator;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.value.ObjectValue;

/**
 * A collection URI resolver that parses the documents of a directory collection in parallel.
 * Each file of the directory is parsed by a task of a thread pool, and the documents are
 * delivered in the order of the directory listing, each as soon as its own parse has finished,
 * numbered in that order.
 * Catalog collections are handled as by the standard resolver.
 */

public class MultithreadedCollectionURIResolver extends StandardCollectionURIResolver {

    public MultithreadedCollectionURIResolver() {
    }

    /**
     * Return the contents of a collection that maps to a directory in filestore
     * @param directory the directory to be processed
     * @param params parameters indicating whether to process recursively, what to do on
     * errors, and which files to select
     * @param context the dynamic XPath evaluation context
     * @return an iterator over the documents in the collection
     */

    @Override
    protected SequenceIterator<DocumentInfo> directoryContents(File directory, URIQueryParameters params, XPathContext context) {
        // Without parameters, or without a filter, every entry of the directory is taken.
        FilenameFilter filter = (params == null ? null : params.getFilenameFilter());
        File[] files = (filter == null ? directory.listFiles() : directory.listFiles(filter));

        final FileExpander expander = new FileExpander(params, makePipelineConfiguration(params, context));
        // One thread per file, but no more than there are processors and at least one. For
        // example, 3 files on 8 processors give 3 threads, and an empty directory gives 1.
        int threads = Math.max(1, Math.min(files.length, Runtime.getRuntime().availableProcessors()));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        // Futures are kept in listing order and wrapped as items so the mapping iterator can walk
        // them.
        List<ObjectValue> parses = new ArrayList<ObjectValue>(files.length);
        for (final File file : files) {
            Future<List<DocumentInfo>> parse = pool.submit(new Callable<List<DocumentInfo>>() {
                public List<DocumentInfo> call() throws XPathException {
                    // A subdirectory (when recursing) expands to several documents, an excluded
                    // file to none.
                    List<DocumentInfo> docs = new ArrayList<DocumentInfo>(1);
                    SequenceIterator<DocumentInfo> iter = expander.map(new ObjectValue(file));
                    // A null iterator from the expander means the file gives no document.
                    if (iter != null) {
                        DocumentInfo doc;
                        while ((doc = iter.next()) != null) {
                            docs.add(doc);
                        }
                    }
                    return docs;
                }
            });
            parses.add(new ObjectValue(parse));
        }
        // The tasks already submitted still run; the threads end when the queue is empty.
        pool.shutdown();

        final DocumentNumberAllocator allocator = context.getConfiguration().getDocumentNumberAllocator();
        MappingFunction<ObjectValue, DocumentInfo> waiter = new MappingFunction<ObjectValue, DocumentInfo>() {
            public SequenceIterator<DocumentInfo> map(ObjectValue item) throws XPathException {
                Future<List<DocumentInfo>> parse = (Future<List<DocumentInfo>>) item.getObject();
                try {
                    // A parsed document takes its number (which fixes the order between documents) when
                    // its parse begins, in whatever order the threads get there: each is delivered as a
                    // virtual copy numbered here, in the order of the collection
                    List<DocumentInfo> docs = new ArrayList<DocumentInfo>();
                    // This blocks until this file's parse is done. Later files may already be
                    // parsed, but they wait their turn.
                    for (DocumentInfo doc : parse.get()) {
                        VirtualCopy copy = VirtualCopy.makeVirtualCopy(doc, doc);
                        // Numbers are taken here, as the caller reaches each document, so they
                        // rise in collection order.
                        copy.setDocumentNumber(allocator.allocateDocumentNumber());
                        docs.add((DocumentInfo) copy);
                    }
                    return new ListIterator<DocumentInfo>(docs);
                } catch (InterruptedException e) {
                    throw new XPathException("Interrupted while reading the collection", e);
                } catch (ExecutionException e) {
                    // The task's own exception is unwrapped. An XPathException is rethrown
                    // unchanged and keeps its details; any other cause is wrapped.
                    Throwable cause = e.getCause();
                    if (cause instanceof XPathException) {
                        throw (XPathException) cause;
                    }
                    throw new XPathException(cause);
                }
            }
        };
        // Nothing is waited on until the caller asks for the next document.
        return new MappingIterator<ObjectValue, DocumentInfo>(new ListIterator<ObjectValue>(parses), waiter);
    }

    /**
     * Make the pipeline configuration used to parse the files, with an error listener that
     * follows the on-error parameter of the collection URI: ignore errors, report them as
     * warnings (excluding the document), or fail.
     */

    private PipelineConfiguration makePipelineConfiguration(URIQueryParameters params, XPathContext context) {
        // With no on-error parameter, errors fail the collection.
        int onError = URIQueryParameters.ON_ERROR_FAIL;
        if (params != null && params.getOnError() != null) {
            onError = params.getOnError();
        }
        Controller controller = context.getController();
        PipelineConfiguration oldPipe = context.getConfiguration().makePipelineConfiguration();
        oldPipe.setController(controller);
        PipelineConfiguration newPipe = new PipelineConfiguration(oldPipe);
        final ErrorListener oldErrorListener =
                (controller == null ? new StandardErrorListener() : controller.getErrorListener());
        if (onError == URIQueryParameters.ON_ERROR_IGNORE) {
            newPipe.setErrorListener(new ErrorListener() {
                // With on-error set to ignore, every report is dropped, fatal ones included.
                public void warning(TransformerException exception) {}
                public void error(TransformerException exception) {}
                public void fatalError(TransformerException exception) {}
            });
        } else if (onError == URIQueryParameters.ON_ERROR_WARNING) {
            newPipe.setErrorListener(new ErrorListener() {
                public void warning(TransformerException exception) throws TransformerException {
                    oldErrorListener.warning(exception);
                }
                public void error(TransformerException exception) throws TransformerException {
                    // An error becomes a warning, followed by a second warning at the same
                    // location saying the document is excluded.
                    oldErrorListener.warning(exception);
                    XPathException supp = new XPathException("The document will be excluded from the collection");
                    supp.setLocator(exception.getLocator());
                    oldErrorListener.warning(supp);
                }
                public void fatalError(TransformerException exception) throws TransformerException {
                    // A fatal error is reported the same way as an error.
                    error(exception);
                }
            });
        }
        // For the fail option no listener is set here.
        return newPipe;
    }
}
