/*
 * Two nested holders unwrap the tutors response: getGetTutors returns the inner object, and its
 * getTutorsList returns the tutor records. Either level may return null if it was never set.
 */
package co.valmera.app.data.model.caretaker;

import java.util.ArrayList;

import co.valmera.app.data.model.base.TutorBaseModel;

/** {"getTutors": {"tutorsList": [TutorBaseModel]}}: the tutors the caller may act for. */
public class GetTutorsModel {

    private GetTutors getTutors;

    public GetTutors getGetTutors() {
        return getTutors;
    }

    public static class GetTutors {
        private ArrayList<TutorBaseModel> tutorsList;

        public ArrayList<TutorBaseModel> getTutorsList() {
            return tutorsList;
        }
    }
}
