package sbgc.ui;

import javax.swing.JSpinner;

/**
 * Number editor that shows up to eight decimals, enough for values in steps of 1/256.
 */
public class SpinnerNumberEditor extends JSpinner.NumberEditor {

    public SpinnerNumberEditor(JSpinner spinner) {
        super(spinner, "0.########");
    }
}
