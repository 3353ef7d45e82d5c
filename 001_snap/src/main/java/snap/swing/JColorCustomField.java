package snap.swing;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JTextField;

/**
 * Edits a colour as its text, "#RRGGBB" or "#AARRGGBB"; a double-click picks it in a colour
 * chooser. Used with Form's CUSTOM field type.
 */
public class JColorCustomField extends JTextField {

    private static final long serialVersionUID = 1L;

    public JColorCustomField() {
        super(10);
        setToolTipText("#RRGGBB or #AARRGGBB, double-click to choose");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    Color color = JColorChooser.showDialog(JColorCustomField.this, "Colour", getColor());
                    if (color != null) {
                        setColor(color);
                    }
                }
            }
        });
    }

    /**
     * The colour the text names; white when it names none.
     */
    private Color getColor() {
        String text = getText();
        if (!text.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            return Color.white;
        }
        long rgb = Long.parseLong(text.substring(1), 16);
        return new Color((int) (text.length() == 7 ? rgb | 0xFF000000L : rgb), true);
    }

    /**
     * Shows the colour as "#RRGGBB" when it is opaque, else as "#AARRGGBB".
     */
    private void setColor(Color color) {
        setText(color.getAlpha() == 255 ? String.format("#%06X", color.getRGB() & 0xFFFFFF) : String.format("#%08X", color.getRGB()));
    }

}
