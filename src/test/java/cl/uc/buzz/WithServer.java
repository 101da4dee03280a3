package cl.uc.buzz;

import org.junit.After;
import org.junit.Before;

import transit.server.TransitServer;

/** Tests that run the app against the stand-in server, started fresh for each test. */
public abstract class WithServer {
    protected TransitServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** How many requests the server has had whose path ends so. */
    protected int count(String suffix) {
        int n = 0;
        for (String path : server.requests) {
            n += path.endsWith(suffix) ? 1 : 0;
        }
        return n;
    }
}
