/*
 * Unwraps a folder-level response found under data. It holds the sub-folders and attachments of
 * one page, the totals for the level, and the batch's study-material link. All fields are
 * read-only, and the lists are null when the data omits them.
 */
package co.valmera.app.data.model.freeresources;

import java.util.ArrayList;

import co.valmera.app.data.model.notices.history.Attachment;

/** One page of a study-material folder level: its sub-folders and files, their totals and the batch's link. */
public class MultilevelFolderResponse {

    private MultilevelFolder data;

    public MultilevelFolder getData() {
        return data;
    }

    public static class MultilevelFolder {
        private ArrayList<FolderModel> folders;
        private ArrayList<Attachment> attachments;
        /**
         * The totals are stored separately from the lists, so they need not equal the number of
         * rows in this page.
         */
        private int foldersCount;
        private int attachmentsCount;
        /**
         * The batch's link, with its title and creator, held in a StudyMaterialModel.
         */
        private StudyMaterialModel studyMaterialUrl;

        public ArrayList<FolderModel> getFolders() {
            return folders;
        }

        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public int getFoldersCount() {
            return foldersCount;
        }

        public int getAttachmentsCount() {
            return attachmentsCount;
        }

        public StudyMaterialModel getStudyMaterialUrl() {
            return studyMaterialUrl;
        }
    }
}
