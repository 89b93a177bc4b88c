/*
 * Builds a new SimpleClient from the test case parameters on every call to next, with no state
 * kept between calls.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleClient;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ClientGenerator;

public class SimpleClientGenerator implements ClientGenerator {

    @Override
    public Client next(TestCaseParameter testCaseParameter) {
        return new SimpleClient(testCaseParameter);
    }
}
