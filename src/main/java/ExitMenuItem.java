/*
 * Menu item that ends the whole program with exit status zero whenever it is activated.
 */
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

class ExitMenuItem extends JMenuItem {
	private final PingWorld.MyMenu menu;

	ExitMenuItem(PingWorld.MyMenu menu, String s) {
		super(s);
		this.menu = menu;
	}
	
	protected void fireActionPerformed(ActionEvent event) {
		System.exit(0);
	}
}
