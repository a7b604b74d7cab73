/*
 * Wraps the form data for building a video from a template: the template's id and name, a batch
 * code or course id for the recipient, and a list of fields. There are no setters, and nothing has
 * a default, so any part the data omits is null.
 */
package co.valmera.app.data.model.grow.videos;

import java.util.ArrayList;

/** The form a template's video is made from: the template, the recipient it is for, and its fields to fill. */
public class GrowVideoTemplateFormModel {

    private VideoTemplateFormModel videoTemplateFormModel;

    public VideoTemplateFormModel getVideoTemplateFormModel() {
        return videoTemplateFormModel;
    }

    public static class VideoTemplateFormModel {
        private String templateId;
        private String templateName;
        /**
         * The two recipient identifiers are separate fields, and either may be null when absent.
         */
        private String batchCode;
        private String courseId;
        private ArrayList<Field> fields;

        public String getTemplateId() {
            return templateId;
        }

        public String getTemplateName() {
            return templateName;
        }

        public String getBatchCode() {
            return batchCode;
        }

        public String getCourseId() {
            return courseId;
        }

        public ArrayList<Field> getFields() {
            return fields;
        }
    }

    /**
     * Each field holds a key, a label and its current value, all read-only here.
     */
    public static class Field {
        private String key;
        private String label;
        private String value;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
