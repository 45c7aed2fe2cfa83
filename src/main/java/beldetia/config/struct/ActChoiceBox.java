package beldetia.config.struct;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
 * A simple combo box for choosing among options.
 *@see JComboBox
 */

public class ActChoiceBox extends JComboBox implements ItemListener
{
	private JRadioButton rdoBtn;
	private Object saveSelection;

	/**
	 *@param Vector - the options that the choisebox will have 
	 */
	public ActChoiceBox(Vector v)
	{
		super(v);
		// Starts disabled until its radio button is selected.
		super.setEnabled(false);
	}
	/**
	 *sets the radio button that is selected and enabled together
	 *with this box
	 */
	public void setRdo(JRadioButton rb)
	{
		rdoBtn=rb;
	}
	
	/**itemStateChanged
	 *@see ItemListener
	 */
	public void itemStateChanged(ItemEvent e)
	{
		//the radiobutton was selected
		if(e.getStateChange()==ItemEvent.SELECTED)
		{
			super.setEnabled(true);
			// Restores the choice remembered when the radio button was last deselected.
			if(saveSelection!=null)
				super.setSelectedItem(saveSelection);
		}
		//the radiobutton was deselected
		else
		{
			// Remembers the current choice so reselecting the radio button brings it back.
			saveSelection=this.getSelectedItem();
			super.setEnabled(false);
		}
	}
	
	/**
	 *<code>setSelectedItem</code> is overridden to also select the
	 *radiobutton and remember the selection
	 *@param Object item to be selected
	 *@see JComboBox
	 */
	public void setSelectedItem(Object anObject)
	{
		// Any programmatic selection also selects the linked radio button, which enables this box
		// through itemStateChanged when it is registered as listener; the choice is remembered
		// first, so that the restore there keeps it.
		super.setSelectedItem(anObject);
		saveSelection=anObject;
		if(rdoBtn!=null)
			rdoBtn.setSelected(true);
	}
	
	/**
	 *<code>setSelectedIndex</code> is overridden to also select the
	 *radiobutton and remember the selection
	 *@param int index of item to be selected
	 *@see JComboBox
	 */
	public void setSelectedIndex(int i)
	{
		super.setSelectedIndex(i);
		saveSelection=this.getItemAt(i);
		if(rdoBtn!=null)
			rdoBtn.setSelected(true);
	}
	/**setEnabled overridden to also enable or disable the radiobutton
	 *and restore the saved selection when enabled
	 *@see JComboBox
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		//enabling or disabling the radiobutton
		if(rdoBtn!=null)
			rdoBtn.setEnabled(b);
		//restoring the last choice
		if(b)
			super.setSelectedItem(saveSelection);
	}

}
