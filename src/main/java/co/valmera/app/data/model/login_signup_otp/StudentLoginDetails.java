/*
 * Sign-in answer for the student role, adding the student id and the linked parents. parents has
 * no starting list and is null when the answer omits it.
 */
package co.valmera.app.data.model.login_signup_otp;

import java.util.ArrayList;

import co.valmera.app.data.model.base.UserBaseModel;

public class StudentLoginDetails extends UserLoginDetails {

    private Integer studentId;
    private ArrayList<UserBaseModel> parents;

    public Integer getStudentId() {
        return studentId;
    }

    public ArrayList<UserBaseModel> getParents() {
        return parents;
    }
}
