package co.valmera.app.data.model.feedback;

/** The feedback form waiting for the user, if any. */
public class CustomerFeedbackResponseModel {

    private CustomerFeedbackModel customerFeedbackModel;

    public CustomerFeedbackModel getCustomerFeedbackModel() {
        return customerFeedbackModel;
    }
}
