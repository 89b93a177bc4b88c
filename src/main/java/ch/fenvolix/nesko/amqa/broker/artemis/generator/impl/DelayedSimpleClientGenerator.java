/*
 * Builds a new DelayedSimpleClient from the test case parameters on every call to next, so no two
 * callers share a client instance.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.DelayedSimpleClient;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ClientGenerator;

public class DelayedSimpleClientGenerator implements ClientGenerator {

    @Override
    public Client next(TestCaseParameter testCaseParameter) {
        return new DelayedSimpleClient(testCaseParameter);
    }
}
