/*
 * Role of a broker profile within the master/slave pair.
 */
package ch.fenvolix.nesko.amqa.broker.profile;

public enum BrokerRole {
    MASTER,
    SLAVE
}
