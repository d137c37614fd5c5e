// Stand-in for the host's translation tool, which IoUtilities calls by
// reflection (IoUtilities.TRANSLATION_TOOL). The tool is not part of this
// library; this stand-in opens the library's LanguageSwitchPanel with the
// sub-folders of the localeDir folder as languages and keeps the one applied.
package com.xerox.tools;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import JRPC.LanguageSwitchPanel;

public class StartTool {

  static volatile String selectedLanguage = null;

  public static boolean isStartToolOK() {
    return true;
  }

  public static void startTool() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("Translation Tool");
        frame.getContentPane().add(new Panel(frame));
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  public static String getSelectedSimuLanguage(JTable commanderTable, String guiArgs) {
    return selectedLanguage;
  }

  // The panel filled with the languages found in the locale folder.
  static class Panel extends LanguageSwitchPanel {

    Panel(final JFrame frame) {
      File[] dirs = new File(System.getProperty("localeDir", ".")).listFiles(new FileFilter() {
        public boolean accept(File f) { return f.isDirectory(); }
      });
      if (dirs != null) {
        for (File dir : dirs) {
          languageJComboBox.addItem(dir.getName());
        }
      }
      applyJButton.addActionListener(e -> selectedLanguage = (String) languageJComboBox.getSelectedItem());
      cancelJButton.addActionListener(e -> frame.dispose());
    }
  }
}
