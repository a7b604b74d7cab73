package co.valmera.app.data.model.tests.practiceTest;

/** Answer to creating a practice test: the web page that completes it and its ids. */
public class CreatedPracticeTestResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String webViewUrl;
        private Integer batchTestId;
        private Integer testId;

        public String getWebViewUrl() {
            return webViewUrl;
        }

        public Integer getBatchTestId() {
            return batchTestId;
        }

        public Integer getTestId() {
            return testId;
        }
    }
}
