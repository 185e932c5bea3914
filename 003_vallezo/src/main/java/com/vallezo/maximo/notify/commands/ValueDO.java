/*
 * Data object for one attribute/value pair exchanged as XML, together with a sort index, a
 * declared data type and three ignore switches. The value is always held as a string. getAsDate,
 * getAsDecimal and getAsNumber convert it on demand and turn parse failures into NotifyFault,
 * while getAsBoolean never fails. getMboFlag folds the three switches into one long.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.text.ParseException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psdi.util.MXApplicationException;

@XmlRootElement(name = "value", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"attribute", "value", "index", "ignoreReadOnly", "ignoreValidation", "ignoreAction", "type"}, namespace = "http://www.vallezo.com/maximo/notify")
public class ValueDO {
    private String attribute;
    private String value;
    // Default for values sent without an index, so ValueComparator places them after every indexed
    // value; indexes 2 and the default sort with 2 first.
    private int index = Integer.MAX_VALUE;
    private boolean ignoreReadOnly = false;
    private boolean ignoreValidation = false;
    private boolean ignoreAction = false;
    // STRING unless a constructor or setType supplies another type.
    private ValueDO.DataType type;

    public ValueDO() {
        this.type = ValueDO.DataType.STRING;
    }

    public ValueDO(String attribute, String value) {
        this.type = ValueDO.DataType.STRING;
        this.attribute = attribute;
        this.value = value;
    }

    public ValueDO(String attribute, String value, ValueDO.DataType type) {
        this.type = ValueDO.DataType.STRING;
        this.attribute = attribute;
        this.type = type;
        this.value = value;
    }

    @XmlElement(
        name = "attribute",
        namespace = "http://www.vallezo.com/maximo/notify",
        required = true
    )
    public String getAttribute() {
        return this.attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    @XmlElement(
        name = "value",
        namespace = "http://www.vallezo.com/maximo/notify",
        required = true
    )
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlElement(
        name = "index",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @XmlElement(
        name = "ignoreReadOnly",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public boolean isIgnoreReadOnly() {
        return this.ignoreReadOnly;
    }

    public void setIgnoreReadOnly(boolean ignoreReadOnly) {
        this.ignoreReadOnly = ignoreReadOnly;
    }

    @XmlElement(
        name = "ignoreValidation",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public boolean isIgnoreValidation() {
        return this.ignoreValidation;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    @XmlElement(
        name = "ignoreAction",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public boolean isIgnoreAction() {
        return this.ignoreAction;
    }

    public void setIgnoreAction(boolean ignoreAction) {
        this.ignoreAction = ignoreAction;
    }

    @XmlElement(
        name = "type",
        namespace = "http://www.vallezo.com/maximo/notify"
    )
    public ValueDO.DataType getType() {
        return this.type;
    }

    // A null argument is ignored, so the previous type, STRING by default, is kept.
    public void setType(ValueDO.DataType type) {
        if (type != null) {
            this.type = type;
        }

    }

    // Parses the raw value with ISO8601Formatter. A parse error becomes a NotifyFault holding the
    // informer/valueParseError message, with the parser's text as its only parameter.
    public Date getAsDate() throws NotifyFault {
        try {
            return ISO8601Formatter.parse(this.value);
        } catch (ParseException e) {
            String[] params = new String[]{e.getMessage()};
            MXApplicationException ex = new MXApplicationException("informer", "valueParseError", params);
            throw new NotifyFault(ex);
        }
    }

    // Uses the same error handling as getAsDate, parsing the value as a double: "12.5" gives 12.5.
    public double getAsDecimal() throws NotifyFault {
        try {
            return Double.valueOf(this.value);
        } catch (NumberFormatException e) {
            String[] params = new String[]{e.getMessage()};
            MXApplicationException ex = new MXApplicationException("informer", "valueParseError", params);
            throw new NotifyFault(ex);
        }
    }

    // Accepts whole numbers only: "12" gives 12, while "12.5" fails with valueParseError.
    public long getAsNumber() throws NotifyFault {
        try {
            return Long.valueOf(this.value);
        } catch (NumberFormatException e) {
            String[] params = new String[]{e.getMessage()};
            MXApplicationException ex = new MXApplicationException("informer", "valueParseError", params);
            throw new NotifyFault(ex);
        }
    }

    public String getAsString() {
        return this.value;
    }

    // True for "true" or "1" in any case and with surrounding whitespace, or for "Y"/"y". Null or
    // any other text gives false rather than an error.
    public boolean getAsBoolean() {
        if (this.value != null) {
            if ("true".equalsIgnoreCase(this.value.trim())) {
                return true;
            } else if ("1".equalsIgnoreCase(this.value.trim())) {
                return true;
            } else {
                return "Y".equalsIgnoreCase(this.value);
            }
        } else {
            return false;
        }
    }

    // Combines the ignore options into an access modifier flag for setValue
    public long getMboFlag() {
        // Each switch contributes its own bit: ignoreReadOnly 2, ignoreAction 8, ignoreValidation
        // 1. So ignoreReadOnly plus ignoreValidation gives 3, all three give 11, and none gives 0.
        long flag = 0l;
        if (this.ignoreReadOnly) {
            flag = 2;
        }

        if (this.ignoreAction) {
            flag |= 8;
        }

        if (this.ignoreValidation) {
            flag |= 1;
        }

        return flag;
    }

    @XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
    @XmlType(namespace = "http://www.vallezo.com/maximo/notify")
    public static enum DataType {
        DATETIME,
        NUMBER,
        DECIMAL,
        STRING,
        BOOLEAN;

        private DataType() {
        }
    }
}
