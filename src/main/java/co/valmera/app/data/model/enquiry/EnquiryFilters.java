package co.valmera.app.data.model.enquiry;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;

/** The filter choices the enquiries made so far give: their class and subjects, their sources, who they are assigned to. */
public class EnquiryFilters {

    private ArrayList<NameId> classSubjects = new ArrayList<>();
    private ArrayList<NameId> sources = new ArrayList<>();
    private ArrayList<NameId> assignees = new ArrayList<>();

    public ArrayList<NameId> getClassSubjects() {
        return classSubjects;
    }

    public ArrayList<NameId> getSources() {
        return sources;
    }

    public ArrayList<NameId> getAssignees() {
        return assignees;
    }
}
