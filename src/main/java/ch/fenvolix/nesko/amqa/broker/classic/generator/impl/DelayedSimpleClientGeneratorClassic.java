/*
 * Stateless client generator: each call wraps the given test case parameters in a new
 * DelayedSimpleClientClassic and shares no state between calls, so one instance serves any number
 * of clients.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.DelayedSimpleClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ClientGeneratorClassic;

public class DelayedSimpleClientGeneratorClassic implements ClientGeneratorClassic {

    @Override
    public ClientClassic next(TestCaseParameterClassic testCaseParameter) {
        return new DelayedSimpleClientClassic(testCaseParameter);
    }

}
