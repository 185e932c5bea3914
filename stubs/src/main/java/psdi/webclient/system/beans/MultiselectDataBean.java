/*
 * Stand-in for the host's psdi.webclient.system.beans.MultiselectDataBean: a table whose rows the user
 * checks (the checked rows are the set's selection, see DataBean.getSelection). It adds nothing to
 * DataBean here. Not rebuilt: the check-box rendering (no renderer, no JSP).
 */
package psdi.webclient.system.beans;

public class MultiselectDataBean extends DataBean {
}
