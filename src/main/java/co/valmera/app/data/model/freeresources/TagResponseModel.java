package co.valmera.app.data.model.freeresources;

import co.valmera.app.data.model.base.NameId;

/** A resource tag the backend has just created. */
public class TagResponseModel {

    private NameId data;

    public NameId getData() {
        return data;
    }
}
