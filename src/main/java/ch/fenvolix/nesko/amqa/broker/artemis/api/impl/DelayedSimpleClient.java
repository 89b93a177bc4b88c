/*
 * SimpleClient variant that sleeps a random 0 to 2 seconds before creating each producer and
 * consumer thread.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import javax.jms.Connection;

public class DelayedSimpleClient extends SimpleClient {

    public DelayedSimpleClient(TestCaseParameter testCaseParameter) {
        super(testCaseParameter);
    }

    /**
     * The sleep runs on the thread calling run, and SimpleClient.run creates every thread before
     * starting any. The pauses therefore add up before the batch starts: five producers and one
     * consumer wait up to 12 seconds.
     */
    @Override
    protected Thread createProducer(final int i, Connection connection) {

        // delay start by random 0-2 seconds
        Helper.runUnchecked(() -> Thread.sleep((long) (Math.random() * 2000D)));

        return super.createProducer(i, connection);
    }

    @Override
    protected Thread createConsumer(final int i, Connection connection) {

        // delay start by random 0-2 seconds
        Helper.runUnchecked(() -> Thread.sleep((long) (Math.random() * 2000D)));

        return super.createConsumer(i, connection);
    }
}
