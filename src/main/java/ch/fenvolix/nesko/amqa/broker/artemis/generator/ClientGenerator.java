/*
 * Supplies a Client built from a TestCaseParameter each time next is called.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;

public interface ClientGenerator {

    Client next(TestCaseParameter testCaseParameter);
}
