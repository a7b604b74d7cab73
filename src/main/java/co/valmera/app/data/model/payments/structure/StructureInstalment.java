package co.valmera.app.data.model.payments.structure;

/** One instalment of a fee structure: its amount and when it falls due (a TriggerType value and a count). */
public class StructureInstalment {

    private double amount;
    private String trigger;
    private int triggerValue;

    public double getAmount() {
        return amount;
    }

    public String getTrigger() {
        return trigger;
    }

    public int getTriggerValue() {
        return triggerValue;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }
}
