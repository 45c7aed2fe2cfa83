package beldetia.config.struct;

import beldetia.marvin.beans.MViewPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * MolTextBox provides the user with a component for choosing
 * molecules. The basic function can be caontrolled by a 
 * RdoBtn and the EditButton, and ofcourse the text field.
 * 
 * This class extends <code>JTextField</code>, but controlls 
 * some of the propeties.
 *@see JTextField
 */

public class MolTextBox extends JTextField implements ItemListener
{
	/*molecule viewer pane*/
	private MViewPane mvPane;
	private JRadioButton rdoBtn;
	private JButton but;
	private String savedText;
	
	public MolTextBox()
	{
		// Twenty columns wide; starts disabled until the radio button is selected.
		super(20);
		this.setEnabled(false);
		rdoBtn=null;
	}
	
	public void setRdo(JRadioButton rb)
	{
		rdoBtn=rb;
	}
	
	public void setButton(JButton b)
	{
		but=b;
		// Precondition: setButton must be called before any item event, since itemStateChanged
		// uses the button without a null check.
		but.setEnabled(false);
	}
	
	
	public void setText(String s)
	{
		super.setText(s);
		savedText=s;
		// Empty text leaves the radio button alone; a null string throws here.
		if(rdoBtn!=null&&!s.equals(""))
			rdoBtn.setSelected(true);
		
	}
	
	
	public void itemStateChanged(ItemEvent e)
	{
		//the radiobutton was selected
		if(e.getStateChange()==ItemEvent.SELECTED)
		{
			this.setEnabled(true);
			// Restores the text saved when the radio button was deselected.
			super.setText(savedText);
			but.setEnabled(true);
		}
		//the radiobutton was deselected
		else
		{
			savedText=this.getText();
			// The field is blanked while inactive, but its text is kept for restoring.
			super.setText("");
			this.setEnabled(false);
			but.setEnabled(false);
		}
	}
}
