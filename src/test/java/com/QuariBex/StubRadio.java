package com.QuariBex;

import java.lang.reflect.InvocationTargetException;
import java.net.BindException;

/**
 * Starts the stand-in radio server (stubs/RadioServer.java, default package, hence reflection) on
 * 127.0.0.1:8765 inside the test JVM. When the port is already served (another test class, or
 * another run with `java stubs/RadioServer.java 8765`), that server is used.
 */
final class StubRadio {
    static final String BASE = "http://127.0.0.1:8765";

    static void ensureRunning() {
        try {
            Class.forName("RadioServer").getMethod("start", int.class).invoke(null, 8765);
        } catch (InvocationTargetException e) {
            // A bind failure means port 8765 is already served, and that server is reused. Any
            // other failure is unwrapped so the test sees its real cause.
            if (!(e.getCause() instanceof BindException)) throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubRadio() {}
}
