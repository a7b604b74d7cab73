package co.valmera.app.data.model.tests.stats;

import java.util.ArrayList;

/** How many students got each grade, A to F. */
public class TestGrades {

    private int a;
    private int b;
    private int c;
    private int d;
    private int e;
    private int f;

    /** The counts in chart order, A first. */
    public static ArrayList<Float> getGradeValues(TestGrades grades) {
        ArrayList<Float> values = new ArrayList<>();
        for (int count : new int[]{grades.a, grades.b, grades.c, grades.d, grades.e, grades.f}) values.add((float) count);
        return values;
    }
}
