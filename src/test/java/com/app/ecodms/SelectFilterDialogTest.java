/*
 * Checks, in a LibreOffice shown on an Xvfb screen, that Save to DMS on a .abw document brings up
 * the format dialog. It drives that dialog with xdotool, acting as a user's keys. Picking a format
 * files the exported document; cancelling shows an error and files nothing.
 */
package com.app.ecodms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.lang.XComponent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Save to DMS on a document whose format has no export filter, in a LibreOffice window under Xvfb:
 * the dialog asks for a format.
 */
class SelectFilterDialogTest {

    private static Office office;

    @BeforeAll
    static void start() throws Exception {
        // Needs a window, since xdotool finds and types into the dialog on the Xvfb screen.
        office = new Office(false);
    }

    @AfterAll
    static void stop() throws Exception {
        office.close();
    }

    @Test
    void chosenFormatIsFiled() throws Exception {
        XComponent document = office.load(abiWordDocument("chosen.abw").toUri().toString());
        office.dispatch(document, ExtensionTest.SAVE_TO_DMS);
        // "r" selects "Rich Text Format (*.rtf)"; Tab and Return press OK.
        assertTrue(office.xdotool("search", "--sync", "--onlyvisible", "--name", "Select a format", "windowfocus", "--sync"));
        assertTrue(office.xdotool("type", "r") && office.xdotool("key", "Tab", "Return"));
        // The archive is never emptied in this class. The cancel test files nothing, so id 1 is
        // expected in either test order.
        assertTrue(Office.waitFor(office.archive.resolve("1/1.rtf")));
        assertTrue(ExtensionTest.content(office.archive.resolve("1/1.rtf")).startsWith("{\\rtf"));
        Office.close(document);
    }

    @Test
    void cancelShowsMessageAndFilesNothing() throws Exception {
        // Compares with the ids already there, so the check holds in either test order.
        List<String> filed = office.filedIds();
        XComponent document = office.load(abiWordDocument("cancelled.abw").toUri().toString());
        office.dispatch(document, ExtensionTest.SAVE_TO_DMS);
        assertTrue(office.xdotool("search", "--sync", "--onlyvisible", "--name", "Select a format", "windowfocus", "--sync"));
        assertTrue(office.xdotool("key", "Escape"));
        // The regex matches only a window titled exactly Error.
        assertTrue(office.xdotool("search", "--sync", "--onlyvisible", "--name", "^Error$", "windowfocus", "--sync"));
        assertTrue(office.xdotool("key", "Return"));
        // Waits in case filing were to happen in the background despite the cancel.
        Thread.sleep(5000);
        assertEquals(filed, office.filedIds());
        Office.close(document);
    }

    private static Path abiWordDocument(String name) throws Exception {
        // Files.writeString returns the path, which the tests load by URI.
        return Files.writeString(office.dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<abiword version=\"2.8.6\"><section><p>Hello</p></section></abiword>\n");
    }

}
