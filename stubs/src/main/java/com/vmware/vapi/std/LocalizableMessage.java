/* Stand-in for the vAPI runtime (in-process, no network): a message with its key, its default text and its arguments. */
package com.vmware.vapi.std;

import java.util.List;

public final class LocalizableMessage {

    private String _id;
    private String _defaultMessage;
    private List<String> _args;

    public LocalizableMessage() {
    }

    public LocalizableMessage(String id, String defaultMessage, List<String> args) {
        _id = id;
        _defaultMessage = defaultMessage;
        _args = args;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getDefaultMessage() {
        return _defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        _defaultMessage = defaultMessage;
    }

    public List<String> getArgs() {
        return _args;
    }

    public void setArgs(List<String> args) {
        _args = args;
    }
}
