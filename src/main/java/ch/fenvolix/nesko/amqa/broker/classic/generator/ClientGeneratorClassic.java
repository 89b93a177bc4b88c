/*
 * Contract for producing one ClientClassic from the parameters of a test case on each call.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;

public interface ClientGeneratorClassic {

    ClientClassic next(TestCaseParameterClassic testCaseParameter);

}
