/*
 * Static helpers that build Swing menus, buttons, actions, panels and a color dialog from
 * resource-bundle labels, where a label written as 'x'Text gives the text plus mnemonic x. On Mac
 * OS, a menu item whose accelerator uses only Meta or only Ctrl also gets the other modifier
 * registered. That extra keystroke uses an instance of this class as the listener that clicks the
 * item. inApplet, set through initInApplet, flips which modifier is preferred.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

/**
 * Instances are created only by initCtrlShortcutForMac, as keyboard listeners tied to one menu
 * item.
 */
public class SwingUtil implements Serializable, ActionListener {

    // a JMenuItem to initialize Ctrl modifier as a default platform-dependent shortcut
    private transient JMenuItem menuItemToInitCtrlShortcutForMac;

    /**
     * inApplet is set by initInApplet and never cleared; inMacOS is fixed at class load from the
     * os.name property.
     */
    private static boolean inApplet = false;
    private static boolean inMacOS = false;
    static {
        inMacOS = System.getProperty("os.name").indexOf("Mac OS") >= 0;
    }

    public static void initInApplet() {
        inApplet = true;
    }

    private SwingUtil(JMenuItem mi) {
        this.menuItemToInitCtrlShortcutForMac = mi;
    }

    /**
     * Shows a modal chooser that starts from color when it is given; the call blocks until the
     * dialog closes and returns the color chosen with OK, or null after cancelling.
     */
    public static Color showColorChooserDialog(Component component, String title, Color color, JColorChooser pane) {
        if (color != null) {
            pane.setColor(color);
        }
        ColorTracker ok = new ColorTracker(pane);
        JDialog dialog = JColorChooser.createDialog(component, title, true, pane, ok, null);
        dialog.show();

        return ok.color;
    }
  
    /**
     * Uses the platform menu shortcut modifier, except that Meta becomes Ctrl inside an applet.
     */
    public static KeyStroke getCommandKeyStroke(int key) {
        int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        if (mod == InputEvent.META_MASK && inApplet)
            mod = InputEvent.CTRL_MASK;
        return KeyStroke.getKeyStroke(key, mod);
    }

    /**
     * Instantiates what through its no-argument constructor and labels it; any failure, including
     * a class that is not a JMenuItem, returns null.
     */
    public static JMenuItem createMenuItem(ResourceBundle rc,
                                           String key,
                                           Class what, boolean mnemo) {
        try {
            JMenuItem mi = (JMenuItem)what.newInstance();
            initButton(mi, rc, key, mnemo);
            return mi;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The JMenuItem and JMenu classes are looked up on first use and cached in the static fields
     * below.
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key, boolean mnemo) {
        return createMenuItem(rc, key,
                              jMenuItemClass == null ? (jMenuItemClass = classForName(
                                      "javax.swing.JMenuItem")) :
                              jMenuItemClass, mnemo);
    }

    public static JMenuItem createMenuItem(ResourceBundle rc, String key) {
        return createMenuItem(rc, key,
                              jMenuItemClass == null ? (jMenuItemClass = classForName(
                                      "javax.swing.JMenuItem")) :
                              jMenuItemClass, true);
    }

    /**
     * Returns null when the menu cannot be created.
     */
    public static JMenu createMenu(ResourceBundle rc, String key) {
        return (JMenu)createMenuItem(rc, key,
                                     jMenuClass == null ? (jMenuClass = classForName(
                                             "javax.swing.JMenu")) :
                                     jMenuClass, true);
    }

    public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemo) {
        return (JMenu)createMenuItem(rc, key,
                                     jMenuClass == null ? (jMenuClass = classForName(
                                             "javax.swing.JMenu")) :
                                     jMenuClass, mnemo);
    }

    static Class jMenuItemClass;
    static Class jMenuClass;

    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
        initButton(b, rc, key, true);
    }

    /**
     * A label such as "'F'File" sets the text "File" and, when mnemo is true, the mnemonic 'F'. It
     * must be longer than three characters with quotes at positions 0 and 2; otherwise it is used
     * verbatim. Menu items then receive the Mac shortcut variant.
     */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key, boolean mnemo) {
        String label = rc.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            b.setText(label.substring(3));
            if (mnemo)
                b.setMnemonic(label.charAt(1));
        } else
            b.setText(label);
        if (b instanceof JMenuItem)
            initCtrlShortcutForMac((JMenuItem)b);
    }

    /**
     * Same label rule as initButton, but the mnemonic is stored uppercased as an Integer key code:
     * "'o'Open" gives the name "Open" and mnemonic 79 ('O').
     */
    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel) {
        String label = rc.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            action.putValue(Action.NAME, label.substring(3));
            action.putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(label.charAt(1))));
        } else
            action.putValue(Action.NAME, label);
        if (accel != null)
            action.putValue(Action.ACCELERATOR_KEY, accel);
    }

    /**
     * Acts only on Mac OS and only when the item already has an accelerator.
     */
    public static void initCtrlShortcutForMac(JMenuItem mi) {
        // Ctrl is treated as a preferred platform-dependent shortcut in Mac OSX
        KeyStroke accel = mi.getAccelerator();
        if (accel != null && inMacOS) {
            int mask = (InputEvent.SHIFT_MASK |
                        InputEvent.CTRL_MASK |
                        InputEvent.META_MASK |
                        InputEvent.ALT_MASK);
            // Only the four modifier bits count. Meta alone maps to Ctrl outside applets and Ctrl
            // alone maps to Meta inside applets, while any other combination, such as Shift+Meta,
            // adds nothing. The extra keystroke is bound in the focused window unless the item
            // already binds it.
            int mod = callIntMethod("getModifiers", accel) & mask;
            if (mod == InputEvent.META_MASK && !inApplet)
                mod = InputEvent.CTRL_MASK;
            else if (mod == InputEvent.CTRL_MASK && inApplet)
                mod = InputEvent.META_MASK;
            else
                mod = 0;
            if (mod != 0) {
                int keycode = callIntMethod("getKeyCode", accel);
                KeyStroke stroke2 = KeyStroke.getKeyStroke(
                        keycode, mod);
                if (mi.getActionForKeyStroke(stroke2) == null)
                    mi.registerKeyboardAction(new SwingUtil(mi), stroke2, JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }
    }

    /**
     * Titled border with 5 pixels of padding on the left, bottom and right and none on top.
     */
    public static void decorateSubPanel(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    }

    public static JPanel createSubPanel(String title) {
        JPanel panel = new JPanel();
        decorateSubPanel(panel, title);
        return panel;
    }

    /**
     * A single cell at (0,0), anchored top-left and not stretched.
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;

        return gbc;
    }

    /**
     * Closes any open menu before clicking the item, so the extra shortcut acts like choosing the
     * menu entry.
     */
    public void actionPerformed(ActionEvent ev) {
        JMenuItem mi = this.menuItemToInitCtrlShortcutForMac;
        if (mi != null) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            mi.doClick();
        }
    }

    /**
     * Calls a public no-argument getter returning an Integer by reflection; on any failure it
     * prints the stack trace and ends the JVM with status 1.
     */
    private static int callIntMethod(String name, Object o) {
        Class cl = o.getClass();
        try {
            Method method = cl.getMethod(name, (Class[])null);
            Object ret = method.invoke(o, (Object[])null);
            return ((Integer)ret).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
            return 0;
        }
    }

    /**
     * OK-button listener of the color dialog; color stays null until OK is pressed.
     */
    static class ColorTracker implements ActionListener, Serializable {
        private JColorChooser chooser;
        Color color;

        public ColorTracker(JColorChooser c) {
            chooser = c;
        }

        public void actionPerformed(ActionEvent e) {
            color = chooser.getColor();
        }
    }
    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so the static helpers need no
     * throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
