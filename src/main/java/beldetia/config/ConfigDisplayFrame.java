/*
 * Builds the main window of an XML configuration editor: a toolbar and File/Help menus whose
 * controls all send action commands to this frame's actionPerformed, and a split pane with a
 * ConfigDisplayPanel tree on the left and an instruction or EditorPanel view on the right.
 * Opening, creating and saving share state through the system property "lastFile", which holds the
 * path last opened or saved and decides whether Save needs a file chooser. Before a document is
 * replaced or the program exits, saveBeforeClose offers to save changes, and its boolean result
 * decides whether that action goes ahead. The Save, Save As and To Text controls are switched on
 * only after a panel is built without error.
 */
package beldetia.config;

import beldetia.config.struct.ConfigTreeNode;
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
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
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
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Element;

/*
 * The program's Main Frame 
 */
public class ConfigDisplayFrame extends JFrame implements ActionListener{
      
    /*Resource listing the schemas known to the program*/
      private final String SCHEMADIR = "schemas/schemaList.xsd";
      //Toolbar and its buttons
      private JToolBar toolbar;
      //The frame's menu bar
      private JMenuBar menubar;
      //Toolbar buttons
      private JButton btnSaveFile;
      /**
       * Sends "toText" and is enabled or disabled together with the save controls whenever a
       * document load or creation succeeds or fails.
       */
      private JButton btnSource; 
      //JMenuItems used throughout the program--need when enabling/disabling
      private JMenuItem miSave;
      /**
       * Kept as fields, unlike New, Open and Exit, because the load, create and save paths switch
       * them on and off.
       */
      private JMenuItem miSaveAs;
      //File chooser
      private JFileChooser fc;
      private File [] schemaList; 
      //Struct for display/editing the config file
      private ConfigDisplayPanel configPane;
      /**
       * Rebuilt each time a document is opened or created; "nodeselected" and "nodeedit" replace
       * its right-hand component with an EditorPanel.
       */
      private JSplitPane splitPane;
      //Cached class used to locate image and schema resources
      static Class configFrameClass;

      /** Creates a new blank instance */
      public ConfigDisplayFrame() {
            
            // Builds the menus and toolbar and shows the frame with no document, so configPane
            // stays null, the save controls stay disabled and saveBeforeClose returns true at
            // once.
            commonInit();
                                    
      }
      
      /** Creates a new instance with an existing file
       * @param startfile - the name of the file
       */
      public ConfigDisplayFrame(String startfile) {
            
            // Must run first: the code below enables controls that commonInit creates and adds to
            // the content pane whose BorderLayout commonInit sets.
            commonInit();
            
            File inFile = new File(startfile);
            // Index 0 of the content pane holds the toolbar added in commonInit, so removal starts
            // at 1 to keep it.
            for(int i=1; i<getContentPane().getComponentCount(); i++)
                  getContentPane().remove(i);
            if(configPane!=null)
                  configPane = null;
            try{
                  // configPane was set to null just above, so if this constructor throws, the
                  // field stays null rather than keeping an older panel.
                  configPane = new ConfigDisplayPanel(inFile);
                  configPane.setMenuListener(this);
                  setTitle("XML Configuration Editor "+inFile.getName());

                  // Recording the path lets a later "save" write straight back to this file
                  // without a chooser, and lets saveBeforeClose reuse it.
                  System.setProperty("lastFile", inFile.getPath());
                  btnSaveFile.setEnabled(true);
                  miSaveAs.setEnabled(true);
                  miSave.setEnabled(true);
                  btnSource.setEnabled(true);
            } catch(Exception ex) {
                  // Errors are caught as well as Exceptions, so a failure of either kind while
                  // loading shows a dialog and leaves the four document controls disabled.
                  showErrDialog("Unable to open this file", ex);
                  btnSaveFile.setEnabled(false);
                  miSaveAs.setEnabled(false);
                  btnSource.setEnabled(false);
                  miSave.setEnabled(false);
            } catch (Error er) {
                  showErrDialog("Unable to open this file", er);
                  btnSaveFile.setEnabled(false);
                  miSaveAs.setEnabled(false);
                  btnSource.setEnabled(false);
                  miSave.setEnabled(false);
            }
            
            // After a failed load configPane is null, giving an empty scroll pane, yet the split
            // pane is still added so the window layout stays the same.
            JScrollPane treeScroll = new JScrollPane(configPane);
            // The 200-pixel minimum width matches the divider location set below, so the tree
            // column is not squeezed.
            if(configPane!=null) configPane.setMinimumSize(new Dimension(200,400));
            JPanel instructionPane = new JPanel();
            instructionPane.setBackground(Color.white);
            instructionPane.add(new JLabel("Build your configuration file by using the options at the left"));
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, instructionPane);            
            splitPane.setOneTouchExpandable(false);
            splitPane.setDividerLocation(200);        
            getContentPane().add(splitPane, BorderLayout.CENTER);
            // The frame is already visible from commonInit, so validate and repaint are needed for
            // the newly added split pane to be laid out and drawn.
            validate();
            repaint();
      
      }
      
      
      
      
      /*Handles initializations common to several constructors*/
      private void commonInit() {
                 
           // Also the title used until a file name is appended on open or save.
           setTitle("XML Configuration Editor");
                    
            //Every file save or open command will come through this FileChooser
            fc = new JFileChooser();
            // Every open and save dialog uses this one chooser, so it keeps its last directory
            // between uses.
            fc.setFileFilter(new XMLFileFilter());
            FileFilter ff = fc.getAcceptAllFileFilter();
            // With the accept-all filter removed, the XML filter is the only choice the user has.
            fc.removeChoosableFileFilter(ff);

            // Closing the window goes through saveBeforeClose. The process exits only if the user
            // does not cancel. If the user cancels, the frame stays open because
            // DO_NOTHING_ON_CLOSE is set below.
            addWindowListener(new WindowAdapter(){        
                  // Runs instead of a default close because DO_NOTHING_ON_CLOSE is set near the
                  // end of this method.
                  public void windowClosing(WindowEvent ev) {
                  //overrride the default - offer to save the file
                        boolean continueAfter = saveBeforeClose();
                        if(continueAfter)
                              System.exit(0);
                  }
            });    

            toolbar = new JToolBar();
            toolbar.setName("XML Configure Tool");
            menubar = new JMenuBar();
            setJMenuBar(menubar);


            //Menu Items            
            JMenu fileMenu = new JMenu("File");
            fileMenu.setMnemonic(KeyEvent.VK_F);
            menubar.add(fileMenu);

            // Each action command is the string actionPerformed compares, so a menu item and a
            // toolbar button that share a command, such as "new", behave the same.
            JMenuItem miNew = new JMenuItem("New",KeyEvent.VK_N);
            miNew.setActionCommand("new");
            miNew.addActionListener(this);
            JMenuItem miOpen = new JMenuItem("Open",KeyEvent.VK_O);
            miOpen.addActionListener(this);
            miOpen.setActionCommand("open");
            miSave = new JMenuItem("Save",KeyEvent.VK_S);
            miSave.addActionListener(this);
            miSave.setActionCommand("save");
            // Save starts disabled; the open, save and save-as paths enable it once a file path is
            // known.
            miSave.setEnabled(false);
            miSaveAs = new JMenuItem("Save As", KeyEvent.VK_A);
            miSaveAs.setActionCommand("saveas");
            miSaveAs.addActionListener(this); miSaveAs.setEnabled(false);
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
            JMenuItem miHelp = new JMenuItem("Help Contents",KeyEvent.VK_H);
            miHelp.setActionCommand("help");
            miHelp.addActionListener(this);
            JMenuItem miAbout = new JMenuItem("About",KeyEvent.VK_A);
            miAbout.setActionCommand("about");
            miAbout.addActionListener(this);
            
            helpMenu.add(miHelp);
            helpMenu.add(miAbout);
            
            menubar.add(helpMenu);


            //Tool Bar Buttons
            URL iconURL  = (configFrameClass == null ? (configFrameClass = classForName( "beldetia.config.ConfigFrame")): configFrameClass ).getResource("img/saveCD.gif");
            ImageIcon saveIcon = new ImageIcon(iconURL, "Save");
            btnSaveFile = new JButton(saveIcon);
            
            iconURL = (configFrameClass == null ? (configFrameClass = classForName( "beldetia.config.ConfigFrame")): configFrameClass ).getResource("img/newFile.gif");
            ImageIcon newIcon = new ImageIcon(iconURL, "New");
            JButton btnNew = new JButton(newIcon);
                  
            iconURL = (configFrameClass == null ? (configFrameClass = classForName( "beldetia.config.ConfigFrame")): configFrameClass ).getResource("img/fileOpen.gif");
            ImageIcon openIcon = new ImageIcon(iconURL, "Open");
            JButton btnOpen = new JButton(openIcon);

            iconURL = (configFrameClass == null ? (configFrameClass = classForName( "beldetia.config.ConfigFrame")): configFrameClass ).getResource("img/toText.png");
            ImageIcon sourceIcon = new ImageIcon(iconURL, "To Text");
            btnSource = new JButton(sourceIcon);


            btnNew.addActionListener(this);
            btnNew.setActionCommand("new");
            btnNew.setToolTipText("New File");
            btnNew.setAlignmentY(TOP_ALIGNMENT);

            btnOpen.addActionListener(this);
            btnOpen.setActionCommand("open");
            btnOpen.setAlignmentY(TOP_ALIGNMENT);
            btnOpen.setToolTipText("Open File");
            
            btnSaveFile.addActionListener(this);
            btnSaveFile.setActionCommand("save");
            btnSaveFile.setAlignmentY(TOP_ALIGNMENT);
            btnSaveFile.setToolTipText("Save");
            // Disabled until a document panel exists, since saving has nothing to write before
            // then.
            btnSaveFile.setEnabled(false);
            
            btnSource.addActionListener(this);
            btnSource.setActionCommand("toText");
            btnSource.setToolTipText("Edit This File in Text Mode");
            btnSource.setAlignmentY(TOP_ALIGNMENT);
            // Disabled for the same reason as Save, because "toText" reads the instance from
            // configPane.
            btnSource.setEnabled(false);
            

            toolbar.add(btnNew);
            toolbar.add(Box.createRigidArea(new Dimension(5,0)));
            toolbar.add(btnOpen);
            toolbar.add(Box.createRigidArea(new Dimension(5,0)));
            toolbar.add(btnSaveFile);
            toolbar.add(Box.createRigidArea(new Dimension(10,0)));
            toolbar.add(btnSource);
            // Rigid areas give fixed pixel gaps, here 5, 5, 10 and 40, between and after the
            // buttons.
            toolbar.add(Box.createRigidArea(new Dimension(40,0)));

            // After the window listener has run, the frame is left as it is. System.exit is
            // only reached when saveBeforeClose returns true.
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(toolbar, BorderLayout.NORTH);
            // pack computes a preferred size and the setSize call right after replaces it with a
            // fixed 740 by 550 window.
            pack();
            setSize(740, 550);
            // Making the frame visible here means the file constructor adds its document view to a
            // frame already on screen.
            setVisible(true);
            
      }
      
      
      
           
      /* Shows a dialog that allows the user to pick a schema from
      among those known to the program.
       @return -- the name of the schema file
      */
      private String showSchemaDialog() {
            
            // The schema list resource is read one line at a time, and each line becomes one
            // option in the choice dialog.
            InputStream is = (configFrameClass == null ? (configFrameClass = classForName( "beldetia.config.ConfigFrame")): configFrameClass ).getResourceAsStream(SCHEMADIR);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            Vector v = new Vector();
            try{
                  String line = "";
                  while((line = in.readLine()) != null)
                        v.add(line);
            } catch (IOException ex) {showErrDialog("Unable to access list of available schemas",ex);}
            
            // The options hold the lines in file order; the array built here is replaced by the
            // one toArray returns.
            Object []opts = new Object [v.size()];
            opts = v.toArray();
            // With an options array, showInputDialog offers a choice among those values and
            // returns the chosen one, or null if the user cancels or closes it.
            String fileName = (String)JOptionPane.showInputDialog(this,"Which schema would you like to use to create your configuration file?", "Schema Choice Dialog", JOptionPane.PLAIN_MESSAGE,null,opts,"");

            // A cancel is turned into an empty string so the caller tests a single value.
            if(fileName != null){
                  return fileName;
            }
            else 
                  return "";                  
      }
      
      /*Shows a dialog to inform user of any error that occurred*/
      private void showErrDialog(String message, Object cause) {
            
            // Only Exceptions have their message printed to the terminal; an Error shows the
            // dialog alone.
            if(cause instanceof Exception) {
                  Exception ex = (Exception)cause;
                  System.out.println(ex.getMessage());
            }
            
            // The "new" path passes an empty message, which leaves a blank middle line in the
            // dialog.
            String errMsg = "An Error Occurred\n"+message+"\nSee Terminal Output for More Information" ;
            JOptionPane.showMessageDialog(this, errMsg, "An Error Has Occurred", JOptionPane.ERROR_MESSAGE);
                        
            
      }
      
      /*
       * Handles menuItem/toolbar button command based actions
       * @param e -- the ActionEvent
       */
      public void actionPerformed(ActionEvent e) {
            
          // Besides the commands set in commonInit, this tests "nodeselected", "nodeedit" and
          // "removenode", which no control here sets; this frame is given to each
          // ConfigDisplayPanel through setMenuListener.
          String comm = e.getActionCommand();
          if(comm.equals("new")) {//new file
                  
                  // With no document open there is nothing to save, so the prompt is skipped.
                  if(configPane!=null) { 
                        //there is an existing tree--check for changes
                        boolean continueAfter = saveBeforeClose();
                        if(!continueAfter)
                              return;
                  }

                  // Clearing the path marks the new document as never saved, so its first Save
                  // asks for a file name.
                  System.setProperty("lastFile","");
                  String schemaName = showSchemaDialog();
                  // Cancelling the schema dialog returns before any component is removed, so the
                  // current view stays as it was.
                  if(schemaName.equals("")) { return;}      
                  for(int i=1; i<getContentPane().getComponentCount(); i++)
                        getContentPane().remove(i);
                  if(configPane!=null)
                        configPane = null;
                  
                  try{
                        // The panel here is built from a schema name rather than a file, giving a
                        // new document based on that schema.
                        configPane = new ConfigDisplayPanel(schemaName);
                        configPane.setMenuListener(this);
                        setTitle("XML Configuration Editor ");
                        btnSaveFile.setEnabled(true);
                        miSaveAs.setEnabled(true);
                        btnSource.setEnabled(true);
                  } catch(Exception ex) {
                        showErrDialog("",ex);
                        btnSaveFile.setEnabled(false);
                        miSaveAs.setEnabled(false);
                        btnSource.setEnabled(false);
                  } catch (Error er) {
                        showErrDialog("",er);
                        btnSaveFile.setEnabled(false);
                        miSaveAs.setEnabled(false);
                        btnSource.setEnabled(false);
                  }
                  // Save is disabled even after success because a new document has no file yet;
                  // the Save toolbar button stays enabled and, with lastFile empty, asks for a
                  // file.
                  miSave.setEnabled(false);
                  JScrollPane treeScroll = new JScrollPane(configPane);
                  JPanel instructionPane = new JPanel();
                  instructionPane.setBackground(Color.white);
                  instructionPane.add(new JLabel("Build your configuration file by using the options at the left"));
                  splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, instructionPane);            
                  splitPane.setOneTouchExpandable(false);
                  splitPane.setDividerLocation(200);        
                  getContentPane().add(splitPane, BorderLayout.CENTER);
                  validate();
                  repaint();
            }
            else if(comm.equals("exit")){
                  boolean continueAfter = saveBeforeClose();
                  if(continueAfter)
                        System.exit(0);
            }
            else if(comm.equals("nodeselected")) {
                  // Only an ElementMenuItem carries a schema element, so events from other sources
                  // with this command are ignored.
                  if(e.getSource() instanceof ConfigDisplayPanel.ElementMenuItem) {
                        ConfigDisplayPanel.ElementMenuItem mi = (ConfigDisplayPanel.ElementMenuItem)e.getSource();
                        org.dom4j.Element schemaEl = mi.getElement();
                        EditorPanel ep = new EditorPanel(schemaEl);
                        // The EditorPanel's element is added to the instance document through
                        // addChild before the editor is shown.
                        configPane.getInstance().addChild(ep.getElement());
                        // In a horizontal split the bottom component is the right-hand one; the
                        // divider position is read before the swap and set again afterwards so the
                        // tree column keeps its width.
                        int oldPos = splitPane.getDividerLocation();
                        splitPane.setBottomComponent(ep);
                        splitPane.setDividerLocation(oldPos);
                  }
            }
            else if(comm.equals("nodeedit")) {
                  // The selected tree node's path is used both to find its schema definition and,
                  // below, to find the matching element in the instance document.
                  ConfigTreeNode tn = configPane.getSelectedTreeNode();
                  String xPath = tn.getNodePath();
                  org.dom4j.Element schemaEl = configPane.getSchema().getSchemaFromInstance(xPath);
                  EditorPanel ep = new EditorPanel(schemaEl);
                  
                  //now need to set the instance
                 //get the corresponding node from the inst. doc
                  int index = tn.getParent().getIndex(tn);
                  // The XPath suffix "/parent::*" selects the parent element, and the node's
                  // position among its tree siblings picks the element to edit; for example, the
                  // third child of its tree parent has index 2 and maps to the third child element
                  // of the parent element.
                  org.dom4j.Element parentEl = (org.dom4j.Element)configPane.getInstance().getDocument().selectSingleNode(tn.getNodePath()+"/parent::*");
                  List matchingEls = parentEl.elements();
                  org.dom4j.Element forEdit = (org.dom4j.Element)matchingEls.get(index);
                  ep.setInstance(forEdit);
                  splitPane.setBottomComponent(ep);
            }
            else if(comm.equals("toText")) {
                  JFrame textFrame = new JFrame("XML Source");
                  // The text area gets the instance's XML as it stands when the button is pressed.
                  JTextArea ta = new JTextArea(configPane.getInstance().getXML());
                  ta.setLineWrap(true);
                  textFrame.getContentPane().add(ta);
                  textFrame.pack();
                  textFrame.setSize(300,200);
                  textFrame.setVisible(true);
                  // DISPOSE_ON_CLOSE lets the source window close by itself without going through
                  // this frame's save prompt or System.exit.
                  textFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
            else if(comm.equals("removenode")) {
                  configPane.getInstance().remove();    
            }
            else if(comm.equals("saveas")) {
                  // Save As always shows the chooser, even when lastFile already holds a path.
                  int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
                  if(ret == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        // The check is case-sensitive, so "config" becomes "config.xml" and
                        // "a.XML" becomes "a.XML.xml".
                        if(!file.getName().endsWith(".xml")) {
                              String path = file.getPath();
                              path = path.concat(".xml");
                              file = new File(path);
                        }
                        if(configPane != null){
                              try {
                                    configPane.saveToFile(file);
                                    // lastFile is updated only after saveToFile returns without
                                    // throwing.
                                    System.setProperty("lastFile", file.getPath());
                              } catch (Exception ex) {showErrDialog("Error saving file",ex);}
                        }                          
                        setTitle("XML Configuration Editor - "+file.getName());
                        // Once a file name has been chosen, plain Save is enabled for later
                        // writes.
                        miSave.setEnabled(true);
                  }
            }
            else if(comm.equals("save")) {
                 //already saved once when file was opened or created
                  String savedFile = System.getProperty("lastFile");
                  // A non-empty lastFile means the document came from, or was already saved to,
                  // that path, so it is written there without asking.
                  File file = null;
                  if(savedFile != null && !savedFile.equals("") ){
                        file = new File(savedFile);
                  } else { //will get here when "saving" for the first time
                        // Reached on a first save of a document made with New, when lastFile is
                        // empty.
                        int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
                        if(ret == JFileChooser.APPROVE_OPTION) {
                              file = fc.getSelectedFile();
                              if(!file.getName().endsWith(".xml")) {
                                    String path = file.getPath();
                                    path = path.concat(".xml");
                                    file = new File(path);
                              }
                        }
                        else
                              return;
                  }
                  // The same write and property update as Save As, so both leave lastFile pointing
                  // at the file just written.
                  if(configPane != null){
                        try {
                              configPane.saveToFile(file);
                              System.setProperty("lastFile", file.getPath());
                        } catch (Exception ex) {showErrDialog("Error saving file",ex);}
                  }                           
                  setTitle("XML Configuration Editor - "+file.getName());
                  miSave.setEnabled(true);
            }
            else if(comm.equals("open")) {
                  // As with "new", unsaved changes are handled before the chooser appears, and
                  // cancelling the prompt keeps the current document.
                  if(configPane!=null) { 
                        //there is an existing tree--check for changes
                        boolean continueAfter = saveBeforeClose();
                        if(!continueAfter)
                              return;
                  }
                  // Cancelling the open dialog leaves the current document and view untouched.
                  int ret = fc.showOpenDialog(ConfigDisplayFrame.this);
                  if(ret == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        //clear the contents display panel and reshow it
                        for(int i=1; i<getContentPane().getComponentCount(); i++)
                              getContentPane().remove(i);
                        if(configPane!=null)
                              configPane = null;
                        try{
                              // Each step here follows the file constructor: clear old views,
                              // build the panel, record lastFile and enable the four controls, or
                              // disable them all on any failure.
                              configPane = new ConfigDisplayPanel(file);
                              configPane.setMenuListener(this);
                              setTitle("XML Configuration Editor "+file.getName());
                              System.setProperty("lastFile", file.getPath());
                              btnSaveFile.setEnabled(true);
                              miSaveAs.setEnabled(true);
                              miSave.setEnabled(true);
                              btnSource.setEnabled(true);
                        } catch(Exception ex) {
                              showErrDialog("Unable to open this file", ex);
                              btnSaveFile.setEnabled(false);
                              miSaveAs.setEnabled(false);
                              btnSource.setEnabled(false);
                              miSave.setEnabled(false);
                        } catch (Error er) {
                              showErrDialog("Unable to open this file", er);
                              btnSaveFile.setEnabled(false);
                              miSaveAs.setEnabled(false);
                              btnSource.setEnabled(false);
                              miSave.setEnabled(false);
                        }
                        JScrollPane treeScroll = new JScrollPane(configPane);
                        if(configPane!=null) configPane.setMinimumSize(new Dimension(200,400));
                        JPanel instructionPane = new JPanel();
                        instructionPane.setBackground(Color.white);
                        instructionPane.add(new JLabel("Build your configuration file by using the options at the left"));
                        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, instructionPane);            
                        splitPane.setOneTouchExpandable(false);
                        splitPane.setDividerLocation(200);        
                        getContentPane().add(splitPane, BorderLayout.CENTER);
                        validate();
                        repaint();
                  }
            }  
            else if(comm.equals("help")) {
                  // Help and About differ only in the string passed to HelpFrame.
                  new HelpFrame("help");
            }
            else if(comm.equals("about")) {
                  new HelpFrame("about");
            }            
      }
      
      /* Does prompting related to saving the currently open file before it is
       * replaced by a new file (or the program is closed...
       * @return - false if canceled
       */
       
       public boolean saveBeforeClose() {
            
            // A true result tells the caller to go on replacing the document or exiting, and false
            // tells it to stop; with no panel or no changes it is true.
            if(configPane != null){
                  try {
                        boolean b = configPane.hasFileChanged();
                        if(b){
                              // The dialog offers Yes, No and Cancel; any result other than No or
                              // Cancel, including closing the dialog, falls through to the save
                              // branch.
                              int doSave = JOptionPane.showConfirmDialog(this, "The file contents have changed.  Save before closing?");
                              if(doSave == JOptionPane.NO_OPTION)
                                    return true;
                              else if(doSave == JOptionPane.CANCEL_OPTION)
                                    return false;
                              else {//save the file 
                                    String lastSavedFile = System.getProperty("lastFile");
                                    // An empty lastFile means the document was never saved, so the
                                    // user must pick a file before it can be written.
                                    if(lastSavedFile.equals("")){ //no last save--show choose dialog
                                          int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
                                          if(ret == JFileChooser.APPROVE_OPTION) {
                                                File file = fc.getSelectedFile();
                                                if(!file.getName().endsWith(".xml")) {
                                                      String path = file.getPath();
                                                      path = path.concat(".xml");
                                                      file = new File(path);
                                                }
                                                if(configPane != null){
                                                      configPane.saveToFile(file);
                                                      return true;
                                                }
                                          }
                                          // Cancelling the file chooser returns false, so
                                          // closing or replacing the document does not go ahead.
                                          return false;
                                    }
                                    else {
                                          // A document with a known path is written back to that
                                          // same path, with no chooser.
                                          configPane.saveToFile(new File (lastSavedFile));
                                          return true;        
                                    }
                              }//save block
                        }//if changed and if
                        else
                              return true;
                  } catch (Exception ex) {
                        // Any exception while checking or saving shows a dialog and returns false,
                        // so the caller neither discards the document nor exits.
                        showErrDialog("Unable to Save File",ex);
                        return false;
                  }                  
            }    
            else 
                  return true;
       }
       
       
              
      
      
      public static void main(String[] args) {
      
            // commonInit has already made the frame visible, so the local variable needs no
            // further use.
            ConfigDisplayFrame frame = new ConfigDisplayFrame();
            
      }
      
      /* Loads a class by name, rethrowing a lookup failure as NoClassDefFoundError */
      static Class classForName(String className) {
          
          // The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError,
          // so the inline lookups in commonInit and showSchemaDialog need no try block.
          try { return Class.forName(className); }
          catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
          
      }
}
