package unnamed;

import com.zenlatia.portal.model.SubItemValue;

/**
 * One group of options of an orderable item (e.g. a side dish), shown by SubItemsDialog.
 * "choice" is the group's kind of choice as the server gives it.
 */
public class SubItemChoice {
    private int id;
    private String name;
    private String choice;
    private SubItemValue[] values;

    public SubItemChoice(int id, String name, String choice, SubItemValue[] values) {
        this.id = id;
        this.name = name;
        this.choice = choice;
        this.values = values;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getChoice() {
        return choice;
    }

    public SubItemValue[] getValues() {
        return values;
    }
}
