// The example host: plays the device's web page. It creates the applet, hands it its parameters
// and code base as the browser's Java plug-in would, and makes the calls the page's script names.
// Run: java -Djava.awt.headless=false -cp target/classes examples/PageHost.java [url=HOST]
//      [ReadInArea ADR | ReadOutArea ADR | WriteOutArea ADR VALUE ...]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public record PageHost(Map<String, String> parameters, URL page) implements AppletStub {

    /** Creates the applet on the page at http://localhost/ with these parameters, and starts it. */
    public static BridgeWayApplet open(Map<String, String> parameters) throws Exception {
        BridgeWayApplet applet = new BridgeWayApplet();
        // The stub goes in before init(), because init() reads the parameters and code base
        // through it.
        applet.setStub(new PageHost(parameters, new URL("http://localhost/")));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        int i = 0;
        // Leading NAME=VALUE arguments become parameters, and the first one without '=' starts the
        // calls. The limit of 2 keeps any later '=' in the value.
        for (; i < args.length && args[i].contains("="); i++) {
            String[] pair = args[i].split("=", 2);
            parameters.put(pair[0], pair[1]);
        }
        BridgeWayApplet applet = open(parameters);
        System.out.println("GetInfo() = " + applet.GetInfo());
        System.out.println("GetVersion() = " + applet.GetVersion());
        while (i < args.length) {
            // Every call takes an address. The call's index is kept so the printed arguments run
            // from it up to i.
            int call = i++, adr = Integer.decode(args[i++]);
            Object result = switch (args[call]) {
                case "ReadInArea" -> applet.ReadInArea(adr);
                case "ReadOutArea" -> applet.ReadOutArea(adr);
                case "WriteOutArea" -> applet.WriteOutArea(adr, Integer.decode(args[i++]));
                default -> "unknown call";
            };
            // Echoes exactly the arguments consumed, so "WriteOutArea 4 0x1234" prints
            // "WriteOutArea(4, 0x1234) = true".
            String arguments = String.join(", ", Arrays.copyOfRange(args, call + 1, i));
            System.out.println(args[call] + "(" + arguments + ") = " + result);
        }
        applet.stop();
        applet.destroy();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) {}
}
