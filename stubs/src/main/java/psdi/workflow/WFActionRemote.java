/* Stand-in for the host's psdi.workflow.WFActionRemote: one action (route) leaving a workflow node. */
package psdi.workflow;

import psdi.mbo.MboRemote;

public interface WFActionRemote extends MboRemote {
}
