package com.vallezo.maximo.notify.commands;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Command manifest, META-INF/informer-commands.xml: the fully-qualified class names of the
 * Commands a jar provides, one command element each.
 */
@XmlRootElement(name = "commands", namespace = "http://www.vallezo.com/maximo/notify")
@XmlAccessorType(XmlAccessType.FIELD)
public class NotifyCommandsConfig {

    @XmlElement(name = "command", namespace = "http://www.vallezo.com/maximo/notify")
    private List<String> commands = new ArrayList<String>();

    public List<String> getCommands() {
        return commands;
    }
}
