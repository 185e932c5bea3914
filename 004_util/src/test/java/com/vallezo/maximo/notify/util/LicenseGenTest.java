package com.vallezo.maximo.notify.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LicenseGen as its user runs it: the options parse, and it stops at signing for want of the maker's private key. */
class LicenseGenTest {

    @Test
    void stopsAtSigningWithoutThePrivateKey(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out/license.xml");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            LicenseGen.main(new String[]{"-l", "Acme", "-a", "NOTIFY,NOTIFYADM", "-c", "5", "-m", "10",
                    "-e", "12/31/2030", "-p", out.toString()});
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString("UTF-8").contains("Unable to find license.key file"));
        // The output file was opened before signing and nothing was written to it.
        assertEquals(0, Files.size(out));
    }
}
