/*
 * Sends openDocument calls on the tbs_document channel through the Driver and inspects all printed
 * output, not only replies. A well-formed docx starts TbsDocumentActivity, which then reports that
 * its reader engine did not start. Every refusal replies false and starts no activity.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.host.Driver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    /**
     * Builds the call's JSON by concatenation and returns everything printed, because the activity
     * start and the engine errors appear on lines other than the reply.
     */
    private String openDocument(File file, String fileExt, String licenseKey) {
        output.reset();
        driver.run("call cn.melmevio.leadeepai/tbs_document openDocument {\"filePath\":\"" + file
                + "\",\"fileExt\":\"" + fileExt + "\",\"title\":\"Report\",\"licenseKey\":\"" + licenseKey + "\"}");
        return output.toString();
    }

    @Test
    public void openDocumentStartsTheReaderWhichReportsTheRefusedLicence() throws Exception {
        File docx = folder.newFile("report.docx");
        // The smallest package that passes as a docx: a content-types part plus a document part
        // with an empty body.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body/></w:document>".getBytes(StandardCharsets.UTF_8));
        }
        // The extension " .DOCX " is accepted, so the handler ignores surrounding spaces, a
        // leading dot and case.
        String out = openDocument(docx, " .DOCX ", "licence-key");
        assertTrue(out, out.contains("reply openDocument: success true"));
        assertTrue(out, out.contains("start TbsDocumentActivity"));
        // The engine's init failure is reported, quoted, before the user-facing message explaining
        // why the document can't open.
        assertTrue(out, out.contains("\"TBS initEngine failed: ret=-2, loaded=false\""));
        assertTrue(out, out.contains("Can't open document: reader engine not started (licence refused or engine unavailable)"));
    }

    @Test
    public void blankLicenceMissingFileAndOtherExtensionsAreRefused() throws Exception {
        File docx = folder.newFile("report.docx");
        Files.write(docx.toPath(), new byte[]{1});
        File mp3 = folder.newFile("memo.mp3");
        Files.write(mp3.toPath(), new byte[]{1});
        // The four refusals are: a blank licence key, a file that does not exist, a zero-length
        // file, and an empty extension on a non-document file.
        for (String out : new String[]{openDocument(docx, "docx", " "), openDocument(new File(folder.getRoot(), "gone.docx"), "docx", "k"),
                openDocument(folder.newFile("empty.docx"), "docx", "k"), openDocument(mp3, "", "k")}) {
            assertTrue(out, out.contains("reply openDocument: success false"));
            assertFalse(out, out.contains("start TbsDocumentActivity"));
        }
    }
}
