/*
 * Runs the extension's end-to-end checks against one headless LibreOffice that all tests share.
 * The archive folder is emptied before each test or parameter row, so filed ids restart at 1. Each
 * test creates or loads a document and dispatches commands on its window through Office. It then
 * waits for files to appear in the archive and checks both what was filed and what was stored
 * locally. A new document is filed under id 1 in an empty archive, a document whose .info sidecar
 * has four fields is filed under the id it carries, and ordinary documents are only saved.
 */
package com.app.ecodms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The jobs of the extension in a headless LibreOffice, each document's window with its handler.
 */
class ExtensionTest {

    /**
     * The protocol handler URL of the extension's Save to DMS command, also used by
     * SelectFilterDialogTest.
     */
    static final String SAVE_TO_DMS = "com.app.ecodms.ecodmsaddon:m_Save";
    private static Office office;

    @BeforeAll
    static void start() throws Exception {
        office = new Office(true);
    }

    @AfterAll
    static void stop() throws Exception {
        office.close();
    }

    @BeforeEach
    void emptyArchive() throws Exception {
        // Also runs before every parameterized row, which is why each row expects id 1.
        Office.delete(office.archive);
    }

    @Test
    void installedHandlerAnswersSaveToDMS() throws Exception {
        XComponent document = office.load("private:factory/swriter");
        // A non-null dispatch shows that the installed extension's handler claims this URL on a
        // document window.
        assertNotNull(office.queryDispatch(document, SAVE_TO_DMS));
        Office.close(document);
    }

    @ParameterizedTest
    @CsvSource({ "swriter, odt, text", "scalc, ods, spreadsheet", "simpress, odp, presentation" })
    void saveToDMSFilesNewDocumentAndSaveFilesItsNextVersion(String factory, String extension, String kind)
            throws Exception {
        XComponent document = office.load("private:factory/" + factory);
        office.dispatch(document, SAVE_TO_DMS);
        // Filing runs in the background, so the test waits for the document file before checking
        // the PDF beside it.
        assertTrue(Office.waitFor(office.archive.resolve("1/1." + extension)));
        assertTrue(content(office.archive.resolve("1/1.pdf")).startsWith("%PDF"));
        // ODF packages begin with an uncompressed mimetype entry, so the media type can be found
        // in the raw bytes.
        assertTrue(content(office.archive.resolve("1/1." + extension))
                .contains("application/vnd.oasis.opendocument." + kind));

        // A second save of the same document is filed as version 2 under the same id rather than
        // under a new id, as the id list shows.
        office.dispatch(document, ".uno:Save");
        assertTrue(Office.waitFor(office.archive.resolve("1/2." + extension)));
        assertEquals(List.of("1"), office.filedIds());
        Office.close(document);
    }

    @Test
    void infoSidecarMakesSaveFileAVersionOfItsId() throws Exception {
        // The .info fields are joined into one sidecar line. With these values the document is
        // expected under archive id 42.
        Path file = storeWriterDocument("checked-out.odt", "x", "42", "y", "0");
        XComponent document = office.load(file.toUri().toString());
        FileTime stored = edit(document, file);
        office.dispatch(document, ".uno:Save");
        assertTrue(Office.waitFor(office.archive.resolve("42/1.odt")));
        assertTrue(content(office.archive.resolve("42/1.pdf")).startsWith("%PDF"));
        // A changed modification time shows that the ordinary local save still happened alongside
        // filing.
        assertNotEquals(stored, Files.getLastModifiedTime(file));
        Office.close(document);

        // A path with a space and a non-ASCII letter is found in its decoded form.
        file = storeWriterDocument("checked out ä.odt", "x", "44", "y", "0");
        document = office.load(file.toUri().toString());
        edit(document, file);
        office.dispatch(document, ".uno:Save");
        assertTrue(Office.waitFor(office.archive.resolve("44/1.odt")));
        Office.close(document);

        // With fewer than four fields the document is an ordinary one.
        file = storeWriterDocument("three-fields.odt", "x", "43", "y");
        document = office.load(file.toUri().toString());
        stored = edit(document, file);
        office.dispatch(document, ".uno:Save");
        assertNotEquals(stored, Files.getLastModifiedTime(file));
        // No file is expected here, so a fixed wait gives background filing time to appear had it
        // been triggered.
        Thread.sleep(5000);
        // The archive is emptied only between tests, so the ids from the two earlier cases remain.
        assertEquals(List.of("42", "44"), office.filedIds());
        Office.close(document);
    }

    @Test
    void ordinaryDocumentsCommandsPassOnUnchanged() throws Exception {
        Path file = storeWriterDocument("ordinary.odt");
        XComponent document = office.load(file.toUri().toString());
        FileTime stored = edit(document, file);
        office.dispatch(document, ".uno:Save");
        assertNotEquals(stored, Files.getLastModifiedTime(file));

        Path copy = office.dir.resolve("copy.odt");
        // SaveAs takes its target as a URL argument, so no file dialog opens.
        office.dispatch(document, ".uno:SaveAs", Office.property("URL", copy.toUri().toString()));
        assertTrue(Files.exists(copy));
        // Commands the extension does not handle still resolve to a dispatch.
        assertNotNull(office.queryDispatch(document, ".uno:Bold"));
        Thread.sleep(5000);
        assertEquals(List.of(), office.filedIds());
        Office.close(document);
    }

    /** A stored Writer document, with a .info sidecar of the fields when there are any. */
    private static Path storeWriterDocument(String name, String... infoFields) throws Exception {
        Path file = office.dir.resolve(name);
        XComponent document = office.load("private:factory/swriter");
        UnoRuntime.queryInterface(XStorable.class, document).storeAsURL(file.toUri().toString(),
                new PropertyValue[0]);
        Office.close(document);
        if (infoFields.length > 0) {
            // The fields are joined with U+FEFF, encoded as UTF-8, then Base64-encoded on one
            // line, which is the form Base64Coder.decode reads back.
            byte[] info = String.join("\uFEFF", infoFields).getBytes(StandardCharsets.UTF_8);
            Files.writeString(file.resolveSibling(name + ".info"), Base64.getEncoder().encodeToString(info) + "\n");
        }
        return file;
    }

    /** Edits the document and returns the time its file was last stored. */
    private static FileTime edit(XComponent document, Path file) throws Exception {
        // Only changes the document in memory. The returned time is from before any save, so
        // callers can detect a later store.
        UnoRuntime.queryInterface(XTextDocument.class, document).getText().setString("edited");
        return Files.getLastModifiedTime(file);
    }

    static String content(Path file) throws Exception {
        // ISO-8859-1 maps every byte to one character, so binary files read without decoding
        // errors and byte prefixes compare directly.
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

}
