/*
 * Stateless client generator: each call builds a new SimpleClientClassic from the given test case
 * parameters, so one instance can serve any number of calls.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ClientGeneratorClassic;

public class SimpleClientGeneratorClassic implements ClientGeneratorClassic {

    @Override
    public ClientClassic next(TestCaseParameterClassic testCaseParameter) {
        return new SimpleClientClassic(testCaseParameter);
    }

}
