/*
 * Contract for a runnable test client that can report its connection's client ID.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api;

public interface Client extends Runnable
{
    String getConnectionClientId();
}
