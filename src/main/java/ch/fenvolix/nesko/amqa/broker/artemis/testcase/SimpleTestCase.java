/*
 * Runs the baseline scenario with no broker intervention: one thread per generated client, all
 * started, all joined, then the clients go to the verify listener.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.testcase;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.List;

public final class SimpleTestCase extends TestCase {

  private SimpleTestCase() {}

  public static void run(
      final TestCaseParameter testCaseParameter, final VerifyListener verifyListener) {
    final List<Client> clients = createClients(testCaseParameter);
    final List<Thread> threads = mapToThreads(clients);
    threads.forEach(Thread::start);
    // Verification waits until every client thread has finished.
    threads.forEach(t -> Helper.runUnchecked(t::join));
    verifyListener.verifyResults(testCaseParameter, clients);
  }
}
