/*
 * Runs a Swing editor window for XML configuration files: a DynConfigPanel holds the document, and
 * this frame supplies the menus, toolbar and file dialogs around it. Menu items and toolbar
 * buttons share action command strings, so actionPerformed handles both. Opening, creating or
 * switching mode clears the content after the toolbar, builds a new DynConfigPanel, sets the
 * matching controls and calls loadContent to lay it out, with a tree pane when the document has a
 * schema. saveBeforeClose runs before any step that would discard the panel and sets
 * closeCanceled, which callers check to abort.
 */
package beldetia.config;

import beldetia.config.struct.XMLFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;

/**
 The main frame for the Configuration File Editor.
 */
public class ConfigFrame extends JFrame implements ActionListener
  {
  /**
   * Resource path resolved by getResourceAsStream relative to this class's package;
   * showSchemaDialog reads it as plain text, one schema name per line.
   */
  private final String SCHEMADIR = "schemas/schemaList.xsd";

  /**
   * The current editor panel; null before anything is loaded and after a failed load, which is why
   * most handlers test it before use.
   */
  private DynConfigPanel configPanel;

  /**
   * Only built by loadContent when the panel has a schema; it holds the option tree on the left
   * and the panel on the right.
   */
  private JSplitPane splitPane;

  private JTree optTree;

  private JToolBar toolbar;
  private JMenuBar menubar;
  private JLabel fileLabel;
  /**
   * Target file of a plain Save; null for a document created with New, in which case saving first
   * opens a save dialog.
   */
  private File saveFile;

  private JButton btnSaveFile;
  /**
   * btnSource switches to text mode and btnGUI back to GUI mode; at most one of them is enabled
   * for a loaded panel, marking the mode not in use.
   */
  private JButton btnSource;
  private JButton btnGUI;

  private JMenuItem miSave;
  private JMenuItem miSaveAs;

  //The fileChooser
  private JFileChooser fc;

  //List of available schema files
  private File [] schemaList;

  //Set by saveBeforeClose when the user cancels or the save does not complete
  private boolean closeCanceled;

  /**
   Constructor for ConfigFrame - a new, empty frame
   */

  public ConfigFrame()
    {     
    // A null saveFile leaves the Save menu item disabled until a file is chosen.
    saveFile = null;
    commonInit();
    }

  public ConfigFrame(String fileName)
    {
    // commonInit must run first: it builds the toolbar, menus and buttons that the steps below
    // enable.
    commonInit();

    File file = new File(fileName);  //the file from which initial config was read

    saveFile = file;

    // Starts at index 1 so the toolbar, which commonInit placed at index 0, stays in the content
    // pane.
    for(int i = 1; i < getContentPane().getComponentCount(); i++)
      {
      getContentPane().remove(i);
      }
    if (configPanel != null)
      configPanel = null;


    try
      {
      // If this throws, configPanel stays null, so the finally block below skips loadContent.
      configPanel = new DynConfigPanel(file);
      saveFile = file;
      setTitle("XML Configuration Editor - " + saveFile.getName());
      btnSaveFile.setEnabled(true);
      miSave.setEnabled(true);
      miSaveAs.setEnabled(true);
      // A panel with a schema is shown in GUI mode, so only the switch to text is offered; without
      // a schema the reverse holds.
      if (configPanel.hasSchema)
        {
        btnSource.setEnabled(true);
        btnGUI.setEnabled(false);
        }
      else
        {
        btnGUI.setEnabled(true);
        btnSource.setEnabled(false);
        }
      }
    catch(Exception ex)
      {
      showErrDialog("Unable To Open File", ex);
      return;
      }
    catch (Error er)
      {
      showErrDialog("Unable To Open File", er);
      return;
      }
    finally
      {
      // The finally block also runs after the catch blocks return, so on a failed load the title
      // and save controls still name the file. A panel that loaded but recorded a schema location
      // problem in constructorEx is still shown, after the error dialog.
      if (configPanel != null && configPanel.constructorEx != null)
        {
        showErrDialog("Schema Location Error", configPanel.constructorEx);
        }

      saveFile = file;
      setTitle("XML Configuration Editor - " + saveFile.getName());
      btnSaveFile.setEnabled(true);
      miSave.setEnabled(true);
      miSaveAs.setEnabled(true);
     if (configPanel != null)
        {
        loadContent();
        }
      validate();
      repaint();
      }
    }


    /**
     A method for setting up the ConfigFrame
     */

    private void commonInit()
      {
      //Appearance settings:
      setTitle("XML Configuration Editor");

      // The chooser is shared by open, save and save-as, so the XML filter set here applies to all
      // of them.
      fc = new JFileChooser();
      fc.setFileFilter(new XMLFileFilter());
      FileFilter ff = fc.getAcceptAllFileFilter();
      // Removing the accept-all filter leaves XMLFileFilter as the only choice in the chooser.
      fc.removeChoosableFileFilter(ff);

      //We want users to be able to determine whether file has been saved
      this.addWindowListener(new WindowAdapter()
          {
          public void windowClosing(WindowEvent ev)
            {
            // JFrame applies its default close operation after the window listeners return, so
            // setting it here decides this very close: DO_NOTHING keeps the window open when the
            // save was canceled or failed.
            saveBeforeClose();
            setDefaultCloseOperation(closeCanceled ? JFrame.DO_NOTHING_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
            }
          }
      );


      //Create Toolbar and Menubar
      toolbar = new JToolBar();
      toolbar.setName("XML Configure Tool");

      //New JMenuBar
      menubar = new JMenuBar();
      setJMenuBar(menubar);

      //FileMenu
      JMenu fileMenu = new JMenu("File");
      fileMenu.setMnemonic(KeyEvent.VK_F);
      menubar.add(fileMenu);

      JMenuItem miNew = new JMenuItem("New", KeyEvent.VK_N);
      miNew.setActionCommand("new");
      miNew.addActionListener(this);

      JMenuItem miOpen = new JMenuItem("Open", KeyEvent.VK_O);
      miOpen.addActionListener(this);
      miOpen.setActionCommand("open");

      miSave = new JMenuItem("Save", KeyEvent.VK_S);
      miSave.addActionListener(this);
      miSave.setActionCommand("save");

      // Save stays disabled until a file is known; the toolbar save button is disabled further
      // down for the same reason.
      miSave.setEnabled(false);

      miSaveAs = new JMenuItem("Save As", KeyEvent.VK_A);
      miSaveAs.setActionCommand("saveas");
      miSaveAs.addActionListener(this);
      miSaveAs.setEnabled(false);

      JMenuItem miExit = new JMenuItem("Exit", KeyEvent.VK_X);
      miExit.addActionListener(this);
      miExit.setActionCommand("exit");

      fileMenu.add(miNew);
      fileMenu.add(miOpen);
      fileMenu.addSeparator();
      fileMenu.add(miSave);
      fileMenu.add(miSaveAs);
      fileMenu.addSeparator();
      fileMenu.add(miExit);

      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic(KeyEvent.VK_H);

      JMenuItem miHelp = new JMenuItem("Help Contents", KeyEvent.VK_H);
      miHelp.setActionCommand("help");
      miHelp.addActionListener(this);

      JMenuItem miAbout = new JMenuItem("About", KeyEvent.VK_A);
      miAbout.setActionCommand("about");
      miAbout.addActionListener(this);

      helpMenu.add(miHelp);
      helpMenu.add(miAbout);

      menubar.add(helpMenu);

      //Add toolbar buttons
      URL iconURL = null;
      ImageIcon saveIcon = null;
      ImageIcon newIcon = null;
      ImageIcon openIcon = null;
      ImageIcon sourceIcon = null;
      ImageIcon guiIcon = null;

      // getResource resolves these image paths relative to this class's package, so the images
      // must sit in an img folder beside it.
      iconURL = ConfigFrame.class.getResource("img/saveCD.gif");
      saveIcon = new ImageIcon(iconURL, "Save");
      btnSaveFile = new JButton(saveIcon);

      iconURL = ConfigFrame.class.getResource("img/newFile.gif");
      newIcon = new ImageIcon(iconURL, "New");
      JButton btnNew = new JButton(newIcon);

      iconURL = ConfigFrame.class.getResource("img/fileOpen.gif");
      openIcon = new ImageIcon(iconURL, "Open");
      JButton btnOpen = new JButton(openIcon);

      iconURL = ConfigFrame.class.getResource("img/toText.png");
      sourceIcon = new ImageIcon(iconURL, "To Text");
      btnSource = new JButton(sourceIcon);

      iconURL = ConfigFrame.class.getResource("img/toGUI.png");
      guiIcon = new ImageIcon(iconURL, "To GUI");
      btnGUI = new JButton(guiIcon);

      //btnNew behavior
      btnNew.addActionListener(this);
      btnNew.setActionCommand("new");
      btnNew.setToolTipText("New File");
      btnNew.setAlignmentY(JButton.TOP_ALIGNMENT);
      //btnOpen behavior
      btnOpen.addActionListener(this);
      btnOpen.setActionCommand("open");
      btnOpen.setAlignmentY(JButton.TOP_ALIGNMENT);
      btnOpen.setToolTipText("Open File");

      //btnSaveFile behavior
      btnSaveFile.addActionListener(this);
      btnSaveFile.setActionCommand("save");
      btnSaveFile.setAlignmentY(JButton.TOP_ALIGNMENT);
      btnSaveFile.setToolTipText("Save");
      btnSaveFile.setEnabled(false);
      //btnSource behavior
      btnSource.addActionListener(this);
      btnSource.setActionCommand("toText");
      btnSource.setToolTipText("Edit This File in Text Mode");
      btnSource.setAlignmentY(JButton.TOP_ALIGNMENT);
      btnSource.setEnabled(false);
      //btnGUI behavior
      btnGUI.addActionListener(this);
      btnGUI.setActionCommand("toGUI");
      btnGUI.setToolTipText("Edit This File in GUI Mode");
      btnGUI.setAlignmentY(JButton.TOP_ALIGNMENT);
      btnGUI.setEnabled(false);

      toolbar.add(btnNew);
      toolbar.add(Box.createRigidArea(new Dimension(5, 0)));
      toolbar.add(btnOpen);
      toolbar.add(Box.createRigidArea(new Dimension(5, 0)));
      toolbar.add(btnSaveFile);
      toolbar.add(Box.createRigidArea(new Dimension(10, 0)));
      toolbar.add(btnSource);
      toolbar.add(Box.createRigidArea(new Dimension(5, 0)));
      toolbar.add(btnGUI);
      toolbar.add(Box.createRigidArea(new Dimension(40, 0)));


      // The default close operation is set again at each close by the window listener above.
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

      //Add components to contentPane
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(toolbar, BorderLayout.NORTH);

      // pack computes a layout for the frame first; setSize then fixes the window at 740 by 550
      // pixels.
      pack();
      setSize(740, 550);
      setVisible(true);
      }


    /**
     main method - opens a new default ConfigFrame
     */
    public static void main(String[] args)
      {
      // The constructor makes the frame visible itself, so nothing more is needed here.
      new ConfigFrame();
      }


    private void loadContent()
      {
      validate();
      // With a schema the option tree and the panel share a split pane with the divider 200 pixels
      // from the left; otherwise the panel alone goes into BorderLayout's center, the default
      // position when no constraint is given.
      if (configPanel.hasSchema)
        {
        optTree = configPanel.getTree();
        JPanel treePanel = new JPanel();
        treePanel.setLayout(new BoxLayout(treePanel, BoxLayout.Y_AXIS));
        treePanel.add(optTree);
        //The strut makes room for the horizontal scrollbar, if necessary
        treePanel.add(Box.createHorizontalStrut(300));
        treePanel.setBackground(Color.white);
        treePanel.setMinimumSize(new Dimension(150, 300));
        configPanel.setMinimumSize(new Dimension(300, 300));

        JScrollPane treeScroll = new JScrollPane(treePanel);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, configPanel);
        splitPane.setOneTouchExpandable(false);
        splitPane.setDividerLocation(200);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        }
      else
        {
        getContentPane().add(configPanel);
        }
      }



    /**
     * Listen to the menu items and toolbar buttons
     *
     * new: Get a list of possible schemas from the schemaList.xsd file, load the inputDialog
     * to let user choose schema, then create a new DynConfigPanel based on that schema.
     *
     * open: Open a chooser to select the XML instance file to open and load it into a
     * new DynConfigPanel, shown next to its option tree if the file has a schema.
     *
     * save: Save the changes made by user.
     */

    public void actionPerformed(ActionEvent ev)
      {
      // Menu items and toolbar buttons that do the same thing carry the same command string, so
      // each branch below serves both.
      String comm = ev.getActionCommand();
      if (comm.equals("new"))
        {
        //Save any work to be saved if necessary
        if (configPanel != null)
          {
          // saveBeforeClose sets closeCanceled when the user cancels or saving fails; returning
          // then keeps the current document.
          saveBeforeClose();
          if (closeCanceled)
            return;
          }
        // A new document has no file yet, so a later Save prompts for one.
        saveFile = null;

        String schemaName = showSchemaDialog();
        for(int i = 1; i < getContentPane().getComponentCount(); i++)
          {
          getContentPane().remove(i);
          }

        // showSchemaDialog returns an empty string on cancel; configPanel then still refers to the
        // previous panel, which the loadContent call below adds again.
        if (!schemaName.equals(""))
          {
          if (configPanel != null)
            configPanel = null;

          try
            {
            configPanel = new DynConfigPanel(schemaName);
            setTitle("XML Configuration Editor ");
            btnSaveFile.setEnabled(true);
            miSaveAs.setEnabled(true);
            btnSource.setEnabled(true);
            btnGUI.setEnabled(false);
            }
          catch(Exception ex)
            {
            showErrDialog("", ex);
            btnSaveFile.setEnabled(false);
            miSaveAs.setEnabled(false);
            btnSource.setEnabled(false);
            }
          catch (Error er)
            {
            showErrDialog("", er);
            btnSaveFile.setEnabled(false);
            miSaveAs.setEnabled(false);
            btnSource.setEnabled(false);
            }
          // Save is disabled for a new document, but the toolbar save button stays enabled because
          // the save command prompts for a file when saveFile is null.
          miSave.setEnabled(false);
          }

        if (configPanel != null)
          {
          loadContent();
          }
        validate();
        repaint();
        }
      else if (comm.equals("open"))
        {
        //Save any work to be saved if necessary
        if (configPanel != null)
          {
          saveBeforeClose();
          if (closeCanceled)
            return;
          }
        int ret = fc.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION)
          {
          File file = fc.getSelectedFile();
          for(int i = 1; i < getContentPane().getComponentCount(); i++)
            {
            getContentPane().remove(i);
            }
          if (configPanel != null)
            configPanel = null;

          // On failure the catch blocks return early, but the finally block still runs validate
          // and repaint; configPanel is null then, so nothing is loaded.
          try
            {
            configPanel = new DynConfigPanel(file);
            saveFile = file;
            setTitle("XML Configuration Editor - " + saveFile.getName());
            btnSaveFile.setEnabled(true);
            miSave.setEnabled(true);
            miSaveAs.setEnabled(true);
            if (configPanel.hasSchema)
              {
              btnSource.setEnabled(true);
              btnGUI.setEnabled(false);
              }
            else
              {
              btnGUI.setEnabled(true);
              btnSource.setEnabled(false);
              }
            }
          catch(Exception ex)
            {
            showErrDialog("Unable to open this file", ex);
            btnSaveFile.setEnabled(false);
            miSaveAs.setEnabled(false);
            btnSource.setEnabled(false);
            miSave.setEnabled(false);
            return;
            }
          catch (Error er)
            {
            showErrDialog("Unable to open this file", er);
            btnSaveFile.setEnabled(false);
            miSaveAs.setEnabled(false);
            btnSource.setEnabled(false);
            miSave.setEnabled(false);
            return;
            }
          finally
            {
            if (configPanel != null)
              {
              // constructorEx reports a schema location problem that did not stop the panel from
              // being built, so the panel is still shown after the dialog.
              if (configPanel.constructorEx != null)
                {
                showErrDialog("Schema Location Error", configPanel.constructorEx);
                }

              loadContent();
              }
            validate();
            repaint();
            }
          }
        }
      else if(comm.equals("save"))
        {
        try
          {
          if (saveFile == null)
            {
            int ret = fc.showSaveDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION)
              {
              File file = fc.getSelectedFile();
              // The check is case sensitive: a chosen name "settings" becomes "settings.xml", and
              // "a.XML" becomes "a.XML.xml".
              if (!file.getName().endsWith(".xml"))
                {
                String path = file.getPath();
                path = path.concat(".xml");
                file = new File(path);
                }
              if (configPanel != null)
                configPanel.saveFile(file);
              setTitle("XML Configuration Editor - " + file.getName());
              saveFile = file;
              miSave.setEnabled(true);
              }
            }
          else
            {
            // A known file but no panel means the last load failed; the thrown exception is shown
            // by the catch below as a save error.
            if (configPanel == null)
              {
              throw new Exception("Previous Errors Preventing Save");
              }
            configPanel.saveFile(saveFile);
            setTitle("XML Configuration Editor - " + saveFile.getName());
            }
          }
        catch(Exception ex)
          {
          showErrDialog("Unable to Save File", ex);
          }
        }
      else if (comm.equals("saveas"))
        {
        int ret = fc.showSaveDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION)
          {
          File file = fc.getSelectedFile();
          if (!file.getName().endsWith(".xml"))
            {
            String path = file.getPath();
            path = path.concat(".xml");
            file = new File(path);
            }
          if (configPanel != null)
            {
            try
              {
              // A failure is only reported here; the title and saveFile below are updated to the
              // chosen file either way.
              configPanel.saveFile(file);
              }
            catch (Exception ex)
              {
              showErrDialog("Unable to Save File", ex);
              }
            }
          setTitle("XML Configuration Editor - " + file.getName());

          saveFile = file;
          btnSaveFile.setEnabled(true);
          }
        }
      else if(comm.equals("exit"))
        {
        // System.exit ends the whole JVM, but only when saveBeforeClose did not cancel.
        saveBeforeClose();
        if (!closeCanceled)
          System.exit(0);
        }
      else if(comm.equals("help"))
        {
        new HelpFrame("help");

        }
      else if(comm.equals("about"))
        {
        new HelpFrame("about");

        }
      else if (comm.equals("toText"))
        {
        if (configPanel != null)
          {
          // Switching mode reloads the document from disk, so it must be written to a file first;
          // canceling the save dialog leaves the current panel in place.
          if (saveFile == null)
            {
            int saveRet = fc.showSaveDialog(this);
            if (saveRet != JFileChooser.APPROVE_OPTION)
              {
              validate();
              repaint();
              return;
              }
            saveFile = fc.getSelectedFile();
            if (!saveFile.getName().endsWith(".xml"))
              {
              String path = saveFile.getPath();
              path = path.concat(".xml");
              saveFile = new File(path);
              }
            }
          try
            {
            // If this save fails, the panel below is still rebuilt from whatever is already in
            // saveFile.
            configPanel.saveFile(saveFile);
            }
          catch (Exception ex)
            {
            showErrDialog("Unable to Save File", ex);
            }
          for(int i = 1; i < getContentPane().getComponentCount(); i++)
            {
            getContentPane().remove(i);
            }
          configPanel = null;
          try
            {
            // The button states set next match those of a panel without a schema: switching to GUI
            // is offered, switching to text is not.
            configPanel = new DynConfigPanel(-1, saveFile);
            btnSaveFile.setEnabled(true);
            miSave.setEnabled(true);
            miSaveAs.setEnabled(true);
            btnSource.setEnabled(false);
            btnGUI.setEnabled(true);
            }
          catch (Exception ex)
            {
            showErrDialog("Unable to convert file to Text Mode", ex);
            }
         if (configPanel != null)
          {
          loadContent();
          }
        }
      validate();
      repaint();
      }
    else if (comm.equals("toGUI"))
      {
      if (configPanel != null)
        {
        // As with toText, the document is saved first because the GUI panel is built from the
        // saved file.
        if (saveFile == null)
          {
          int saveRet = fc.showSaveDialog(this);
          if (saveRet != JFileChooser.APPROVE_OPTION)
            {
            validate();
            repaint();
            return;
            }
          saveFile = fc.getSelectedFile();
          if (!saveFile.getName().endsWith(".xml"))
            {
            String path = saveFile.getPath();
            path = path.concat(".xml");
            saveFile = new File(path);
            }
          }
        try
          {
          configPanel.saveFile(saveFile);
          }
        catch (Exception ex)
          {
          showErrDialog("Unable to Save File", ex);
          }
        for(int i = 1; i < getContentPane().getComponentCount(); i++)
          {
          getContentPane().remove(i);
          }
        configPanel = null;
        try
          {
          configPanel = new DynConfigPanel(saveFile);
          setTitle("XML Configuration Editor - " + saveFile.getName());
          btnSaveFile.setEnabled(true);
          miSave.setEnabled(true);
          miSaveAs.setEnabled(true);

          // When the file loads without a schema location error the panel is in GUI mode;
          // otherwise the GUI button stays enabled so the switch can be tried again after the
          // dialog.
          if (configPanel.constructorEx == null)
            {
            btnSource.setEnabled(true);
            btnGUI.setEnabled(false);
            }
          else
            {
            btnSource.setEnabled(false);
            btnGUI.setEnabled(true);
            showErrDialog("Schema Location Error", configPanel.constructorEx);
            }
          if (configPanel != null)
            {
            loadContent();
            }
          }

        catch(Exception ex)
          {
          showErrDialog ("Unable convert file to GUI Mode", ex);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
          }
        catch (Error er)
          {
          showErrDialog("Unable convert file to GUI Mode", er);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
          }
        }
      validate();
      repaint();
      }
    }




  /**
   * Let the user choose one of the schema names listed in the schema list
   * resource. Returns an empty string if the dialog is canceled.
   */

  private String showSchemaDialog()
    {
    // Each line read from this resource becomes one choice in the dialog.
    InputStream is = ConfigFrame.class.getResourceAsStream(SCHEMADIR);
    BufferedReader in = new BufferedReader(new InputStreamReader(is));
    Vector schemaNames = new Vector();
    try
      {
      String line = null;
      while ((line = in.readLine()) != null)
        {
        schemaNames.add(line);
        }
      }
    catch (IOException ex)
      {
      showErrDialog("Unable to access list of available schemas", ex);
      }

    Object [] opts = new Object[schemaNames.size()];
    // toArray returns a new array, replacing the one allocated on the line before.
    opts = schemaNames.toArray();
    // The initial selection is an empty string; a null result means the dialog was canceled, which
    // is mapped to an empty string below.
    String fileName = (String) JOptionPane.showInputDialog(this,
                                        "Which schema would you like to use to create your configuration file?",
                                        "Schema Choice Dialog",
                                        JOptionPane.PLAIN_MESSAGE,
                                        null, opts, "");

    if(fileName != null)
      {
      //a string was returned from the option pane...
      return fileName;
      }
    else
      {
      //user canceled the input...
      return "";
      }
    }

  /**
   * Only an Exception's message goes to standard output; an Error passed here yields just the
   * dialog. An empty title, as the new command passes, leaves a blank line in the message.
   */
  private void showErrDialog(String title, Object error)
    {
    if (error instanceof Exception)
      {
      Exception e = (Exception) error;
      System.out.println(e.getMessage());
      }
    String errMsg = "An Error Occurred\n" + title + "\nSee Terminal Output for More Information";
    JOptionPane.showMessageDialog(this,
                                  errMsg,
                                  "An Error Has Occurred",
                                  JOptionPane.ERROR_MESSAGE);
    }


  public void saveBeforeClose()
    {
    // Reset on each call, so callers see only the outcome of this call.
    closeCanceled = false;
    if (configPanel != null)
      {
      try
        {
        // hasFileChanged compares the panel's contents against saveFile, which may be null for a
        // new document; no change means no prompt.
        boolean b = configPanel.hasFileChanged(saveFile);
        if (!b)
          {
          return;
          }
        int doSave = JOptionPane.showConfirmDialog(this,
            "The file contents have changed.  Save before exiting?");
        if (doSave == JOptionPane.NO_OPTION) return;
        else if (doSave != JOptionPane.CANCEL_OPTION)
          {
          // A new document needs a file chosen first; canceling that chooser counts as canceling
          // the close.
          if (saveFile == null)
            {
            int ret = fc.showSaveDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION)
              {
              File file = fc.getSelectedFile();
              if (!file.getName().endsWith(".xml"))
                {
                String path = file.getPath();
                path = path.concat(".xml");
                file = new File(path);
                }
              // The document is written to the chosen file, but saveFile itself is not set here.
              if (configPanel != null)
                configPanel.saveFile(file);
              return;
              }
            else { closeCanceled = true; return; }
            }
          else
            {
            configPanel.saveFile(saveFile);
            }
          return;
          }
        else { closeCanceled = true; return; }
        }
      catch(Exception ex)
        {
        // A failed save also cancels the close, so the caller does not discard unsaved work.
        closeCanceled = true;
        showErrDialog("Unable to Save File", ex);
        }
      }
    }

  class SchemaFilter implements java.io.FileFilter
    {
    /**
     * Takes the text from the last dot onward: "list.xsd" gives ".xsd" and is accepted, "README"
     * has no dot and is rejected, and directories are always rejected.
     */
    public boolean accept(File f)
      {
      if (f.isDirectory()) return false;
      int dotIndex = f.getName().lastIndexOf(".");
      if (dotIndex == -1) return false;
      String extension = f.getName().substring(dotIndex);
      if (extension != null)
          {
          if (extension.endsWith("xsd")) return true;
          }
      return false;
      }
    }
  }
