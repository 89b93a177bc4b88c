/*
 * Login that JmxManager sends as the JMX credentials.
 */
package ch.fenvolix.nesko.amqa.broker.profile;

public record CredentialProfile(String user, String password) {
}
