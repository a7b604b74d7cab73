/*
 * Holds a page of chats. The top level carries the data and a message, ConversationResponse
 * carries the conversations, an optional student-groups link, the sheet options and a total count,
 * and StudentGroups carries a title and a deeplink. Every getter returns the stored reference as
 * it is, so any list or nested object may be null if it was never set.
 */
package co.valmera.app.data.model.chatV2;

import java.util.ArrayList;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** One page of a user's chats (conversations or groups), with the section's title. */
public class ConversationModelV2 {

    private ConversationResponse data;
    private String message;

    public ConversationResponse getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class ConversationResponse {
        private ArrayList<Conversation> conversationList;
        private StudentGroups studentGroups;
        private ArrayList<BottomSheetOption> options;
        /**
         * An int, so it reads 0 when unset. It is stored apart from conversationList, so a page
         * holding 20 conversations can report a totalCount of 45.
         */
        private int totalCount;

        public ArrayList<Conversation> getConversationList() {
            return conversationList;
        }

        public StudentGroups getStudentGroups() {
            return studentGroups;
        }

        public ArrayList<BottomSheetOption> getOptions() {
            return options;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /** The link to the students' own study groups. */
    public static class StudentGroups {
        private String title;
        private DeeplinkModel deeplink;

        public String getTitle() {
            return title;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }
}
