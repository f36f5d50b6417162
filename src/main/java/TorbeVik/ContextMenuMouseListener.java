package TorbeVik;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right-click menu for a text field: Cut, Copy, Paste and Select All on the field that was clicked.
 * The popup trigger comes on press on some platforms and on release on others, so both are checked.
 */
public class ContextMenuMouseListener extends MouseAdapter {

	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	private void showMenu(MouseEvent e) {
		if(!e.isPopupTrigger() || !(e.getSource() instanceof JTextComponent)) {
			return;
		}
		final JTextComponent text_field = (JTextComponent)e.getSource();
		JPopupMenu menu = new JPopupMenu();
		menu.add("Cut").addActionListener(a -> text_field.cut());
		menu.add("Copy").addActionListener(a -> text_field.copy());
		menu.add("Paste").addActionListener(a -> text_field.paste());
		menu.addSeparator();
		menu.add("Select All").addActionListener(a -> text_field.selectAll());
		menu.show(text_field, e.getX(), e.getY());
	}
}
