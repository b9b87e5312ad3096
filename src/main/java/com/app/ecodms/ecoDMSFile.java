/*
 * Pairs a working file with a temporary companion PDF file and carries document state: a read-only
 * flag, a DMS-controlled flag and a document id that starts as "-1". The extension constructor
 * creates both files as new temp files. The URL constructor wraps an existing file and creates
 * only the PDF. The path and URL getters read the current File objects, so a later setFilePath
 * changes what they return.
 */
package com.app.ecodms;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class ecoDMSFile {

    private File myFile;
    private File pdfFile;
    private boolean readOnly = false;
    private String docId = "-1";
    boolean dmsControlled = false;

    public void setDMSControlled(boolean b) {
        this.dmsControlled = b;
    }

    public boolean isDMSControlled() {
        return this.dmsControlled;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return this.docId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean bReadOnly) {
        this.readOnly = bReadOnly;
    }

    /**
     * Creates a fresh temp working file with the given suffix, which is deleted at JVM exit
     * because true is passed as readOnly.
     */
    public ecoDMSFile(String inputFileExtension) throws IOException {

        this.createEcoDMSFile(inputFileExtension, true);

    }

    /**
     * Converts the URL through its URI so escapes are decoded; if that URI is invalid, the raw
     * path is used, leaving escapes such as %20 undecoded.
     */
    public void setFilePath(URL file) throws IOException {
        try {
            this.myFile = new File(file.toURI());
        } catch (URISyntaxException ex) {
            this.myFile = new File(file.getPath());
        }

    }

    /**
     * Only the PDF temp file is marked for deletion on exit; the file behind inputURL is left
     * alone.
     */
    public ecoDMSFile(URL inputURL) throws IOException {
        this.pdfFile = File.createTempFile("ecoDMS", ".pdf");
        this.pdfFile.deleteOnExit();
        try {
            this.myFile = new File(inputURL.toURI());
        } catch (URISyntaxException ex) {
            this.myFile = new File(inputURL.getPath());
        }

    }

    /**
     * createTempFile appends the suffix exactly as given, so the extension needs its own dot, e.g.
     * ".odt".
     */
    private void createEcoDMSFile(String inputFileExtension, boolean readOnly) throws IOException {
        this.pdfFile = File.createTempFile("ecoDMS", ".pdf");
        this.pdfFile.deleteOnExit();

        // Temporäres File für Ein- und Ausgabe erzeugen
        this.myFile = File.createTempFile("ecoDMS", inputFileExtension);
        // This parameter only decides deletion at exit; it never changes the readOnly field.
        if (readOnly) {
            this.myFile.deleteOnExit();
        }

    }

    public String getFilePath() {
        return this.myFile.getAbsolutePath();
    }

    public String getFileURLasString() {

        // Builds a File from the absolute path and turns it into a file: URI string, with spaces
        // escaped as %20.
        File f = new File(this.getFilePath());

        return f.toURI().toString();
    }

    public String getPDFURLAsString() {

        return this.pdfFile.toURI().toString();
    }

    public String getPDFPath() {
        return this.pdfFile.getAbsolutePath();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

}
