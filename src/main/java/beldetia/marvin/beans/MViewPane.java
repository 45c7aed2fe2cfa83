/*
 * Shows one molecule in a Swing component: setMol stores it and asks for a repaint, and each paint
 * builds a new MolPainter that centres the molecule and scales it to the component's current size.
 */
package beldetia.marvin.beans;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Molecule view: a Swing component that paints its molecule with MolPainter, scaled to fit.
 */
public class MViewPane extends JComponent
{
	private Molecule mol;

	public void setMol(Molecule m)
	{
		mol = m;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// A null or atomless molecule is left undrawn.
		if (mol == null || mol.getAtomCount() == 0)
			return;
		MolPainter p = new MolPainter(new MolPainterCommon());
		p.setCentralized(true);
		p.setBoundsFor(mol, false);
		// The scale follows the current size, so a resize changes the drawing at the next paint.
		p.setScale(p.maxScale(getSize()));
		p.setScreen(getSize());
		p.paintMolecule(g, mol);
	}
}
