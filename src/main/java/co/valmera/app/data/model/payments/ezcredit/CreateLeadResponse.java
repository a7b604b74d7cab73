package co.valmera.app.data.model.payments.ezcredit;

/** The answer to creating an instalment-credit lead; the app only needs to know it succeeded. */
public class CreateLeadResponse {
}
