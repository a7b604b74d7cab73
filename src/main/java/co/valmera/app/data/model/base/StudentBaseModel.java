package co.valmera.app.data.model.base;

public class StudentBaseModel {

    private int studentId;

    public int getStudentId() {
        return studentId;
    }
}
