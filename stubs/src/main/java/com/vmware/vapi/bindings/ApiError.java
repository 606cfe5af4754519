/*
 * Stand-in for the vAPI runtime (in-process, no network): an error a provider reports. It crosses as data like any structure, through the type
 * that each kind of error names.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private List<LocalizableMessage> _messages;

    protected ApiError() {
        this(Collections.<LocalizableMessage>emptyList(), null);
    }

    /**
     * @param data further error data; this stand-in carries none
     */
    protected ApiError(List<LocalizableMessage> messages, DataValue data) {
        _messages = messages;
    }

    public List<LocalizableMessage> getMessages() {
        return _messages;
    }

    public void setMessages(List<LocalizableMessage> messages) {
        _messages = messages;
    }

    public abstract StructType _getType();

    @Override
    public String getMessage() {
        List<String> defaultMessages = new ArrayList<String>();
        for (LocalizableMessage message : _messages) {
            defaultMessages.add(message.getDefaultMessage());
        }
        return StringUtils.join(defaultMessages, "; ");
    }
}
