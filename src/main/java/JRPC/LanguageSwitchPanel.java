/*
 * Builds a small Swing panel: a "Language :" label and a combo box on row 0, and Apply and Cancel
 * buttons on row 1. It sets only layout and text; it adds no combo items and no button listeners.
 */
package JRPC;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LanguageSwitchPanel extends JPanel {

	
	  protected JLabel languageJLabel = new JLabel();
	  protected JComboBox languageJComboBox = new JComboBox();
	  protected JPanel applyJPanel = new JPanel();
	  protected JButton applyJButton = new JButton();
	  protected JButton cancelJButton = new JButton();

	
	  public LanguageSwitchPanel()
	  {
	    this.setPreferredSize(new Dimension(280, 61));
	    this.setLayout(new GridBagLayout());
	    languageJLabel.setText("Language :");
	    languageJComboBox.setPreferredSize(new Dimension(200, 25));
	    applyJButton.setText("Apply");
	    cancelJButton.setText("Cancel");
	    // One constraints object is reused for every add; GridBagLayout copies the constraints on
	    // each add, so changing them afterwards does not move earlier components.
	    GridBagConstraints grid = new GridBagConstraints();
	    grid.anchor = GridBagConstraints.NORTHWEST;
	    grid.gridx = 0;
	    grid.gridy = 0;
	    this.add(languageJLabel, grid);
	    grid.gridx = 1;
	    this.add(languageJComboBox, grid);
	    grid.anchor = GridBagConstraints.NORTHEAST;
	    // A gridwidth of 2 lets the button row span both columns, and NORTHEAST pushes it right.
	    grid.gridwidth = 2;
	    grid.gridx = 0;
	    grid.gridy = 1;
	    this.add(applyJPanel, grid);
	    // applyJPanel keeps JPanel's default FlowLayout, which puts the two buttons side by side.
	    applyJPanel.add(applyJButton);
	    applyJPanel.add(cancelJButton);
	  }
	}
