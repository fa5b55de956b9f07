/*
 * Lets a sequence evaluated on one thread be read as a SequenceIterator on another, with a Conduit
 * between them. An EvaluationThread runs an expression whose results go to a SequencePusher, which
 * writes each item into the conduit and finishes the conduit on close. A Consumer reads the items
 * back from the same conduit. Closing the Consumer closes the conduit, so the pusher's next write
 * throws and evaluation stops.
 */
package com.welromex.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Class SequenceExchanger allows a sequence produced by one thread to be consumed by
 * another thread.
 */

public class SequenceExchanger {

    public static class Consumer implements SequenceIterator {

        private Item current = null;
        /**
         * Zero before the first item, then the count of items read, and -1 once the end is
         * reached.
         */
        private int position = 0;
        private Conduit conduit;
        private Producer producer;

        public Consumer(Conduit conduit, Producer producer) {
            this.conduit = conduit;
            this.producer = producer;
        }

        public Item current() {
            return current;
        }

        @Override
        public SequenceIterator getAnother() throws XPathException {
            // A fresh copy of the sequence comes from a new producer thread writing into a new
            // conduit, so the two iterators never share items.
            Conduit newConduit = new Conduit();
            Producer newProducer = producer.getAnother(newConduit);
            new Thread(newProducer).start();
            return new Consumer(newConduit, newProducer);
        }

        @Override
        public int getProperties() {
            return 0;
        }

        public Item next() throws XPathException {
            current = conduit.read();
            // A null from the conduit marks the end of the sequence.
            if (current == null) {
                position = -1;
            } else {
                position++;
            }
            return current;
        }

        public int position() {
            return position;
        }

        public void close() {
            conduit.close();
        }

    }

    public static abstract class Producer implements Runnable {

        /**
         * Must return a producer that writes the same sequence into the given conduit.
         */
        public abstract Producer getAnother(Conduit newConduit);

    }

    public static class EvaluationThread extends Producer {

        Expression expression;
        XPathContext context;
        Conduit conduit;
        PipelineConfiguration pipe;

        public EvaluationThread(Expression exp, PipelineConfiguration pipe, XPathContext context, Conduit conduit) {
            this.expression = exp;
            this.pipe = pipe;
            this.context = context;
            this.conduit = conduit;
        }


        public void run() {
            // A new context is used so that setting the receiver leaves the supplied context
            // unchanged.
            context = context.newContext();
            SequencePusher receiver = new SequencePusher(conduit, pipe);
            context.setReceiver(receiver);

            try {
                expression.process(context);
                // Closing the pusher finishes the conduit, which marks the end for the consumer.
                // Both error paths also close it after signalling the error.
                receiver.close();
            } catch (XPathException e) {
                conduit.signalProducerError(e);
                try {
                    receiver.close();
                } catch (XPathException e2) {
                    // the original error has already been signalled
                }
            } catch (Throwable t) {
                t.printStackTrace();
                conduit.signalProducerError(new XPathException(t));
                try {
                    receiver.close();
                } catch (XPathException e2) {
                    // the original error has already been signalled
                }
            }
        }

        @Override
        public Producer getAnother(Conduit newConduit) {
            return new EvaluationThread(expression, pipe, context, newConduit);
        }
    }

    public static class SequencePusher extends SequenceWriter {

        Conduit conduit;

        public SequencePusher(Conduit conduit, PipelineConfiguration pipe) {
            super(pipe);
            this.conduit = conduit;
        }

        public Conduit getConduit() {
            return conduit;
        }

        public void write(Item item) throws XPathException {
            conduit.write(item);
            // This is checked after each write, so a consumer that has closed the conduit stops
            // the evaluation with an exception.
            if (conduit.isClosed()) {
                throw new XPathException("Conduit is closed");
            }
        }

        public void close() throws XPathException {
            conduit.finish();
            super.close();
        }

    }

}
