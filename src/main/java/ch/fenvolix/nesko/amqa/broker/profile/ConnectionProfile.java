package ch.fenvolix.nesko.amqa.broker.profile;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * One broker of the pair: its name, host, JMS and JMX ports and its role.
 */
public record ConnectionProfile(String name, String host, int jmsPort, int jmxPort, BrokerRole role) {

    /**
     * Core client URL over every broker; ha and endless reconnect let clients follow a failover.
     */
    public static String buildUrl(ConnectionProfile[] connectionProfiles) {
        return String.format("(%s)?ha=true&reconnectAttempts=-1", tcpUrls(connectionProfiles));
    }

    /**
     * Classic client URL; the failover transport moves to whichever broker is live.
     */
    public static String buildClassicUrl(ConnectionProfile[] connectionProfiles) {
        return String.format("failover:(%s)", tcpUrls(connectionProfiles));
    }

    private static String tcpUrls(ConnectionProfile[] connectionProfiles) {
        return Arrays.stream(connectionProfiles)
                .map(p -> String.format("tcp://%s:%d", p.host(), p.jmsPort()))
                .collect(Collectors.joining(","));
    }
}
