/*
 * Runs one classic-client scenario: the parameter's generator supplies the clients, each runs on
 * its own thread named after its connection client id, and the listener verifies only after all
 * threads are joined.
 */
package ch.fenvolix.nesko.amqa.broker.classic.testcase;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.List;

public final class SimpleTestCaseClassic extends TestCaseClassic {

  private SimpleTestCaseClassic() {}

  public static void run(
      final TestCaseParameterClassic testCaseParameter, final VerifyListener verifyListener) {
    // Start every client thread, wait for all of them, then verify.
    final List<ClientClassic> clients = createClients(testCaseParameter);
    final List<Thread> threads = mapToThreads(clients);
    threads.forEach(Thread::start);
    // An interrupted join comes back as a RuntimeException and ends run before verification.
    threads.forEach(t -> Helper.runUnchecked(t::join));
    verifyListener.verifyResults(testCaseParameter, clients);
  }
}
