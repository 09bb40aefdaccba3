/*
 * Makes sure a registration name and e-mail are stored in Settings. isSuccessfull returns at once
 * when both are already non-blank. Otherwise it shows a confirm form prefilled from Settings,
 * repeating it until both fields are filled or the user cancels. The entered values are trimmed
 * and saved before it returns true.
 */
package callalin;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.ResourceMap;

import sbgc.utils.Settings;

/**
 * Asks once for the registration data (name and e-mail) that a firmware download carries, and
 * keeps it in Settings.
 */
public class DialogRegistrationData {
    public static final String KEY_NAME = "registration.name";
    public static final String KEY_EMAIL = "registration.email";

    /**
     * True when the registration data is known: stored earlier, or entered now. False when the
     * user cancels.
     */
    public static boolean isSuccessfull(Frame parent) {
        // Values made only of whitespace count as missing, so a stored blank name brings up the
        // form again.
        if (!isEmpty(Settings.get(KEY_NAME)) && !isEmpty(Settings.get(KEY_EMAIL))) return true;

        ResourceMap resourceMap = CallaLinApp.getResourceMap(DialogRegistrationData.class);
        JTextField name = new JTextField(Settings.get(KEY_NAME, ""), 25);
        JTextField email = new JTextField(Settings.get(KEY_EMAIL, ""), 25);
        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(resourceMap.getString("labelName.text")));
        fields.add(name);
        fields.add(new JLabel(resourceMap.getString("labelEmail.text")));
        fields.add(email);
        Object[] message = { resourceMap.getString("labelInfo.text"), fields };

        // The same fields are shown on each round, so the typed text is still there after the
        // warning.
        while (JOptionPane.showConfirmDialog(parent, message, resourceMap.getString("Form.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            if (isEmpty(name.getText()) || isEmpty(email.getText())) {
                JOptionPane.showMessageDialog(parent, resourceMap.getString("error.fields_required"),
                    resourceMap.getString("Form.title"), JOptionPane.WARNING_MESSAGE);
                // Back to the form; only OK with both fields filled leaves the loop with true.
                continue;
            }
            Settings.set(KEY_NAME, name.getText().trim());
            Settings.set(KEY_EMAIL, email.getText().trim());
            Settings.save();
            return true;
        }
        // Cancel or closing the form gives false and stores nothing.
        return false;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
