/*
 * Minimal command that returns its msg value unchanged as the execution result, under the name
 * ECHO and version 1.0.0. JAXB fills msg from the "msg" element in the notify namespace through
 * the annotated getter and setMsg.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.util.NotifyFault;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "command", namespace = "http://www.vallezo.com/maximo/notify")
public class EchoCommand extends BasicCommand {

    String msg = null;

    @Override
    public String execute() throws NotifyFault {
        return msg;
    }

    @Override
    public String getName() {
        return "ECHO";
    }

    @XmlElement(name = "msg", namespace = "http://www.vallezo.com/maximo/notify")
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }
}
