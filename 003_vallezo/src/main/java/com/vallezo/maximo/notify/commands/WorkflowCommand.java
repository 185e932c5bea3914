/*
 * Carries a workflow decision for the assignment behind a user notification and applies it.
 * setNotifyMbo binds the notification, records its id and builds the list of available actions.
 * When the assignment has exactly one action and its task does not ask for actions to be
 * displayed, it completes the assignment at once. Later, execute() reloads the target record as
 * the notification's user and completes the first WFASSIGNMENT entry with the action chosen by
 * sequence, or by positiveAction when no sequence is given.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.workflow.WFActionRemote;
import psdi.workflow.WFAssignment;

@XmlRootElement(
    name = "command",
    namespace = "http://www.vallezo.com/maximo/notify"
)
public class WorkflowCommand extends BasicCommand {
    private static final String NAME = "WORKFLOW";
    private boolean positiveAction = true;
    /**
     * -1 means no specific action, so positiveAction decides; any value of zero or more selects
     * the action with that SEQUENCE.
     */
    private int sequence = -1;
    private String memo = null;
    /**
     * Set to true by setAvailableActions when it completes a single-action assignment itself.
     */
    private boolean interactive = false;
    /**
     * Stays -1 until setNotifyMbo copies the notification's unique id; setAvailableActions does
     * nothing while it is -1.
     */
    private long notificationId = -1l;
    private UserNotification mbo = null;
    private SessionInfo session = null;
    private List<WFActionDO> availableActions = new LinkedList<>();

    public WorkflowCommand() {
    }

    @Override
    public String execute() throws NotifyFault {
        try {
            if (this.mbo != null) {
                MboSetRemote assignmentSet = this.mbo.getMboSet("WFASSIGNMENT");
                // Without an assignment there is nothing to complete; this MXApplicationException
                // is wrapped in a NotifyFault below.
                if (assignmentSet.isEmpty()) {
                    throw new MXApplicationException("informer", "noWFAssignment");
                }

                // Only the first assignment of the notification is used.
                WFAssignment assignment = (WFAssignment)assignmentSet.getMbo(0);
                long id = this.mbo.getLong("RECORDID");
                String objectName = this.mbo.getString("OBJECTNAME");
                String userId = this.mbo.getString("USERID");
                MboSetRemote mboSet = null;

                try {
                    // The record is opened as the notification's own user and found by its unique
                    // id. It is acted on only if it exists; otherwise execute returns null without
                    // completing anything.
                    mboSet = MXServer.getMXServer().getMboSet(objectName, NotifyUtil.getLocalUserInfo(userId));
                    MboRemote obj = mboSet.getMboForUniqueId(id);
                    if (obj != null) {
                        this.actionAssignment(assignment);
                    }
                } finally {
                    // Released whether or not the action succeeded.
                    NotifyUtil.closeAndCleanup(mboSet);
                }
            }

            return null;
        } catch (NotifyFault e) {
            throw e;
        } catch (MXException e) {
            throw new NotifyFault(e);
        } catch (RemoteException e) {
            // Remote failures are reported under the system/remoteexception message rather than
            // wrapped directly.
            throw new NotifyFault("system", "remoteexception", e);
        }
    }

    @Override
    public String getName() {
        return "WORKFLOW";
    }

    @XmlElement(
        name = "interactive",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public boolean isInteractive() {
        return this.interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    private void setName(String name) {
    }

    @XmlElement(
        name = "sequence",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @XmlElement(
        name = "positiveAction",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public boolean isPositiveAction() {
        return this.positiveAction;
    }

    public void setPositiveAction(boolean positiveAction) {
        this.positiveAction = positiveAction;
    }

    @XmlElement(
        name = "memo",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public String getMemo() {
        return this.memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @XmlElement(
        name = "notificationId",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public long getNotificationId() {
        return this.notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public void setNotifyMbo(UserNotification mbo) throws MXException, RemoteException {
        this.mbo = mbo;
        // The id must be set before setAvailableActions runs, because that method skips its work
        // while notificationId is -1.
        this.notificationId = mbo.getUniqueIDValue();
        this.setAvailableActions();
    }

    public void setAvailableActions(List<WFActionDO> availableActions) {
        this.availableActions = availableActions;
    }

    @XmlElementWrapper(
        name = "actions",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    @XmlElement(
        name = "action",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public List<WFActionDO> getAvailableActions() {
        return this.availableActions;
    }

    @Override
    public String getSchemaPath() {
        return "/resources/schemas/workflow.xsd";
    }

    private void setAvailableActions() throws RemoteException, MXException {
        if (this.mbo != null && this.notificationId != -1l) {
            // Rebuilt from scratch on every call, replacing any list supplied through the public
            // setter.
            this.availableActions = new LinkedList<>();
            MboSetRemote assignmentSet = this.mbo.getMboSet("WFASSIGNMENT");
            if (assignmentSet.isEmpty()) {
                throw new MXApplicationException("informer", "missingWFAssignment");
            }

            WFAssignment assignment = (WFAssignment)assignmentSet.getMbo(0);
            MboSetRemote actionList = assignment.getWFInstance().getActions();
            // DISPLAYONE is read from the first TASK of the assignment's node.
            boolean displayOne = assignment.getNode().getMboSet("TASK").getMbo(0).getBoolean("DISPLAYONE");
            // A single action that need not be displayed is completed right away
            if (!displayOne && actionList.getMbo(0) != null && actionList.getMbo(1) == null) {
                assignment.getWFInstance().completeWorkflowAssignment(assignment.getInt("ASSIGNID"), actionList.getMbo(0).getInt("ACTIONID"), null);
                // Reloaded after completion so the list built below reflects the instance's state
                // afterwards.
                actionList = assignment.getWFInstance().getActions();
                this.interactive = true;
            }

            MboRemote action = null;
            int i = 0;

            // getMbo returns null past the last row, which ends the loop. Actions without a
            // SEQUENCE get -1 through the two-argument WFActionDO constructor.
            while ((action = actionList.getMbo(i++)) != null) {
                if (action.isNull("SEQUENCE")) {
                    this.availableActions.add(new WFActionDO(action.getString("INSTRUCTION"), action.getBoolean("ISPOSITIVE")));
                    continue;
                }
                this.availableActions.add(new WFActionDO(action.getString("INSTRUCTION"), action.getBoolean("ISPOSITIVE"), action.getInt("SEQUENCE")));
            }
        }

    }

    private void actionAssignment(WFAssignment assignment) throws RemoteException, MXException {
        WFActionRemote action = null;
        // A non-negative sequence selects by SEQUENCE; otherwise the instance's positive or
        // negative action is taken.
        if (this.sequence >= 0) {
            boolean displayOne = assignment.getNode().getMboSet("TASK").getMbo(0).getBoolean("DISPLAYONE");
            MboSetRemote actionList = assignment.getWFInstance().getActions();
            // Same single-action shortcut as when the list was built; the sole action is taken when its sequence matches.
            if (!displayOne && actionList.getMbo(0) != null && actionList.getMbo(1) == null
                    && actionList.getMbo(0).getInt("SEQUENCE") == this.sequence) {
                action = (WFActionRemote)actionList.getMbo(0);
            }

            // Takes the first action whose SEQUENCE matches, replacing any match from the shortcut
            // above. With actions at sequences 1 and 2 and sequence set to 2, the second action is
            // used.
            for(int i = 0; i < actionList.count(); ++i) {
                WFActionRemote checkAction = (WFActionRemote)assignment.getWFInstance().getActions().getMbo(i);
                if (checkAction.getInt("SEQUENCE") == this.sequence) {
                    action = checkAction;
                    break;
                }
            }
        } else {
            action = assignment.getWFInstance().getActions().getAction(this.positiveAction);
        }

        if (action != null) {
            // The memo is passed as an empty string when none was given. No matching action raises
            // noWFAction, which execute wraps in a NotifyFault.
            assignment.getWFInstance().completeWorkflowAssignment(assignment.getInt("ASSIGNID"), action.getInt("ACTIONID"), this.memo != null ? this.memo : "");
        } else {
            throw new MXApplicationException("informer", "noWFAction");
        }
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    @Override
    public String getVersion() {
        return "1.0.1";
    }
}
