/*
 * Sign-in answer for the parent role, adding the parent id and the linked children. children
 * starts as an empty list, so an answer without that key yields an empty list rather than null.
 */
package co.valmera.app.data.model.login_signup_otp;

import java.util.ArrayList;

import co.valmera.app.data.model.base.StudentBaseModel;

public class ParentLoginDetails extends UserLoginDetails {

    private Integer parentId;
    private ArrayList<StudentBaseModel> children = new ArrayList<>();

    public Integer getParentId() {
        return parentId;
    }

    public ArrayList<StudentBaseModel> getChildren() {
        return children;
    }
}
