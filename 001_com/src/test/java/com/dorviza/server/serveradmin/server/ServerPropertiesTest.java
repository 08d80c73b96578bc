package com.dorviza.server.serveradmin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The server properties come from environment_fastserver.dat on the class path. */
class ServerPropertiesTest
{
    @Test
    void propertiesAreReadAndExpanded()
    {
        ServerProperties props = new ServerProperties();
        assertEquals(4, props.size());
        assertEquals("/opt/bg/data", props.getProperty("BG_DATA"));
        assertEquals("/opt/bg/data/logs", props.getProperty("BG_LOGS"));
        // a key with nothing after its '=' has an empty value
        assertEquals("", props.getProperty("BG_TEMP"));
    }
}
