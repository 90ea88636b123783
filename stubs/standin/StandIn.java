/*
 * Stand-in for the Nuvolink servers, on this machine only: the portal (HTTP) on the first port,
 * the live connection (socket) on the second.
 * Run: java -cp target/classes standin.StandIn [httpPort [livePort]]
 */
package standin;

public final class StandIn {

    public static void main(String[] args) throws Exception {
        Portal portal = new Portal();
        portal.start(args.length > 0 ? Integer.parseInt(args[0]) : 8480, args.length > 1 ? Integer.parseInt(args[1]) : 8481);
        System.out.println("portal stand-in on 127.0.0.1:" + portal.port() + ", live connection on 127.0.0.1:" + portal.livePort());
    }
}
