/*
 * Runnable client whose connection client id is used to name its threads.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api;

public interface ClientClassic extends Runnable {

  String getConnectionClientId();
}
