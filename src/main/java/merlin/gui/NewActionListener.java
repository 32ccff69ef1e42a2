/*
 * An ActionListener that creates a new object of type T on each event. It passes UIHook an op that
 * calls the stored NewObject's add with false.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

public class NewActionListener<T extends IMerlinObj, TNewDlg extends INewDlg<T>> implements ActionListener {
    private final NewObject<T,TNewDlg> d_newObj;
    
    public NewActionListener(NewObject<T,TNewDlg> newObj) {
	d_newObj = newObj;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		d_newObj.add(app, md, false);
	    }
	};
	// The event's component is handed to UIHook together with a fixed op name.
	UIHook.run(UIHook.getComponent(e), "NewAction", op, 0);
    }
    
}
