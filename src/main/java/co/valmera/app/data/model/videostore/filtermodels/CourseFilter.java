package co.valmera.app.data.model.videostore.filtermodels;

import java.util.ArrayList;
import java.util.HashMap;

import co.valmera.app.data.model.base.NameId;

/**
 * One filter of the store's filter sheet: a set of options ("multiselect") or a range ("range"). The user's choice
 * is kept in it: the picked options (id to name) or the picked bounds.
 */
public class CourseFilter {

    private String key;
    private String type;
    private String title;
    private ArrayList<NameId> options;
    private int minValue;
    private int maxValue;
    private int selectedMin;
    private int selectedMax;
    private HashMap<String, String> selectedOptions;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<NameId> getOptions() {
        return options == null ? new ArrayList<>() : options;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getSelectedMin() {
        return selectedMin;
    }

    public void setSelectedMin(int selectedMin) {
        this.selectedMin = selectedMin;
    }

    public int getSelectedMax() {
        return selectedMax;
    }

    public void setSelectedMax(int selectedMax) {
        this.selectedMax = selectedMax;
    }

    public HashMap<String, String> getSelectedOptions() {
        if (selectedOptions == null) selectedOptions = new HashMap<>();
        return selectedOptions;
    }
}
