package com.ralletor.bg.core.server.Localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loc translates with the property files of the databases under the locale root. */
class LocTest
{
    @TempDir
    Path iRoot;

    @Test
    void TranslatesFromLoadedDatabase() throws Exception
    {
        Files.writeString(iRoot.resolve("applications.properties"), "app.title=Server\n", StandardCharsets.UTF_8);
        Files.writeString(iRoot.resolve("ar_de.properties"), "ar.archive=Archivieren\n", StandardCharsets.UTF_8);
        Files.writeString(iRoot.resolve("ar.properties"), "ar.archive=Archive\nar.restore=Restore\n", StandardCharsets.UTF_8);
        Properties ctx = new Properties();
        ctx.setProperty("dev.dat.locale", iRoot.toString());
        Loc.SetContextProperties(ctx);

        Loc.addDatabase(Locale.GERMAN, "ar");
        assertEquals("Archivieren", Loc.translate(Locale.GERMAN, "ar.archive"));
        assertEquals("Server", Loc.translate(Locale.GERMAN, "app.title"));
        // the most specific file of the locale is the database; a key it lacks stays the key
        assertEquals("ar.restore", Loc.translate(Locale.GERMAN, "ar.restore"));
        Loc.addDatabase(Locale.ENGLISH, "ar");
        assertEquals("Restore", Loc.translate(Locale.ENGLISH, "ar.restore"));
    }
}
