/*
 * Stand-in for the Nuvolink servers, on this machine only: the portal (HTTP) on the first port.
 * Run: java -cp target/classes standin.StandIn [httpPort]
 */
package standin;

public final class StandIn {

    public static void main(String[] args) throws Exception {
        Portal portal = new Portal();
        portal.start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("portal stand-in on 127.0.0.1:" + portal.port());
    }
}
