/*
 * Maps the grade-boundary object, keyed by the letters A to F, onto six fields through Gson's
 * SerializedName; Response unwraps it from its data envelope. A letter missing from the data
 * leaves its field null.
 */
package co.valmera.app.data.model.gradingSetting;

import com.google.gson.annotations.SerializedName;

/** The organisation's grade boundaries: for each grade A to F the lowest and highest percentage. */
public class GradingSetting {

    /**
     * The annotation ties the field to the JSON key "A", so the field can be renamed but the
     * annotation must keep the letter.
     */
    @SerializedName("A")
    private Grade gradeA;
    @SerializedName("B")
    private Grade gradeB;
    @SerializedName("C")
    private Grade gradeC;
    @SerializedName("D")
    private Grade gradeD;
    @SerializedName("E")
    private Grade gradeE;
    @SerializedName("F")
    private Grade gradeF;

    public Grade getGradeA() {
        return gradeA;
    }

    public Grade getGradeB() {
        return gradeB;
    }

    public Grade getGradeC() {
        return gradeC;
    }

    public Grade getGradeD() {
        return gradeD;
    }

    public Grade getGradeE() {
        return gradeE;
    }

    public Grade getGradeF() {
        return gradeF;
    }

    public static class Grade {
        /**
         * Boxed so that a missing bound reads as null rather than 0; unboxing it without a check
         * would throw.
         */
        private Integer min;
        private Integer max;

        public Integer getMin() {
            return min;
        }

        public Integer getMax() {
            return max;
        }
    }

    /** The answer of the grading-settings call: {"data": {...}}. */
    public static class Response {
        private GradingSetting data;

        public GradingSetting getData() {
            return data;
        }
    }
}
