/*
 * Wraps the tag list as received; list has no default, so it is null when the data omits it.
 */
package co.valmera.app.data.model.freeresources;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/** The organisation's resource tags. */
public class TagListModel {

    private ArrayList<NameId> list;

    public ArrayList<NameId> getList() {
        return list;
    }
}
