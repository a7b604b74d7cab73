package co.valmera.app.data.model.batch.overview;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/** What a class of a batch can be given: the batch's subjects and the organisation's faculty. */
public class ClassOptions {

    private ArrayList<NameId> subjects;
    private ArrayList<NameId> faculty;

    public ArrayList<NameId> getSubjects() {
        return subjects;
    }

    public ArrayList<NameId> getFaculty() {
        return faculty;
    }
}
