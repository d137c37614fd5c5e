package JRPC;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 *   <p>Title: IoUtilities </p>
 *   <p>Description: XDR Toolkit.</p>
 *   <p>This class implements data recording/playback utilities.</p>
 */

public class IoUtilities
{

  // Table related data.
  private static Hashtable<String,Object> properties = null;
  private static Vector<DataStream> eventList = null;

  // IO related data.
  private static volatile ObjectOutputStream objectOutputStream = null;
  private static ObjectInputStream objectInputStream = null;
  private static FileOutputStream  fileOutputStream = null;
  private static FileInputStream  fileInputStream = null;

  // GUI related data.
  private static GenericGUI genericGUI = null;

  // Save button.
  private static SaveToFileButton saveToFileButton = null;

  // Business logic.
  private static IoUtilities ioUtilities = null;

  protected  static JRPCServer jRPCServer = null;

  protected  static Thread simulationThread = null;

  // The user may change the file path via -D JRPC_SimulationFile parameter.
  protected  static String filename = null;

  // File name used when  -D JRPC_SimulationFile is not set.
  private static final String DEFAULT_FILE_NAME = "jrpcData.zip";

  // Common use constants.
  public static final String EVENT_LIST = "theEvents";

  public static final String ARE_SURE_YOU_WANT_TO_EXIT =
      "Are sure you want to exit application?";

  public static final String EXIT_APPLICATION_SIMULATION =
      "Exit Simulation";

  public static final String REDISPLAY_JOBS = "Select Start button to run " +
      "another simulation.";

  public static final String REDISPLAY_TITLE = "Simulation Information";

  public final static int INDEX_START_SIMULATING = 50;
  public final static int SLEEPING_TIME = 800;

  public final static int START_SIMULATION_BUTTON = 0;
  public final static int STOP_SIMULATION_BUTTON = 1;

  public final static int SAVE_SIMULATION_BUTTON = 0;
  public static final int ENABLE_TIME = 15 * 1000; // milliseconds.

  public final static int BUFFER_COPY_SIZE = 256;

  static public final String startTool =
      "com.xerox.controller.testGUI.GUIFrameworks";
  static public final String TRANSLATION_TOOL = "com.xerox.tools.StartTool";
  static public final String TRANSLATION_TOOL_ENABLED =
      "TranslationToolEnabled";
  static public final String SIMULATOR_FILE = "simulator.properties";
  static public final String SIMULATOR_DIR = "simulator";

  private IoUtilities()
  {
    // Make sure that all resources started.
    initialize();
  }

  public static synchronized IoUtilities getInstance()
  {
    // Singleton pattern.
    if (ioUtilities == null)
    {
      ioUtilities = new IoUtilities();
    }
    return ioUtilities;
  }

  private static void debug(Object a)
  {
    System.out.println("RC >" + a);
  }

  private static String getPath()
  {
    // This property can be set by the user.
    String filename = System.getProperty("JRPC_SimulationFile");

    // No user path file name. Use the tmp dir.
    if (filename == null)
    {
      filename = new File(System.getProperty("java.io.tmpdir"),
                            System.getProperty("user.name") +
                            "_" + DEFAULT_FILE_NAME).getPath();
    }
    return filename;
  }

  private static synchronized void initialize()
  {
    // Get the full file name. This is based on the user name.
    filename = getPath();
    try
    {
      switch (JRPC_2.mode)
      {
      case REPLAYING:
        read(filename);
        // The simulation window is only started when the system property
        // disableReplaySimulationWindow is not set.
        if (System.getProperty("disableReplaySimulationWindow") == null)
        {
          genericGUI = new GenericGUI("Start",
                                      new SimulateEventsButton(), false);
          // Added STOP button to stop a simulation.
          genericGUI.addButton("Stop", new StopSimulationButton(), false);
          genericGUI.addButton("Exit", new ExitSimulationButton(), true);
          // Added EXIT button to exit.
          Timer timer = new Timer(IoUtilities.ENABLE_TIME,
                                  new EnableButtonTimer(START_SIMULATION_BUTTON));
          timer.setRepeats(false);
          timer.start();
          initGUI(genericGUI, "Application Simulation");
          // Simulate the login process.
          simulateLogin();
        }
        break;
      case RECORDING:
      {
        Timer timer = new Timer(IoUtilities.ENABLE_TIME,
                                  new EnableButtonTimer(
                START_SIMULATION_BUTTON));
          timer.setRepeats(false);
          timer.start();
        if (properties == null)
        {
          properties = new Hashtable<String,Object>();
          eventList = new Vector<DataStream>();
          writeInit(filename);
        }
      }
      break;
      case APPENDING:
        try
        {
          // read exits when there is no file: start a new one instead.
          if (!new File(filename).exists())
          {
            throw new IOException(filename);
          }
          read(filename);
        } catch (Exception e)
        {
          properties = new Hashtable<String,Object>();
        }
        // Keep the recorded events and add the new ones to them.
        eventList = (Vector<DataStream>) properties.get(EVENT_LIST);
        if (eventList == null)
        {
          eventList = new Vector<DataStream>();
        }
        writeInit(filename);

        break;
      }
    }catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  // Simulate the login.
  private static void simulateLogin()
  {
    try
    {
      Class<?> startToolClass = Class.forName(startTool);
      Method method = startToolClass.getMethod("setSimulator",
                                              new Class[]
                                              {boolean.class});
      method.invoke(null, new Object[] {Boolean.TRUE});
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


 /**
  * This method loads the properties in the simulator.properties file
  * found in the simulator directory of the classpath.
  *
  * @return Properties loaded with specific simulator properties.
  */

 public static Properties loadSimulatorProperties()
 {
   Properties simulatorProps = null;
   URL url = ClassLoader.getSystemResource(SIMULATOR_DIR);
   if (url == null)
   {
     debug("The 'simulator' directory is not present in classpath.");
   }
   else
   {
     // The simulator directory has been found.
     // In this directory, the simulator.properties file will be found.
     File simulatorDir = new File(url.getPath());
     if (simulatorDir.exists() && simulatorDir.isDirectory())
     {
       debug("Found the " + SIMULATOR_DIR + " directory.");
       File standaloneFile = new File(simulatorDir, SIMULATOR_FILE);
       try
       {
         if (standaloneFile.exists())
         {
           FileInputStream fileInputStream =
               new FileInputStream(standaloneFile);
           simulatorProps = new Properties();
           simulatorProps.load(fileInputStream);
           fileInputStream.close();
         }
       }
       catch (Exception e)
       {
         e.printStackTrace();
       }
     }
   }

   return simulatorProps;
 }




  /**
     * This method checks if record starter UI needs to be started.
     *
     * @return boolean indicating if toolMode or not.
     */
    public static boolean isTranslationToolMode()
    {
      boolean toolMode = false;

      // Get the properties.
      Properties simulatorProperties = loadSimulatorProperties();
      if (simulatorProperties == null)
      {
        return toolMode;
      }

      // Read the translation tool mode property.
      String translationToolEnabled =
          (String) simulatorProperties.get(TRANSLATION_TOOL_ENABLED);


      // Evaluate the property.
      toolMode =
          translationToolEnabled == null ? false : translationToolEnabled.equals(
          "True");
      return toolMode;
    }


    /**
     * This method checks if it's ok to start the translation UI.
     * @return true if the translation tool may be started.
     */
    private static boolean isOkToStartTool()
    {
      boolean startToolOk = false;
      try
      {
        Class<?> startTool = Class.forName(TRANSLATION_TOOL);
        Method method = startTool.getMethod("isStartToolOK");
        Object startToolOkObj = method.invoke(null);

        startToolOk = ( (Boolean) startToolOkObj).booleanValue();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return startToolOk;
    }

  /**
   * This method launches and controls the Translation Tool UI.
   *
   * @param localeDir
   * @return true if the translation tool mode is enabled.
   */
  public static boolean handleTranslationToolMode(String localeDir)
  {
    // Set this property so the translation tool knows the name of
    // the locale directory for the current project.
    System.setProperty("localeDir", localeDir);

    // Check if need to start the tool.
    boolean toolMode = isTranslationToolMode();

    // Check if it's ok to start the tool.
    boolean startToolOk = isOkToStartTool();

    // If all conditions are met, start the UI and proceed.
    if (toolMode && startToolOk)
    {
      startTranslationTool();
    }
    return toolMode;
  }

  /**
   * This method starts the translation tool.
   *
   */
 private static void startTranslationTool()
 {
   try
   {
     // Make sure JRPC knows when the initialization process is over.
     System.setProperty("JRPC_Mode", "true");

     Class<?> startTool = Class.forName(TRANSLATION_TOOL);
     Method method = startTool.getMethod("startTool");
     method.invoke(null);
   }
   catch (Exception e)
   {
     e.printStackTrace();
   }
 }

 /**
  * This method asks the translation tool for the selected
  * simulation language.
  *
  * @param commanderTable
  * @param guiArgs
  */
 public static String getSelectedLanguage(JTable commanderTable, String guiArgs)
 {
   String selectedLanguage = null;
   try
   {
     Class<?> startTool = Class.forName(TRANSLATION_TOOL);
     Method method = startTool.getMethod("getSelectedSimuLanguage",
                                         new Class[]
                                         {JTable.class, String.class});
     selectedLanguage = (String) method.invoke(null,
                                               new Object[]
                                               {commanderTable, guiArgs});
   }
   catch (Exception e)
   {
     e.printStackTrace();
   }
   return selectedLanguage;
 }




  // Render window and related stuff.

  // Startup actions.
  private static void writeInit(String filename)
  {
    writeTemp(filename);
    saveToFileButton = new SaveToFileButton();
    initGUI( new GenericGUI("Save", saveToFileButton, true),
              "Record Simulation Data");
  }

  private static void writeTemp(String filename)
  {
    // Write to a temporary file so that earlier data stays available
    // until the data is saved.
    write(getTempFileName(filename));
  }

  private static String getTempFileName(String filename)
  {
    return filename + "_tmp";
  }
  // To ensure  the render window runs on Swing's event-dispatching thread.

  public static class GUIRunnable
      implements Runnable
  {
    public GenericGUI genericGUI = null;
    public String title = null;

    public GUIRunnable(GenericGUI genericGUI, String title)
    {
      this.genericGUI = genericGUI;
      this.title = title;
    }

    public void run()
    {
      // Create and set up the window.
      JFrame frame = new JFrame(title);
      // Add content to the window.
      frame.getContentPane().add(genericGUI);

      frame.setPreferredSize(new Dimension(300, 70));
      // Display the window.
      frame.pack();
      frame.setVisible(true);

      // Disable exit on close. Don't call System.exit 0.

      WindowListener windowListener = new WindowAdapter()
      { public void windowClosing(WindowEvent e) {}

      };
      frame.addWindowListener(windowListener);
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    }
  }

  public static void initGUI(GenericGUI genericGUI, String title)
  {
    // Schedule a job for the event-dispatching thread.
    SwingUtilities.invokeLater(new GUIRunnable(genericGUI, title));

  }

  // Recording related Window.

  public static class GenericGUI extends JPanel
  {

    // A button action listener is passed. This GUI can
    // support typical GUI's used in two modes: record and simulated.
    public Vector<JButton> buttons = new Vector<JButton>();
    public GenericGUI(String buttonName, ActionListener actionListener,
                      boolean enable)
    {
      super(new GridLayout(1, 1));
      addButton(buttonName, actionListener, enable);
    }

    public void addButton(String buttonName, ActionListener actionListener,
                      boolean enable)
    {
      JButton button = new JButton(buttonName);
      buttons.add(button);
      add(button);
      button.setEnabled(enable);
      button.addActionListener(actionListener);
    }
  }

  // Button action listener.
  protected static class SaveToFileButton
      implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      saveData();
    }
  }

  // Start and stop simulation

  protected static class StopSimulationButton
      implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      if (simulationThread != null)
      {
        simulationThread.interrupt();
      }
      enabledButton (START_SIMULATION_BUTTON, true);
      enabledButton (STOP_SIMULATION_BUTTON, false);
    }
  }

  // Responsible for exiting the application.
  protected static class ExitSimulationButton
      implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      int confirm = JOptionPane.showConfirmDialog(genericGUI,
          ARE_SURE_YOU_WANT_TO_EXIT, EXIT_APPLICATION_SIMULATION,
          JOptionPane.YES_NO_OPTION);
      if (confirm == 0)
      {
        try
        {
          Thread.sleep(200);
        }
        catch (Exception ex) {}
        System.exit(0);
      }
   }
  }

  // Simulate events button.
  protected static class SimulateEventsButton
      implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      if (simulationThread != null)
      {
        simulationThread.interrupt();
      }
      simulationThread = new Thread()
      {
        public void run()
        {
          enabledButton(START_SIMULATION_BUTTON, false);
          enabledButton(STOP_SIMULATION_BUTTON, true);
          simulateEvents(SLEEPING_TIME, INDEX_START_SIMULATING, 0);
          enabledButton (START_SIMULATION_BUTTON, true);
          enabledButton (STOP_SIMULATION_BUTTON, false);
          JOptionPane.showMessageDialog(genericGUI, REDISPLAY_JOBS,
                                         REDISPLAY_TITLE,
                                         JOptionPane.INFORMATION_MESSAGE);
        }
      };
      simulationThread.start();
    }
  }

  // Enable button.
  private static void enabledButton(int name, boolean value)
  {
    if (genericGUI != null && genericGUI.buttons != null)
    {
      genericGUI.buttons.get(name).setEnabled(value);
    }
  }

  protected static void setServer(JRPCServer jRPCServer)
  {
    if (IoUtilities.jRPCServer == null)
    {
      IoUtilities.jRPCServer = jRPCServer;
    }
  }


// This is executed in the thread being used to simulate events.
  protected static void simulateEvents(int sleepTime, int index, int size)
  {
    // Starts at the given index, not necessarily zero, and stops at
    // the given size if it is a valid limit.
    // The event list is looked up only once and kept in a local variable.
    Vector eventList = (Vector) get(EVENT_LIST);
    int upperLimit = size > 0 && size <= eventList.size() ?
        size : eventList.size();
        try
    {
      for (int i = index; i < upperLimit; i++)
      {
        DataStream dataStream = (DataStream) eventList.get(i);
        // Send the events to the server.
        sendEvent(dataStream);
        Thread.sleep(sleepTime);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected static void sendEvent(DataStream dataStream)
      throws Exception
  {
    XDRStream xin = null;
    // XDRStream
    if (dataStream.xdrStream)
    {
      xin = new XDRStream();
      xin.setAll(dataStream.buffer, dataStream.alloc_size, dataStream.in,
                 dataStream.out);
    }
    // XDRInputStream
    else
    {
      XDRInputStream xdrinputStream =
          new XDRInputStream(null);
      xdrinputStream.setInputStream(dataStream.buffer, dataStream.alloc_size);
      new CallHeader().xdr_decode(xdrinputStream);
      xin = xdrinputStream;
    }
    if (dataStream != null && xin != null)
    {
      jRPCServer.DoCall(dataStream.methodId,
                        xin, null);
    }
    else
    {
      System.out.println(" dataStream is null ");
    }
  }

  public static synchronized void write(String filename)
  {
    try
    {
      if (fileOutputStream == null)
      {
        fileOutputStream = new FileOutputStream(filename);
      }
      GZIPOutputStream zipOutputStream = new GZIPOutputStream(fileOutputStream);
      if (objectOutputStream == null )
      {
        objectOutputStream = new ObjectOutputStream(zipOutputStream);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static synchronized void read(String filename)
  {
    try
    {
      if (properties == null)
      {
        if (fileInputStream == null)
        {
          fileInputStream = new FileInputStream(filename);
        }
        GZIPInputStream gZIPInputStream =new GZIPInputStream(fileInputStream);
        if (objectInputStream == null )
        {
          objectInputStream = new ObjectInputStream(gZIPInputStream);
        }
        properties = (Hashtable<String,Object> )objectInputStream.readObject();
        objectInputStream.close();
        fileInputStream.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      javax.swing.JOptionPane.showMessageDialog(genericGUI, filename +
          " does not exit. Must record data before running the standalone application."
          , " Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
  }

  public void put(DataStream o)
  {
    if (o != null)
    {
      eventList.add(o);
    }
  }

  public Vector<DataStream> get()
  {
    return eventList;
  }

  protected void put(int methodId, Object o)
  {
    if (properties != null)
    {
      properties.put(Integer.toString(methodId), o);
    }
  }

  protected void put(String string, Object o)
  {

    if (properties != null)
    {
      properties.put(string, o);
    }
  }

  protected Object get(int methodId)
  {
    Object object = null;
    if (properties != null)
    {
      object = properties.get(Integer.toString(methodId));
    }
    return object;
  }

  protected static Object get(String string)
  {
    Object object = null;
    if (properties != null)
    {
      object = properties.get(string);
    }
    return object;
  }

  protected String makeKey(int procedure, XDRType in)
  {
    String key = Integer.toString(procedure);
    try
    {

      if (in instanceof XDRvoid || procedure == 1)
      {
        // Nothing to add.
        return key;
      }
      // String.
      if (in instanceof XDRstring)
      {
        key = key + ( (XDRstring) in).value;
      }
      // Integer.
      else if (in instanceof XDRint)
      {
        key = key + ( (XDRint) in).value;
      }
      // Others.
      else
      {
        Class claSS = in.getClass();
        Field[] fields = claSS.getFields();
        String type = null;
        for (int i = 0; i < fields.length; i++)
        {
          type = fields[i].getType().getName();
          // Integer.
          if (type.equals("int"))
          {
            key = key + fields[i].getInt(in);
          }else if (type.equals("double"))
          {
            key = key + fields[i].getDouble(in);
          }
          // String
          else if (type.equals("java.lang.String"))
          {
            key = key + (String) fields[i].get(in);
          }
        }
      }

    }catch (Exception e)
    {
      e.printStackTrace();
    }
    return key;
  }

  /**
   * This method is called when a save event is issued.
   *
   */
  protected static void saveData()
  {
    synchronized (IoUtilities.class)
    {
      try {
        // Reopen the temporary output when objectOutputStream is null.
       if (objectOutputStream != null)
        {
          saveTheData();
        }
       else if (filename!=null)
       {
         writeTemp(filename);
         saveTheData();
       }
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

/**
 * This private method saves the data to file.
 *
 * @throws Exception
 */
private static void saveTheData()
    throws Exception
{
  synchronized (IoUtilities.class)
  {
    // Clean up automatically uses eventList if != null.
    if (properties != null && eventList != null)
    {
      // Ensure that the eventlist is part of the data to be saved.
      properties.put(EVENT_LIST, eventList);
    }

    if (objectOutputStream != null){

      // End the stream after writing so it is opened again on the next save.

      objectOutputStream.writeObject(properties);
      objectOutputStream.flush();
      objectOutputStream.close();
      objectOutputStream = null;
      fileOutputStream = null;

      File tempFile = new File(getTempFileName(filename));
      File desiredFile = new File(filename);
      //Delete the original file
      desiredFile.delete();
      //Now Rename the temp file to desired name
      tempFile.renameTo(desiredFile);
    }
  }
}

  public static void copyStream(InputStream is, OutputStream os)
      throws IOException
  {
    synchronized(is)
    {
      synchronized(os)
      {
        byte[] buffer = new byte[BUFFER_COPY_SIZE];
        // Until the end of the input
        while(true)
        {
          // read data into the buffer, waiting for it when none has come yet
          int result = is.read(buffer);
          if (result == -1)
          {
            // data read completely
            break;
          }
          os.write(buffer, 0, result);
        }
      }
    }
  }

  // Inner class.
  protected static class EnableButtonTimer
      implements ActionListener
  {
    protected int button = -1;
    public EnableButtonTimer(int value)
    {
      button = value;
    }
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        enabledButton(button, true);

      }catch (Exception ex)
      {
        ex.printStackTrace();
      }

    }
  }

  // Runs the simulateEvents method in a separate thread.

   public
   Thread generateEvents(int sleepTime, int index, int size, String name)
   {
      Thread eventSender = new SendEvents ( sleepTime, index, size, name);
      eventSender .start ();
      return eventSender;
   }

   protected class SendEvents extends Thread
   {
     protected int sleepingTime = 900;
     protected int index = 50;
     protected int size = 0;
     public SendEvents(int sleepTime, int index, int size, String name)
     {
       super (name);
       sleepingTime = sleepTime;
       this.index = index;
       this.size = size;
     }

     public void run()
     {
       try
       {
         // Short delay before simulating events.
         Thread.sleep(30);
         simulateEvents(sleepingTime, index, size);
       }catch (Exception ex){}
     }
   }


}
