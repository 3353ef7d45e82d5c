package snap.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A panel that edits a bean's properties in titled groups of labelled fields. Subclasses lay out
 * the fields in initForm(), which runs inside the constructor, before the bean is first shown.
 */
public abstract class Form<T extends Serializable> extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * How a field shows and edits its property.
     */
    public enum FieldType {
        /** Text in a text field. */
        STRING,
        /** Text shown, not edited. */
        STRING_INFO,
        /** A choice from params[0], a ComboBoxModel, else from the constants of the property's enum. */
        DROP_DOWN,
        /** Text in params[0], a text component of the caller's such as JColorCustomField. */
        CUSTOM,
        /** A number of the property's own numeric type. */
        FRACTION,
        /** A number of the property's own numeric type. */
        REAL_NUMBER
    }

    private T currentBean;
    private int firstColumnWidth;
    private List<EditorSet> editorSets = new ArrayList<>();

    public Form(T bean) {
        this(bean, 0);
    }

    /**
     * @param firstColumnWidth the least width of the label column
     */
    public Form(T bean, int firstColumnWidth) {
        super(new GridBagLayout());
        this.currentBean = bean;
        this.firstColumnWidth = firstColumnWidth;
        initForm();
        beanIntoGui();
    }

    /**
     * Adds the field groups and their fields; called once, from the constructor.
     */
    protected abstract void initForm();

    /**
     * Called when the bean's values are about to be shown, before the editors are filled.
     */
    protected abstract void newBeanValues();

    /**
     * Called after the editors' values have been written into the bean.
     */
    protected abstract void newScreenValues();

    public T getCurrentBean() {
        return currentBean;
    }

    /**
     * Edits the bean from now on and shows its values.
     */
    public void setCurrentBean(T currentBean) {
        this.currentBean = currentBean;
        beanIntoGui();
    }

    public List<EditorSet> getEditorSets() {
        return editorSets;
    }

    /**
     * Copies the bean's values into the editors.
     */
    public void beanIntoGui() {
        newBeanValues();
        for (EditorSet editorSet : editorSets) {
            editorSet.beanIntoGui();
        }
    }

    /**
     * Copies the editors' values into the bean.
     */
    public void guiIntoBean() {
        for (EditorSet editorSet : editorSets) {
            editorSet.guiIntoBean();
        }
        newScreenValues();
    }

    /**
     * Adds a titled group at the given cell of the form's grid.
     */
    public FieldGroup addFieldGroup(String title, int x, int y, int w, int h, double weightx, double weighty) {
        FieldGroup fieldGroup = new FieldGroup(title);
        add(fieldGroup.panel, new GridBagConstraints(x, y, w, h, weightx, weighty, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(3, 5, 3, 5), 0, 0));
        return fieldGroup;
    }

    /**
     * A titled panel of fields, each a label in column x and its editor in the w - 1 columns after.
     */
    public class FieldGroup {
        private JPanel panel = new JPanel(new GridBagLayout());

        private FieldGroup(String title) {
            panel.setBorder(BorderFactory.createTitledBorder(title));
        }

        /**
         * Adds a field labelled with its property path.
         */
        public void addField(String property, FieldType fieldType, int x, int y, int w, int h, Object... params) {
            addField(property, property, fieldType, x, y, w, h, params);
        }

        /**
         * Adds a field bound to the property path, such as "TextDpInset.Top" for
         * getTextDpInset().getTop() and setTop(value).
         */
        public void addField(String property, String label, FieldType fieldType, int x, int y, int w, int h, Object... params) {
            EditorSet editorSet = new EditorSet(property, fieldType, params);
            JLabel jlabel = new JLabel(label);
            Dimension size = jlabel.getPreferredSize();
            jlabel.setPreferredSize(new Dimension(Math.max(firstColumnWidth, size.width), size.height));
            panel.add(jlabel, new GridBagConstraints(x, y, 1, h, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            panel.add(editorSet.component, new GridBagConstraints(x + 1, y, w - 1, h, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            editorSets.add(editorSet);
        }

        /**
         * Takes the group's spare height at the row, keeping the fields above it at the top.
         */
        public void addVerticleSpacer(int row) {
            panel.add(new JLabel(), new GridBagConstraints(0, row, 1, 1, 0, 1, GridBagConstraints.WEST,
                    GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * One field: the property path it is bound to and the component that shows it.
     */
    public class EditorSet {
        private String[] path;
        private Class<?> type;
        private FieldType fieldType;
        private JComponent component;

        private EditorSet(String property, FieldType fieldType, Object[] params) {
            this.path = property.split("\\.");
            this.fieldType = fieldType;
            try {
                type = currentBean.getClass();
                for (String name : path) {
                    type = type.getMethod("get" + name).getReturnType();
                }
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(property, e);
            }
            switch (fieldType) {
            case STRING_INFO:
                component = new JLabel();
                break;
            case DROP_DOWN:
                component = params.length > 0 ? new JComboBox<>((ComboBoxModel<?>) params[0]) : new JComboBox<>(type.getEnumConstants());
                break;
            case CUSTOM:
                component = (JComponent) params[0];
                break;
            default:
                component = new JTextField();
            }
        }

        /**
         * The editing component, or null for a field that is only shown.
         */
        public JComponent getEditor() {
            return fieldType == FieldType.STRING_INFO ? null : component;
        }

        private void beanIntoGui() {
            Object value = invoke(false, null);
            if (component instanceof JComboBox) {
                ((JComboBox<?>) component).setSelectedItem(value);
            } else if (component instanceof JLabel) {
                ((JLabel) component).setText(Objects.toString(value, ""));
            } else {
                ((JTextComponent) component).setText(Objects.toString(value, ""));
            }
        }

        private void guiIntoBean() {
            if (fieldType == FieldType.DROP_DOWN) {
                invoke(true, ((JComboBox<?>) component).getSelectedItem());
            } else if (fieldType != FieldType.STRING_INFO) {
                String text = ((JTextComponent) component).getText();
                if (fieldType == FieldType.FRACTION || fieldType == FieldType.REAL_NUMBER) {
                    try {
                        invoke(true, MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, text.trim()));
                    } catch (InvocationTargetException e) {
                        // not a number: the bean keeps its value
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                } else if (!text.isEmpty() || invoke(false, null) != null) {
                    // an empty field over a null text leaves it null, so showing makes no change
                    invoke(true, text);
                }
            }
        }

        /**
         * Gets the property's value, or sets it when set is true, following the path from the
         * current bean.
         */
        private Object invoke(boolean set, Object value) {
            try {
                Object target = currentBean;
                for (int i = 0; i < path.length - 1; i++) {
                    target = target.getClass().getMethod("get" + path[i]).invoke(target);
                }
                String name = path[path.length - 1];
                return set ? target.getClass().getMethod("set" + name, type).invoke(target, value)
                        : target.getClass().getMethod("get" + name).invoke(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
