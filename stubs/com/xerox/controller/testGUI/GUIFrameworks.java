// Stand-in for the host application's login class, which IoUtilities calls by
// reflection (IoUtilities.startTool) when a replay starts with its window.
// The application itself is not part of this library; this stand-in only
// keeps the simulator flag.
package com.xerox.controller.testGUI;

public class GUIFrameworks {

  static boolean simulator = false;

  public static void setSimulator(boolean value) {
    simulator = value;
    System.out.println("Application runs as a simulator: " + value);
  }
}
