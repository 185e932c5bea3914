/*
 * JAXB data object describing one workflow action offered to the client: its sequence, instruction
 * text and whether it is the positive action. WorkflowCommand fills a list of these from the
 * assignment's actions, and a client picks one by sending its sequence back.
 */
package com.vallezo.maximo.notify.commands;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "action", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"sequence", "description", "positiveAction"}, namespace = "http://www.vallezo.com/maximo/notify")
public class WFActionDO {
    private int sequence;
    private String description;
    private boolean positiveAction;

    // Needed by JAXB; it leaves sequence at 0.
    public WFActionDO() {
    }

    public WFActionDO(String description, boolean positiveAction, int sequence) {
        this.sequence = sequence;
        this.description = description;
        this.positiveAction = positiveAction;
    }

    // Used when the action has no SEQUENCE. -1 is the same value WorkflowCommand treats as
    // choosing by positiveAction instead.
    public WFActionDO(String description, boolean positiveAction) {
        this.sequence = -1;
        this.description = description;
        this.positiveAction = positiveAction;
    }

    // Optional in the XML, unlike the other two elements.
    @XmlElement(
        name = "sequence",
        namespace = "http://www.vallezo.com/maximo/notify",
        required = false
    )
    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @XmlElement(
        name = "description",
        namespace = "http://www.vallezo.com/maximo/notify",
        required = true
    )
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement(
        name = "positiveAction",
        namespace = "http://www.vallezo.com/maximo/notify",
        required = true
    )
    public boolean isPositiveAction() {
        return this.positiveAction;
    }

    public void setPositiveAction(boolean positiveAction) {
        this.positiveAction = positiveAction;
    }
}
