/*
 * Holds one folder entry of the study-material listing; it has no setters, and tags has no
 * default, so it is null unless the data supplies it.
 */
package co.valmera.app.data.model.freeresources;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/** A study-material folder: its id, name and tags. */
public class FolderModel {

    private int id;
    private String name;
    private ArrayList<NameId> tags;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<NameId> getTags() {
        return tags;
    }
}
