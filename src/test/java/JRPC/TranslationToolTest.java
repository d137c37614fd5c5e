/*
 * Checks that translation tool mode opens a window listing only the sub-folders of the given
 * locale folder as languages, and that a language applied in that window's LanguageSwitchPanel is
 * what IoUtilities.getSelectedLanguage returns afterwards.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display (xvfb-run) for the tool's window.
class TranslationToolTest {

  @Test
  void toolIsStartedAndGivesTheLanguageChosenInItsPanel(@TempDir File dir) throws Exception {
    new File(dir, "de").mkdir();
    new File(dir, "fr").mkdir();
    // A plain file is no language, so the combo box must list only the two folders.
    new File(dir, "notes.txt").createNewFile();

    assertEquals("True", IoUtilities.loadSimulatorProperties().getProperty("TranslationToolEnabled"));
    assertTrue(IoUtilities.handleTranslationToolMode(dir.getPath()));
    assertEquals(dir.getPath(), System.getProperty("localeDir"));
    // Nothing has been applied yet, so no language is selected.
    assertNull(IoUtilities.getSelectedLanguage(new JTable(), ""));

    Window tool = TestServer.window("Translation Tool");
    LanguageSwitchPanel panel = TestServer.find(tool, LanguageSwitchPanel.class, null);
    // The panel's Swing components are read and clicked on the event thread, and the test waits
    // until that is done.
    SwingUtilities.invokeAndWait(() -> {
      HashSet<Object> languages = new HashSet<Object>();
      for (int i = 0; i < panel.languageJComboBox.getItemCount(); i++)
        languages.add(panel.languageJComboBox.getItemAt(i));
      assertEquals(new HashSet<Object>(Arrays.asList("de", "fr")), languages);
      panel.languageJComboBox.setSelectedItem("fr");
      TestServer.find(panel, JButton.class, "Apply").doClick();
    });
    assertEquals("fr", IoUtilities.getSelectedLanguage(new JTable(), ""));

    SwingUtilities.invokeAndWait(() -> TestServer.find(panel, JButton.class, "Cancel").doClick());
    // Cancel disposes the frame, so the window is no longer displayable.
    assertFalse(tool.isDisplayable());
  }
}
